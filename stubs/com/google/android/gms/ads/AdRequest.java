// Stand-in for Google Mobile Ads' AdRequest: holds the targeting values of one ad request; no
// request is sent anywhere.
package com.google.android.gms.ads;

import android.location.Location;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds a request that holds test devices, gender, birthday, location and network extras. build()
 * copies the builder's lists, so a builder used afterwards leaves earlier requests unchanged.
 */
public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    private final List<String> testDevices;
    private final int gender;
    private final Date birthday;
    private final Location location;
    private final List<AdMobExtras> networkExtras;

    private AdRequest(Builder builder) {
        this.testDevices = new ArrayList<String>(builder.testDevices);
        this.gender = builder.gender;
        this.birthday = builder.birthday;
        this.location = builder.location;
        this.networkExtras = new ArrayList<AdMobExtras>(builder.networkExtras);
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<String>();
        private int gender = GENDER_UNKNOWN;
        private Date birthday;
        private Location location;
        private final List<AdMobExtras> networkExtras = new ArrayList<AdMobExtras>();

        public Builder() {
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder addNetworkExtras(AdMobExtras extras) {
            networkExtras.add(extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
