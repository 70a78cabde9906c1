/*
 * Exposes the logins table as a content provider; every call is passed straight to that table by
 * TableProvider, and the uri of a call is not inspected.
 */
package com.weldanor.potati.security.data.provider;

import android.net.Uri;

import com.weldanor.potati.security.data.DBOpenHelper;

/**
 * Provider of the last logins, over the table {@link DBOpenHelper#TABLE_LOGINS}.
 */
public class LoginsProvider extends TableProvider {

    /**
     * Uri of the last logins
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.weldanor.potati.security.provider.logins");

    public LoginsProvider() {
        super(DBOpenHelper.TABLE_LOGINS, CONTENT_URI);
    }
}
