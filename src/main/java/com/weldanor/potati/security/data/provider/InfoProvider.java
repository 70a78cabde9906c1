package com.weldanor.potati.security.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.weldanor.potati.security.data.DBOpenHelper;

/**
 * Provider of the update dates and server delay, over the table {@link DBOpenHelper#TABLE_INFO}.
 * Selections are passed to the database as given.
 */
public class InfoProvider extends ContentProvider {

    /**
     * Uri of the update dates and server delay
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.weldanor.potati.security.provider.info");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return DBOpenHelper.getInstance(getContext()).getReadableDatabase().query(DBOpenHelper.TABLE_INFO, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * @return the uri of the new row, ending with its row id (-1 on failure)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = DBOpenHelper.getInstance(getContext()).getWritableDatabase().insert(DBOpenHelper.TABLE_INFO, null, values);
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return DBOpenHelper.getInstance(getContext()).getWritableDatabase().delete(DBOpenHelper.TABLE_INFO, selection, selectionArgs);
    }

    /**
     * Not used: rows are replaced by delete and insert.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
