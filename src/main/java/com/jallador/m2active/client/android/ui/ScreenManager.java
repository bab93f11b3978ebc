package com.jallador.m2active.client.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.layout.DisposableRegistry;
import com.jallador.m2active.client.bridge.ScriptModule;

import java.util.Iterator;
import java.util.Stack;

import se.krka.kahlua.vm.LuaClosure;

/**
 * Bridge module for the "Screen" script class. It also keeps a static stack of pushed screens, so
 * the whole screen stack is shared by the process.
 */
public class ScreenManager extends ScriptModule {

    /* Managed by the initializer */
    protected static volatile ScreenManager instance;


    /**
     * Register our classes and names in the bridge
     */
    static final public void register()
    {
        registerClass("Screen", ScreenManager.class);

        /* Class-level properties */
        registerName("isLandscape");
        registerName("isPortrait");
        registerName("isTouchscreen");
        registerName("allowRotation");
        registerName("allowScreenTimeout");
        registerName("pixelDensity");

        /* Callbacks */
        registerEventName("screenSizeChanged");

        // The single instance is created here, before finishClassValue, because notifySizeChanged
        // reads instance and fails if register has not run.
        instance = new ScreenManager();
        finishClassValue(instance);
    }

    protected ScreenManager()
    {
        // The stack and animations are static but are set in the constructor, so push, pop and
        // hasScreens may only be used after register has built the instance.
        screenStack = new Stack();

        // Slides the view from one full height below its own position up to its place: the Y
        // offset goes from 1.0 to 0.0 of its own size.
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        showAnimation.setDuration(animationDuration);
        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        hideAnimation.setDuration(animationDuration);
    }

    /* The value used for the 'name' field within the module */
    @Override
    protected String getModuleName()
    {
        return "Screen";
    }

    /**
     * Return values for the properties of this object
     */
    @Override
    protected Object lookupSpecial(String key)
    {
        Object retval = null;

        // Calculated properties
        if (key == "isLandscape") {
            retval = (M2ActiveClient.getInstance().getOrientation() == Configuration.ORIENTATION_LANDSCAPE) ? Boolean.TRUE : Boolean.FALSE;
        }
        else if (key == "isPortrait") {
            retval = (M2ActiveClient.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) ? Boolean.TRUE : Boolean.FALSE;
        }
        else if (key == "isTouchscreen") {
            retval = Boolean.TRUE;
        }
        else if (key == "pixelDensity") {
            // Exposed as a Double because script numbers are doubles.
            retval = Double.valueOf(M2ActiveClient.displayDensity);
        }
        else if (key == "allowRotation") {
            retval = (M2ActiveClient.getInstance().getRotationEnabled()) ? Boolean.TRUE : Boolean.FALSE;
        }
        else if (key == "allowScreenTimeout") {
            retval = (M2ActiveClient.getInstance().getAllowScreenTimeout()) ? Boolean.TRUE : Boolean.FALSE;
        }
        else {
            retval = super.lookupSpecial(key);
        }

        return retval;
    }

    /**
     * Handle boolean properties of this object
     */
    @Override
    protected boolean handleBooleanSet(String key, boolean value) {
        // The setting is applied and then still passed to the superclass, so the superclass also
        // sees these keys.
        if (key == "allowRotation") {
            M2ActiveClient.getInstance().enableScreenRotation(value);
        }
        else if (key == "allowScreenTimeout") {
            M2ActiveClient.getInstance().enableAllowScreenTimeout(value);
        }

        return super.handleBooleanSet(key, value);
    }

    /** screenSizeChanged callback */
    private LuaClosure sizeChangedListener = null;


    /**
     * handle function-based event handlers
     */
    @Override
    protected boolean handleFunctionSet(String key, LuaClosure value)
    {
        boolean retval = false;
        // Only one listener is kept; setting it again replaces the earlier one.
        if (key == "screenSizeChanged") {
            sizeChangedListener = value;
            retval = true;
        }
        else {
            retval = super.handleFunctionSet(key, value);
        }
        return retval;
    }

    /*****************************************************************
     * Management of pushing and popping screens
     */

    /** List of the current screens */
    private static Stack screenStack;
    /** The currently visible screen */
    private static ControllerView currentScreen;

