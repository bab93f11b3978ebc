package com.jallador.m2active.client.httpimageview.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jallador.m2active.client.util.ResourceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The fetch and decode step of ImageService. Runs on a background thread.
 */
public class ImageLoader {

    /** The caller's context; fetching over http needs none of it. */
    public ImageLoader(Context context) {
    }

    /**
     * Fetches the image from its http URL and decodes it, subsampled by a power of two while it
     * stays at least width x height. A width or height of 0 or less means no scaling.
     */
    public Bitmap load(String url, int width, int height) throws IOException {
        byte[] data = fetch(url);
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            // Reads only the image size, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            // Example: a 4000x3000 image for 500x400 stops at sample 4 (1000x750), since 8 would
            // give 375 rows. If the size cannot be read, outWidth is -1 and sample stays 1.
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // decodeByteArray gives null, not an exception, for data it cannot decode.
        if (bitmap == null) {
            throw new IOException("Not a decodable image: " + url);
        }
        return bitmap;
    }

    private byte[] fetch(String url) throws IOException {
        // A URL whose scheme is not http or https fails this cast with ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A read failure comes out of here as UncheckedIOException, not the declared
            // IOException.
            ResourceUtil.copyWithProgress(connection.getInputStream(), out, 0, null);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
