/*
 * Stores and reads avatar descriptions through the avatars content provider on a background
 * thread, choosing the operation from the integer query id in the first parameter. Insert replaces
 * the whole table with one row per avatar of a collection, keeping each avatar's media list as
 * JSON, and get turns matching rows back into AvatarVO objects. The result is a one-entry
 * SparseArray keyed by the query id, falling back to the parent's RESULT_KO entry when nothing was
 * stored.
 */
package com.weldanor.potati.security.task.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldanor.potati.security.data.model.AvatarCollectionVO;
import com.weldanor.potati.security.data.model.AvatarVO;
import com.weldanor.potati.security.data.model.MediaVO;
import com.weldanor.potati.security.data.provider.AvatarsProvider;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AvatarDataAsyncTask extends AbstractDataAsyncTask {

    // Constants (Queries Id)
    public static final int QUERY_INSERT = 20;
    public static final int QUERY_GET = 21;

    /**
     * Task constructor
     *
     * @param listener listener which receive task results
     */
    public AvatarDataAsyncTask(IDataAsyncTaskListener listener) {
        super(listener);
    }

    /**
     * Task constructor
     *
     * @param context calling context
     */
    public AvatarDataAsyncTask(Context context) {
        super(context);
    }

    /**
     * After the query id comes an AvatarCollectionVO for QUERY_INSERT, or an optional Integer
     * avatar id for QUERY_GET.
     */
    @Override
    protected SparseArray<Object> doInBackground(Object... params) {
        //parameters should be : QUERY_ID(Integer) : COLLECTION (Object()) | AVATAR_ID (Integer)

        // Get the query id
        int method = 0;
        if (params.length > 0 && params[0] instanceof Integer)
            method = Integer.parseInt(params[0].toString());

        // all list types
        Type gType = new TypeToken<List<MediaVO>>() {
        }.getType();

        // ready results
        SparseArray<Object> result = new SparseArray<Object>(1);

        // do the Query


        switch (method) {
            case QUERY_INSERT:
                // The table is emptied before the bulk insert, so after this query it holds only
                // this collection's avatars.
                if (params[1] instanceof AvatarCollectionVO) {
                    AvatarCollectionVO collection = (AvatarCollectionVO) params[1];

                    // clean the base
                    context.getContentResolver().delete(AvatarsProvider.CONTENT_URI, null, null);

                    List<ContentValues> list = new ArrayList<ContentValues>();
                    for (AvatarVO avatar : collection.avatars) {

                        ContentValues values = new ContentValues();
                        values.put("id", avatar.id);
                        values.put("code", avatar.code);
                        values.put("name", avatar.name);
                        values.put("agemin", avatar.ageMin);
                        values.put("agemax", avatar.ageMax);
                        // The media list is written as JSON with the List<MediaVO> type and read
                        // back with the same type in QUERY_GET.
                        values.put("medias", new Gson().toJson(avatar.medias, gType));
                        list.add(values);
                    }

                    // Stores the row count reported by bulkInsert; it is stored even for an empty
                    // collection, so once the collection type matches this query does not fall
                    // back to RESULT_KO.
                    result.put(method, context.getContentResolver().bulkInsert(AvatarsProvider.CONTENT_URI, list.toArray(new ContentValues[list.size()])));
                }
                break;
            case QUERY_GET:
                List<AvatarVO> avatars = new ArrayList<AvatarVO>();

                Cursor cursor = null;

                // An Integer second parameter filters by avatar id; anything else reads every
                // avatar.
                if (params.length > 1 && params[1] instanceof Integer) {
                    cursor = context.getContentResolver().query(AvatarsProvider.CONTENT_URI, null, "id = ?", new String[]{params[1].toString()}, null);
                } else {
                    cursor = context.getContentResolver().query(AvatarsProvider.CONTENT_URI, null, null, null, null);
                }

                int count = 0;
                // count stays 0 unless the cursor has rows and can move to the first one, which
                // skips the loop for an empty cursor.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    count = cursor.getCount();
                }

                // Each pass moves to row i explicitly, and the loop also stops if a move fails.
                for (int i = 0; i < count && cursor.moveToPosition(i); i++) {
                    AvatarVO avatar = new AvatarVO();

                    avatar.id = cursor.getInt(cursor.getColumnIndex("id"));
                    avatar.code = cursor.getString(cursor.getColumnIndex("code"));
                    avatar.name = cursor.getString(cursor.getColumnIndex("name"));
                    avatar.ageMin = cursor.getInt(cursor.getColumnIndex("agemin"));
                    avatar.ageMax = cursor.getInt(cursor.getColumnIndex("agemax"));
                    String data = cursor.getString(cursor.getColumnIndex("medias"));
                    avatar.medias = new Gson().fromJson(data, gType);

                    avatars.add(avatar);
                }
                cursor.close();

                // need of a valid list
                if (avatars.size() > 1) {
                    // Two or more avatars come back as an AvatarVO array and exactly one as a
                    // single AvatarVO, so a full read of a one-row table yields an object, not an
                    // array; none leaves the result empty.
                    result.put(method, avatars.toArray(new AvatarVO[avatars.size()]));
                } else if (avatars.size() > 0) {
                    result.put(method, avatars.get(0));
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
