/*
 * Maps the raw reply of a Domain service call to a typed result chosen by getMethod(), then hands
 * it to the superclass's onPostExecute. Rule listings parse as DomainCollectionVO, inactive-id
 * listings as DomainInactivesCollectionVO and counts as Integer. Each branch falls back to an
 * ErrorVO, which counts only when its type field contains "ErrorVO". A method name matching no
 * constant goes through an ErrorVO-then-Object chain, and a non-String result becomes null.
 */
package com.weldanor.potati.security.task.json;

import com.weldanor.potati.security.data.model.DomainCollectionVO;
import com.weldanor.potati.security.data.model.DomainInactivesCollectionVO;
import com.weldanor.potati.security.data.model.ErrorVO;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;

public class DomainJsonAsyncTask extends AbstractJsonAsyncTask {

	public static final String GET_SYSTEM = "getSystemDomainRules";
	public static final String GET_SYSTEM_COUNT="getSystemDomainRulesCount";
	public static final String GET_SYSTEM_INACTIVE = "getInactiveSystemDomainRuleIds";
	public static final String GET_USER = "getUserDomainRules";
	public static final String GET_USER_COUNT = "getUserDomainRulesCount";
	public static final String GET_USER_INACTIVE = "getInactiveUserDomainRuleIds";
	public static final String SAVE_USER = "saveUserDomain";
	private static final String PACKAGE = "com.weldanor.potati.services.Domain";

	public DomainJsonAsyncTask(IJsonAsyncTaskListener listener, String method) {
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
			// A save reply carries no VO to parse. Anything that is not an ErrorVO counts as
			// success when the body is non-empty, so "1" or "ok" yields true and an empty body
			// yields null.
			if (getMethod().equals(SAVE_USER)) {

					// Domain is saved
					// -> Get VO, if success super
					Object potatiObject = retreiveObject(resultToParse, ErrorVO.class);

					if (potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")) {
						super.onPostExecute(potatiObject);
					} else {
						// VO is not an error -> value saved correctly
						if (resultToParse.length() > 0) {
							super.onPostExecute(true);
						} else {
							super.onPostExecute(null);
						}
					}
				
			} else if (getMethod().equals(GET_SYSTEM) || getMethod().equals(GET_USER)) {
				// Get VO, if success super
				Object potatiObject = retreiveObject(resultToParse, DomainCollectionVO.class);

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
			else if(getMethod().equals(GET_SYSTEM_INACTIVE) || getMethod().equals(GET_USER_INACTIVE)){
				// Get VO, if success super
				Object potatiObject = retreiveObject(resultToParse, DomainInactivesCollectionVO.class);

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
			else if(getMethod().equals(GET_SYSTEM_COUNT) || getMethod().equals(GET_USER_COUNT)){
				// A body of up to nine digits is passed on as the count.
				if(resultToParse.matches("\\d{1,9}")){
					// Nine digits top out at 999999999, below Integer.MAX_VALUE, so parseInt
					// cannot overflow here. A ten-digit body such as "1234567890" fails the
					// pattern and goes to the ErrorVO check instead.
					super.onPostExecute(Integer.parseInt(resultToParse));
				}
				else{
				
					Object potatiObject = retreiveObject(resultToParse, ErrorVO.class);
	
					if (potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")) {
						super.onPostExecute(potatiObject);
					} else {
						// A count reply that is neither digits nor an ErrorVO yields 0, not null,
						// so count callers get a number on every non-error path.
						super.onPostExecute(0);
					}
				
				}
			}
			else {
				// Method names outside the constants try ErrorVO first and only then a plain
				// Object.
				Object potatiObject = retreiveObject(resultToParse, ErrorVO.class);

				if (potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")) {
					super.onPostExecute(potatiObject);
				} else {

					// Get VO
					potatiObject = retreiveObject(resultToParse, Object.class);

					// If object is not null, it is an object
					if (potatiObject != null) {
						super.onPostExecute(potatiObject);
					} else {
						super.onPostExecute(null);
					}
				}
			}
		} else {
			super.onPostExecute(null);
		}
	}
}
