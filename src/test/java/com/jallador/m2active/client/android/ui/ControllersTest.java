/*
 * Tests controllers through Lua scripts: a Page module subclassing ControllerView prints each
 * lifecycle event with its title. The tests read the printed lines back as an ordered event
 * string. The start helper loads Page first, then runs a body inside the moduleLoaded callback.
 * Later steps run through ScriptApp.eval, with idleFor between them so the main looper finishes
 * animations and delayed work before the tests check view trees, globals and the event order.
 */
package com.jallador.m2active.client.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallador.m2active.ScriptApp;
import com.jallador.m2active.client.android.M2ActiveClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import static org.robolectric.Shadows.shadowOf;

/**
 * The controllers as scripts use them: a Lua module subclassing ControllerView, the navigation and
 * tab controllers, the options menu and the SlideMenu component.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllersTest {

    /** A Lua module that subclasses ControllerView and prints each of its events. */
    private static final String PAGE = "Page = {}\n"
            + "for _, e in ipairs({'loadView', 'willAppear', 'didAppear', 'willDisappear', 'didDisappear', 'unloadView'}) do\n"
            + "  Page[e] = function(self) print(e .. ' ' .. self.title) end\n"
            + "end\n";

    /** Loads the Page module, then runs body with page(title) at hand. */
    private static M2ActiveClient start(String body) {
        // The body runs in moduleLoaded, so Page is defined before any page(title) call. Page's
        // source is passed as an extra module of that name.
        return ScriptApp.start("function page(title)\n"
                + "  local c = ControllerView.newController('Page'); c.title = title; return c\n"
                + "end\n"
                + "ModuleManager.loadModule('Page', { moduleLoaded = function()\n" + body + "\nend })\n",
                "Page", PAGE);
    }

    /** Runs main-looper work for the time given, so animations end and delayed tasks run. */
    private static void idleFor(int millis) {
        // Advances the looper clock by the given time, not just until idle, so delayed tasks such
        // as transition endings fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The lines printed that start with one of the event names, in order, joined by "|". */
    private static String events() {
        // Output accumulates since start, so the result covers every event of the test so far.
        StringBuilder events = new StringBuilder();
        for (String line : ScriptApp.output().split("\n")) {
            // matches needs the whole line to fit, so only lines that begin with an event name
            // followed by a space count.
            if (line.matches("(loadView|willAppear|didAppear|willDisappear|didDisappear|unloadView) .*")) {
                // "|" goes before every entry but the first. For example, two events give
                // "loadView a|willAppear a".
                events.append(events.length() > 0 ? "|" : "").append(line.trim());
            }
        }
        return events.toString();
    }

    /**
     * Checks present, dismiss and unload of a modal controller.
     */
    @Test
    public void luaControllerGetsLoadAndUnloadInOrder() {
        start("modal = page('modal')\nControllerView.presentModalControllerView(modal)");
        ScriptApp.eval("ControllerView.dismissModalControllerView()");
        // The dismissal completes only after its delayed work runs, and only then do the disappear
        // and unload events print.
        idleFor(1000);

        // Covers the full lifecycle of one controller, in order, with no repeats.
        assertEquals("loadView modal|willAppear modal|didAppear modal|willDisappear modal|didDisappear modal|unloadView modal",
                events());
        // Unloading leaves isViewLoaded false.
        assertEquals(Boolean.FALSE, ScriptApp.eval("return modal.isViewLoaded"));
        // A controller made with new() has no module of its own and shows the base class.
        ScriptApp.eval("plain = ControllerView.new(); View.rootView():addSubView(plain)");
    }

    /**
     * Checks that a push followed by a pop returns to the root controller.
     */
    @Test
    public void pushThenPopLeavesTheFirstControllerShown() {
        start("first = page('first')\n"
                + "nav = NavigationControllerView.newWithRootController(first)\n"
                + "View.rootView():addSubView(nav)\n");
        idleFor(1000);
        // push and pop each return true when they take effect.
        assertEquals(Boolean.TRUE, ScriptApp.eval("return nav:pushControllerView(page('second'))"));
        idleFor(1000);
        assertEquals(Boolean.TRUE, ScriptApp.eval("return nav:popControllerView()"));
        idleFor(1000);

        ControllerView first = (ControllerView) ScriptApp.global("first");
        ViewGroup navLayout = (ViewGroup) ((NavigationController) ScriptApp.global("nav")).getView();
        // The shown controller is the last child of the navigation layout, which is drawn on top.
        assertSame(first.getView(), navLayout.getChildAt(navLayout.getChildCount() - 1));
        assertEquals(Boolean.TRUE, ScriptApp.eval("return first.displayed"));
        // The popped controller is unloaded, not just hidden, after first reappears.
        assertTrue(events(), events().endsWith(
                "willAppear first|didAppear first|willDisappear second|didDisappear second|unloadView second"));
    }

    /**
     * Checks tab titles, icons and badges, and the events of switching tabs.
     */
    @Test
    public void selectingATabShowsItsControllerAndCallsTheTabChangeEvents() {
        // The callbacks call page, which is defined after the loadModule call. They therefore must
        // run once this chunk has finished. Tabs is loaded as a module with an empty table.
        ScriptApp.start("ModuleManager.loadModule('Page', { moduleLoaded = function()\n"
                + "  ModuleManager.loadModule('Tabs', { moduleLoaded = function()\n"
                + "    tabs = TabControllerView.newController('Tabs')\n"
                + "    one = page('one'); two = page('two')\n"
                + "    tabs:addSelectedTabItem('tab', 'One', one)\n"
                + "    tabs:addTabItem('Clear-button.326', 'Two', two)\n"
                + "    tabs:setBadgeText(2, '3')\n"
                + "    View.rootView():addSubView(tabs)\n"
                + "  end })\n"
                + "end })\n"
                + "function page(title)\n"
                + "  local c = ControllerView.newController('Page'); c.title = title; return c\n"
                + "end\n", "Page", PAGE, "Tabs", "Tabs = {}");
        idleFor(1000);
        TabControllerView tabs = (TabControllerView) ScriptApp.global("tabs");
        // Java's tab index 1 is the tab that Lua addressed as 2 in setBadgeText.
        ViewGroup second = (ViewGroup) tabs.tabHost.getTabWidget().getChildTabViewAt(1);
        assertEquals("Two", ((TextView) second.findViewById(android.R.id.title)).getText().toString());
        // The badge is the third child of the tab view and shows the "3" set for tab 2.
        assertEquals("3", ((TextView) second.getChildAt(2)).getText().toString());
        ImageView icon = (ImageView) second.findViewById(android.R.id.icon);
        assertTrue(icon.getVisibility() == View.VISIBLE && icon.getDrawable() != null);
        // The click selects the second tab. The switch events print once the looper runs.
        second.performClick();
        idleFor(1000);

        // getActiveTab returns the very Lua object passed to addTabItem.
        assertSame(ScriptApp.global("two"), ScriptApp.eval("return tabs:getActiveTab()"));
        assertSame(((ControllerView) ScriptApp.global("two")).getView(), tabs.tabHost.getCurrentView());
        // The old tab disappears fully before the new one loads and appears.
        assertTrue(events(), events().endsWith(
                "willDisappear one|didDisappear one|loadView two|willAppear two|didAppear two"));
    }

    /**
     * Checks that a contextual menu entry shows in the options menu and reaches its listener.
     */
    @Test
    public void optionsMenuEntryCallsItsCallbackWhenSelected() {
        M2ActiveClient client = start("c = page('menu')\n"
                + "View.rootView():addSubView(c)\n"
                + "c.contextMenuListener = { contextMenuItemSelected = function(self, item, id) print('selected ' .. id) end }\n"
                + "c:addContextualMenu('save', 'Save')\n");
        idleFor(1000);
        // A fake menu that onPrepareOptionsMenu fills from the shown controller's entries.
        RoboMenu menu = new RoboMenu(client);
        client.onPrepareOptionsMenu(menu);
        // The entry is found by its title, "Save". The listener receives its id, "save".
        menu.findMenuItem("Save").click();

        assertTrue(ScriptApp.output().contains("selected save"));
    }

    /**
     * Checks that the SlideMenu component is imported and opens.
     */
    @Test
    public void importedSlideMenuOpensTheMenu() {
        start("imported = import('SlideMenu')\n"
                + "menu = page('menu')\n"
                + "SlideMenu.setSlideMenu(menu, 50, 10)\n"
                + "SlideMenu.open()\n");
        idleFor(1000);

        // import returns true once the component is loaded.
        assertEquals(Boolean.TRUE, ScriptApp.global("imported"));
        assertEquals(Boolean.TRUE, ScriptApp.eval("return SlideMenu.isOpen()"));
        View menu = ((ControllerView) ScriptApp.global("menu")).getView();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Opening moves the controller's view into the library's SlidingMenu container.
        assertTrue(menu.getParent() instanceof com.slidingmenu.lib.SlidingMenu);
        assertTrue(events().contains("didAppear menu"));
        // Closing is checked right after the call, with no idling, so isOpen must report it at
        // once.
        ScriptApp.eval("SlideMenu.close()");
        assertEquals(Boolean.FALSE, ScriptApp.eval("return SlideMenu.isOpen()"));
    }

    /**
     * Checks a model bound to its module and the listener calls it makes.
     */
    @Test
    public void modelControllerBindsItsModuleAndCallsItsListeners() {
        // Counter's increment calls callListeners, which passes the new count to each listener's
        // changed function. The first call prints "changed 1".
        ScriptApp.start("ModuleManager.loadModule('Counter', { moduleLoaded = function()\n"
                + "  model = ModelController.newModel('Counter')\n"
                + "  model:addListener({ changed = function(self, n) print('changed ' .. n) end })\n"
                + "  model:increment()\n"
                + "end })\n",
                "Counter", "Counter = { count = 0 }\n"
                + "function Counter:increment() self.count = self.count + 1; self:callListeners('changed', self.count) end\n");

        // start has already run the looper until idle, so the print is already in the output.
        assertTrue(ScriptApp.output().contains("changed 1"));
        assertEquals(Boolean.TRUE, ScriptApp.eval("return model.isLoaded"));
    }
}
