package com.dorrevik.j2me.smspack.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Font;

/**
 * 文本输出
 * 
 */
public class TextAjust {
    /**
     * 计算指定文本的宽度
     */
    public static int measureWidth(String text, Font font) {
	int width = 0;
	for (int i = 0; i < text.length(); ++i) {
	    char ch = text.charAt(i);
	    width += font.charWidth(ch);
	}
	return width;
    }

    /**
     * Returns the index where the first line ends (past a newline, or at the
     * first character exceeding maxWidth); 0 if the whole text fits.
     */
    public static int findLineEnd(String text, Font font,
	    int maxWidth) {
	// w sums only the widths on the current line. A newline returns the index just past itself, so
	// the next call starts on the following line. Example: three chars of width 6 with maxWidth 15
	// give 18 > 15 at the third, returning 2.
	for (int i = 0, w = 0; i < text.length();) {
	    char ch = text.charAt(i);
	    if (ch == '\n') {
		return ++i;
	    } else {
		w += font.charWidth(ch);
		if (w > maxWidth)
		    return i;
		++i;
	    }
	}
	return 0;
    }

    /**
     * Draws the text line by line starting at line "from"; returns the next y
     * position and the number of lines that did not fit above "clip".
     */
    public static int[] drawWrappedText(Graphics g, String text,
	    Font font, int maxWidth, int clip, int from, int x,
	    int y, int lineHeight) {
	int currentLine = 0;
	int readLine = 0;
	while (true) {
	    // 0 means the remaining text fits, so it is the last line, under the same skip and clip rules,
	    // and the loop ends.
	    int endPos = findLineEnd(text, font, maxWidth);
	    if (endPos == 0) {
		if (currentLine >= from && y < clip) {
		    g.drawString(text, x, y, 0);
		    y += font.getHeight() + lineHeight;
		}
		if (y >= clip)
		    ++readLine;
		break;
	    }
	    String lineText;
	    // A trailing newline is not drawn but is still consumed by the substring below.
	    if (text.charAt(endPos - 1) == '\n')
		lineText = text.substring(0, endPos - 1);
	    else
		lineText = text.substring(0, endPos);
	    // Lines before "from" are skipped without moving y. Each drawn line adds font height plus
	    // lineHeight.
	    if (currentLine >= from && y < clip) {
		g.drawString(lineText, x, y, 0);
		y += font.getHeight() + lineHeight;
	    }
	    if (y >= clip)
		++readLine;
	    text = text.substring(endPos, text.length());
	    ++currentLine;
	}

	return new int[] { y, readLine };
    }
}
