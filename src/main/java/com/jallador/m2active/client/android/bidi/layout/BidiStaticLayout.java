/*
 * Lays out text with the platform's StaticLayout after passing it through BidiText.toDisplayText,
 * then draws each line itself instead of using the inherited drawing. Each line is split into
 * bidirectional runs with java.text.Bidi, odd-level runs are reversed and mirrored through
 * BidiText, and the runs are placed leftward from the line's right edge, so every drawn line ends
 * at getLineRight.
 */
package com.jallador.m2active.client.android.bidi.layout;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.jallador.m2active.client.text.BidiText;

import java.text.Bidi;

public class BidiStaticLayout extends StaticLayout {

    public BidiStaticLayout(CharSequence src, TextPaint paint, int width,
            Layout.Alignment align, float spacingmult, float spacingadd,
            boolean includepad) {
        // The source is converted with toString first, so spans on a styled CharSequence do not
        // reach the layout.
        super(BidiText.toDisplayText(src.toString()), paint, width, align, spacingmult, spacingadd, includepad);
    }

    @Override
    public void draw(Canvas canvas) {
        String text = getText().toString();
        int lineCount = getLineCount();
        for(int i=0;i<lineCount;i++) {
            float x = getLineRight(i);
            float y = getLineBaseline(i);
            int start = getLineStart(i);
            int stop = getLineEnd(i);
            // A trailing newline is dropped so it is neither measured nor drawn; the stop > start
            // check keeps an empty line from reading before its start.
            if (stop > start && text.charAt(stop - 1) == '\n')
                --stop;
            String line = text.substring(start, stop).intern();

            // DIRECTION_DEFAULT_RIGHT_TO_LEFT takes the paragraph direction from the first strong
            // character and uses right-to-left when the line has none.
            Bidi bidi = new Bidi(line.toString(), Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
            int count = bidi.getRunCount();
            // runs are drawn from the right edge of the line towards the left
            for(int l=0;l<count;l++) {
                int level = bidi.getRunLevel(l);
                int end = bidi.getRunLimit(l);
                int runStart = bidi.getRunStart(l);
                String chunk = line;
                // When one run covers the whole line, the line string is reused instead of taking
                // a substring.
                if(end - runStart < stop - start) {
                    chunk = line.substring(runStart, end).intern();
                }
                
                // Only runs at odd levels are reversed; runs at even levels are drawn in stored
                // order.
                if((level & 1) != 0)
                    chunk = BidiText.reverseAndMirror(chunk);
                
                // Subtracting the run width before drawing makes x the run's left edge, so the
                // next run ends where this one began.
                x-= getPaint().measureText(chunk);
                canvas.drawText(chunk, x, y, getPaint());
            }
        }

    }
}
