package com.jallador.m2active.client.httpimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.jallador.m2active.client.httpimageview.loader.ImageLoader;
import com.jallador.m2active.logging.LogDispatcher;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images for ImageViews: the ImageLoader fetches and decodes on a background thread, the
 * result is kept in a memory cache keyed by URL and set into the view on the main thread.
 */
public class ImageService {
    private static final String TAG = "ImageService";
    /**
     * At most three images are fetched and decoded at once.
     */
    private static final int THREADS = 3;
    private static final int FADE_MS = 250;

    /** The request pending for each view; only touched on the main thread. Static for cancel(). */
    private static final Map<ImageView, Request> pending = new WeakHashMap<ImageView, Request>();

    /** Key per project (image server "project" parameter), as set by setImageServer. */
    private static final Map<String, byte[]> keys = Collections.synchronizedMap(new HashMap<String, byte[]>());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            // Daemon, so an idle or busy pool thread never keeps the process from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });
    private final LruCache<String, Bitmap> cache;
    private ImageLoader loader;
    private volatile boolean fadeIn = true;

    public ImageService(Context context) {
        loader = new ImageLoader(context);
        // An eighth of the heap, counted in KiB.
        int cacheKb = (int) Math.min(Runtime.getRuntime().maxMemory() / 1024 / 8, Integer.MAX_VALUE);
        // At least 1 MiB of cache, whatever the heap.
        cache = new LruCache<String, Bitmap>(Math.max(cacheKb, 1024)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counted in KiB to match the cache size. A 100x100 ARGB_8888 bitmap (40000 bytes)
                // counts 39, and a tiny bitmap still counts 1.
                return Math.max(value.getByteCount() / 1024, 1);
            }
        };
    }

    public void setLoader(ImageLoader loader) {
        this.loader = loader;
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /** Stores the key for the project; a null key (KeyLoader failed) removes it. */
    public static void setKey(String project, byte[] key) {
        if (key == null) {
            keys.remove(project);
        } else {
            // Cloned, so the caller changing its array later does not change the stored key.
            keys.put(project, key.clone());
        }
    }

    /** Empties the memory cache (low-memory callbacks). */
    public void releaseMemory() {
        cache.evictAll();
    }

    /**
     * Shows the image at url in view, from the cache at once or else when it has loaded, decoded
     * at about width x height. A new load for the view replaces its pending one; a repeated load
     * of the URL already pending for the view is ignored.
     */
    public void load(final String url, final ImageView view, final int width, final int height) {
        // pending and the views are only touched on the main thread, so other threads hand the
        // call over to it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    load(url, view, width, height);
                }
            });
            return;
        }
        // A null URL stops any pending load but leaves the current image in the view.
        if (url == null) {
            cancel(view);
            return;
        }
        Request current = pending.get(view);
        if (current != null && current.url.equals(url)) {
            return;
        }
        // Cancelled before the cache hit is shown, so an older load cannot overwrite it later.
        cancel(view);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        final Request request = new Request(url, view);
        pending.put(view, request);
        // Captured now, so a setLoader() during the load does not affect it.
        final ImageLoader imageLoader = loader;
        // deliver() is posted to this same main thread, so it cannot run before future is assigned
        // here.
        request.future = executor.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = imageLoader.load(url, width, height);
                } catch (Throwable e) {
                    // a failed fetch, data that is no image, or a bitmap too large for memory
                    LogDispatcher.logWarning(TAG, "Image load failed: " + url, e);
                }
                final Bitmap result = bitmap;
                // Posted even when the load failed, so deliver() clears the view's pending entry.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(request, result);
                    }
                });
            }
        });
    }

    /** Stops a pending load from being set into the view; the view itself is left as it is. */
    public static void cancel(ImageView view) {
        Request request = pending.remove(view);
        if (request != null && request.future != null) {
            // false: a fetch already running is not interrupted. It still finishes and fills the
            // cache, but deliver() no longer shows it.
            request.future.cancel(false);
        }
    }

    private void deliver(Request request, Bitmap bitmap) {
        if (bitmap != null) {
            // Cached even when the request was cancelled or replaced, so a later load of the URL
            // is served at once.
            cache.put(request.url, bitmap);
        }
        ImageView view = request.view.get();
        // Identity check: only the request still registered for the view may set its image.
        if (view == null || pending.get(view) != request) {
            return; // cancelled or replaced
        }
        pending.remove(view);
        // A failed load leaves whatever the view showed before.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            // Only images that arrive later fade in. Cache hits in load() appear without
            // animation.
            if (fadeIn) {
                AlphaAnimation fade = new AlphaAnimation(0f, 1f);
                fade.setDuration(FADE_MS);
                view.startAnimation(fade);
            }
        }
    }

    private static final class Request {
        final String url;
        /** Weak, since the request is the value of the weak-keyed pending map. */
        final WeakReference<ImageView> view;
        Future<?> future;

        Request(String url, ImageView view) {
            this.url = url;
            this.view = new WeakReference<ImageView>(view);
        }
    }
}
