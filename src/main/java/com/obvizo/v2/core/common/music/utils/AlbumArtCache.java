/*
 * Loads images by URL on one worker thread and keeps the latest ones in a shared LruCache. fetch
 * queues a load; on success it stores the bitmap and posts the listener to the main thread, where
 * getBigImage then finds it. Loads run one at a time in the order they were asked for, and a
 * failed load calls no listener.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the big images of the items that play, by URL, in memory.
 */
public final class AlbumArtCache {

    private static final String TAG = "AlbumArtCache";
    /**
     * LruCache counts entries here, because its default sizeOf is 1, so a 21st image pushes out
     * the least recently used one.
     */
    private static final int MAX_IMAGES = 20;
    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap> mCache = new LruCache<>(MAX_IMAGES);
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public interface FetchListener {
        void onFetched(String url);
    }

    private AlbumArtCache() {
    }

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /** Returns the image kept for this URL, or null while there is none. */
    public Bitmap getBigImage(String url) {
        return mCache.get(url);
    }

    /**
     * Loads the image at this URL off the main thread and keeps it; then tells the listener on
     * the main thread. An image that cannot be loaded is logged and nothing is kept.
     */
    public void fetch(String url, FetchListener listener) {
        mExecutor.execute(() -> {
            Bitmap bitmap;
            // Each call loads again even when the URL is already cached, and a later load of the
            // same URL replaces the stored bitmap.
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.w(TAG, "Cannot load " + url, e);
                return;
            }
            // decodeStream returns null for data it cannot decode as an image.
            if (bitmap == null) {
                Log.w(TAG, "Not an image: " + url);
                return;
            }
            mCache.put(url, bitmap);
            new Handler(Looper.getMainLooper()).post(() -> listener.onFetched(url));
        });
    }
}
