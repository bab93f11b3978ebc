package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.android.d.widgets.ObservableScrollView;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

/**
 * Provides support for scroll views that are vertically scrolling.
 * 
 * <p>By default the scroll view will show a vertical scroll bar.  This can be changed with the {@code enableScrollBar} property.
 * 
 */
public class VerticalScrollComponent extends ScrollHandler {
	/**
	 * Shared by both listener properties; setting either one replaces the listener used by the
	 * other.
	 */
	public LuaTable positionListener = null;

	@Override
	public View getView() {
		return this.getScrollView();
	}

	/**
	 * This method is called to register this class with the scripting system.  It provides the properties,
	 * functions and parentage that should be registered with the script.
	 */
	public static final void register() {
		registerClass("VerticalScrollView", VerticalScrollComponent.class);
		inheritClass("ContainerView");

		// Edge effect and keyboard dismiss values are exposed to scripts as doubles, since script
		// numbers arrive as Double.
		defineValue("EDGE_EFFECT_NEVER", Double.valueOf(0.0));
		defineValue("EDGE_EFFECT_NORMAL", Double.valueOf(1.0));
		defineValue("EDGE_EFFECT_ALWAYS", Double.valueOf(2.0));

		defineValue("KEYBOARD_DISMISS_NONE", Double.valueOf(1.0));
		defineValue("KEYBOARD_DISMISS_ON_DRAG", Double.valueOf(2.0));
		defineValue("KEYBOARD_DISMISS_INTERACTIVE", Double.valueOf(3.0));

		registerName("edgeEffectMode");
		registerName("enableScrollBar");
		registerName("scrollPositionListener");
		registerName("scrollViewListener");

		defineFunction("scrollToTop", new ScrollToTopAction());
		defineFunction("scrollToBottom", new ScrollToBottomAction());
		defineFunction("scrollToAndFocus", new ScrollToViewAction());
		defineFunction("scrollToPosition", new ScrollToPositionAction());
		commitClass();
	}

	/**
	 * Used to retrieve the name of the module.
	 *
	 * @return The module name that was created by registerClass.
	 */
	@Override
	protected String getModuleName() {
		return "VerticalScrollView";
	}

	/**
	 * Build the ScrollView for the component.
	 *
	 * @param context The context in which this scroll view will be created.
	 * @return The view that will be exported to Lua.
	 */
	@Override
	protected View createView(Context context) {
		ScrollView result = new ObservableScrollView(context);

		// Overscroll effects appear only when the content is taller than the view.
		result.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
		result.setVerticalScrollBarEnabled(true);

		return result;
	}

	public ObservableScrollView getScrollView() {
		return (ObservableScrollView)this.view;
	}

	/**
	 * Setter for a double value, with this implementation we do not allow the setting of the scrollPosition.
	 *
	 * @param id The name of the value to set.
	 * @param value The value
	 */
	@Override
	protected boolean handleDoubleSet(String id, double value) {
		if (id.equals("scrollPosition")) {
			// Rejected here so scripts move the view through scrollToPosition instead.
			throw new RuntimeException("'scrollPosition' is a read-only property");
		}

		return super.handleDoubleSet(id, value);
	}

	/**
	 * Setter for a Boolean value
	 *
	 * @param id The name of the value to set
	 * @param b The boolean value to set
	 */
	@Override
	protected boolean handleBooleanSet(String id, boolean b) {
		if (id.equals("enableScrollBar")) {
			this.getScrollView().setVerticalScrollBarEnabled(b);
		}

		// Still passed to the superclass after the scroll bar is toggled, so base handling also
		// sees enableScrollBar.
		return super.handleBooleanSet(id, b);
	}

