/*
 * Stand-in for the SMS pay screen of the SMS billing SDK (no registry serves the SDK). It shows the
 * fee text and takes confirm (left soft key or fire) or back (right soft key); no SMS can be sent
 * here, so it answers the registered PayedCallback unpaid either way (only a test's own code may
 * set testPaid), then gives the display back to the screen it was handed.
 */
package com.dorrevik.j2me.smspack.views;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.dorrevik.j2me.smspack.util.TextAjust;

public class SMSPayCanvas extends Canvas {
	/** Set by a test only: confirm then answers paid. */
	public static boolean testPaid = false;

	/** Key codes of the soft keys (MicroEmulator's default device). */
	private static final int KEY_SOFT_LEFT = -6;
	private static final int KEY_SOFT_RIGHT = -7;

	private static final int MARGIN = 8;

	private MIDlet midlet;
	private Displayable back;
	private String text;
	private PayedCallback callback;
	/** set once a key has answered; the answer waits here if no callback is registered yet */
	private boolean answered;
	private boolean paid;

	public SMSPayCanvas(MIDlet midlet, Displayable back, String productName, String channelName,
			String goodsId, String serviceNumber, int feeAmount, String costCode, String costName,
			String title) {
		this.midlet = midlet;
		this.back = back;
		setFullScreenMode(true);
		text = line("", title);
		text = line(text, productName);
		text = line(text, costName);
		text = line(text, "支付金额：" + feeAmount);
		if (serviceNumber != null && serviceNumber.length() > 0) {
			text = line(text, "服务号码：" + serviceNumber);
		}
	}

	/** Registers the callback that gets the result. */
	public void a(PayedCallback callback) {
		boolean deliver;
		synchronized (this) {
			this.callback = callback;
			deliver = answered;
		}
		if (deliver) {
			callback.onPayed(paid);
		}
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == KEY_SOFT_RIGHT) {
			answer(false);
		} else if (keyCode == KEY_SOFT_LEFT || getGameAction(keyCode) == FIRE) {
			answer(testPaid);
		}
	}

	/** Gives the display back, then tells the callback (once). */
	private void answer(boolean result) {
		PayedCallback cb;
		synchronized (this) {
			if (answered) {
				return;
			}
			answered = true;
			paid = result;
			cb = callback;
		}
		Display.getDisplay(midlet).setCurrent(back);
		if (cb != null) {
			cb.onPayed(result);
		}
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		Font font = Font.getDefaultFont();
		g.setFont(font);
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		int bar = font.getHeight() + 4;
		TextAjust.drawWrappedText(g, text, font, w - 2 * MARGIN, h - bar, 0, MARGIN, MARGIN, 2);
		g.drawString("确定", 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("返回", w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private static String line(String text, String add) {
		if (add == null || add.length() == 0) {
			return text;
		}
		return text.length() == 0 ? add : text + "\n" + add;
	}
}
