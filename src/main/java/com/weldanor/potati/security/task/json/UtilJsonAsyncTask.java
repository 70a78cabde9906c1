/*
 * Parses the raw reply of a Util service call and hands the result to the superclass's
 * onPostExecute. saveUserFileFromUrl returns a server file path as a string, getServerInfo and
 * scrapUrl try their own VOs, and getCguUrl returns a cleaned string. The remaining cases pass
 * through an ErrorVO, Boolean, Integer, Object chain that ends in null, and a non-String result
 * gives null.
 */
package com.weldanor.potati.security.task.json;

import android.text.TextUtils;

import com.weldanor.potati.security.data.model.ErrorVO;
import com.weldanor.potati.security.data.model.ScrappedUrlVO;
import com.weldanor.potati.security.data.model.ServerInfoVO;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;

public class UtilJsonAsyncTask extends AbstractJsonAsyncTask {

	public static final String SAVE_USER_FILE_FROM_URL = "saveUserFileFromUrl";
	public static final String GET_CGU_URL = "getCguUrl";
	public static final String GET_SERVER_INFO = "getServerInfo";
	public static final String SCRAP_URL = "scrapUrl";
	private static final String PACKAGE = "com.weldanor.potati.services.Util";

	public UtilJsonAsyncTask(IJsonAsyncTaskListener listener, String method) {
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
			
			if(getMethod().equals(SAVE_USER_FILE_FROM_URL)){
				
				// Get VO, if success super
				Object potatiObject = retreiveObject(resultToParse, ErrorVO.class);

				if(potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")){
					super.onPostExecute(potatiObject);
				}
				else{
					// Check if it is a string reprenting a file on server
					if (!TextUtils.isEmpty(resultToParse) && !resultToParse.equals("false")) {
						// Backslash-escaped slashes are unescaped, so files\/a.png becomes
						// files/a.png. A body of "false" or an empty body yields null.
						super.onPostExecute(resultToParse.replaceAll("\\\\/", "/"));
					} else {
						super.onPostExecute(null);
					}
				}
			}
			else{
				
				if(getMethod().equals(GET_SERVER_INFO)){
					
					// Get VO, if success super
					Object potatiObject = retreiveObject(resultToParse, ServerInfoVO.class);

					if(potatiObject != null){
						super.onPostExecute(potatiObject);
						// The return matters because the generic chain below also applies to
						// getServerInfo and scrapUrl when their VO parse fails.
						return;
					}
				}
				
				if(getMethod().equals(SCRAP_URL)){
					
					// Get VO, if success super
					Object potatiObject = retreiveObject(resultToParse, ScrappedUrlVO.class);

					if(potatiObject != null){
						super.onPostExecute(potatiObject);
						return;
					}
				}
				
				Object potatiObject = retreiveObject(resultToParse, ErrorVO.class);

				if(potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")){
					super.onPostExecute(potatiObject);
				}
				else if(getMethod().equals(GET_CGU_URL) && !TextUtils.isEmpty(resultToParse) ){
					// Unlike the file path above, quotes are removed as well, so a quoted
					// docs\/cgu.html becomes docs/cgu.html. An empty body skips this and goes to
					// the generic parses.
					super.onPostExecute(resultToParse.replaceAll("\\\\/", "/").replace("\"", ""));
				}
				else{
					// Get VO
					potatiObject = retreiveObject(resultToParse, Boolean.class);
					
					// If object is not null, it is an object
					if(potatiObject != null){
						// In this chain the parsed objects are handed on as returned, not
						// re-parsed from the body as in other tasks.
						super.onPostExecute(potatiObject);
					}
					else{
						
						potatiObject = retreiveObject(resultToParse, Integer.class);
						
						// If object is not null, it is an object
						if(potatiObject != null){
							super.onPostExecute(potatiObject);
						}
						else{
							
							// Get VO
							potatiObject = retreiveObject(resultToParse, Object.class);
							
							// If object is not null, it is an object
							if(potatiObject != null){
								super.onPostExecute(potatiObject);
							}
							else{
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