	/**
	 * Setter for an object value
	 *
	 * @param name The name of the value to set.
	 * @param value The object to set.
	 */
	@Override
	protected boolean handleObjectSet(String name, Object value) {
		boolean res = true;

		if (name.equals("scrollPositionListener")) {
			if (value != null) {
				this.positionListener = (LuaTable)value;

				this.getScrollView().setScrollListener(new ScrollPositionNotifier(this));
			} else {
				// Clearing detaches the scroll listener but keeps positionListener, so reading the
				// property still returns the old table.
				this.getScrollView().setScrollListener(null);
			}
		} else if (name.equals("scrollViewListener")) {
			// Deprecated alias: it logs a warning but otherwise acts like scrollPositionListener.
			LogDispatcher.logDeprecated(name, LogDispatcher.Kinds.kindProperty, "scrollPositionListener");
			if (value != null) {
				this.positionListener = (LuaTable)value;

				this.getScrollView().setScrollListener(new ScrollViewListenerNotifier(this));
			} else {
				this.getScrollView().setScrollListener(null);
			}
		} else {
			res = super.handleObjectSet(name, value);
		}

		return res;
	}

	/**
	 * Lookup for first class citizen or for properties which have non standard behaviors.
	 * <p>
	 * If we have not found a property that we can return, we search for the base properties of containerView.
	 */
	@Override
	protected Object lookupSpecial(String name) {
		Object res;

		if (name.equals("enableScrollBar")) {
			res = this.getScrollView().isVerticalScrollBarEnabled();
		} else if (name.equals("scrollPosition")) {
			// The pixel offset is converted back into script units with the same scaling used when
			// setting the position.
			res = toScaledDouble(this.getScrollView().getScrollY());
		} else if (name.equals("scrollPositionListener")) {
			res = this.positionListener;
		} else if (name.equals("scrollViewListener")) {
			LogDispatcher.logDeprecated(name, LogDispatcher.Kinds.kindProperty, "scrollPositionListener");
			res = this.positionListener;
		} else {
			res = super.lookupSpecial(name);
		}

		return res;
	}

	//
	// Helper Methods
	//

	/**
	 * Helper method to scroll to a given height within a ScrollView.
	 *
	 * @param position The position from the top to scroll to; it is scaled to pixels here.
	 * @param animated Whether or not we should animate the scrolling.
	 */
	private void scrollToPixel(double position, boolean animated) {
		// Script units are scaled to pixels; the x offset is always 0 because this view scrolls
		// only vertically.
		int offset = toScaledInt(position);
		if (animated) {
			this.getScrollView().smoothScrollTo(0, offset);
		} else {
			this.getScrollView().scrollTo(0, offset);
		}
	}

	private void scrollToTop(boolean animated) {
		this.fullScroll(View.FOCUS_UP, animated);
	}

	private void scrollToBottom(boolean animated) {
		this.fullScroll(View.FOCUS_DOWN, animated);
	}

	private void fullScroll(int direction, boolean animated) {
		ScrollView view = this.getScrollView();
		// fullScroll animates according to the smooth scrolling flag, so the flag is set just for
		// this call and then put back.
		boolean previous_state = view.isSmoothScrollingEnabled();
		view.setSmoothScrollingEnabled(animated);
		view.fullScroll(direction);
		view.setSmoothScrollingEnabled(previous_state);
	}

	/**
	 * Computes the width bounds for the scroller component.
	 */
	@Override
	public void computeWidthBounds() {
		// Compute the child's width bounds first
		if (this.subViews.size() > 0) {
			// Only the first sub view is measured; a scroll view holds a single child.
			BaseView subView = (BaseView)this.subViews.get(0);
			subView.computeWidthBounds();
		}

		super.computeWidthBounds();
	}

	/**
	 * Computes the height bounds for the scroller component.
	 */
	@Override
	public void computeHeightBounds(int availableHeight) {
		if (this.subViews.size() > 0) {
			BaseView subView = (BaseView)this.subViews.get(0);
			subView.computeHeightBounds(availableHeight);
		}

		super.computeHeightBounds(availableHeight);
	}

	/**
	 * Passes the measured width on to the first sub view.
	 */
	@Override
	public void onMeasureWidth(final int width) {
		if (this.subViews.size() > 0) {
			BaseView subView = (BaseView)this.subViews.get(0);
			subView.onMeasureWidth(width);
		}
	}