    /** Animation to slide a screen onto the screen */
    private static Animation showAnimation;
    /** Animation to slide a screen off the screen */
    private static Animation hideAnimation;
    /**
     * Shared by both the show and the hide animation, in milliseconds.
     */
    private static long animationDuration = 400;

    /** Pointer to the root view, to return to when
     * we run out of screens
     */
    static private BaseView rootScreen;

    /**
     * Put a screen on the screen stack
     * @param screen Controller of the new screen
     */
    public static void push(final ControllerView screen)
    {
        // The first push disables the root view and remembers it in rootScreen, so pop can return
        // to it once the stack is empty.
        boolean haveOldScreen = false;
        /* If there's already a view, disable it */
        if (screenStack.size() > 0) {
            /* This is a view/controller pair */
            currentScreen = (ControllerView)screenStack.peek();
            currentScreen.setEnabled2(false);

            haveOldScreen = true;
        }
        else {
            rootScreen = M2ActiveClient.getInstance().getRootView();
            rootScreen.setEnabled2(false);
        }

        /* Install the new screen */
        ViewGroup rootViewGroup = (ViewGroup)M2ActiveClient.getInstance().getRootView().getView();
        rootViewGroup.addView(screen.getView());
        // The screen goes on the stack before updateScreenVisibility, which shows only the top
        // entry.
        screenStack.push(screen);
        screen.postOnLoad();
        screen.attach();
        ScreenManager.updateScreenVisibility();

        /* Now be sure to shift keyboard focus */
        screen.getView().setFocusable(true);
        screen.getView().setFocusableInTouchMode(true);
        // Focus is moved to the new screen so that key events, including back, reach it and not
        // the disabled view beneath.
        screen.getView().requestFocus();

        /* Animate it */
        screen.getView().setAnimation(showAnimation);
        screen.getView().getAnimation().start();
        // The screen is tied to the root view's lifetime so it is disposed together with it.
        DisposableRegistry.getInstance().addDisposable(M2ActiveClient.getInstance().getRootView().getView(), screen);
    }

    /**
     * Pop off the topmost screen
     * @return true if a screen was popped and there is a view beneath it
     */
    public static boolean pop()
    {
        ControllerView screen = null;

        // If the stack is empty, nothing is popped and screen stays null, so the method returns
        // false.
        if (screenStack.size() > 0) {
            screen = (ControllerView)screenStack.pop();
            screen.hide();
        }

        BaseView newView = null;

        /* Now enable whatever's on top */
        if (screenStack.size() > 0) {
            newView = (BaseView)screenStack.peek();
            newView.setEnabled2(true);

            /* Enable keyboard focus */
            newView.getView().setFocusable(true);
            newView.getView().setFocusableInTouchMode(true);
            newView.getView().requestFocus();
        }
        else {
            // With no screens left, the root view gets input again.
            M2ActiveClient.getInstance().getRootView().setEnabled2(true);
        }

        /* Animate it */
        if (screenStack.size() > 0) {
            newView = (BaseView)screenStack.peek();
        }
        else {
            // rootScreen is only set by push, so it stays null until the first screen has been
            // pushed.
            newView = rootScreen;
        }

        if (screen != null) {
            /* Slide the popped screen off */
            screen.getView().setAnimation(hideAnimation);
            // The listener unloads the screen and removes its view only after the slide-out ends,
            // so the view stays in the hierarchy while it animates.
            screen.getView().getAnimation().setAnimationListener(new ScreenAnimationListener(screen));
            if (Build.VERSION.SDK_INT >= 11) {
                // On API 11 and up the animation runs on a software layer, which is set up in
                // startAnimationOnSoftwareLayer.
                startAnimationOnSoftwareLayer(screen);
            }
            else {
                /* Older APIs: start the animation right away and redraw */
                screen.getView().getAnimation().startNow();
                screen.getView().invalidate();
            }
        }

        boolean didPop = false;
        /* Wrap up if it's appropriate to say we did it */
        if (screen != null && newView != null) {
            // The screen is detached right away, while its view is still sliding out.
            screen.detach();
            didPop = true;
        }

        // The keyboard is hidden because the view that had focus may be the one just popped.
        if (M2ActiveClient.keyboardShowing) {
            InputMethodManager imm = (InputMethodManager) M2ActiveClient.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(M2ActiveClient.getInstance().getRootView().getView().getWindowToken(), 0);
        }
        return didPop;
    }

