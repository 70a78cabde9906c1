/*
 * Parses the raw reply of an Othersoftware service call and hands the result to the superclass's
 * onPostExecute. Every String reply is first checked as an ErrorVO whose type contains "ErrorVO".
 * Only after that does REGISTER try SoftwareResponseVO and GET_SOFTWARE_STATUS try
 * SoftwareStatusVO.
 */
package com.weldanor.potati.security.task.json;

import com.weldanor.potati.security.data.model.ErrorVO;
import com.weldanor.potati.security.data.model.SoftwareResponseVO;
import com.weldanor.potati.security.data.model.SoftwareStatusVO;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;

public class OthersoftwareJsonAsyncTask extends AbstractJsonAsyncTask {

	public static final String REGISTER = "register";
	public static final String GET_SOFTWARE_STATUS = "getSoftwareStatus";
	private static final String PACKAGE = "com.weldanor.potati.services.Othersoftware";

	public OthersoftwareJsonAsyncTask(IJsonAsyncTaskListener listener, String method) {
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

			// Get VO, if success super
			Object potatiObject = retreiveObject(resultToParse, ErrorVO.class);

			if (potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")) {
				super.onPostExecute(potatiObject);
			} else {

				if(getMethod().equals(REGISTER)){

					// Get VO, if success super
					potatiObject = retreiveObject(resultToParse, SoftwareResponseVO.class);
					
					if(potatiObject != null){
						super.onPostExecute(potatiObject);
						// The early return stops the result from being handed on twice, since the
						// null fallback below sits outside both method checks.
						return;
					}
				}
				
				if(getMethod().equals(GET_SOFTWARE_STATUS)){

					// Get VO, if success super
					potatiObject = retreiveObject(resultToParse, SoftwareStatusVO.class);
					
					if(potatiObject != null){
						super.onPostExecute(potatiObject);
						return;
					}
				}
				
				// Other method names and failed VO parses both end here, so those replies arrive
				// as null.
				super.onPostExecute(null);
			}

		} else {
			super.onPostExecute(null);
		}

	}
}
