/*
 * Exposes the time plan table as a content provider; TableProvider passes queries, inserts and
 * deletes straight to that table, and insert answers with CONTENT_URI plus the new row id.
 */
package com.weldanor.potati.security.data.provider;

import android.net.Uri;

import com.weldanor.potati.security.data.DBOpenHelper;

/**
 * Provider of the time plan, over the table {@link DBOpenHelper#TABLE_TIME_PLAN}.
 */
public class TimePlanProvider extends TableProvider {

    /**
     * Uri of the time plan
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.weldanor.potati.security.provider.timeplan");

    public TimePlanProvider() {
        super(DBOpenHelper.TABLE_TIME_PLAN, CONTENT_URI);
    }
}
