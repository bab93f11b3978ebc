/*
 * Builds lists and scrolling containers from Lua scripts, moves the native ListView, scroll views
 * and ViewPager the way a user or the platform would, and checks what the script's delegates and
 * listeners saw. The shared TABLE script supplies twenty labelled rows through a delegate and
 * reports selection through a separate listener; several tests append more listener setup to it
 * before ScriptApp.start. The touch helper sends single MotionEvents straight to a view, so a drag
 * is a sequence of DOWN, MOVE and then UP or CANCEL calls in that order. Offsets reported to
 * scripts are compared with ScriptModule.toScaledDouble of the native pixel offset.
 */
package com.jallador.m2active.client.android.ui;

import static com.jallador.m2active.ScriptApp.find;
import static com.jallador.m2active.ScriptApp.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jallador.m2active.ScriptApp;
import com.jallador.m2active.client.bridge.ScriptModule;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Lists and scrolling as scripts use them: the table view and its delegate, pull-to-refresh, the
 * scroll views and the carousel, each on the screen of the started program.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /** A table of twenty rows, each a label "row N", from a separate delegate and listener. */
    private static final String TABLE = "t = TableView.new()\n"
            + "t.rowHeight = 10\n"
            + "t.tableViewDelegate = {\n"
            + "  getNumberOfRows = function(self, tv, section) asked = section; return 20 end,\n"
            + "  getViewForRow = function(self, tv, row, section) local l = Label.new(); l.text = 'row ' .. row; return l end }\n"
            + "t.tableViewListener = { didSelectRow = function(self, tv, row, section) selected = row; sameTable = (tv == t) end }\n"
            + "View.rootView():addSubView(t)\n";


    /**
     * Builds an event with equal down and event times and no meta state, dispatches it, and
     * recycles it at once because MotionEvent.obtain takes events from a pool. Coordinates are
     * relative to the view and are passed through as given, even when they lie outside it, such as
     * a negative y.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tableAsksTheDelegateForRowsAndReportsTheClickedRow() {
        ScriptApp.start(TABLE);
        ListView list = (ListView) view("t");
        // The delegate was asked about section 1, so sections are numbered from 1 for scripts.
        assertEquals(1.0, ScriptApp.global("asked"));
        // The pull-to-refresh header takes list position 0.
        assertEquals(21, list.getCount());
        // Child 3 holds row 3 because the header fills index 0, so list children line up with
        // script row numbers, which start at 1.
        View third = list.getChildAt(3);
        assertEquals("row 3", find(third, TextView.class).getText().toString());

        // Clicking the row's label selects row 3 through the listener, and the table passed to
        // didSelectRow is the same object as t.
        find(third, TextView.class).performClick();
        assertEquals(3.0, ScriptApp.global("selected"));
        assertEquals(Boolean.TRUE, ScriptApp.global("sameTable"));
    }

    @Test
    public void combinedDelegateGetsTheSelectionWithoutTheTable() {
        // A single dataSource table serves both roles here. Its callbacks take no table argument,
        // so row and section come straight after self.
        ScriptApp.start("t = TableView.new()\n"
                + "t.rowHeight = 10\n"
                + "t.dataSource = {\n"
                + "  getNumberOfSections = function(self) return 2 end,\n"
                + "  getNumberOfRows = function(self, section) return 4 end,\n"
                + "  getViewForRow = function(self, row, section) local l = Label.new(); l.text = 'item ' .. row; return l end,\n"
                + "  didSelectRow = function(self, row, section) picked = row; pickedSection = section end }\n"
                + "View.rootView():addSubView(t)\n");
        ListView list = (ListView) view("t");
        // With the list header at position 0 and section 1 first, child 2 holds row 2 of section
        // 1, and clicking it reports section 1.
        assertEquals("item 2", find(list.getChildAt(2), TextView.class).getText().toString());

        find(list.getChildAt(2), TextView.class).performClick();
        assertEquals(2.0, ScriptApp.global("picked"));
        assertEquals(1.0, ScriptApp.global("pickedSection"));
        // Sections without headers: row 3 of section 2 follows the list's header and four rows.
        ScriptApp.eval("t:scrollToRow(3, 2)");
        // The trailing 2 counts rows 1 and 2 of section 2 that come before row 3, which puts the
        // selection at position 7.
        assertEquals(1 + 4 + 2, list.getSelectedItemPosition());
    }

    @Test
    public void pullToRefreshCallsTheListenerUntilTheScriptEndsIt() {
        // A finger on the screen puts the window in touch mode, where the list keeps no selection.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // The three strings become the header's idle, armed and loading labels, as the status
        // checks below show.
        ScriptApp.start(TABLE
                + "t:enablePullToRefresh('Pull down', 'Let go', 'Loading')\n"
                + "t.pullToRefreshListener = { refreshTriggered = function(self, tv) refreshed = (tv == t) end }\n");
        ListView list = (ListView) view("t");
        // The refresh header is the list's first child, and its TextView shows the current status
        // text.
        View header = list.getChildAt(0);
        TextView status = find(header, TextView.class);
        assertEquals("Pull down", status.getText().toString());

        // Dragging the header out past its height, then letting go, starts the refresh.
        touch(list, MotionEvent.ACTION_DOWN, 100, 10);
        touch(list, MotionEvent.ACTION_MOVE, 100, 40);
        // The finger moves from y 10 to 40 and then to 300, a 290-pixel pull, which arms the
        // refresh; idle lets the status text update run.
        touch(list, MotionEvent.ACTION_MOVE, 100, 300);
        ScriptApp.idle();
        assertEquals("Let go", status.getText().toString());
        // Releasing while armed calls refreshTriggered with the table itself and shows the loading
        // text, which stays until the script ends the refresh.
        touch(list, MotionEvent.ACTION_UP, 100, 300);
        assertEquals(Boolean.TRUE, ScriptApp.global("refreshed"));
        assertEquals("Loading", status.getText().toString());

        // indicateRefreshFinished restores the idle text and collapses the header again, as its
        // negative top padding shows.
        ScriptApp.eval("t:indicateRefreshFinished()");
        assertEquals("Pull down", status.getText().toString());
        assertTrue(header.getPaddingTop() < 0);
    }

    @Test
    public void scrollingReportsTheNewOffsetToTheScript() {
        // The vertical scroll view is 20 high around content 200 high, and the horizontal one is
        // 10 high around content 300 wide, so both have room to scroll.
        ScriptApp.start("root = View.rootView()\n"
                + "root.layoutManager = LayoutManagers.verticalBoxLayout\n"
                + "sv = VerticalScrollView.new(); sv.height = 20\n"
                + "content = LayoutView.new(); content.layoutManager = LayoutManagers.verticalBoxLayout; content.height = 200\n"
                + "sv:addSubView(content)\n"
                + "sv.scrollPositionListener = { scrollPositionChanged = function(self, v, pos) vertical = pos end }\n"
                + "root:addSubView(sv)\n"
                + "hv = HorizontalScrollView.new(); hv.height = 10\n"
                + "wide = LayoutView.new(); wide.layoutManager = LayoutManagers.horizontalBoxLayout; wide.width = 300\n"
                + "hv:addSubView(wide)\n"
                + "hv.scrollPositionListener = { scrollPositionChanged = function(self, v, pos) horizontal = pos end }\n"
                + "root:addSubView(hv)\n");
        // scrollTo moves the native view in pixels. The listener then gets the offset converted by
        // toScaledDouble, and sv.scrollPosition returns that same value.
        view("sv").scrollTo(0, 300);
        assertEquals(ScriptModule.toScaledDouble(300), (Double) ScriptApp.global("vertical"), 1e-9);
        assertEquals(ScriptApp.global("vertical"), ScriptApp.eval("return sv.scrollPosition"));

        view("hv").scrollTo(200, 0);
        assertEquals(ScriptModule.toScaledDouble(200), (Double) ScriptApp.global("horizontal"), 1e-9);

        // A script scroll is reported too, in script units.
        ScriptApp.eval("sv:scrollToPosition(5, false)");
        // scrollToPosition takes script units, so the listener reports 5 again; the 0.1 tolerance
        // allows for a small difference after conversion.
        assertEquals(5.0, (Double) ScriptApp.global("vertical"), 0.1);
    }

    @Test
    public void scrollingTheTableReportsTheRowsPassed() {
        ScriptApp.start(TABLE + "t.scrollPositionListener = { scrollPositionChanged = function(self, tv, pos) offset = pos end }\n");
        ListView list = (ListView) view("t");
        // Child 1 is the first data row, and its height gives the pixel height of one row.
        int rowHeight = list.getChildAt(1).getHeight();

        // Scrolling one row plus 7 pixels checks that the offset counts both the whole rows passed
        // and the pixels into the next one.
        list.scrollListBy(rowHeight + 7);
        assertEquals(ScriptModule.toScaledDouble(rowHeight + 7), (Double) ScriptApp.global("offset"), 1e-9);
        assertEquals(ScriptApp.global("offset"), ScriptApp.eval("return t.scrollPosition"));
    }

    @Test
    public void scrollViewDragsOnlyAlongItsDirectionAndStopsAtTheEdge() {
        // The scroll view is vertical only and has bounce turned off, and its content is 100 high
        // inside a view 10 high, so a drag has to stop exactly at the far edge.
        ScriptApp.start("root = View.rootView()\n"
                + "root.layoutManager = LayoutManagers.verticalBoxLayout\n"
                + "s = ScrollView.new(); s.height = 10\n"
                + "s.scrollDirection = ScrollView.ORIENTATION_VERTICAL\n"
                + "s.bounceEnabled = false\n"
                + "content = LayoutView.new(); content.layoutManager = LayoutManagers.verticalBoxLayout\n"
                + "content.width = 100; content.height = 100\n"
                + "s:addSubView(content)\n"
                + "root:addSubView(s)\n");
        View scroll = view("s");
        // range is the largest scroll offset in pixels: content height minus view height.
        int range = view("content").getHeight() - scroll.getHeight();

        touch(scroll, MotionEvent.ACTION_DOWN, 100, 40);
        touch(scroll, MotionEvent.ACTION_MOVE, 100, 20);
        // After these moves the view is scrolled 100 down and 0 across, even though the finger
        // also moved 60 to the left.
        touch(scroll, MotionEvent.ACTION_MOVE, 40, -80);
        assertEquals(0, scroll.getScrollX());
        assertEquals(100, scroll.getScrollY());
        // A far larger pull is held at range because bounce is off.
        touch(scroll, MotionEvent.ACTION_MOVE, 40, -5000);
        assertEquals(range, scroll.getScrollY());
        // CANCEL ends the gesture, so the scripted scrolls below act on a view that is no longer
        // being dragged.
        touch(scroll, MotionEvent.ACTION_CANCEL, 40, -5000);

        // With animation off, both scripted scrolls take effect at once, one at 0 and the other at
        // range.
        ScriptApp.eval("s:scrollToTop(false)");
        assertEquals(0, scroll.getScrollY());
        ScriptApp.eval("s:scrollToBottom(false)");
        assertEquals(range, scroll.getScrollY());
    }

    @Test
    public void carouselChangesPageAndReportsIt() {
        // Three labels become three pages, which are numbered from 1 for scripts and from 0 in the
        // ViewPager.
        ScriptApp.start("car = Carousel.new()\n"
                + "for i = 1, 3 do local l = Label.new(); l.text = 'page ' .. i; car:addSubView(l) end\n"
                + "car.carouselListener = { pageChanged = function(self, c, page) shown = page end }\n"
                + "View.rootView():addSubView(car)\n");
        Carousel carousel = (Carousel) ScriptApp.global("car");

        // A swipe to the third page.
        carousel.pager.setCurrentItem(2);
        // setCurrentItem(2) selects the third page, so both the listener and pageSelected give 3.
        assertEquals(3.0, ScriptApp.global("shown"));
        assertEquals(3.0, ScriptApp.eval("return car.pageSelected"));

        // Setting pageSelected from the script moves the pager to index 0 and still calls
        // pageChanged with 1.
        ScriptApp.eval("car.pageSelected = 1");
        assertEquals(0, carousel.pager.getCurrentItem());
        assertEquals(1.0, ScriptApp.global("shown"));
    }

    @Test
    public void wraparoundCarouselJumpsFromTheCopyToTheRealPage() {
        ScriptApp.start("car = Carousel.new()\n"
                + "car.wraparound = true\n"
                + "for i = 1, 3 do local l = Label.new(); l.text = 'page ' .. i; car:addSubView(l) end\n"
                + "car.carouselListener = { pageChanged = function(self, c, page) shown = page end }\n"
                + "View.rootView():addSubView(car)\n");
        Carousel carousel = (Carousel) ScriptApp.global("car");
        // The three pages sit between a copy of the last and a copy of the first.
        assertEquals(5, carousel.adapter.getCount());

        // Swiping on from the last page lands on the copy of the first, then on the first itself.
        carousel.pager.setCurrentItem(3);
        // Index 3 holds real page 3, because index 0 holds the copy of page 3.
        assertEquals(3.0, ScriptApp.global("shown"));
        // Index 4 is the copy of page 1 and is set without animation. The carousel then moves the
        // pager to index 1, the real page 1, and reports page 1 rather than a page beyond 3.
        carousel.pager.setCurrentItem(4, false);
        // The jump waits until the pager has settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // idleFor advances the main looper clock by 100 ms, which is enough for the delayed jump
        // to run before these checks.
        assertEquals(1, carousel.pager.getCurrentItem());
        assertEquals(1.0, ScriptApp.global("shown"));
    }
}
