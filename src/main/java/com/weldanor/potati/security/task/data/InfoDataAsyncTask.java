/*
 * Maintains an info record through the info content provider on a background thread: the gap
 * between server and device clocks and the dates held by DbInfoVO for the account, avatars, system
 * domains, user domains and lock data. The integer query id in the first parameter selects reset,
 * insert or get; insert accepts either server info with optional database info or database info
 * alone, and writes row id 1 in both cases. Results come back as a one-entry SparseArray keyed by
 * the query id, with the parent's RESULT_KO entry when nothing was stored.
 */
package com.weldanor.potati.security.task.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.weldanor.potati.security.data.model.DbInfoVO;
import com.weldanor.potati.security.data.model.ServerInfoVO;
import com.weldanor.potati.security.data.provider.InfoProvider;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;

public class InfoDataAsyncTask extends AbstractDataAsyncTask {

    // Constants (Queries Id)
    public static final int QUERY_RESET = 30;
    public static final int QUERY_INSERT = 31;
    public static final int QUERY_GET = 32;

    /**
     * Task constructor
     *
     * @param listener listener which receive task results
     */
    public InfoDataAsyncTask(IDataAsyncTaskListener listener) {
        super(listener);
    }

    /**
     * Task constructor
     *
     * @param context calling context
     */
    public InfoDataAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected SparseArray<Object> doInBackground(Object... params) {
        //parameters should be : QUERY_ID(Integer) : SERVER_INFO (Object()), DB_INFO (Object()) | DB_INFO (Object())

        // Get the query id
        int method = 0;
        if (params.length > 0 && params[0] instanceof Integer)
            method = Integer.parseInt(params[0].toString());

        // ready results
        SparseArray<Object> result = new SparseArray<Object>(1);

        // do the Query


        switch (method) {
            // Deletes every info row and returns how many were removed, which may be 0.
            case QUERY_RESET:
                int count = context.getContentResolver().delete(InfoProvider.CONTENT_URI, null, null);
                result.put(method, count);
                break;
            case QUERY_INSERT:
                // First form: a ServerInfoVO, optionally followed by a DbInfoVO in the third
                // parameter.
                if (params.length > 1 && params[1] instanceof ServerInfoVO) {
                    ServerInfoVO si = (ServerInfoVO) params[1];

                    // si.timestamp is treated as seconds and scaled to milliseconds before the
                    // device clock is subtracted; e.g. 1000 s against a device time of 999000 ms
                    // gives 1000 ms, positive when the server clock is ahead.
                    long serverDelay = (si.timestamp * 1000L) - System.currentTimeMillis();

                    ContentValues values = new ContentValues();
                    // The row id is fixed at 1 in both insert forms.
                    values.put("id", 1);
                    values.put("serverDelay", serverDelay);
                    // The date columns are written only when a DbInfoVO follows; otherwise only id
                    // and serverDelay are sent.
                    if (params.length > 2 && params[2] instanceof DbInfoVO) {
                        DbInfoVO di = (DbInfoVO) params[2];
                        values.put("dateAccount", di.getDateAccount());
                        values.put("dateAvatars", di.getDateAvatars());
                        values.put("dateDomainsSystem", di.getDateDomainsSystem());
                        values.put("dateDomainsUser", di.getDateDomainsUser());
                        values.put("dateLockUser", di.getDateLockUser());
                    }


                    Uri uri = context.getContentResolver().insert(InfoProvider.CONTENT_URI, values);
                    // The id is parsed from the last path segment of the URI the provider returns;
                    // a non-numeric segment makes parseInt throw.
                    int id = Integer.parseInt(uri.toString().substring(uri.toString().lastIndexOf("/") + 1));
                    result.put(method, id);
                } else if (params.length > 1 && params[1] instanceof DbInfoVO) {
                    DbInfoVO di = (DbInfoVO) params[1];
                    ContentValues values = new ContentValues();
                    values.put("id", 1);
                    values.put("dateAccount", di.getDateAccount());
                    values.put("dateAvatars", di.getDateAvatars());
                    values.put("dateDomainsSystem", di.getDateDomainsSystem());
                    values.put("dateDomainsUser", di.getDateDomainsUser());
                    values.put("dateLockUser", di.getDateLockUser());

                    Uri uri = context.getContentResolver().insert(InfoProvider.CONTENT_URI, values);
                    int id = Integer.parseInt(uri.toString().substring(uri.toString().lastIndexOf("/") + 1));
                    result.put(method, id);
                }
                break;
            case QUERY_GET:
                Cursor cursor = context.getContentResolver().query(InfoProvider.CONTENT_URI, null, null, null, null);
                // Only the first info row is read; an empty table leaves the result empty and it
                // becomes RESULT_KO.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    DbInfoVO dbi = new DbInfoVO();
                    dbi.setSeverDelay(cursor.getInt(cursor.getColumnIndex("serverDelay")));
                    dbi.setDateAccount(cursor.getLong(cursor.getColumnIndex("dateAccount")));
                    dbi.setDateAvatars(cursor.getLong(cursor.getColumnIndex("dateAvatars")));
                    dbi.setDateDomainsSystem(cursor.getLong(cursor.getColumnIndex("dateDomainsSystem")));
                    dbi.setDateDomainsUser(cursor.getLong(cursor.getColumnIndex("dateDomainsUser")));
                    dbi.setDateLockUser(cursor.getLong(cursor.getColumnIndex("dateLockUser")));
                    result.put(method, dbi);
                }
                cursor.close();
                break;
            default:
                // Unknown query id: logged only, then replaced by the RESULT_KO fallback.
                Log.e(getClass().getSimpleName(), "Bad method id: " + params.toString());
                break;

        }

        //in case of osef
        if (result.size() <= 0)
            result = super.doInBackground(params);

        return result;
    }

}
