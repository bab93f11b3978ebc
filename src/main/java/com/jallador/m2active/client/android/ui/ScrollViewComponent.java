/*
 * Exposes a scrollable container to scripts as the ScrollView class, which inherits from
 * ContainerView. register publishes three script functions, five boolean properties,
 * scrollDirection and the ORIENTATION constants. Property writes and reads then pass through the
 * handle*Set and lookupSpecial overrides, which act on the ScrollContainer built in createView and
 * hand unknown keys to the superclass. Scroll requests from script arrive through the nested
 * JavaFunction classes, which check the argument count and call the protected scroll helpers.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.view.View;

import com.jallador.m2active.client.android.ui.widget.ScrollContainer;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

/*****************************************************************
 * Scroll View
 *
 * A container whose content can be scrolled.
 */

public class ScrollViewComponent extends ContainerView {

    /** 0 = both
     *  1 = vertical
     *  2 = horizontal
     */
    private int scrollDirection = 0;

    /**
     * The scrolling container itself is the view handed out, with no extra wrapper layout around
     * it.
     */
    @Override
    public View getView() {
        return getScrollContainer();
    }

    /**
     * Register our classes and names in the bridge
     */
    final static public void register()
    {
        registerClass("ScrollView", ScrollViewComponent.class);
        inheritClass("ContainerView");

        // The script names differ from the Java class names: scrollToAndFocus is backed by
        // ScrollToFocus.
        defineFunction("scrollToTop", new ScrollToTop());
        defineFunction("scrollToBottom", new ScrollToBottom());
        defineFunction("scrollToAndFocus", new ScrollToFocus());

        registerName("bounceEnabled");
        registerName("alwaysBounceHorizontal");
        registerName("alwaysBounceVertical");
        registerName("horizontalScrollbarEnabled");
        registerName("verticalScrollbarEnabled");

        registerName("scrollDirection");

        // These constants carry the codes that handleDoubleSet accepts for scrollDirection: 0
        // means both axes, 1 vertical only and 2 horizontal only.
        setDoubleProperty("ORIENTATION_BOTH", new Double(0));
        setDoubleProperty("ORIENTATION_VERTICAL", new Double(1));
        setDoubleProperty("ORIENTATION_HORIZONTAL", new Double(2));

        commitClass();
    }

    /**
     * Script function scrollToTop(self, [animated]). self arrives at index 0 and is included in
     * nargs, and the call returns 0 results to script.
     */
    static private class ScrollToTop implements JavaFunction {
        @Override
        public int call(final LuaCallFrame args, int nargs) {
            ScrollViewComponent scrollView = (ScrollViewComponent)args.get(0);

            // animated stays false when only self is passed. With nargs 2 the second argument must
            // be a Boolean, or the cast throws ClassCastException.
            Boolean animated = false;
            if (nargs != 1 && nargs != 2) {
                throw new ArgumentCountException(2, nargs, "self, [animated]");
            }
            else if (nargs == 2) {
                animated = (Boolean)args.get(1);
            }

            scrollView.scrollToTop(animated);
            return 0;
        }
    }

    /**
     * Runs the base enable handling, then sets the container's scroll lock to the opposite of
     * enabled.
     */
    @Override
    protected void applyEnabled(boolean enabled) {
        super.applyEnabled(enabled);

        ScrollContainer container = (ScrollContainer)view;
        container.setScrollLocked(!enabled);
    }

    /**
     * Script function scrollToAndFocus(self, viewToFocus). Exactly two arguments are required, and
     * the second must be a BaseView.
     */
    static private class ScrollToFocus implements JavaFunction {
        @Override
        public int call(final LuaCallFrame args, int nargs) {
            ScrollViewComponent scrollView = (ScrollViewComponent)args.get(0);

            BaseView childView = null;
            if (nargs != 2) {
                throw new ArgumentCountException(2, nargs, "self, viewToFocus");
            }
            else {
                childView = (BaseView)args.get(1);
            }

            scrollView.scrollToView(childView);
            return 0;
        }
    }

    /**
     * Uses the same argument rules as ScrollToTop: one or two arguments, with animated false
     * unless it is given.
     */
    static private class ScrollToBottom implements JavaFunction {
        @Override
        public int call(final LuaCallFrame args, int nargs) {
            ScrollViewComponent scrollView = (ScrollViewComponent)args.get(0);

            Boolean animated = false;
            if (nargs != 1 && nargs != 2) {
                throw new ArgumentCountException(2, nargs, "self, [animated]");
            }
            else if (nargs == 2) {
                animated = (Boolean)args.get(1);
            }

            scrollView.scrollToBottom(animated);
            return 0;
        }
    }

    /* The value used for the 'name' field within the module */
    @Override
    protected String getModuleName()
    {
        return "ScrollView";
    }

    @Override
    protected View createView(Context context) {
        // The container receives this component as well as the context. getScrollContainer and
        // applyEnabled cast view to ScrollContainer, so they rely on view being the object created
        // here.
        return new ScrollContainer(context, this);
    }

    public ScrollContainer getScrollContainer()
    {
        return (ScrollContainer)view;
    }

