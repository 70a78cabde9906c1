/*
 * Exposes the filtered domains table as a content provider; query, insert and delete all act on
 * that table through TableProvider, and updates change nothing.
 */
package com.weldanor.potati.security.data.provider;

import android.net.Uri;

import com.weldanor.potati.security.data.DBOpenHelper;

/**
 * Provider of the filtered domains, over the table {@link DBOpenHelper#TABLE_DOMAINS}.
 */
public class DomainsProvider extends TableProvider {

    /**
     * Uri of the filtered domains
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.weldanor.potati.security.provider.domains");

    public DomainsProvider() {
        super(DBOpenHelper.TABLE_DOMAINS, CONTENT_URI);
    }
}
