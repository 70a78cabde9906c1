/*
 * Runs account queries against the account content provider on a background thread, choosing the
 * operation by the integer query id passed as the first parameter and returning a one-entry
 * SparseArray keyed by that id. The account table is used as a single-row store: insert clears it
 * first and reads take the first row, with the children and parents lists kept as JSON text that
 * Gson converts back and forth. Any query that leaves the result empty falls back to the parent
 * task, which maps the same key to RESULT_KO, and the parent's onPostExecute hands the array to
 * the listener when one was given.
 */
package com.weldanor.potati.security.task.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.LicenceUseStatusVO;
import com.weldanor.potati.security.data.model.LoginVO;
import com.weldanor.potati.security.data.model.ParentUserVO;
import com.weldanor.potati.security.data.model.PotatiUserVO;
import com.weldanor.potati.security.data.provider.AccountProvider;
import com.weldanor.potati.security.data.provider.LoginsProvider;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AccountDataAsyncTask extends AbstractDataAsyncTask {

    //Constants (Result)
    public static final int RESULT_NONE = -2;
    /**
     * Returned by QUERY_CHECK when no stored account's parents JSON contains the given login.
     */
    public static final int RESULT_INVALID = -1;

    // Constants (Queries Id)
    public static final int QUERY_CHECK = 10;
    public static final int QUERY_INSERT = 11;
    public static final int QUERY_GET = 12;
    public static final int QUERY_CHILDREN = 13;
    public static final int QUERY_CHILD = 14;
    public static final int QUERY_PARENTS = 15;
    public static final int QUERY_PARENT = 16;

    /**
     * Task constructor
     *
     * @param listener listener which receive task results
     */
    public AccountDataAsyncTask(IDataAsyncTaskListener listener) {
        super(listener);
    }

    /**
     * Task constructor
     *
     * @param context calling context
     */
    public AccountDataAsyncTask(Context context) {
        super(context);
    }

    /**
     * After the query id, callers pass a LoginVO, a PotatiUserVO, a child id or a parent login;
     * the value stored under the query id may be an id, a model object, an array of models or a
     * result code, so the listener has to check its type.
     */
    @Override
    protected SparseArray<Object> doInBackground(Object... params) {
        //parameters should be : QUERY_ID(Integer) : LOGIN(Object()) | ROW (Object()) | CHILD_ID (Integer)

        // Get the query id
        int method = 0;
        // A missing or non-Integer first parameter leaves method at 0, which matches no case and
        // ends in the RESULT_KO fallback.
        if (params.length > 0 && params[0] instanceof Integer)
            method = Integer.parseInt(params[0].toString());

        // all list types
        Type cType = new TypeToken<List<ChildUserVO>>() {
        }.getType();
        // cType and pType capture the generic list types, so Gson writes and reads the lists with
        // ChildUserVO and ParentUserVO as their element classes.
        Type pType = new TypeToken<List<ParentUserVO>>() {
        }.getType();
        Gson gson = new Gson();

        // ready results
        SparseArray<Object> result = new SparseArray<Object>(1);

        // do the Query


        switch (method) {
            case QUERY_CHECK:
                if (params[1] instanceof LoginVO) {
                    LoginVO login = (LoginVO) params[1];

                    // Matches by substring on the raw parents JSON text, so a row passes when the
                    // login text appears anywhere in that string.
                    Cursor cc = context.getContentResolver().query(AccountProvider.CONTENT_URI,
                            new String[]{"id"}, "parents LIKE ?", new String[]{"%" + login.login + "%"}, null);

                    // Only the first matching row's id is returned; with no match the result is
                    // RESULT_INVALID rather than the fallback RESULT_KO.
                    if (cc.getCount() > 0 && cc.moveToFirst()) {
                        result.put(method, cc.getInt(0));
                    } else {
                        result.put(method, RESULT_INVALID);
                    }

                    cc.close();
                }
                break;
            case QUERY_INSERT:
                if (params[1] instanceof PotatiUserVO) {
                    // All existing account rows are deleted before the insert, so the table holds
                    // only the account written here.
                    context.getContentResolver().delete(AccountProvider.CONTENT_URI, null, null);

                    PotatiUserVO userInsert = (PotatiUserVO) params[1];

                    ContentValues values = new ContentValues();
                    values.put("id", userInsert.id);
                    values.put("lastCguValidation", userInsert.lastCguValidation);
                    values.put("licenceStatus", userInsert.licenceStatus);
                    values.put("name", userInsert.name);
                    values.put("children", gson.toJson(userInsert.children, cType));
                    values.put("parents", gson.toJson(userInsert.parents, pType));
                    values.put("timeLeftToUse", userInsert.timeLeftToUse);
                    values.put("nextTimeReset", userInsert.nextTimeReset);
                    values.put("typeCode", userInsert.typeCode);
                    values.put("locale", userInsert.locale);
                    values.put("sessionStatsId", userInsert.sessionStatsId);
                    // licenceUseStatus is stored as JSON too and is read back in QUERY_GET as a
                    // LicenceUseStatusVO.
                    values.put("licenceUseStatus", gson.toJson(userInsert.licenceUseStatus));

                    Uri uri = context.getContentResolver().insert(AccountProvider.CONTENT_URI, values);
                    // The new row id is taken from the last path segment of the returned URI, e.g.
                    // a URI ending in /7 gives 7; a non-numeric segment makes parseInt throw.
                    int id = Integer.parseInt(uri.toString().substring(uri.toString().lastIndexOf("/") + 1));

                    // Logins are pruned only after a positive row id shows the account was stored.
                    if (id > 0) {
                        // cleanup logins keep only one's that are linked to the last account set
                        String parents = "";
                        // Builds one ? placeholder per parent, e.g. three parents give "?, ?, ?",
                        // with the parent emails as matching arguments; String.valueOf turns a
                        // null email into the text null.
                        List<String> emails = new ArrayList<String>();
                        for (ParentUserVO parent : userInsert.parents) {
                            if (parents.length() > 0) parents += ", ";
                            parents += "?";
                            emails.add(String.valueOf(parent.email));
                        }
                        // Deletes each stored login that is not a parent email of this account;
                        // with no parents the placeholder string stays empty and no login is
                        // deleted.
                        if (parents.length() > 0)
                            context.getContentResolver().delete(LoginsProvider.CONTENT_URI, "login NOT IN ( " + parents + " )", emails.toArray(new String[emails.size()]));
                    }

                    // The parsed id is returned even when it is not positive.
                    result.put(method, id);
                }
                break;
            case QUERY_GET:
                // If no row exists, the user keeps the values PotatiUserVO starts with, and the
                // check below decides the result.
                PotatiUserVO user = new PotatiUserVO();

                Cursor cursor = context.getContentResolver().query(AccountProvider.CONTENT_URI, null, null, null, null);
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    user.id = cursor.getInt(cursor.getColumnIndex("id"));
                    // lastCguValidation is stored as an integer and only 1 maps to true.
                    user.lastCguValidation = cursor.getInt(cursor.getColumnIndex("lastCguValidation")) == 1;
                    user.licenceStatus = cursor.getInt(cursor.getColumnIndex("licenceStatus"));
                    user.name = cursor.getString(cursor.getColumnIndex("name"));
                    String data = cursor.getString(cursor.getColumnIndex("children"));
                    user.children = gson.fromJson(data, cType);
                    data = cursor.getString(cursor.getColumnIndex("parents"));
                    user.parents = gson.fromJson(data, pType);
                    user.timeLeftToUse = cursor.getInt(cursor.getColumnIndex("timeLeftToUse"));
                    user.nextTimeReset = cursor.getInt(cursor.getColumnIndex("nextTimeReset"));
                    user.typeCode = cursor.getString(cursor.getColumnIndex("typeCode"));
                    user.locale = cursor.getString(cursor.getColumnIndex("locale"));
                    user.sessionStatsId = cursor.getString(cursor.getColumnIndex("sessionStatsId"));

                    data = cursor.getString(cursor.getColumnIndex("licenceUseStatus"));
                    user.licenceUseStatus = gson.fromJson(data, LicenceUseStatusVO.class);

                }
                cursor.close();


                // need of a valid user account to work
                if (user.id > 0 && !TextUtils.isEmpty(user.name)) {
                    // Only an account with a positive id and a non-empty name is returned;
                    // otherwise the result is RESULT_KO.
                    result.put(method, user);
                } else {
                    result.put(method, RESULT_KO);
                }

                break;
            // Both query ids run the same code; whether one child or all children come back
            // depends only on whether a positive child id was passed.
            case QUERY_CHILDREN:
            case QUERY_CHILD:
                int childId = 0;

                // The child id is parsed from the second parameter's text, so an Integer or a
                // numeric String both work; other text makes parseInt throw.
                if (params.length > 1)
                    childId = Integer.parseInt(params[1].toString());

                // first, get the selected account session
                Cursor cChildren = context.getContentResolver().query(AccountProvider.CONTENT_URI, new String[]{"children"}, null, null, null);
                if (cChildren.getCount() > 0 && cChildren.moveToFirst()) {
                    List<ChildUserVO> children = gson.fromJson(cChildren.getString(0), cType);

                    // With a child id, returns the first child whose id matches; if none matches
                    // the result stays empty and becomes RESULT_KO.
                    if (childId > 0 && children.size() > 0) {
                        for (ChildUserVO child : children) {
                            if (child.id == childId) {
                                result.put(method, child);
                                break;
                            }
                        }
                    } else if (children.size() > 0) {
                        // Without a child id, returns all children as a ChildUserVO array; an
                        // empty list leaves the result empty.
                        result.put(method, children.toArray(new ChildUserVO[children.size()]));
                    }
                }
                cChildren.close();
                break;
            // Same pattern as the children queries, matching a parent by exact equality between
            // its email and the login given as the second parameter.
            case QUERY_PARENTS:
            case QUERY_PARENT:
                String parentLogin = null;

                if (params.length > 1)
                    parentLogin = params[1].toString();

                // first, get the selected account session
                Cursor cParents = context.getContentResolver().query(AccountProvider.CONTENT_URI, new String[]{"parents"}, null, null, null);
                if (cParents.getCount() > 0 && cParents.moveToFirst()) {
                    List<ParentUserVO> parents = gson.fromJson(cParents.getString(0), pType);

                    // A null or empty login selects the whole ParentUserVO array instead of a
                    // single parent.
                    if (!TextUtils.isEmpty(parentLogin) && parents.size() > 0) {
                        for (ParentUserVO parent : parents) {
                            if (parentLogin.equals(parent.email)) {
                                result.put(method, parent);
                                break;
                            }
                        }
                    } else if (parents.size() > 0) {
                        result.put(method, parents.toArray(new ParentUserVO[parents.size()]));
                    }
                }
                cParents.close();
                break;
            default:
                // Unknown query ids are only logged here; the empty result is replaced with
                // RESULT_KO below.
                Log.e(getClass().getSimpleName(), "Bad method id: " + params.toString());
                break;

        }

        //in case of osef
        if (result.size() <= 0)
            result = super.doInBackground(params);

        // An empty result has been swapped by now for the parent's default, which maps the same
        // query id to RESULT_KO, so the returned array holds one entry.
        return result;
    }
}
