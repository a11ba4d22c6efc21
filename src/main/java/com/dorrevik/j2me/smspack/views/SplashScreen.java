package com.dorrevik.j2me.smspack.views;

import com.midp.compat.lcdui.Bitmap;
import com.midp.compat.lcdui.Graphics;
import com.midp.compat.lcdui.Screen;
import com.midp.compat.lcdui.TextUtil;

import java.io.IOException;
import java.util.Timer;

import unnamed.SMSPackDemoMIDlet;

public class SplashScreen extends Screen {
	private final int splashDelay = 2000; // 2 sec
	private Timer timer = new Timer();
	private String imagePath = "/logo.png";
	private Bitmap image;
	private SMSPackDemoMIDlet midlet;

	public SplashScreen(TextUtil textUtil, SMSPackDemoMIDlet midlet) {
		loadImage();
		setFullScreenMode(true);
		this.midlet = midlet;
		textUtil.setCurrent(this);
		timer.schedule(new SplashTask(this), splashDelay);

	}

	private void loadImage() {
		try {
			image = Bitmap.createImage(imagePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reached from the timer task after splashDelay or from any key press. Cancelling the timer
	 * drops a task that has not yet run.
	 */
	public void dismiss() {
		timer.cancel();
		midlet.show();

	}

	@Override
	protected void keyPressed(int keyCode) {
		dismiss();
	}

	@Override
	protected void paint(Graphics g) {
		// Centres the logo vertically. Anchor 20 is TOP|LEFT in MIDP.
		int y = (getHeight() - image.getHeight()) / 2;
		g.drawImage(image, 0, y, 20);
	}

}
