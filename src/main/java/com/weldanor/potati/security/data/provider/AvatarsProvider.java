/*
 * Exposes the avatars table as a content provider by binding TableProvider to that table; rows
 * inserted through it come back as CONTENT_URI followed by their row id.
 */
package com.weldanor.potati.security.data.provider;

import android.net.Uri;

import com.weldanor.potati.security.data.DBOpenHelper;

/**
 * Provider of the avatars, over the table {@link DBOpenHelper#TABLE_AVATARS}.
 */
public class AvatarsProvider extends TableProvider {

    /**
     * Uri of the avatars
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.weldanor.potati.security.provider.avatars");

    public AvatarsProvider() {
        super(DBOpenHelper.TABLE_AVATARS, CONTENT_URI);
    }
}
