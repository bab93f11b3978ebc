/*
 * Exposes a Google Mobile Ads interstitial to Lua scripts through three functions. new builds an
 * instance holding an ad unit id and a delegate table, loadInterstitial decodes a config table and
 * sends an ad request, and show displays the ad. The constructor attaches an AdListener that
 * forwards each ad lifecycle callback to the delegate as a named script event. Config decoding and
 * request building mirror the banner view's, except that no fixed test devices are added.
 */
package com.jallador.m2active.client.custom;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.bridge.ScriptModule;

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
 * Interstitial
 */
public class M2AGadInterstitial extends ScriptModule {
    public static final String TAG = M2AGadInterstitial.class.getSimpleName();

    /**
     * Created once in the constructor with the client instance as context; loadAd and show both
     * act on it.
     */
    protected InterstitialAd interstitialAd;
    /**
     * Script table that receives every event posted by the listener.
     */
    protected LuaTable delegate;

    static {
        registerClass(TAG, M2AGadInterstitial.class);

        defineFunction("new", new New());
        defineFunction("loadInterstitial", new LoadAdvertisement());
        defineFunction("show", new Show());

        commitClass();
    }

    /**
     * The ad unit id is set right after the ad is created, before any load request can be sent.
     */
    private M2AGadInterstitial(String adUnitId, LuaTable delegate) {
        this.delegate = delegate;
        interstitialAd = new InterstitialAd(M2ActiveClient.getInstance());
        interstitialAd.setAdUnitId(adUnitId);

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                postScriptEvent(delegate, "gadInterstitialDidDismissScreen",
                        M2AGadInterstitial.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The failure event carries the numeric code as a string in both the code and the
                // message slots, so code 3 arrives as "3", "3".
                postScriptEventArgs(delegate, "gadInterstitialFailed",
                        M2AGadInterstitial.this, "" + errorCode, "" + errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                postScriptEvent(delegate, "gadInterstitialWillLeaveApplication",
                        M2AGadInterstitial.this);
            }

            @Override
            public void onAdLoaded() {
                postScriptEvent(delegate, "gadInterstitialReceived", M2AGadInterstitial.this);
            }

            @Override
            public void onAdOpened() {
                postScriptEvent(delegate, "gadInterstitialWillPresentScreen",
                        M2AGadInterstitial.this);
            }
        });
    }

    public void show() {
        // Does nothing when there is no ad object.
        if (interstitialAd != null && interstitialAd instanceof InterstitialAd) {
            interstitialAd.show();
        }
    }

    /**
     * Builds one request: each test device ID from the set, the gender code, and birthday,
     * location and extras only when non-null. Extras keep Double or String values only; other
     * values are logged and dropped.
     */
    public void loadAd(Set testDevices, int gender, Date birthday, Location location,
            Map additionalrequestParams) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (testDevices != null) {
            for (Object nextDeviceId : testDevices) {
                builder.addTestDevice((String)nextDeviceId);
            }
        }

        builder.setGender(gender);

        if (birthday != null) {
            builder.setBirthday(birthday);
        }
        if (location != null) {
            builder.setLocation(location);
        }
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
        interstitialAd.loadAd(request);
    }

    @Override
    protected String getModuleName() {
        return TAG;
    }

    /**
     * Expects the interstitial and its config table. Decoding keeps whole seconds (2.9 becomes
     * 2000 ms), turns a length-2 table into latitude and longitude, keeps only string-keyed
     * extras, and treats gender other than male or female, in any case, as GENDER_UNKNOWN.
     */
    protected static class LoadAdvertisement implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int nArgs) {
            if (2 != nArgs) {
                throw new RuntimeException(
                        "Incorrect number of argumetns for loadBanner, expected <configtable>");
            }

            M2AGadInterstitial interstitial = (M2AGadInterstitial)args.get(0);
            LuaTable config = (LuaTable)args.get(1);
            LuaTable testDevices = (LuaTable)config.rawget(0);
            String gender = (String)config.rawget(1);
            Double birthdaySeconds = (Double)config.rawget(4);
            LuaTable location = (LuaTable)config.rawget(2);
            LuaTable additionalParams = (LuaTable)config.rawget(5);

            Set testDevicesDecoded = null;
            if (testDevices != null) {
                testDevicesDecoded = new HashSet();
                Object[] deviceIndexes = testDevices.keys();
                for (Object nextDeviceIndex : deviceIndexes) {
                    testDevicesDecoded.add((String)testDevices.rawget(nextDeviceIndex));
                }
            }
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
                birthDateDecoded.setTime((long)((double)birthdaySeconds) * 1000);
            }
            Location locationDecoded = null;
            if (location != null && location.len() == 2) {
                locationDecoded = new Location("");
                locationDecoded.setLatitude((double)(Double)location.rawget(Double.valueOf(1)));
                locationDecoded.setLongitude((double)(Double)location.rawget(Double.valueOf(2)));
            }

            Map additionalParamsDecoded = null;
            if (additionalParams != null) {
                additionalParamsDecoded = new HashMap();
                Object[] googleParamsIndexesDecoded = additionalParams.keys();
                for (Object nextAdditionalIndex : googleParamsIndexesDecoded) {
                    if (nextAdditionalIndex instanceof String) {
                        additionalParamsDecoded.put((String)nextAdditionalIndex, additionalParams
                                .rawget(nextAdditionalIndex));
                    }
                }
            }

            interstitial.loadAd(testDevicesDecoded, genderDecoded, birthDateDecoded,
                    locationDecoded, additionalParamsDecoded);

            return 0;
        }
    }

    /**
     * Requires exactly the ad unit id and the delegate table, and pushes the new instance as its
     * single result.
     */
    private static class New implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int nArgs) {
            if (2 != nArgs) {
                throw new RuntimeException(
                        "Expected 2 arguments in constructor: <adUnitId>, <delegate>");
            }

            String adUnitId = (String)args.get(0);
            LuaTable delegate = (LuaTable)args.get(1);
            M2AGadInterstitial interstitial = new M2AGadInterstitial(adUnitId, delegate);
            args.push(interstitial);
            return 1;
        }
    }

    /**
     * Reads the instance from the first argument, calls show, and returns no results.
     */
    private static class Show implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int nArgs) {
            M2AGadInterstitial interstitial = ((M2AGadInterstitial)args.get(0));
            interstitial.show();
            return 0;
        }
    }
}
