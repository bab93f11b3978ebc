/*
 * Exposes a Google Mobile Ads banner to Lua scripts as a view class. The script-side new function
 * decodes its arguments and calls create, which builds an AdView for the chosen size and hands it
 * to the constructor and createView through a shared static field that it clears again afterwards.
 * The constructor attaches an AdListener that turns each ad lifecycle callback into a named event
 * posted to the script's delegate table. The script then calls loadBanner with a config table,
 * which is decoded into Java values and passed to loadAd to build and send the ad request. Scripts
 * can read style and onePx, and can also set style.
 */
package com.jallador.m2active.client.custom;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.ui.BaseView;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/*
 * The google advertising extension, using Android's AdMob SDK.
 */
public class M2AGadBannerView extends BaseView {
    private static final String TAG = M2AGadBannerView.class.getSimpleName();
    private static final String logTag;

    // holds the AdView built by create() while the constructor and createView() pick it up
    private static ViewGroup tempAdView;

    /**
     * Size of one density-independent pixel, in physical pixels. It stays 0 until the first
     * onAdLoaded callback sets it, and scripts read it as onePx.
     */
    double onePxSize = 0;

    /**
     * Scripts read and write this as the style property; handleDoubleSet truncates the incoming
     * double before storing it.
     */
    private int style;
    /**
     * Script table that receives every event posted by this banner's ad listener and swipe
     * callbacks.
     */
    final LuaTable delegate;

    /**
     * Same AdView the listener was attached to, taken from the static handoff field at
     * construction; loadAd and the width/height overrides act on it.
     */
    private final AdView adView;

    static {
        logTag = TAG;
        // Registers the class under its simple name and makes it inherit the script-side View
        // class before any members are defined; commitClass at the end finalizes the definition.
        registerClass(TAG, M2AGadBannerView.class);
        inheritClass("View");

        // Size codes that scripts pass as the second argument of new. create maps 0, 1, 2, 3 and 5
        // to AdMob sizes, while 4 and any other value keep the standard banner.
        defineValue("BANNERSIZE_STANDARD", 0.0);
        defineValue("BANNERSIZE_IAB_MEDIUM", 1.0);
        defineValue("BANNERSIZE_IAB_FULL", 2.0);
        defineValue("BANNERSIZE_IAB_LEADERBOARD", 3.0);
        defineValue("BANNERSIZE_DFP_CUSTOM", 4.0);
        defineValue("BANNERSIZE_SMARTBANNER", 5.0);

        // lookupSpecial answers both of these names, and handleDoubleSet also writes style.
        registerName("onePx");
        registerName("style");

        defineFunction("new", new New());
        defineFunction("loadBanner", new LoadAdvertisement());
        commitClass();

        tempAdView = null;
    }

