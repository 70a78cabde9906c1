/*
 * Exposes the info table as a content provider by handing TableProvider its table name and
 * CONTENT_URI, which also serves as the base of the uris insert returns.
 */
package com.weldanor.potati.security.data.provider;

import android.net.Uri;

import com.weldanor.potati.security.data.DBOpenHelper;

/**
 * Provider of the update dates and server delay, over the table {@link DBOpenHelper#TABLE_INFO}.
 */
public class InfoProvider extends TableProvider {

    /**
     * Uri of the update dates and server delay
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.weldanor.potati.security.provider.info");

    public InfoProvider() {
        super(DBOpenHelper.TABLE_INFO, CONTENT_URI);
    }
}
