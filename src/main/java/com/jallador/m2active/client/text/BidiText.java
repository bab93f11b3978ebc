/*
 * Prepares text for display when bidirectional layout may need help. On API levels below 14, and
 * only if a one-time rendering probe finds that the platform does not reverse right-to-left text
 * itself, toDisplayText splits the text into java.text.Bidi runs. It then reverses the odd-level
 * runs and joins all runs in visual order. The probe draws a fixed string into a bitmap at class
 * load and checks on which side its first pixel appears. reverseAndMirror reverses the characters
 * and swaps paired brackets.
 */
package com.jallador.m2active.client.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;

import com.arabic.text.util.bidi.ArabicUtilities;

import java.text.Bidi;

public class BidiText {

	public static String toDisplayText(String logicalText) {
		// Null and the higher API levels return the input unchanged.
		if (logicalText != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && !platformReversesText)
			return reorderRuns(logicalText);
		else
			return logicalText;
	}

	public static boolean isPlatformReversesText() {
		return platformReversesText;
	}

	/**
	 * Runs when the class is initialized, so the first use of BidiText allocates and renders a
	 * bitmap.
	 */
	private static boolean platformReversesText = detectReversal();

	/**
	 * Reverses the runs at odd (right-to-left) levels and joins the runs in visual order.
	 */
	private static String reorderRuns(String logicalText) {
		// The paragraph direction comes from the first strong character and defaults to
		// left-to-right.
		Bidi bidi = new Bidi(logicalText, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		String displayText = "";
		int runCount = bidi.getRunCount();
		byte[] levels = new byte[runCount];
		Object[] runs = new Object[runCount];
		for (int i = 0; i < runCount; i++) {
			levels[i] = (byte)bidi.getRunLevel(i);
			// Example: in an RTL paragraph with run levels [1,2,1], the runs at levels 1 and 2 are
			// reversed here, and reorderVisually then outputs them in the order run 2, run 1, run
			// 0.
			boolean reversed = (bidi.getRunLevel(i) & 1) != 0;
			String runText = logicalText.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
			runs[i] = reversed ? ArabicUtilities.reverse(runText) : runText;
		}
		Bidi.reorderVisually(levels, 0, runs, 0, runCount);
		for (Object run : runs) {
			displayText += run;
		}
		return displayText;
	}

	private static boolean detectReversal() {
		byte[] visualOrderText = new byte[] { 0x20, 0x20, 0x20, 0x20, (byte)0xd8, (byte)0xb9 };
		// The bytes are turned into text with the default charset; the probe expects this text to
		// lay out right-to-left.
		boolean mirrored = probeTextDirection(visualOrderText, Bidi.DIRECTION_RIGHT_TO_LEFT);
		return mirrored;
	}

	private static boolean probeTextDirection(byte[] visualOrderText, int expectedLogicalDir) {
		boolean platformReversesText = false;
		String text = new String(visualOrderText);

		TextPaint paint = new TextPaint();
		paint.setColor(0xff00ffff);
		paint.setTextSize(30);
		paint.setTextAlign(Paint.Align.LEFT);

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		int measureTextWidth = (int)paint.measureText(text);

		// The baseline sits at the bounds height, and 10 extra rows leave room below it for
		// descenders.
		Bitmap render = Bitmap.createBitmap(measureTextWidth, bounds.height() + 10, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(render);

		canvas.drawText(text, 0, bounds.height(), paint);

		boolean found = false;
		// Scan y range inclusive, from the bottom up.
		for (int y = bounds.height() - 1; y >= 0 && !found; y--) {
			// Scan x range exclusive; the first cyan pixel tells which side the text starts on.
			for (int x = 0; x < bounds.width() && !found; x++) {
				int pixel = render.getPixel(x, y);
				if (pixel == 0xff00ffff) {
					found = true;
					// Only an exact cyan match counts. A first pixel left of half the measured
					// width means left-to-right; a mismatch with the expected direction reports
					// reversal, and finding no pixel reports false.
					int detectedLogicalDir = x < measureTextWidth / 2
						? Bidi.DIRECTION_LEFT_TO_RIGHT
						: Bidi.DIRECTION_RIGHT_TO_LEFT;
					platformReversesText = expectedLogicalDir != detectedLogicalDir;
				}
			}
		}

		// Frees the pixel memory now, because the bitmap is not used after the scan.
		render.recycle();

		return platformReversesText;
	}

	/**
	 * Edits the given array in place; characters other than the listed brackets are kept as they
	 * are.
	 */
	private static String mirrorBrackets(char[] text) {
		for (int i = 0; i < text.length; i++) {
			char ch = text[i];
			switch (ch) {
			case '(': ch = ')'; break;
			case '[': ch = ']'; break;
			case '{': ch = '}'; break;
			case '<': ch = '>'; break;
			case ')': ch = '('; break;
			case ']': ch = '['; break;
			case '}': ch = '{'; break;
			case '>': ch = '<'; break;
			}
			text[i] = ch;
		}
		return new String(text);
	}

	/**
	 * Example: "(ab]" reverses to "]ba(" and the brackets are mirrored to give "[ba)".
	 */
	public static String reverseAndMirror(String ltr) {
		char [] ltrChars = ltr.toCharArray();
		char [] rtlChars  = new char[ltrChars.length];
		for (int src = ltrChars.length, dst = 0; src > 0; ) {
			rtlChars[dst++] = ltrChars[--src];
		}
		return mirrorBrackets(rtlChars);
	}

}
