/*
 * Timer task that calls dismiss on its splash screen when the scheduled delay ends.
 */
package com.dorrevik.j2me.smspack.views;

import java.util.TimerTask;

public class SplashTask extends TimerTask {
    private SplashScreen screen;

    public SplashTask(SplashScreen screen) {
	super();
	this.screen = screen;
    }

    @Override
    public void run() {
	screen.dismiss();
    }
}
