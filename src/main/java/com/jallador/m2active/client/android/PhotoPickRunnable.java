/*
 * Runs pickPhotoAdaptAndScale for one URI, letting M2ActiveClient decode and scale a picked photo
 * on a separate thread.
 */
package com.jallador.m2active.client.android;

import android.net.Uri;

class PhotoPickRunnable implements Runnable {

    final M2ActiveClient client;
    final Uri uri;

    PhotoPickRunnable(M2ActiveClient activity, Uri uri) {
        this.client = activity;
        this.uri = uri;
    }

    @Override
    public void run() {
        client.pickPhotoAdaptAndScale(uri);
    }
}
