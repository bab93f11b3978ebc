/*
 * A horizontal scroll container exposed to scripts. register declares the HorizontalScrollView
 * class with edge-effect constants, properties and four scroll functions. createView builds a
 * ScrollViewWidget that over-scrolls only when its content can scroll. Setting either listener
 * property stores a script table in positionCallback and installs an adapter that calls that table
 * on scroll. scrollPosition can only be read, and is reported in script units. The layout
 * overrides forward to the first subview only.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.jallador.m2active.client.android.d.widgets.ScrollViewWidget;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.logging.LogDispatcher;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

public class HorizontalScroll extends ScrollHandler {

   public static final void register() {
      registerClass("HorizontalScrollView", HorizontalScroll.class);
      inheritClass("ContainerView");

      defineValue("EDGE_EFFECT_NEVER", 0.0);
      defineValue("EDGE_EFFECT_NORMAL", 1.0);
      defineValue("EDGE_EFFECT_ALWAYS", 2.0);

      registerName("edgeEffectMode");
      registerName("enableScrollBar");

      registerName("scrollViewListener");
      registerName("scrollPositionListener");

      defineFunction("scrollToLeft", new ScrollToLeftAction());
      defineFunction("scrollToRight", new ScrollToRightAction());
      defineFunction("scrollToAndFocus", new ScrollToAndFocusAction());
      defineFunction("scrollToPosition", new ScrollToPositionAction());

      commitClass();
   }

   @Override
   protected String getModuleName() {
      return "HorizontalScrollView";
   }

   @Override
   protected View createView(Context context) {
      ScrollViewWidget view = new ScrollViewWidget(context);
      // Corresponds to the EDGE_EFFECT_NORMAL behaviour until a script changes edgeEffectMode.
      view.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_IF_CONTENT_SCROLLS);
      view.setHorizontalScrollBarEnabled(true);
      return view;
   }

   @Override
   public View getView() {
      return getScrollView();
   }

   /**
    * The cast holds because createView always builds a ScrollViewWidget.
    */
   public ScrollViewWidget getScrollView() {
      return (ScrollViewWidget) view;
   }

   @Override
   protected boolean handleDoubleSet(String key, double value) {
      // Writing scrollPosition throws; scripts move the view with scrollToPosition instead.
      if (key.equals("scrollPosition")) {
         throw new RuntimeException("'scrollPosition' is a read-only property");
      }

      return super.handleDoubleSet(key, value);
   }

   @Override
   protected boolean handleBooleanSet(String key, boolean value) {
      if (key.equals("enableScrollBar")) {
         getScrollView().setHorizontalScrollBarEnabled(value);
      }

      // The scroll bar is applied here, but the base handler still runs, and its result is what
      // gets returned.
      return super.handleBooleanSet(key, value);
   }

   @Override
   protected boolean handleObjectSet(String key, Object value) {
      if (key.equals("scrollPositionListener")) {
         // A non-null value is cast to LuaTable, so any other object type throws
         // ClassCastException. A null value removes the widget listener.
         if (value != null) {
            positionCallback = (LuaTable) value;
            getScrollView().setScrollListener(new ScrollPositionListenerAdapter(this));
         }
         else {
            getScrollView().setScrollListener(null);
         }

         return true;
      }
      else if (key.equals("scrollViewListener")) {
         // Logs the deprecation, naming scrollPositionListener as the replacement, then behaves
         // the same apart from the adapter class installed.
         LogDispatcher.logDeprecated(key, LogDispatcher.Kinds.kindProperty, "scrollPositionListener");
         if (value != null) {
            positionCallback = (LuaTable) value;
            getScrollView().setScrollListener(new ScrollViewListenerAdapter(this));
         }
         else {
            getScrollView().setScrollListener(null);
         }

         return true;
      }
      else {
         return super.handleObjectSet(key, value);
      }
   }

   @Override
   protected Object lookupSpecial(String key) {
      if (key.equals("enableScrollBar")) {
         return getScrollView().isHorizontalScrollBarEnabled() ? true : false;
      }
      else if (key.equals("scrollPosition")) {
         // The pixel offset getScrollX is converted to script units with toScaledDouble.
         return toScaledDouble(getScrollView().getScrollX());
      }
      else if (key.equals("scrollViewListener")) {
         return positionCallback;
      }
      else {
         return super.lookupSpecial(key);
      }
   }

   private void scrollLeft(boolean animated) {
      fullScroll(View.FOCUS_LEFT, animated);
   }

   private void scrollRight(boolean animated) {
      fullScroll(View.FOCUS_RIGHT, animated);
   }

   /**
    * Smooth scrolling is switched to the requested mode only for this call. The previous setting
    * is restored afterwards, so later scrolls are not affected.
    */
   private void fullScroll(int direction, boolean animated) {
      HorizontalScrollView sv = getScrollView();
      boolean oldValue = sv.isSmoothScrollingEnabled();

      sv.setSmoothScrollingEnabled(animated);
      sv.fullScroll(direction);
      sv.setSmoothScrollingEnabled(oldValue);
   }

   /**
    * The script position is scaled to pixels; y is always 0 because only horizontal scrolling
    * applies.
    */
   private void scrollToPosition(double position, boolean animated) {
      int pos = toScaledInt(position);

      if (animated) {
         getScrollView().smoothScrollTo(pos, 0);
      }
      else {
         getScrollView().scrollTo(pos, 0);
      }
   }

   /**
    * The first subview's bounds are computed before the base computation runs.
    */
   @Override
   public void computeWidthBounds() {
      if (subViews.size() > 0) {
         BaseView subView = (BaseView) subViews.get(0);
         subView.computeWidthBounds();
      }
      super.computeWidthBounds();
   }

   @Override
   public void computeHeightBounds(int width) {
      if (subViews.size() > 0) {
         BaseView subView = (BaseView) subViews.get(0);
         subView.computeHeightBounds(width);
      }
      super.computeHeightBounds(width);
   }

   /**
    * Unlike the bounds methods, this does not call the base class; only the first subview is
    * measured, with -1 as its width spec.
    */
   @Override
   public void onMeasureWidth(int widthMeasureSpec) {
      if (subViews.size() > 0) {
         BaseView subView = (BaseView) subViews.get(0);
         subView.onMeasureWidth(-1);
      }
   }

   @Override
   public void onMeasureHeight(int heightMeasureSpec) {
      if (subViews.size() > 0) {
         BaseView subView = (BaseView) subViews.get(0);
         subView.onMeasureHeight(heightMeasureSpec);
      }
   }

   /**
    * Public so the listener adapters can read the table they call.
    */
   public LuaTable positionCallback = null;

   /**
    * scrollToPosition(self, position [, animated]); animated defaults to true.
    */
   private static class ScrollToPositionAction implements JavaFunction {
      @Override
      public int call(LuaCallFrame args, int nargs) {
         if (nargs != 2 && nargs != 3) {
            throw new ArgumentCountException(3, nargs, "self, position [, animated]");
         }

         // With the right argument count but wrong types, nothing scrolls and no error is raised.
         // For example, a string position is silently ignored.
         if (args.get(0) instanceof HorizontalScroll && args.get(1) instanceof Double && (nargs == 2 || args.get(2) instanceof Boolean)) {
            HorizontalScroll self = (HorizontalScroll) args.get(0);
            double position = (Double) args.get(1);
            boolean animated = nargs == 3 ? (Boolean) args.get(2) : true;
            self.scrollToPosition(position, animated);
         }

         return 0;
      }
   }

   private static class ScrollToRightAction implements JavaFunction {
      @Override
      public int call(LuaCallFrame args, int nargs) {
         // The first argument must be the scroll view itself. A wrong count or type throws the
         // same ArgumentCountException.
         if ((nargs != 1 && nargs != 2) || !(args.get(0) instanceof HorizontalScroll))
            throw new ArgumentCountException(2, nargs, "self [, animated]");

         HorizontalScroll self = (HorizontalScroll) args.get(0);

         // An optional second argument must be a boolean; without it the scroll is animated.
         if (nargs == 2) {
            if (!(args.get(1) instanceof Boolean))
               throw new ArgumentCountException(2, nargs, "self [, boolean]");
            else self.scrollRight((Boolean) args.get(1));
         }
         else {
            self.scrollRight(true);
         }

         return 0;
      }
   }

   /**
    * Mirrors ScrollToRightAction, scrolling to the left edge instead.
    */
   private static class ScrollToLeftAction implements JavaFunction {
      @Override
      public int call(LuaCallFrame args, int nargs) {
         if ((nargs != 1 && nargs != 2) || !(args.get(0) instanceof HorizontalScroll))
            throw new ArgumentCountException(2, nargs, "self [, animated]");

         HorizontalScroll self = (HorizontalScroll) args.get(0);

         if (nargs == 2) {
            if (!(args.get(1) instanceof Boolean))
               throw new ArgumentCountException(2, nargs, "self [, boolean]");
            else self.scrollLeft((Boolean) args.get(1));
         }
         else {
            self.scrollLeft(true);
         }

         return 0;
      }
   }

   private static class ScrollToAndFocusAction implements JavaFunction {
      @Override
      public int call(LuaCallFrame args, int nargs) {
         // The second argument must be a BaseView; the optional third is the animated flag.
         if ((nargs != 2 && nargs != 3) || !(args.get(0) instanceof HorizontalScroll) || !(args.get(1) instanceof BaseView)) {
            throw new ArgumentCountException(3, nargs, "self, aView [, animated]");
         }

         HorizontalScroll self = (HorizontalScroll) args.get(0);
         BaseView child = (BaseView) args.get(1);

         // The child and flag are passed to scrollToChild, and animated defaults to true.
         if (nargs == 3) {
            if (!(args.get(2) instanceof Boolean)) {
               throw new ArgumentCountException(3, nargs, "self, View [, boolean]");
            }
            else {
               self.scrollToChild(child, (Boolean) args.get(2));
            }
         }
         else {
            self.scrollToChild(child, true);
         }

         return 0;
      }
   }
}
