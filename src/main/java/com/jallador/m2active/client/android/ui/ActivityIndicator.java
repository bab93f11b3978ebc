/*
 * A spinner view exposed to scripts. register declares the ActivityIndicator class with start and
 * stop functions, three properties and two colour constants. The overridden handlers map property
 * reads and writes onto a centred spinner inside a fixed-size holder. The holder uses the spinner
 * drawable as its own background, so with showIfInactive set it stays visible while the spinner
 * itself is gone. The active and pausedWhileActive flags let detach stop a running spinner and
 * attach start it again.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jallador.m2active.client.android.d.widgets.ProgressBarView;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

public class ActivityIndicator extends BaseView {

   public static final void register() {
      registerClass("ActivityIndicator", ActivityIndicator.class);
      inheritClass("View");

      defineFunction("start", new StartAction());
      defineFunction("stop", new StopAction());

      registerName("showIfInactive");
      registerName("isActive");
      registerName("spinnerColor");

      defineValue("SPINNER_WHITE", 0.0);
      defineValue("SPINNER_GRAY", 1.0);

      commitClass();
   }

   @Override
   protected String getModuleName() {
      return "ActivityIndicator";
   }

   @Override
   protected View createView(Context context) {
      // The side length comes from SPINNER_SIZE converted to pixels by the script module's
      // scaling.
      int spinnerSize = ScriptModule.toScaledInt(SPINNER_SIZE);

      container = new LinearLayout(context);
      container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
      container.setGravity(Gravity.CENTER);

      spinnerHolder = new LinearLayout(context);
      spinnerHolder.setLayoutParams(new ViewGroup.LayoutParams(spinnerSize, spinnerSize));
      spinner = new ProgressBarView(context, null, android.R.attr.progressBarStyleLarge, this);
      // This second ProgressBarView is built only to borrow the inverse-style drawable used for
      // the gray colour mode.
      graySpinnerDrawable = new ProgressBarView(context, null, android.R.attr.progressBarStyleLargeInverse, this).getIndeterminateDrawable();
      spinner.setLayoutParams(new ViewGroup.LayoutParams(spinnerSize, spinnerSize));
      whiteSpinnerDrawable = spinner.getIndeterminateDrawable();
      // Starting with the spinner gone and the holder visible matches the field defaults active =
      // false and showIfInactive = true.
      spinnerHolder.setBackgroundDrawable(whiteSpinnerDrawable);
      spinner.setVisibility(View.GONE);
      spinnerHolder.setVisibility(View.VISIBLE);

      spinner.setIndeterminateDrawable(whiteSpinnerDrawable);

      spinnerHolder.addView(spinner);
      container.addView(spinnerHolder);

      return container;
   }

   public void startSpinner() {
      // The holder is shown too, because showIfInactive may have hidden it.
      active = true;
      spinnerHolder.setVisibility(View.VISIBLE);
      spinner.setVisibility(View.VISIBLE);
   }

   public void stopSpinner() {
      active = false;
      spinner.setVisibility(View.GONE);
      // The holder stays visible when showIfInactive is true, so the drawable remains on screen
      // while inactive.
      if (!showIfInactive) {
         spinnerHolder.setVisibility(View.GONE);
      }
   }

   @Override
   public void detach() {
      // A running spinner is stopped on detach and flagged, so attach can resume it.
      if (active) {
         stopSpinner();
         pausedWhileActive = true;
      }
   }

   @Override
   public void attach() {
      // Restores the holder for showIfInactive before restarting a spinner paused by detach.
      if (showIfInactive) {
         spinnerHolder.setVisibility(View.VISIBLE);
      }
      if (pausedWhileActive) {
         startSpinner();
         pausedWhileActive = false;
      }
   }

   @Override
   protected Object lookupSpecial(String key) {
      if (key == "showIfInactive") {
         return showIfInactive ? true : false;
      }
      else if (key == "isActive") {
         return active ? true : false;
      }
      else if (key == "spinnerColor") {
         // Returned as a double, like the SPINNER_WHITE and SPINNER_GRAY constants declared in
         // register.
         return (double) spinnerColorMode;
      }
      else {
         return super.lookupSpecial(key);
      }
   }

   @Override
   protected boolean handleStringSet(String key, String value) {
      // text and align are accepted and ignored, which keeps the base class from handling them.
      if (key == "text" || key == "align") {
         return true;
      }
      else return super.handleStringSet(key, value);
   }

   @Override
   protected boolean handleBooleanSet(String key, boolean value) {
      if (key == "showIfInactive") {
         showIfInactive = value;
         // While active, the holder must stay visible, so only an idle indicator changes here.
         if (!active) spinnerHolder.setVisibility(value ? View.VISIBLE : View.GONE);
         return true;
      }
      else {
         return super.handleBooleanSet(key, value);
      }
   }

   @Override
   protected boolean handleDoubleSet(String key, double value) {
      if (key == "spinnerColor") {
         // Setting the same mode again changes nothing.
         if (spinnerColorMode != value) {
            // The drawable is picked from the old mode, not the new value. From mode 0 any
            // different value selects gray, and from any other mode it selects white.
            if (spinnerColorMode == 0) {
               spinnerHolder.setBackgroundDrawable(graySpinnerDrawable);
               spinner.setIndeterminateDrawable(graySpinnerDrawable);
            }
            else {
               spinnerHolder.setBackgroundDrawable(whiteSpinnerDrawable);
               spinner.setIndeterminateDrawable(whiteSpinnerDrawable);
            }

            // Fractions are truncated, for example 1.0 becomes mode 1.
            spinnerColorMode = (int) value;
         }

         return true;
      }
      else {
         return super.handleDoubleSet(key, value);
      }
   }

   private boolean active = false;
   private boolean pausedWhileActive = false;
   private boolean showIfInactive = true;
   private int spinnerColorMode = 0;

   private ProgressBarView spinner;
   private Drawable whiteSpinnerDrawable;
   private Drawable graySpinnerDrawable;

   private LinearLayout spinnerHolder;
   private LinearLayout container;

   private static final double SPINNER_SIZE = 3.27;

   /**
    * The script function start; it takes only the indicator itself as its argument.
    */
   private static class StartAction implements JavaFunction {
      @Override
      public int call(LuaCallFrame args, int nargs) {
         // Exactly one argument is required; anything else throws ArgumentCountException.
         if (nargs != 1)
            throw new ArgumentCountException(0, nargs);

         ActivityIndicator self = (ActivityIndicator) args.get(0);
         self.startSpinner();
         return 0;
      }
   }

   /**
    * The script function stop; like start, it requires exactly one argument, the indicator itself.
    */
   private static class StopAction implements JavaFunction {
      @Override
      public int call(LuaCallFrame args, int nargs) {
         if (nargs != 1)
            throw new ArgumentCountException(0, nargs);

         ActivityIndicator self = (ActivityIndicator) args.get(0);
         self.stopSpinner();
         return 0;
      }
   }
}
