/*
 * Builds a thumbnail URL by filling the {url} and {size} placeholders of a string resource
 * template, using 320x240 as the size when none is given.
 */
package com.weldanor.potati.security.util.media;

import android.content.Context;

import com.weldanor.potati.security.R;

public class ThumbnailUtils {
    public static final String DEFAULT_THUMBNAIL_SIZE = "320x240";

    public static String getThumbnailFormUrl(Context context, String url, String size) {
        return context.getString(R.string.app_thumbnail_robot)
                .replace("{url}", url)
                .replace("{size}", size);
    }

    public static String getThumbnailFormUrl(Context context, String url) {
        return getThumbnailFormUrl(context, url, DEFAULT_THUMBNAIL_SIZE);
    }
}
