/*
 * Parses the raw reply of a User service call into the result handed to the superclass's
 * onPostExecute, choosing the parse by getMethod(). isUserLogged is handled first by a plain if
 * with an early return, and getUserInfo has its own ErrorVO-then-PotatiUserVO branch. All other
 * methods enter a second block: saveAccount stores the returned string as ProxyManager's session
 * id, and the secret-question id, child and bookmark saves each have a dedicated branch.
 * Everything else ends in a chain that tries Boolean, Integer, ErrorVO and then Object, and that
 * includes failed isUserLogged and saveAccount parses.
 */
package com.weldanor.potati.security.task.json;

import com.weldanor.potati.security.data.model.BookmarkVO;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.ErrorVO;
import com.weldanor.potati.security.data.model.PotatiUserVO;
import com.weldanor.potati.security.data.model.SecretquestionCollectionVO;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;
import com.weldanor.potati.security.manager.ProxyManager;

public class UserJsonAsyncTask extends AbstractJsonAsyncTask {

	public static final String GET_SECRETQUESTIONS = "getSecretquestions";
	public static final String GET_USER_SECRETQUESTION_ID = "getUserSecretQuestionId";
	public static final String GET_USER_INFO = "getUserInfo";
	public static final String CHANGE_USER_PASSWORD = "changeUserPassword";
	public static final String IS_USER_LOGGED = "isUserLogged";
	public static final String IS_RIGHT_ANSWER = "isRightAnswer";
	public static final String SAVE_ACCOUNT = "saveAccount";
	public static final String SAVE_CHILD = "saveChild";
	public static final String SAVE_BOOKMARK = "saveBookmark";
	private static final String PACKAGE = "com.weldanor.potati.services.User";

	public UserJsonAsyncTask(IJsonAsyncTaskListener listener, String method) {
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
			
			if(getMethod().equals(IS_USER_LOGGED)){
				Object potatiObject = retreiveObject(resultToParse, Boolean.class);
				
				if(potatiObject != null){
					// The raw body, not the parsed object, goes to parseBoolean, so the listener
					// gets true only when the body reads "true", ignoring case.
					super.onPostExecute(Boolean.parseBoolean(resultToParse));
					return;
				}
			}
			
			if(getMethod().equals(GET_USER_INFO)){
				
				// Get VO, if success super
				Object potatiObject = retreiveObject(resultToParse, ErrorVO.class);

				if (potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")) {
					super.onPostExecute(potatiObject);
				} else {
					
					potatiObject = retreiveObject(resultToParse, PotatiUserVO.class);
		
					if(potatiObject != null){
						super.onPostExecute(potatiObject);
					}
					else{
						super.onPostExecute(null);
					}
				}
				
			}
			else{
				if(getMethod().equals(SAVE_ACCOUNT)){
					// Get VO, if success super
					Object potatiObject = retreiveObject(resultToParse, String.class);
					
					if(potatiObject != null){
						ProxyManager.setSessionId(potatiObject.toString());
						super.onPostExecute(true);
						return;
					}
				}

				if(getMethod().equals(GET_USER_SECRETQUESTION_ID)){
					// Get VO, if success super
					if(resultToParse.replaceAll("\"", "").equals("false")){
						super.onPostExecute(0);
					}
					else{
						Object potatiObject = retreiveObject(resultToParse.replaceAll("\"", ""), Integer.class);
						
						if(potatiObject != null){
							super.onPostExecute(Integer.parseInt(result.toString().replaceAll("\"", "")));
						}
						else{
							// The ErrorVO parse uses the unstripped body. A reply that is neither
							// an id nor an ErrorVO also yields 0.
							potatiObject = retreiveObject(resultToParse, ErrorVO.class);
					
							if (potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")) {
								super.onPostExecute(potatiObject);
							} else {
								super.onPostExecute(0);
							}
						
						}
					}
				}
				else if(getMethod().equals(SAVE_CHILD)){
					Object potatiObject = retreiveObject(resultToParse, ErrorVO.class);

					if (potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")) {
						super.onPostExecute(potatiObject);
					} else {
					
						// Get VO, if success super
						potatiObject = retreiveObject(resultToParse, ChildUserVO.class);
						
						if(potatiObject != null){
							super.onPostExecute(potatiObject);
						}
						else if(Boolean.parseBoolean(resultToParse)){
							super.onPostExecute(Boolean.parseBoolean(resultToParse));
						}
						else if((potatiObject = retreiveObject(resultToParse, Integer.class)) != null && (Integer) potatiObject > 0){
							super.onPostExecute(true);
						}					
						else {
							super.onPostExecute(null);
						}
					}
				}
				else if(getMethod().equals(SAVE_BOOKMARK)){
					Object potatiObject = retreiveObject(resultToParse, ErrorVO.class);

					if (potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")) {
						super.onPostExecute(potatiObject);
					} else {
					
						// Get VO, if success super
						potatiObject = retreiveObject(resultToParse, BookmarkVO.class);
						
						if(potatiObject != null){
							super.onPostExecute(potatiObject);
						}
						else if(retreiveObject(resultToParse, Boolean.class) != null){
							super.onPostExecute(Boolean.parseBoolean(resultToParse));
						}
						else if((potatiObject = retreiveObject(resultToParse, Integer.class)) != null && (Integer) potatiObject > 0){
							super.onPostExecute(potatiObject);
						}					
						else {
							super.onPostExecute(null);
						}
					}
				}
				else{
					if(getMethod().equals(GET_SECRETQUESTIONS)){
						// Get VO, if success super
						Object potatiObject = retreiveObject(resultToParse, SecretquestionCollectionVO.class);
						
						if(potatiObject != null){
							super.onPostExecute(potatiObject);
							return;
						}
					}

					if(getMethod().equals(CHANGE_USER_PASSWORD)){
						// Get VO, if success super
						Object potatiObject = retreiveObject(resultToParse, Boolean.class);
						
						// The parsed Boolean object itself is handed on here, while the shared
						// chain below re-parses the raw body.
						if(potatiObject != null){
							super.onPostExecute(potatiObject);
							return;
						}
					}
					
					// Get VO, if success super
					Object potatiObject = retreiveObject(resultToParse, Boolean.class);
					
					if(potatiObject != null){
						super.onPostExecute(Boolean.parseBoolean(resultToParse));
					}
					else if(retreiveObject(resultToParse, Integer.class) != null){
						// Once retreiveObject accepts the body as an Integer, the raw body is
						// parsed again with parseInt.
						super.onPostExecute(Integer.parseInt(resultToParse));
					}
					else{
						
						potatiObject = retreiveObject(resultToParse, ErrorVO.class);
				
						if (potatiObject != null && ((ErrorVO) potatiObject).type.contains("ErrorVO")) {
							super.onPostExecute(potatiObject);
						} else {
							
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
