/*
 * Calls the Content service package and converts each reply according to the method the task was
 * built with. Saving user content expects a UserContentSubmissionVO, the list methods a
 * DomainCollectionVO, the inactive list a DomainInactivesCollectionVO and the count methods a
 * plain integer. In every branch the expected type is tried first and an ErrorVO second, so a real
 * error reaches the base class and its toast. What falls through depends on the method: null for
 * object replies, 0 for counts.
 */
package com.weldanor.potati.security.task.json;

import com.weldanor.potati.security.data.model.DomainCollectionVO;
import com.weldanor.potati.security.data.model.DomainInactivesCollectionVO;
import com.weldanor.potati.security.data.model.ErrorVO;
import com.weldanor.potati.security.data.model.UserContentSubmissionVO;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;

public class ContentJsonAsyncTask extends AbstractJsonAsyncTask {

	private static final String PACKAGE = "com.weldanor.potati.services.Content";

	public static final String GET_SYSTEM = "getContentList";
	public static final String GET_SYSTEM_COUNT = "getContentListCount";
	public static final String GET_SYSTEM_INACTIVE = "getInactiveContentIdList";
	public static final String GET_USER = "getUsercontentList";
	public static final String GET_USER_COUNT = "getUserContentListCount";
	
	public static final String SAVE_USER = "saveUsercontent";

	public ContentJsonAsyncTask(IJsonAsyncTaskListener listener, String method) {
		super(listener, method);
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
			
			// The method name given to the constructor decides which type the reply is read as.
			if (getMethod().equals(SAVE_USER)) {
				
				resultObject = retreiveObject(resultString, UserContentSubmissionVO.class);
				if (resultObject != null) {
					super.onPostExecute(resultObject);
				}
				else {
					resultObject = retreiveObject(resultString, ErrorVO.class);
					if (resultObject != null && ((ErrorVO) resultObject).type.contains("ErrorVO")) {
						super.onPostExecute(resultObject);
					}
					else {
						super.onPostExecute(null);		
					}
				}

			} else if (getMethod().equals(GET_SYSTEM) || getMethod().equals(GET_USER)) {
				
				resultObject = retreiveObject(resultString, DomainCollectionVO.class);
				if (resultObject != null) {
					super.onPostExecute(resultObject);
				}
				else {
					resultObject = retreiveObject(resultString, ErrorVO.class);
					if (resultObject != null && ((ErrorVO) resultObject).type.contains("ErrorVO")) {
						super.onPostExecute(resultObject);
					}
					else {
						super.onPostExecute(null);		
					}
				}
				
			} else if (getMethod().equals(GET_SYSTEM_INACTIVE)) {
				
				resultObject = retreiveObject(resultString, DomainInactivesCollectionVO.class);
				if (resultObject != null) {
					super.onPostExecute(resultObject);
				}
				else {
					resultObject = retreiveObject(resultString, ErrorVO.class);
					if (resultObject != null && ((ErrorVO) resultObject).type.contains("ErrorVO")) {
						super.onPostExecute(resultObject);
					}
					else {
						super.onPostExecute(null);		
					}
					
				}
				
			} else if (getMethod().equals(GET_SYSTEM_COUNT) || getMethod().equals(GET_USER_COUNT)) {
				
				// "12" becomes Integer 12; a negative number or any non-numeric text is not a
				// count and goes on to the error check.
				if (isCount(resultString)) {
					super.onPostExecute(Integer.parseInt(resultString));
				}
				else {
					resultObject = retreiveObject(resultString, ErrorVO.class);
					if (resultObject != null && ((ErrorVO) resultObject).type.contains("ErrorVO")) {
						super.onPostExecute(resultObject);
					}
					else {
						// An unreadable count reply is reported as 0, so the listener gets 0
						// rather than false and no toast is shown.
						super.onPostExecute(0);		
					}
				}
				
			} else {
				
				// Methods not listed above try ErrorVO first and then accept any JSON value.
				resultObject = retreiveObject(resultString, ErrorVO.class);
				if (resultObject != null && ((ErrorVO) resultObject).type.contains("ErrorVO")) {
					super.onPostExecute(resultObject);
				}
				else {
					resultObject = retreiveObject(resultString, Object.class);
					if (resultObject != null) {
						super.onPostExecute(resultObject);
					}
					else {
						super.onPostExecute(null);		
					}
				}
			}

		} else {
			// A failed request arrives as null, which the base class reports with the default
			// toast.
			super.onPostExecute(null);
		}

	}

	// True when the response is a non-negative integer
	private boolean isCount(String resultString) {
		// "-1" parses but fails the test, and text or numbers beyond int range throw, so both give
		// false.
		try {
			return Integer.parseInt(resultString) >= 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