    /**
     * Start the screen's current animation on a software layer, for API 11+
     * @param screen The screen to animate - must not be null
     */
    @TargetApi(11)
    private static void startAnimationOnSoftwareLayer(final ControllerView screen)
    {
        screen.getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        screen.getView().getAnimation().start();
    }

    /**
     * Return true if there are screens on the stack
     */
    public static boolean hasScreens()
    {
        return !screenStack.isEmpty();
    }

    static public boolean dispatchKeyEvent(final int deviceId, final KeyEvent event) {
        boolean retval = false;

        // Only the back key down is handled here; every other event returns false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            /* Find the front-most view */
            BaseView leafView = null;
            if (ScreenManager.hasScreens()) {
                leafView = (BaseView)ScreenManager.screenStack.peek();
            }
            else {
                leafView = M2ActiveClient.getInstance().getRootView();
            }

            /* If it contains a back button, use that */
            ButtonView backButton = leafView.findFirstChildOfType();
            // A back button in the front-most view takes priority over popping the screen.
            if (backButton != null) {
                backButton.getButton().performClick();
                retval = true;
            }
            else {
                /* If there's a screen, dismiss it */
                if (ScreenManager.hasScreens() && ScreenManager.pop()) {
                    retval = true;
                }
                else {
                    /* Did not handle the event, so pass it on to the view */
                    retval = leafView.view.dispatchKeyEvent(event);
                }
            }
        }

        return retval;
    }

    /**
     * Update the visibility of the screens: only the topmost screen,
     * or the root view when there are no screens, is visible.
     */
    public static void updateScreenVisibility()
    {
        // The top screen is made visible first, then every other entry is hidden and so is the
        // root view.
        if (!screenStack.isEmpty()) {
            ((ControllerView)screenStack.peek()).setVisible(true);
            Iterator i = screenStack.iterator();
            while (i.hasNext()) {
                Object o = i.next();
                if (o != screenStack.peek()) {
                    ((ControllerView)o).setVisible(false);
                }
            }
            /* And the root view is no longer visible */
            M2ActiveClient.getInstance().getRootView().setVisible(false);
        }
        else {
            M2ActiveClient.getInstance().getRootView().setVisible(true);
        }
    }

    /*****************************************************************
     * Events
     */

    public static void notifySizeChanged(double width, double height)
    {
        // Pixel sizes are divided by millimetreScale before being passed to the script.
        Object[] args = { 
            width/M2ActiveClient.millimetreScale,
            height/M2ActiveClient.millimetreScale
        };

        ScreenManager.instance.postClosureWithArgs(ScreenManager.instance.sizeChangedListener, args);
    }

    /*****************************************************************
     * Utility functions
     */

    /**
     * Return the smallest screen dimension in inches
     */
    public static float getSmallestWidthInches()
    {
        DisplayMetrics outMetrics = new DisplayMetrics();
        M2ActiveClient.initializedClient.getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
        float smallestDimension = (outMetrics.widthPixels < outMetrics.heightPixels) ? (float)outMetrics.widthPixels : (float)outMetrics.heightPixels;
        // Pixels divided by dpi gives inches; for example 720 px at 320 dpi is 2.25 inches.
        return smallestDimension/outMetrics.densityDpi;
    }

    /**
     * Return true for extra-large screens, and for large screens
     * whose smallest side is at least 3.75 inches
     */
    public static boolean isLargeScreen()
    {
        boolean retval = false;

        // Large screens must also be at least 3.75 inches on their shortest side, xlarge screens
        // always count, and all other sizes never count.
        switch (M2ActiveClient.initializedClient.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                float smallestDimension = getSmallestWidthInches();
                if (smallestDimension >= 3.75f) {
                    retval = true;
                }
                else {
                    retval = false;
                }
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                retval = true;
                break;
            default:
                retval = false;
        }

        return retval;
    }

}
