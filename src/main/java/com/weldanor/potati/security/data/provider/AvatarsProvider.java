package com.weldanor.potati.security.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weldanor.potati.security.data.DBOpenHelper;

/**
 * Provider of the avatars, over the table {@link DBOpenHelper#TABLE_AVATARS}. Selections are
 * passed to the database as given.
 */
public class AvatarsProvider extends ContentProvider {

    /**
     * Uri of the avatars
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.weldanor.potati.security.provider.avatars");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return DBOpenHelper.getInstance(getContext()).getReadableDatabase().query(DBOpenHelper.TABLE_AVATARS, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * @return the uri of the new row, ending with its row id (-1 on failure)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = DBOpenHelper.getInstance(getContext()).getWritableDatabase().insert(DBOpenHelper.TABLE_AVATARS, null, values);
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    /**
     * Inserts all the rows in one transaction.
     *
     * @return the number of rows inserted
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = DBOpenHelper.getInstance(getContext()).getWritableDatabase();
        int count = 0;

        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insert(DBOpenHelper.TABLE_AVATARS, null, value) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return DBOpenHelper.getInstance(getContext()).getWritableDatabase().delete(DBOpenHelper.TABLE_AVATARS, selection, selectionArgs);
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
