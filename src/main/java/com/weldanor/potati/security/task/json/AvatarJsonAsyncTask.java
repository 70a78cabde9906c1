/*
 * Fetches the avatar list from the Avatar service package, using the getAvatarList method unless
 * another is given. onPostExecute tries the reply first as an ErrorVO, then as an
 * AvatarCollectionVO, then as any JSON value. The first type that parses is passed to the base
 * class, which shows toasts and notifies the listener.
 */
package com.weldanor.potati.security.task.json;

import com.weldanor.potati.security.data.model.AvatarCollectionVO;
import com.weldanor.potati.security.data.model.ErrorVO;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;

public class AvatarJsonAsyncTask extends AbstractJsonAsyncTask {

	private static final String PACKAGE = "com.weldanor.potati.services.Avatar";
	public static final String GET_AVATAR_LIST = "getAvatarList";

	public AvatarJsonAsyncTask(IJsonAsyncTaskListener listener, String method) {
		super(listener, method);
	}
	
	public AvatarJsonAsyncTask(IJsonAsyncTaskListener listener) {
		super(listener, GET_AVATAR_LIST);
	}

	@Override
	public String getPackage() {
		return PACKAGE;
	}

	@Override
	protected void onPostExecute(Object result) {

		if (result instanceof String) {

			String resultString = String.valueOf(result);
			Object resultObject = null;

			resultObject = retreiveObject(resultString, ErrorVO.class);
			// Parsing alone does not make an error; the type field must also contain ErrorVO.
			if (resultObject != null && ((ErrorVO) resultObject).type.contains("ErrorVO")) {
				super.onPostExecute(resultObject);
			} else {

				resultObject = retreiveObject(resultString, AvatarCollectionVO.class);
				if (resultObject != null) {
					super.onPostExecute(resultObject);
				} else {
					resultObject = retreiveObject(resultString, Object.class);
					if (resultObject != null) {
						super.onPostExecute(resultObject);
					} else {
						super.onPostExecute(null);
					}
				}

			}

		} else {
			// A non-string result is the null from a failed request, and it is passed on as null.
			super.onPostExecute(null);
		}

	}
}