	/**
	 * Measures the first sub view without a height constraint.
	 */
	@Override
	public void onMeasureHeight(int height) {
		if (this.subViews.size() > 0) {
			BaseView subView = (BaseView)this.subViews.get(0);
			// -1 tells the child that its height is not limited, so content can grow taller than
			// the viewport.
			subView.onMeasureHeight(-1);
		}
	}

	//
	// lua functions
	//

	/**
	 * Scrolls to the very top of the scroller
	 */
	private static class ScrollToTopAction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nargs) {
			// nargs is the argument count: self alone, or self plus an animated flag.
			if (nargs != 1 && nargs != 2 || !(args.get(0) instanceof VerticalScrollComponent)) {
				throw new ArgumentCountException(2, nargs, "self [, animated]");
			}

			VerticalScrollComponent self = (VerticalScrollComponent)args.get(0);
			if (nargs == 2) {
				if (!(args.get(1) instanceof Boolean)) {
					throw new ArgumentCountException(2, nargs, "self [, boolean]");
				}

				self.scrollToTop(((Boolean)args.get(1)).booleanValue());
			} else {
				// Scrolling is animated by default when no flag is given.
				self.scrollToTop(true);
			}

			return 0;
		}
	}

	/**
	 * Scrolls to the very end of the scroller
	 */
	private static class ScrollToBottomAction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nargs) {
			if (nargs != 1 && nargs != 2 || !(args.get(0) instanceof VerticalScrollComponent)) {
				throw new ArgumentCountException(2, nargs, "self [, animated]");
			}

			VerticalScrollComponent self = (VerticalScrollComponent)args.get(0);
			if (nargs == 2) {
				if (!(args.get(1) instanceof Boolean)) {
					throw new ArgumentCountException(2, nargs, "self [, boolean]");
				}

				self.scrollToBottom(((Boolean)args.get(1)).booleanValue());
			} else {
				self.scrollToBottom(true);
			}

			return 0;
		}
	}

	/**
	 * Scrolls the view vertically to the given position.
	 */
	private static class ScrollToPositionAction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nargs) {
			// With 2 or 3 arguments of the wrong types, the call does nothing and raises no error.
			if (nargs == 2 || nargs == 3) {
				if (args.get(0) instanceof VerticalScrollComponent && args.get(1) instanceof Double) {
					if (nargs == 2 || args.get(2) instanceof Boolean) {
						VerticalScrollComponent self = (VerticalScrollComponent)args.get(0);
						// Animation defaults to true when only self and a position are passed.
						self.scrollToPixel(((Double)args.get(1)).doubleValue(), nargs == 3 ? ((Boolean)args.get(2)).booleanValue() : true);
					}
				}
			} else {
				throw new ArgumentCountException(3, nargs, "self, position [, animated]");
			}

			return 0;
		}
	}

	/**
	 * This causes the scroller to scroll such that some other form of view is visible.  The arguments
	 * are the scroller, the view to scroll to and optionally whether the scroll is animated.
	 */
	private static class ScrollToViewAction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nargs) {
			// Requires self and a target view, with an optional third argument for animation.
			if (nargs != 2 && nargs != 3 || !(args.get(0) instanceof VerticalScrollComponent) || !(args.get(1) instanceof BaseView)) {
				throw new ArgumentCountException(3, nargs, "self, aView [, animated]");
			}

			VerticalScrollComponent self = (VerticalScrollComponent)args.get(0);
			BaseView view = (BaseView)args.get(1);

			if (nargs == 3) {
				if (!(args.get(2) instanceof Boolean)) {
					throw new ArgumentCountException(3, nargs, "self, View [, boolean]");
				}
				self.scrollToChild(view, ((Boolean)args.get(2)).booleanValue());
			} else {
				self.scrollToChild(view, true);
			}

			return 0;
		}
	}

}
