/*
 * Checks the views that a script builds. After ScriptApp.start, each script view is a native
 * Android view under the root view, which the test reaches by child index or by global name and
 * measures in pixels. Script sizes are in millimetres, and expected pixel values are converted
 * with the program's own scaling so they follow its rounding. Touches are sent straight to the
 * native view as MotionEvents, and script callbacks are read back from globals after idling.
 */
package com.jallador.m2active.client.android.ui;

import static com.jallador.m2active.ScriptApp.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallador.m2active.ScriptApp;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.bridge.ScriptModule;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Screens built by a script: layouts, labels, buttons, the grid and themes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Script lengths are millimetres; the program turns them into pixels. */
    private static int px(double millimetres) {
        // Uses the program's own conversion, so the expected sizes match whatever rounding it
        // applies.
        return ScriptModule.toScaledInt(millimetres);
    }

    /** The native view of the root view's child. */
    private static View rootChild(int index) {
        // The children are in the order in which the script added them to the root view.
        return ((ViewGroup) M2ActiveClient.getInstance().getRootView().getView()).getChildAt(index);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and meta state 0 means no modifier keys; the
        // coordinates are in the view's own space, since the event goes straight to
        // dispatchTouchEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void labelAndButtonAreLaidOutWithTheSizesTheirPropertiesGive() {
        // Sizes are in millimetres: the label is 30 by 10 and the button 20 by 8.
        ScriptApp.start("local label = Label.new()\n"
                + "label.text = 'Name' label.preferredWidth = 30 label.preferredHeight = 10\n"
                + "local button = Button.new()\n"
                + "button.text = 'OK' button.preferredWidth = 20 button.preferredHeight = 8\n"
                + "View.rootView():addView(label)\n"
                + "View.rootView():addView(button)\n");

        // The script's label and button appear as TextViews.
        TextView label = (TextView) rootChild(0);
        TextView button = (TextView) rootChild(1);
        assertEquals("Name", label.getText().toString());
        assertEquals(px(30), label.getWidth());
        assertEquals(px(10), label.getHeight());
        assertEquals("OK", button.getText().toString());
        assertEquals(px(20), button.getWidth());
        assertEquals(px(8), button.getHeight());
        // addView without a cell puts the button in the next column
        assertTrue(button.getLeft() >= label.getRight());

        // A stack in a vertical scroll view is as tall as its tallest child, not the children's sum.
        ScriptApp.eval("function stackOf(...) local sv = VerticalScrollView.new() sv.preferredHeight = 40\n"
                + "  local st = LayoutView.new() for _, t in ipairs(arg) do local l = Label.new() l.text = t st:addSubView(l) end\n"
                + "  sv:addSubView(st) View.rootView():addView(sv) return st end\n"
                + "one = stackOf('A') two = stackOf('A', 'B')");
        // Idling lets the new scroll views finish their layout before the heights are read.
        ScriptApp.idle();
        // one and two are the stacks that stackOf returned; a positive height shows the one-label
        // stack was measured at all.
        assertTrue(view("one").getHeight() > 0);
        assertEquals(view("one").getHeight(), view("two").getHeight());
    }

    @Test
    public void aThemeStyleAndTheStyleItInheritsAreApplied() {
        // The tests' config.properties names the theme "test"
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Makes sure the files folder exists before the compiled theme is written into it.
        files.mkdirs();
        File theme = new File(files, "test.theme");
        // Title sets only a colour and names Base as its parent, so its font size of 20 comes from
        // Base, while its own fontColor replaces Base's.
        ScriptApp.compile("Theme = { Base = { fontSize = 20, fontColor = 4278190335 },\n"
                + "  Title = { parentStyle = 'Base', fontColor = 4294901760 } }\n", theme);
        try {
            ScriptApp.start("local title = Label.new() title.text = 'Title'\n"
                    + "title:applyStyle('Title')\n"
                    + "View.rootView():addView(title)\n");
        } finally {
            // Deleted once start has returned, since the theme is read during start; left in
            // place, it would style later tests.
            theme.delete();
        }

        TextView title = (TextView) rootChild(0);
        // The expected colour is Title's own, not the one inherited from Base.
        assertEquals(0xFFFF0000, title.getCurrentTextColor());
        // Font size 20 is scaled by displayDensity / 72, so a density of 144 would give 144 / 72 *
        // 20 = 40.
        assertEquals(M2ActiveClient.displayDensity / 72f * 20, title.getTextSize(), 0.01);
        // the theme script's globals are removed once it is read
        assertEquals(null, ScriptApp.global("Theme"));
    }

    @Test
    public void aTouchOnTheButtonCallsTheScriptsHandlers() {
        ScriptApp.start("local button = Button.new()\n"
                + "button.text = 'OK' button.preferredWidth = 20 button.preferredHeight = 8\n"
                + "events = ''\n"
                + "button.buttonListener = {\n"
                + "  buttonPressed = function(listener, b) events = events .. 'pressed ' end,\n"
                + "  buttonReleased = function(listener, b) events = events .. 'released ' end,\n"
                + "  buttonReleasedOutside = function(listener, b) events = events .. 'outside ' end,\n"
                + "  buttonClicked = function(listener, b) events = events .. 'clicked ' .. b.text end }\n"
                + "View.rootView():addView(button)\n");

        // The root view's only child, the button.
        View button = rootChild(0);
        // a release outside the button is told apart, and is no click
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        // Twice the width lies beyond the right edge, so the pointer has left the button before it
        // is released.
        touch(button, MotionEvent.ACTION_MOVE, button.getWidth() * 2, 5);
        touch(button, MotionEvent.ACTION_UP, button.getWidth() * 2, 5);
        // A second, full press and release inside the button.
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        // Idling runs any handlers that were posted.
        ScriptApp.idle();

        // The first gesture gives pressed, then outside, with no click; the second gives pressed,
        // released and clicked with the button's text.
        assertEquals("pressed outside pressed released clicked OK", ScriptApp.global("events"));
    }

    @Test
    public void theGridPlacesItemsInTheirRowsAndColumns() {
        // The grid is 30 by 20 mm, with columns of 20 and 10 and two rows of 10; addView takes the
        // row, then the column, and for wide a row span of 1 and a column span of 2 before the
        // alignment.
        ScriptApp.start("local grid = LayoutView.new()\n"
                + "grid.preferredWidth = 30 grid.preferredHeight = 20\n"
                + "grid:setColumnWidth(1, 20) grid:setColumnWidth(2, 10)\n"
                + "grid:setRowHeight(1, 10) grid:setRowHeight(2, 10)\n"
                + "local function cell(text, width)\n"
                + "  local l = Label.new() l.text = text l.preferredWidth = width l.preferredHeight = 4\n"
                + "  return l\n"
                + "end\n"
                + "grid:addView(cell('a', 5), 1, 1, 'lt')\n"
                + "grid:addView(cell('b', 5), 1, 2, 'rb')\n"
                + "grid:addView(cell('wide', 30), 2, 1, 1, 2, 'lt')\n"
                + "local hidden = cell('hidden', 5) hidden.visible = View.VIEW_HIDDEN\n"
                + "grid:addView(hidden, 2, 2)\n"
                + "View.rootView():addView(grid)\n");

        // Grid children are in addView order: a, b, wide, hidden.
        ViewGroup grid = (ViewGroup) rootChild(0);
        View a = grid.getChildAt(0);
        View b = grid.getChildAt(1);
        View wide = grid.getChildAt(2);
        View hidden = grid.getChildAt(3);
        // a: column 1, row 1, at the left top
        assertEquals(0, a.getLeft());
        assertEquals(0, a.getTop());
        assertEquals(px(5), a.getWidth());
        // b: column 2, row 1, at the right bottom
        assertEquals(px(20) + px(10), b.getRight());
        // With bottom alignment, b ends where row 1 ends, 10 mm down.
        assertEquals(px(10), b.getBottom());
        // wide: row 2, spanning both columns
        assertEquals(0, wide.getLeft());
        // Row 2 begins below row 1's 10 mm.
        assertEquals(px(10), wide.getTop());
        // Its 30 mm preferred width matches the two columns together.
        assertEquals(px(30), wide.getWidth());
        // a hidden view takes no place
        assertEquals(0, hidden.getWidth());
    }
}
