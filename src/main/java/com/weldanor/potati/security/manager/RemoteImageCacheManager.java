/*
 * Serves bitmaps for ImageInfoVO requests from an in-memory LRU cache and fetches missing ones
 * over HTTP. getImage returns a hit at once; on a miss it records the request under its image id
 * and starts at most one ImageLoaderTask per id. When the task ends, on the main thread, it caches
 * a decoded bitmap, takes the whole list of waiting requests out of the pending map and calls each
 * request's listener with the bitmap or with the error. The cache and the pending map are shared
 * by all callers through the singleton and are not synchronized, so they are touched only from the
 * main thread.
 */
package com.weldanor.potati.security.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;

import com.weldanor.potati.security.data.model.ImageInfoVO;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the remote images in memory, by ImageInfoVO id. Meant to be used from the main thread: a
 * miss starts a download and the request's listener is called on the main thread once it ends.
 */
public class RemoteImageCacheManager {

    /**
     * Created lazily without locking, in keeping with main-thread use.
     */
    private static RemoteImageCacheManager instance;

    /**
     * Loaded bitmaps, sized by their bytes
     */
    private LruCache<String, Bitmap> cache;
    /**
     * Requests waiting for a download in progress, by image id. A second request for the same
     * image joins the first download instead of starting another one.
     */
    private Map<String, List<ImageInfoVO>> pending = new HashMap<>();

    /**
     * Only the context of the very first call sizes the cache; later contexts are ignored.
     */
    public static RemoteImageCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteImageCacheManager(context);
        }

        return instance;
    }

    private RemoteImageCacheManager(Context context) {
        // An eighth of the memory class of the application
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // For example a memory class of 64 gives 1024 * 1024 * 64 / 8 = 8388608 bytes, so the
        // cache holds 8 MB of bitmap pixels.
        int size = 1024 * 1024 * memoryClass / 8;

        cache = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counted in bytes so that entries are measured in the same unit as the maximum
                // size set above; without this override each bitmap would count as 1.
                return value.getByteCount();
            }
        };
    }

    /**
     * @return the cached bitmap, or null while it is loaded; the listener of imageInfo then gets
     * the result
     */
    public Bitmap getImage(ImageInfoVO imageInfo) {
        // A hit also marks the entry as most recently used, delaying its eviction.
        Bitmap bitmap = cache.get(imageInfo.id);

        if (bitmap == null) {
            List<ImageInfoVO> requests = pending.get(imageInfo.id);
            // No list means no download is running for this id, so this call starts one; otherwise
            // the request only joins the list. For example two misses on the same id before the
            // download ends give one task and a list of two requests, both answered.
            if (requests == null) {
                requests = new ArrayList<>();
                pending.put(imageInfo.id, requests);
                // The pool runs the downloads side by side and apart from the application's
                // serial tasks.
                new ImageLoaderTask(imageInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Added even on the call that starts the task, so the first caller is answered too;
            // the same object passed twice is answered twice.
            requests.add(imageInfo);
        }

        return bitmap;
    }

    /**
     * Downloads one image, then stores it and calls the listeners waiting for it.
     */
    private class ImageLoaderTask extends AsyncTask<Void, Void, Bitmap> {

        private ImageInfoVO imageInfo;
        /**
         * Set in the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        private Throwable error;

        public ImageLoaderTask(ImageInfoVO imageInfo) {
            this.imageInfo = imageInfo;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;

            try {
                HttpURLConnection con = (HttpURLConnection) new URL(imageInfo.imageUrl).openConnection();
                InputStream is = con.getInputStream();
                try {
                    // decodeStream gives null, not an exception, when the bytes are not an image,
                    // hence the check below.
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    // Closed in finally so a failed decode does not leave the connection open.
                    is.close();
                    con.disconnect();
                }

                if (bitmap == null) {
                    error = new IOException("Not an image: " + imageInfo.imageUrl);
                }
            } catch (Exception e) {
                // Any failure, including an HTTP error status that makes getInputStream throw,
                // ends up as a null bitmap with its cause kept here.
                error = e;
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // Only successes are cached, so after a failure the next getImage for the id
                // downloads again.
                cache.put(imageInfo.id, bitmap);
            }

            // Removed before the listeners run, so a listener calling getImage again for this id
            // gets the cached bitmap or starts a fresh download instead of joining a finished
            // list.
            List<ImageInfoVO> requests = pending.remove(imageInfo.id);
            // Never null here: the entry was put before the task started and only this method
            // removes it.
            for (ImageInfoVO request : requests) {
                if (request.listener != null) {
                    if (bitmap != null) {
                        request.listener.onCacheLoadingSuccess(request, bitmap);
                    } else {
                        // error is non-null on this path, since every null bitmap comes with a
                        // cause.
                        request.listener.onCacheLoadingFailure(error, request);
                    }
                }
            }
        }
    }
}