    /**
     * Handle object properties; a layoutManager is not allowed
     */
    @Override
    protected boolean handleObjectSet(String key, Object value) {
        boolean retval = false;

        // Handle collisions
        if (key == "layoutManager") {
            // Setting layoutManager from script always fails here with a RuntimeException and
            // never reaches the ContainerView handling.
            throw new RuntimeException("Don't set a layoutManager on a ScrollView");
        }
        else {
            retval = super.handleObjectSet(key, value);
        }
        return retval;
    }

    /**
     * Handle double callbacks
     */
    @Override
    protected boolean handleDoubleSet(String key, double value) {
        boolean retval = false;
        if (key == "scrollDirection") {
            // The double is truncated to int before the switch. For example, 1.7 selects vertical
            // only, -0.5 becomes 0 for both axes, and 3 throws.
            this.scrollDirection = (int)value;
            switch (this.scrollDirection) {
                case 0:
                    this.getScrollContainer().setVerticalEnabled(true);
                    this.getScrollContainer().setHorizontalEnabled(true);
                    break;
                case 1:
                    this.getScrollContainer().setVerticalEnabled(true);
                    this.getScrollContainer().setHorizontalEnabled(false);
                    break;
                case 2:
                    this.getScrollContainer().setVerticalEnabled(false);
                    this.getScrollContainer().setHorizontalEnabled(true);
                    break;
                default:
                    throw new RuntimeException("Illegal value for scrollDirection");
            }
            retval = true;
        }
        else {
            retval = super.handleDoubleSet(key, value);
        }
        return retval;
    }

    @Override
    protected boolean handleBooleanSet(String key, final boolean value)
    {
        boolean retval = false;

        // Each recognised key is applied directly to the container and reports true. Any other key
        // goes to the superclass, and its result is returned.
        if (key == "bounceEnabled") {
            this.getScrollContainer().setBounceEnabled(value);
            retval = true;
        }
        else if (key == "alwaysBounceHorizontal") {
            this.getScrollContainer().setAlwaysBounceHorizontal(value);
            retval = true;
        }
        else if (key == "alwaysBounceVertical") {
            this.getScrollContainer().setAlwaysBounceVertical(value);
            retval = true;
        }
        else if (key == "horizontalScrollbarEnabled") {
            this.getScrollContainer().setHorizontalScrollBarEnabled(value);
            retval = true;
        }
        else if (key == "verticalScrollbarEnabled") {
            this.getScrollContainer().setVerticalScrollBarEnabled(value);
            retval = true;
        }
        else {
            retval = super.handleBooleanSet(key, value);
        }

        return retval;
    }

    @Override
    protected Object lookupSpecial(final String key)
    {
        Object retval = null;
        if (key == "horizontalScrollbarEnabled") {
            retval = this.getScrollContainer().isHorizontalScrollBarEnabled() ? Boolean.TRUE : Boolean.FALSE;
        }
        else if (key == "verticalScrollbarEnabled") {
            retval = this.getScrollContainer().isVerticalScrollBarEnabled() ? Boolean.TRUE : Boolean.FALSE;
        }
        else if (key == "bounceEnabled") {
            // The bounce values are returned as the container gives them, while the scrollbar
            // flags are mapped to the shared Boolean constants.
            retval = this.getScrollContainer().isBounceEnabled();
        }
        else if (key == "alwaysBounceHorizontal") {
            retval = this.getScrollContainer().isAlwaysBounceHorizontal();
        }
        else if (key == "alwaysBounceVertical") {
            retval = this.getScrollContainer().isAlwaysBounceVertical();
        }
        else if (key == "scrollDirection") {
            // Returned as a Double, the numeric form handleDoubleSet takes, so reading it back
            // after writing 1 gives 1.0.
            retval = (Double)(double)this.scrollDirection;
        }
        else {
            retval = super.lookupSpecial(key);
        }
        return retval;
    }


    /**
     * Scroll to the top
     * @param animated True if scrolling should be animated
     */
    protected void scrollToTop(boolean animated) {
        // Smooth scrolling is switched to the requested mode for this one fullScroll and then
        // restored, so the container's own setting stays as it was.
        boolean oldAnimationEnabled = this.getScrollContainer().isSmoothScrollingEnabled();

        this.getScrollContainer().setSmoothScrollingEnabled(animated);
        this.getScrollContainer().fullScroll(View.FOCUS_UP);
        this.getScrollContainer().setSmoothScrollingEnabled(oldAnimationEnabled);
    }

    /**
     * Scroll to the bottom
     * @param animated True if scrolling should be animated
     */
    protected void scrollToBottom(boolean animated) {
        // Uses the same save, set and restore of smooth scrolling as scrollToTop, wrapped around
        // both the nudge and the downward fullScroll.
        boolean oldAnimationEnabled = this.getScrollContainer().isSmoothScrollingEnabled();

        this.getScrollContainer().setSmoothScrollingEnabled(animated);

        /* When at the very top, move down by one pixel first before
         * scrolling to the bottom.
         */
        if (this.getScrollContainer().getScrollY() == 0) {
            this.getScrollContainer().scrollBy(0, 1);
        }

        this.getScrollContainer().fullScroll(View.FOCUS_DOWN);
        this.getScrollContainer().setSmoothScrollingEnabled(oldAnimationEnabled);
    }

    /**
     * Get a view in focus
     */
    protected void scrollToView(final BaseView view) {
        // The container's focusChild is called with the child's Android view first, and then that
        // view requests focus itself.
        View v  = view.getView();
        this.getScrollContainer().focusChild(v);
        v.requestFocus();
    }
}
