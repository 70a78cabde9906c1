/*
 * Exposes the account table as a content provider: TableProvider does all query, insert and delete
 * work against that table, and the uris returned by insert are built on CONTENT_URI.
 */
package com.weldanor.potati.security.data.provider;

import android.net.Uri;

import com.weldanor.potati.security.data.DBOpenHelper;

/**
 * Provider of the account informations, over the table {@link DBOpenHelper#TABLE_ACCOUNT}.
 */
public class AccountProvider extends TableProvider {

    /**
     * Uri of the account informations
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.weldanor.potati.security.provider.account");

    public AccountProvider() {
        super(DBOpenHelper.TABLE_ACCOUNT, CONTENT_URI);
    }
}
