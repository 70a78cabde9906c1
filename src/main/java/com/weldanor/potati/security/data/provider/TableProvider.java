/*
 * Backs every table provider: a subclass passes one table name and its content uri, and each call
 * goes straight to that table of the shared DBOpenHelper database, reached afresh at every call.
 * The uri passed to a call is never parsed, so any uri routed to a provider acts on its whole
 * table. Only query, insert and delete do work; update reports no rows and no MIME type is given.
 */
package com.weldanor.potati.security.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.weldanor.potati.security.data.DBOpenHelper;

/**
 * Provider over one table of {@link DBOpenHelper}. Selections are passed to the database as given.
 */
public abstract class TableProvider extends ContentProvider {

    private final String table;

    /**
     * Base of the uris returned by insert; the uri a caller passes in is ignored.
     */
    private final Uri contentUri;

    protected TableProvider(String table, Uri contentUri) {
        this.table = table;
        this.contentUri = contentUri;
    }

    @Override
    public boolean onCreate() {
        // Nothing to prepare here: the database is opened on demand through
        // DBOpenHelper.getInstance in each call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Grouping and having are never used, so a caller can only filter, project and sort.
        return DBOpenHelper.getInstance(getContext()).getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * @return the uri of the new row, ending with its row id (-1 on failure)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = DBOpenHelper.getInstance(getContext()).getWritableDatabase().insert(table, null, values);
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // With a null selection SQLite deletes every row of the table; the count of deleted rows
        // is returned.
        return DBOpenHelper.getInstance(getContext()).getWritableDatabase().delete(table, selection, selectionArgs);
    }

    /**
     * Not used: rows are replaced by delete and insert.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is written and 0 rows are reported, whatever the selection.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
