/*
 * Parses the raw reply of a Session service call according to getMethod() and hands the result to
 * the superclass's onPostExecute. It keeps ProxyManager's session id in step: a parsed signIn
 * string is stored as the id, and a parsed signOut reply clears it. The session start call yields
 * a SessionResponseVO or ErrorVO, stop yields a Boolean, and setLocale yields true for any
 * non-error body. Other methods go through an ErrorVO, Boolean, Integer, Object chain.
 */
package com.weldanor.potati.security.task.json;

import android.text.TextUtils;

import com.weldanor.potati.security.data.model.ErrorVO;
import com.weldanor.potati.security.data.model.SessionResponseVO;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;
import com.weldanor.potati.security.manager.ProxyManager;

public class SessionJsonAsyncTask extends AbstractJsonAsyncTask {

	public static final String SIGN_IN = "signIn";
	public static final String SIGN_OUT = "signOut";
	public static final String START_SOFTWARE_SESSION = "startBothSessions";
	public static final String STOP_SOFTWARE_SESSION = "stopBothSessions";
	public static final String SET_LOCALE = "setLocale";
	private static final String PACKAGE = "com.weldanor.potati.services.Session";

	public SessionJsonAsyncTask(IJsonAsyncTaskListener listener, String method) {
		super(listener, method);
	}

	@Override
	public String getPackage() {
		return PACKAGE;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof String) {
			String resultToParse = String.valueOf(result);

			if(getMethod().equals(SIGN_IN)){
				// Get VO, if success super
				Object potatiObject = retreiveObject(resultToParse, String.class);
				
				if(potatiObject != null){
					// The id is stored before the result is handed on, and the listener receives
					// only true, not the id itself.
					ProxyManager.setSessionId(potatiObject.toString());
					super.onPostExecute(true);
					return;
				}
			}
			
			// The first two checks are plain ifs with returns. A signIn or signOut reply that
			// fails to parse falls past the else-if chain below into the final generic branch.
			if(getMethod().equals(SIGN_OUT)){
				// Get VO, if success super
				Object potatiObject = retreiveObject(resultToParse, Boolean.class);
				
				if(potatiObject != null){
					ProxyManager.setSessionId("");
					// Any non-null parse clears the id, even one whose value reads as false.
					super.onPostExecute(Boolean.parseBoolean(potatiObject.toString()));	
					return;
				}
			}
			
			if(getMethod().equals(START_SOFTWARE_SESSION)){
				// Get VO, if success super
				Object potatiObject = retreiveObject(resultToParse, SessionResponseVO.class);

				if (potatiObject != null) {
					super.onPostExecute(potatiObject);
				} else {

					potatiObject = retreiveObject(resultToParse, ErrorVO.class);

					if (potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")) {
						super.onPostExecute(potatiObject);
					} else {
						super.onPostExecute(null);
					}

				}
			}
			else if(getMethod().equals(STOP_SOFTWARE_SESSION)){
				// Get VO, if success super
				Object potatiObject = retreiveObject(resultToParse, Boolean.class);

				if (potatiObject != null) {
					super.onPostExecute(Boolean.parseBoolean(potatiObject.toString()));
				} else {
					super.onPostExecute(null);
				}
			}
			else if(getMethod().equals(SET_LOCALE)){
				
				// Get VO, if success super
				Object potatiObject = retreiveObject(resultToParse, ErrorVO.class);

				if (potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")) {
					super.onPostExecute(potatiObject);
				} else {
					// No body is parsed on success: any non-empty, non-error reply is taken as the
					// locale being set and yields true.
					if(!TextUtils.isEmpty(resultToParse)){
						super.onPostExecute(true);
					}
					else{
						super.onPostExecute(null);
					}
				}
				
			}
			else {
				
				Object potatiObject = retreiveObject(resultToParse, ErrorVO.class);

				if (potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")) {
					super.onPostExecute(potatiObject);
				} else {

					// Get VO
					potatiObject = retreiveObject(resultToParse, Boolean.class);

					// If object is not null, it is an object
					if (potatiObject != null) {
						super.onPostExecute(Boolean.parseBoolean(potatiObject.toString()));
					} else {

						potatiObject = retreiveObject(resultToParse, Integer.class);

						if (potatiObject != null) {
							// Integer is tried only after Boolean fails. Its string form is parsed
							// back, so an Integer 3 arrives as "3" and then as 3.
							super.onPostExecute(Integer.parseInt(potatiObject.toString()));
						} else {

							potatiObject = retreiveObject(resultToParse, Object.class);

							// If object is not null, it is an object
							if (potatiObject != null) {
								super.onPostExecute(potatiObject);
							} else {
								super.onPostExecute(null);
							}
						}
					}
				}
			}
		} else {
			super.onPostExecute(null);
		}

	}

}
