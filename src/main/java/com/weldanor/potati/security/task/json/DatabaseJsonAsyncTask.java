/*
 * Turns the raw reply of a Database service call into a value for the superclass's onPostExecute.
 * A String reply is tried as an Integer, then an ErrorVO whose type contains "ErrorVO", then a
 * plain Object, and the first non-null parse is handed on. A non-String reply, or one no parse
 * accepts, is handed on as null.
 */
package com.weldanor.potati.security.task.json;

import com.weldanor.potati.security.data.model.ErrorVO;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;

public class DatabaseJsonAsyncTask extends AbstractJsonAsyncTask {

	public static final String HAS_UPDATE = "dbHasUpdate";
	private static final String PACKAGE = "com.weldanor.potati.services.Database";

	public DatabaseJsonAsyncTask(IJsonAsyncTaskListener listener, String method) {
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
			
			// Only the exact body "0" takes this path and arrives as the Integer 0; bodies such as
			// "00" go through the parses below.
			if(resultToParse.equals("0") && (Integer.parseInt(resultToParse) >= 0)){
				super.onPostExecute(Integer.parseInt(resultToParse));
			}
			else{
				
				// Get VO, if success super
				Object potatiObject = retreiveObject(resultToParse, Integer.class);

				if (potatiObject != null) {
					super.onPostExecute(potatiObject);
				} else {
	
					potatiObject = retreiveObject(resultToParse, ErrorVO.class);
	
					if (potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")) {
						super.onPostExecute(potatiObject);
					} else {
	
						potatiObject = retreiveObject(resultToParse, Object.class);
	
						if (potatiObject != null) {
							super.onPostExecute(potatiObject);
						} else {
							super.onPostExecute(null);
						}
					}
	
				}
			}
		} else {
			super.onPostExecute(null);
		}

	}

}
