/*
 * Runs login-table work off the main thread: the first parameter picks an operation (check, insert
 * or get) and the second usually carries a LoginVO. Each branch talks to LoginsProvider through
 * the context's content resolver. Passwords are turned into Base64 before they are stored and
 * decoded after they are read, so comparisons are made on plain text. Each branch stores its
 * answer in a SparseArray keyed by the operation code. When a branch leaves that array empty, the
 * base class's doInBackground result is returned instead.
 */
package com.weldanor.potati.security.task.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.weldanor.potati.security.data.model.LoginVO;
import com.weldanor.potati.security.data.provider.LoginsProvider;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.util.encryption.Base64Util;

public class LoginDataAsyncTask extends AbstractDataAsyncTask {

	/* Query methods */
	public final static int QUERY_CHECK = 0;
	public final static int QUERY_INSERT = 1;
	public final static int QUERY_GET = 2;
	
	/* Return values */
	public static final int RESULT_MISSING_LOGIN = -1;
	public static final int RESULT_WRONG_PASSWORD = -2;

	public LoginDataAsyncTask(Context context) {
		super(context);
	}

	public LoginDataAsyncTask(IDataAsyncTaskListener listener) {
		super(listener);
	}

	@Override
	protected SparseArray<Object> doInBackground(Object... params) {

		// A missing or non-Integer first parameter selects the check operation.
		int method = QUERY_CHECK;
		if (params.length > 0 && params[0] instanceof Integer) {
			method = Integer.parseInt(params[0].toString());
		}

		SparseArray<Object> result = new SparseArray<Object>(1);

		switch (method) {
			case QUERY_CHECK: {
				if (params[1] instanceof LoginVO) {
					
					LoginVO lvo = (LoginVO) params[1];
					Cursor cursor = context.getContentResolver().query(LoginsProvider.CONTENT_URI,
							new String[] {"password"}, "login = ?",
							new String[] {lvo.login}, null);
					
					String storedPassword = null;
					
					// Only the first matching row's password is decoded.
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						storedPassword = Base64Util.toStringfromBase64(cursor.getString(0));
					}
					cursor.close();
					
					// No row and an empty decoded password both give RESULT_MISSING_LOGIN;
					// otherwise an exact string comparison picks RESULT_OK or
					// RESULT_WRONG_PASSWORD.
					if (!TextUtils.isEmpty(storedPassword)) {
						if(storedPassword.equals(lvo.password)) {
							result.put(method, RESULT_OK);
						} else {
							result.put(method, RESULT_WRONG_PASSWORD);
						}
					} else {
						result.put(method, RESULT_MISSING_LOGIN);
					}
				}
				break;
			}
			case QUERY_INSERT: {
				
				if (params[1] instanceof LoginVO) {
					
					LoginVO lvo = (LoginVO) params[1];
					
					ContentValues values = new ContentValues();
					values.put("login", lvo.login);
					values.put("password", Base64Util.toBase64fromString(lvo.password));
					values.put("sessionId", lvo.getSessionId());
					
					Uri uri = context.getContentResolver().insert(LoginsProvider.CONTENT_URI, values);
					
					// The new row id is the last path segment of the returned URI, so an insert
					// answered with a URI ending in /7 stores 7 under QUERY_INSERT.
					int rowId = Integer.parseInt(uri.toString().substring(uri.toString().lastIndexOf("/") + 1));
					result.put(method, rowId);
				}
				break;
			}
			case QUERY_GET: {
				
				Cursor cursor = context.getContentResolver().query(LoginsProvider.CONTENT_URI,
						new String[] {"login", "password", "sessionId"}, null, null, null);
				
				LoginVO lvo = null;
				// Only the first row of the whole table is returned, with its password decoded; an
				// empty table leaves the result empty.
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					lvo = new LoginVO(cursor.getString(0), Base64Util.toStringfromBase64(cursor.getString(1)), cursor.getString(2), context);
				}
				cursor.close();
				
				if (lvo != null) {
					result.put(method, lvo);
				}
				break;
			}
			default: {
				Log.e(getClass().getSimpleName(), "Bad method id: " + params.toString());
			}
		}

		// Reached whenever a branch found nothing or got a second parameter of the wrong type.
		if (result.size() <= 0) {
			result = super.doInBackground(params);
		}
		return result;
	}

}
