/*
 * Shows a full-screen logo canvas, then hands control to the midlet's show(). The constructor
 * makes the canvas current and schedules a SplashTask that calls dismiss after two seconds. A key
 * press calls dismiss directly, and dismiss cancels the timer before switching screens.
 */
package com.dorrevik.j2me.smspack.views;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import java.io.IOException;
import java.util.Timer;

import unnamed.GameMIDlet;

public class SplashScreen extends Canvas {
	private final int splashDelay = 2000; // 2 sec
	private Timer timer = new Timer();
	private String imagePath = "/logo.png";
	private Image image;
	private GameMIDlet midlet;

	public SplashScreen(Display display, GameMIDlet midlet) {
		loadImage();
		setFullScreenMode(true);
		this.midlet = midlet;
		display.setCurrent(this);
		// The delay is in milliseconds, and this form of schedule runs the task once, on the
		// timer's own thread.
		timer.schedule(new SplashTask(this), splashDelay);

	}

	private void loadImage() {
		try {
			image = Image.createImage(imagePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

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
		// Centres the logo vertically.
		int y = (getHeight() - image.getHeight()) / 2;
		g.drawImage(image, 0, y, Graphics.TOP | Graphics.LEFT);
	}

}