    /**
     * Requires the static tempAdView to already hold the AdView built by create; it is read twice,
     * so the listener and the adView field refer to the same object.
     */
    private M2AGadBannerView(LuaTable delegate) {
        this.delegate = delegate;
        // Kept in a local so the listener below still reaches its AdView after create resets the
        // static field to null.
        AdView tempAdView = (AdView)M2AGadBannerView.tempAdView;
        tempAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                postScriptEvent(delegate, "gadBannerDidDismissScreen", M2AGadBannerView.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                System.out.println("onAdFailedToLoad, errorCode = " + errorCode);
                // Every branch below assigns the name. For example, AdRequest.ERROR_CODE_NO_FILL
                // gives "ERROR_CODE_NO_FILL", and a code matching none of the four gives "Unknown
                // error".
                String errorString = "ERROR_CODE_INTERNAL_ERROR";
                if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    errorString = "ERROR_CODE_INTERNAL_ERROR";
                }
                else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                    errorString = "ERROR_CODE_INVALID_REQUEST";
                }
                else if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                    errorString = "ERROR_CODE_NETWORK_ERROR";
                }
                else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                    errorString = "ERROR_CODE_NO_FILL";
                }
                else {
                    errorString = "Unknown error";
                }

                // The delegate receives the banner, the numeric code as a string, and the mapped
                // name.
                postScriptEventArgs(delegate, "gadBannerFailed",
                        M2AGadBannerView.this, "" + errorCode, errorString);
            }

            @Override
            public void onAdLeftApplication() {
                postScriptEvent(delegate, "gadBannerWillLeaveApplication", M2AGadBannerView.this);
            }

            @Override
            public void onAdLoaded() {
                System.out.println("onAdLoaded()");
                // Measured size of the captured AdView in pixels, converted below before it is
                // posted.
                int adWidth = tempAdView.getMeasuredWidth();
                int adHeight = tempAdView.getMeasuredHeight();
                // One dp converted to pixels with the app's display metrics; for example, a
                // display whose density factor is 2 gives 2.0.
                onePxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                        M2ActiveClient.getInstance().getResources().getDisplayMetrics());
                postScriptEventArgs(delegate, "gadBannerReceived", M2AGadBannerView.this,
                        toDisplayUnits(adWidth), toDisplayUnits(adHeight));
            }

            @Override
            public void onAdOpened() {
                postScriptEvent(delegate, "gadBannerWillPresentScreen", M2AGadBannerView.this);
            }
        });
        adView = (AdView)M2AGadBannerView.tempAdView;
    }

    /**
     * Synchronized because the static handoff field is shared. Within one critical section it is
     * set, read by the constructor and cleared, so two concurrent calls cannot swap each other's
     * AdView.
     */
    private static synchronized M2AGadBannerView create(String adUnitId, double bannerSize, LuaTable delegate,
            AdSize[] extraSizes) {
        // Starts at the standard banner, so 4.0 (BANNERSIZE_DFP_CUSTOM) or, say, 7.0 leave it
        // unchanged, while 1.0 selects MEDIUM_RECTANGLE.
        AdSize nextSize = AdSize.BANNER;

        // check if we supported by google banner
        if (0.0 == bannerSize) {
            nextSize = AdSize.BANNER;
        }
        else if (1.0 == bannerSize) {
            nextSize = AdSize.MEDIUM_RECTANGLE;
        }
        else if (2.0 == bannerSize) {
            nextSize = AdSize.FULL_BANNER;
        }
        else if (3.0 == bannerSize) {
            nextSize = AdSize.LEADERBOARD;
        }
        else if (5.0 == bannerSize) {
            nextSize = AdSize.SMART_BANNER;
        }

        if (nextSize != null) {
            // The AdView uses the client instance as its context and gets its ad unit and size
            // here, before the constructor or any loadBanner call touches it.
            AdView adView = new AdView(M2ActiveClient.getInstance());
            adView.setAdUnitId(adUnitId);
            adView.setAdSize(nextSize);
            tempAdView = adView;
        }
        else {
            Log.e(logTag, "No banner size!");
        }

        // At this point tempAdView holds the new AdView, which is what the constructor reads.
        M2AGadBannerView view = new M2AGadBannerView(delegate);

        tempAdView = null; // be null safe!

        return view;
    }

    // 25.4 millimetres per inch
    private Double toDisplayUnits(int pixels) {
        // Scales pixels by 25.4 and divides by the client's displayDensity; for example, 320
        // pixels at a displayDensity of 160 give 8128 / 160 = 50.8.
        return pixels * 25.4 / M2ActiveClient.displayDensity;
    }

    public int getStyle() {
        return style;
    }

    /**
     * Returns the AdView in the static handoff field. When that field is null, which is the case
     * outside create's window between assigning and clearing it, it returns a red label with white
     * text spanning the parent's width instead.
     */
    @Override
    protected View createView(Context context) {
        View view;
        if (tempAdView == null) {
            // There must be some error at creation, fabricate something for error message
            TextView errorText = new TextView(context);
            errorText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            errorText.setTextSize(12);
            errorText.setGravity(Gravity.CENTER);
            errorText.setBackgroundColor(Color.RED);
            errorText.setTextColor(Color.WHITE);
            errorText.setText("Incorrectly configured banner size");

            view = errorText;
        }
        else {
            AdView adView = (AdView)tempAdView;
            System.out.println("createNativeView() for the add, mTempAdView.height = " + adView.getHeight() +
                    "mTempAdView.width = " + adView.getWidth());
            view = tempAdView;
        }
        return view;
    }

    @Override
    protected Object lookupSpecial(String key) {
        // style matches in any letter case and comes back as a Double, so a style of 3 reads as
        // 3.0. onePx must match exactly, and any other key goes to BaseView.
        if ("style".equalsIgnoreCase(key)) {
            return Double.valueOf(Integer.valueOf(getStyle()).doubleValue());
        }
        else if ("onePx".equals(key)) {
            return onePxSize;
        }
        else {
            return super.lookupSpecial(key);
        }
    }

    /**
     * Builds and sends one AdRequest on adView. It adds the test device IDs from the set, the
     * emulator and two fixed device IDs, then the gender code, then birthday and location only
     * when they are non-null.
     */
    public void loadAd(Set testDevices, int gender, Date birthday, Location location,
            Map additionalrequestParams) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // A null set simply adds no script-supplied test devices; each element is cast to String.
        if (testDevices != null) {
            for (Object nextDeviceId : testDevices) {
                builder.addTestDevice((String)nextDeviceId);
            }
        }
        builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        // testing devices
        builder.addTestDevice("187D861F7FED87DFFB6F0AE03DD430D5");
        builder.addTestDevice("355DFB5360465D76BC4F5CD7C508C381");

        builder.setGender(gender);

        if (birthday != null) {
            builder.setBirthday(birthday);
        }
        if (location != null) {
            builder.setLocation(location);
        }
        // Extras accept only Double or String values under String keys; any other value is logged
        // and skipped. A non-null map always attaches an extras bundle, even when it was empty or
        // every entry was skipped.
        if (additionalrequestParams != null) {
            Bundle additionalParamsBundle = new Bundle();
            Iterator it = additionalrequestParams.entrySet().iterator();
            while (it.hasNext()) {
                Entry nextEntry = (Entry)it.next();
                if (nextEntry.getValue() instanceof Double) {
                    additionalParamsBundle.putDouble((String)nextEntry.getKey(),
                            (Double)nextEntry.getValue());
                }
                else if (nextEntry.getValue() instanceof String) {
                    additionalParamsBundle.putString((String)nextEntry.getKey(),
                            (String)nextEntry.getValue());
                }
                else {
                    LogDispatcher.logError(TAG, "CONFIG_ADDITIONAL_PARAMS values must be Double " +
                            "or String");
                }
            }
            builder.addNetworkExtras(new AdMobExtras(additionalParamsBundle));
        }
        AdRequest request = builder.build();
        adView.loadAd(request);
    }

    @Override
    protected boolean handleDoubleSet(String key, double value) {
        // Only style is handled here. The value is truncated toward zero, so 2.9 becomes 2, and
        // every other key is passed to BaseView with its result returned.
        boolean handled = true;

        if ("style".equalsIgnoreCase(key)) {
            setStyle((int)value);
        }
        else {
            handled = super.handleDoubleSet(key, value);
        }

        return handled;
    }

    @Override
    protected Integer getOverrideInteger(String key) {
        // For width and height, measures the AdView with unconstrained specs so it reports its
        // natural size in pixels; other keys defer to BaseView.
        Object oView = adView;
        Integer ret;

        if ("width" == key) {
            View tmpView = (View)oView;
            tmpView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            ret = tmpView.getMeasuredWidth();
        }
        else if ("height" == key) {
            View tmpView = (View)oView;
            tmpView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            ret = tmpView.getMeasuredHeight();
        }
        else {
            ret = super.getOverrideInteger(key);
        }

        return ret;
    }

    @Override
    protected String getModuleName() {
        return TAG;
    }

    /**
     * Posts the left-to-right swipe event to the delegate; SwipeDetector calls it when a fling
     * moves rightward.
     */
    public void onSwipeLeftRight() {
        postScriptEvent(delegate, "gadBannerSwipeLeftRight", this);
    }

    /**
     * Posts the right-to-left swipe event; SwipeDetector calls it when a fling moves leftward.
     */
    public void onSwipeRightLeft() {
        postScriptEvent(delegate, "gadBannerSwipeRightLeft", this);
    }

    /**
     * Passes each touch to the AdView's first child so the ad still receives it, then lets the
     * gesture detector decide whether the event is consumed. It needs detector and view set, and
     * the AdView must have at least one child.
     */
    private class SwipeListener implements View.OnTouchListener {
        private GestureDetector detector;
        M2AGadBannerView view;

        @Override
        public boolean onTouch(View ignoreView, MotionEvent event) {
            ViewGroup parent = view.adView;
            View child = parent.getChildAt(0);
            child.dispatchTouchEvent(event);
            return detector.onTouchEvent(event);
        }
    }

    /**
     * Reports horizontal flings that travel more than 120 pixels at a horizontal speed above 200
     * pixels per second.
     */
    private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
        M2AGadBannerView view;
        MotionEvent lastDown;

        @Override
        public boolean onDown(MotionEvent e) {
            // The down event is kept so onFling has a start event when it is handed a null one.
            // Returning true makes the detector consume the down event, so the rest of the gesture
            // keeps arriving.
            lastDown = e;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null) {
                e1 = lastDown;
            }
            boolean handled = true;
            if (e1 == null || e2 == null) {
                handled = false;
            }
            else if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                view.onSwipeRightLeft();
            }
            else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                view.onSwipeLeftRight();
            }
            else {
                // the swipe is not a horizontal fling
                handled = false;
            }

            return handled;
        }
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * The two arguments are the banner and its config table. The table is read at the CONFIG_ keys
     * defined in M2AGadConstants: 0 test devices, 1 gender, 2 location, 4 birthday seconds and 5
     * extras; key 3 is not read.
     */
    protected static class LoadAdvertisement implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int nArgs) {
            if (2 != nArgs) {
                throw new RuntimeException("Incorrect number of argumetns for loadBanner, expected <configtable>");
            }

            M2AGadBannerView banner = (M2AGadBannerView)args.get(0);
            LuaTable config = (LuaTable)args.get(1);
            LuaTable testDevices = (LuaTable)config.rawget(0);
            String gender = (String)config.rawget(1);
            Double birthdaySeconds = (Double)config.rawget(4);
            LuaTable location = (LuaTable)config.rawget(2);
            LuaTable additionalParams = (LuaTable)config.rawget(5);

            Set testDevicesDecoded = null;
            if (testDevices != null) {
                testDevicesDecoded = new HashSet();
                // Only the values of the test-device table are used, so its keys may be anything;
                // duplicate IDs collapse in the set.
                Object[] deviceIndexes = testDevices.keys();
                for (Object nextDeviceIndex : deviceIndexes) {
                    testDevicesDecoded.add((String)testDevices.rawget(nextDeviceIndex));
                }
            }
            // Gender text is compared ignoring case. Anything other than male or female, or no
            // value at all, stays GENDER_UNKNOWN.
            int genderDecoded = AdRequest.GENDER_UNKNOWN;
            if (gender != null) {
                if (gender.equalsIgnoreCase("male")) {
                    genderDecoded = AdRequest.GENDER_MALE;
                }
                else if (gender.equalsIgnoreCase("female")) {
                    genderDecoded = AdRequest.GENDER_FEMALE;
                }
            }
            Date birthDateDecoded = null;
            if (birthdaySeconds != null) {
                birthDateDecoded = new Date();
                // Seconds are truncated to whole seconds before being scaled to milliseconds, so
                // 1.5 gives 1000 ms.
                birthDateDecoded.setTime((long)((double)birthdaySeconds) * 1000);
            }
            Location locationDecoded = null;
            // Location is used only when the table has length 2, with latitude at [1] and
            // longitude at [2]; any other length leaves it null.
            if (location != null && location.len() == 2) {
                locationDecoded = new Location("");
                locationDecoded.setLatitude((double)(Double)location.rawget(Double.valueOf(1)));
                locationDecoded.setLongitude((double)(Double)location.rawget(Double.valueOf(2)));
            }

            Map additionalParamsDecoded = null;
            if (additionalParams != null) {
                additionalParamsDecoded = new HashMap();
                Object[] googleParamsIndexesDecoded = additionalParams.keys();
                // Only string keys are kept. Their values pass through unchecked here and are
                // filtered by type in loadAd.
                for (Object nextAdditionalIndex : googleParamsIndexesDecoded) {
                    if (nextAdditionalIndex instanceof String) {
                        additionalParamsDecoded.put((String)nextAdditionalIndex, additionalParams
                                .rawget(nextAdditionalIndex));
                    }
                }
            }

            banner.loadAd(testDevicesDecoded, genderDecoded, birthDateDecoded,
                    locationDecoded, additionalParamsDecoded);

            return 0;
        }
    }

    /**
     * Takes the ad unit id, the size code, the delegate table and an optional fourth argument,
     * then pushes the new banner as its single result.
     */
    private static class New implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int nArgs) {
            if (3 != nArgs && 4 != nArgs) {
                throw new RuntimeException("Number of params for M2AGadBannerView constructor is incorrect");
            }

            AdSize[] extraSizes = null;
            String adUnitId = (String)args.get(0);
            Double bannerSize = (Double)args.get(1);
            LuaTable delegate = (LuaTable)args.get(2);
            // A fourth argument counts only if it is a table. Each of its values must itself be a
            // table whose [1] and [2] numbers are truncated to an int width and height.
            if (3 < nArgs && 4 == nArgs) {
                Object oExtraSizes = args.get(3);
                if (oExtraSizes instanceof LuaTable) {
                    LuaTable extraSizesTable = (LuaTable)oExtraSizes;
                    Object[] extraSizesIndexes = extraSizesTable.keys();
                    if (extraSizesIndexes.length > 0) {
                        // The array is sized by the key count and filled in the order keys()
                        // returns them.
                        extraSizes = new AdSize[extraSizesIndexes.length];
                        int fillIndex = 0;
                        for (Object nextIndex : extraSizesIndexes) {
                            LuaTable tableSize = (LuaTable)extraSizesTable.rawget(nextIndex);
                            int widthFixed = (int)(double)(Double)tableSize.rawget(Double.valueOf(1));
                            int heightFixed = (int)(double)(Double)tableSize.rawget(Double.valueOf(2));
                            extraSizes[fillIndex++] = new AdSize(widthFixed, heightFixed);
                        }
                    }
                }
            }
            M2AGadBannerView view = M2AGadBannerView.create(adUnitId, bannerSize, delegate, extraSizes);
            args.push(view);
            return 1;
        }
    }
}
