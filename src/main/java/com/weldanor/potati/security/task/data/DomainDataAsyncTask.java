/*
 * Deletes, inserts and reads domain rules through the domains content provider on a background
 * thread, with the operation picked by the integer query id in the first parameter. Delete removes
 * rows by an id list and an owner, insert turns three accepted input shapes into one array for a
 * bulk insert, and get rebuilds DomainVO objects, optionally filtered by a host suffix. Each run
 * returns a one-entry SparseArray keyed by the query id, or the parent's RESULT_KO entry when a
 * branch stores nothing.
 */
package com.weldanor.potati.security.task.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import com.weldanor.potati.security.data.model.DomainCollectionVO;
import com.weldanor.potati.security.data.model.DomainInactivesCollectionVO;
import com.weldanor.potati.security.data.model.DomainVO;
import com.weldanor.potati.security.data.provider.DomainsProvider;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;

import java.util.ArrayList;
import java.util.List;

public class DomainDataAsyncTask extends AbstractDataAsyncTask {

    // Constants (Queries Id)
    public static final int QUERY_DELETE = 60;
    public static final int QUERY_INSERT = 61;
    public static final int QUERY_GET = 62;

    /**
     * Task constructor
     *
     * @param listener listener which receive task results
     */
    public DomainDataAsyncTask(IDataAsyncTaskListener listener) {
        super(listener);
    }

    /**
     * Task constructor
     *
     * @param context calling context
     */
    public DomainDataAsyncTask(Context context) {
        super(context);
    }

    /**
     * After the query id come a DomainInactivesCollectionVO and an owner for QUERY_DELETE, domains
     * for QUERY_INSERT, or an optional host String for QUERY_GET.
     */
    @Override
    protected SparseArray<Object> doInBackground(Object... params) {
        //parameters should be : QUERY_ID(Integer) : INACTIVES (Object()), OWNER | DOMAINS (Object()) | HOST (String)

        // Get the query id
        int method = 0;
        if (params.length > 0 && params[0] instanceof Integer)
            method = Integer.parseInt(params[0].toString());

        // ready results
        SparseArray<Object> result = new SparseArray<Object>(1);

        // do the Query


        switch (method) {
            case QUERY_DELETE:
                // Deletion needs both the inactive collection and the owner; the collection's
                // toString text is placed inside IN ( ... ) as the id list, and only rows of that
                // owner match.
                if (params.length > 2 && params[1] instanceof DomainInactivesCollectionVO) {
                    DomainInactivesCollectionVO collection = (DomainInactivesCollectionVO) params[1];
                    result.put(method, context.getContentResolver().delete(DomainsProvider.CONTENT_URI,
                            "id IN ( " + collection.toString() + " ) AND owner = ?", new String[]{params[2].toString()}));
                } else {
                    // Missing arguments give 0 deleted rows, which has the same value as
                    // RESULT_KO.
                    result.put(method, 0);
                }
                break;
            case QUERY_INSERT:
                // Accepts a DomainCollectionVO, a DomainVO array or a single DomainVO and turns
                // each into an array; any other value leaves domainAr null.
                DomainVO[] domainAr = null;
                if (params[1] instanceof DomainCollectionVO) {
                    DomainCollectionVO collection = (DomainCollectionVO) params[1];
                    domainAr = collection.domains.toArray(new DomainVO[collection.size()]);
                } else if (params[1] instanceof DomainVO[]) {
                    domainAr = (DomainVO[]) params[1];
                } else if (params[1] instanceof DomainVO) {
                    domainAr = new DomainVO[]{(DomainVO) params[1]};
                }

                // Existing rows are not cleared first, unlike the avatar insert. A null or empty
                // array stores nothing, so the result falls back to RESULT_KO.
                if (domainAr != null && domainAr.length > 0) {
                    List<ContentValues> list = new ArrayList<ContentValues>();
                    for (DomainVO domain : domainAr) {

                        ContentValues values = new ContentValues();
                        values.put("id", domain.id);
                        values.put("owner", domain.owner);
                        values.put("domain", domain.domain);
                        values.put("host", domain.host);
                        values.put("path", domain.path);
                        values.put("action", domain.action);
                        values.put("priority", domain.priority);
                        list.add(values);
                    }

                    // Stores the row count reported by bulkInsert.
                    result.put(method, context.getContentResolver().bulkInsert(DomainsProvider.CONTENT_URI, list.toArray(new ContentValues[list.size()])));
                }
                break;
            case QUERY_GET:
                List<DomainVO> domains = new ArrayList<>();

                Cursor cursor = null;

                if (params.length > 1 && params[1] instanceof String) {
                    cursor = context.getContentResolver().query(DomainsProvider.CONTENT_URI, null, "host LIKE ?", new String[]{"%" + params[1].toString()}, null);
                } else {
                    cursor = context.getContentResolver().query(DomainsProvider.CONTENT_URI, null, null, null, null);
                }

                // count stays 0 for an empty cursor, so the loop below is skipped.
                int count = 0;
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    count = cursor.getCount();
                }

                for (int i = 0; i < count && cursor.moveToPosition(i); i++) {
                    DomainVO domain = new DomainVO();

                    domain.id = cursor.getInt(cursor.getColumnIndex("id"));
                    domain.owner = cursor.getString(cursor.getColumnIndex("owner"));
                    domain.domain = cursor.getString(cursor.getColumnIndex("domain"));
                    domain.host = cursor.getString(cursor.getColumnIndex("host"));
                    domain.path = cursor.getString(cursor.getColumnIndex("path"));
                    domain.action = cursor.getInt(cursor.getColumnIndex("action"));
                    domain.priority = cursor.getInt(cursor.getColumnIndex("priority"));

                    domains.add(domain);
                }
                cursor.close();

                // need of a valid list
                if (domains.size() > 0) {
                    // Matches always come back as a DomainVO array, even a single one; no match
                    // leaves the result empty and it becomes RESULT_KO.
                    result.put(method, domains.toArray(new DomainVO[domains.size()]));
                }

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
