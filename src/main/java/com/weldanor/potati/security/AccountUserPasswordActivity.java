/*
 * Changes the account password once the user correctly answers a secret question. onCreate
 * requires a SecretquestionVO with a positive id from the intent, and onPostCreate fetches the
 * question list for the device locale so the matching label can be shown. submit validates the
 * form, then a chain of JSON tasks runs: "isRightAnswer", then "changeUserPassword", then an
 * AccountRunnable that logs in with the new password. onRunnableComplete finishes with RESULT_OK
 * or RESULT_CANCELED. jsonTask holds the one running task; each completion clears it before any
 * next step starts, and submit is ignored while it is set.
 */
package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.weldanor.potati.security.activity.LoadingActivity;
import com.weldanor.potati.security.data.model.LoginVO;
import com.weldanor.potati.security.data.model.SecretquestionCollectionVO;
import com.weldanor.potati.security.data.model.SecretquestionVO;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.runnable.account.AccountRunnable;
import com.weldanor.potati.security.task.json.AbstractJsonAsyncTask;
import com.weldanor.potati.security.task.json.UserJsonAsyncTask;
import com.weldanor.potati.security.util.form.FormUtil;

public class AccountUserPasswordActivity extends LoadingActivity implements IJsonAsyncTaskListener, IRunnableListener {
	/**
	 * Intent extra key; it must hold a SecretquestionVO with a positive id, or the activity
	 * finishes cancelled.
	 */
	public static final String EXTRA_SECRET_QUESTION = "com.weldanor.potati.security.account.user.extra.SECRET_QUESTION";
	public static final int REQUEST_CHANGE_PASSWORD = 31;
	
	private EditText password;
	private EditText passwordCheck;
	private TextView secretquestion;
	private EditText answer;
	
	/**
	 * One task slot; a non-null value makes submit a no-op.
	 */
	private AbstractJsonAsyncTask jsonTask;
	/**
	 * Comes from the intent; later receives the answer, plus the status and label from the fetched
	 * list.
	 */
	private SecretquestionVO secretquestionVO;

	
	/**
	 * Submits the form from the keyboard action of the confirmation field
	 */
	private TextView.OnEditorActionListener editorListener =  new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
			boolean result = false;
			// Submits on the layout's "change" action id, on the Enter key (IME_NULL) or on Done.
			if (id == R.id.change || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
				AccountUserPasswordActivity.this.submit();
				result = true;
			}
			return result;
		}
	};
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(this.getIntent().hasExtra(AccountUserPasswordActivity.EXTRA_SECRET_QUESTION)==true 
				&& this.getIntent().getParcelableExtra(AccountUserPasswordActivity.EXTRA_SECRET_QUESTION) instanceof SecretquestionVO){
			this.secretquestionVO = (SecretquestionVO) this.getIntent().getParcelableExtra(AccountUserPasswordActivity.EXTRA_SECRET_QUESTION);
		}

		// An id of 0 or less counts as no question.
		if(this.secretquestionVO != null && this.secretquestionVO.id > 0){
			setContentView(R.layout.activity_account_user_password);
			
			this.secretquestion = (TextView) this.findViewById(R.id.account_user_password_secretquestion);
			
			this.answer = (EditText) this.findViewById(R.id.account_user_answer);
			this.password = (EditText) this.findViewById(R.id.account_user_password);
			this.passwordCheck = (EditText) this.findViewById(R.id.account_user_password_confirm);
			// Only the confirmation field submits from the keyboard.
			this.passwordCheck.setOnEditorActionListener(editorListener);

			// Set up the action bar.
			setupActionBar();
		}else{
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
		}
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.weldanor.potati.security.activity.LoadingActivity#hideSoftKeyboard()
	 */
	@Override
	protected void hideSoftKeyboard(View view) {
		super.hideSoftKeyboard(view);
		if(this.password != null){
			this.password.clearFocus();
		}
		if(this.passwordCheck != null){
			this.passwordCheck.clearFocus();
		}
		if(this.answer != null){
			this.answer.clearFocus();
		}		
	}



	/**
	 * Touch device IU components set up
	 */
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		
		if(this.contentView != null){
			this.setupUI(this.contentView);
		}	
		
		this.jsonTask = new UserJsonAsyncTask(this, "getSecretquestions");
		// The question list is requested for the device locale; onJsonTaskComplete picks out the
		// entry matching this question's id.
		this.jsonTask.execute(DeviceManager.getLocal());
	}
	
	
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && this.getActionBar()!=null ) {
			this.getActionBar().setHomeButtonEnabled(false);
			this.getActionBar().setDisplayHomeAsUpEnabled(false);
			this.getActionBar().setSubtitle(R.string.subtitle_activity_account_user_password);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.account_user_password, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=true;
		// Unlike submit, cancel and home stay active while a task runs.
		switch (item.getItemId()) {
			case R.id.action_account_user_password_cancel:
			case android.R.id.home:
				this.onBackPressed();
				break;
			case R.id.action_account_user_password_submit:
				this.submit();
				break;
			default:
				handled= super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// Leaving by back or cancel always reports RESULT_CANCELED.
		this.setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (newConfig.keyboard) {
			case Configuration.KEYBOARD_NOKEYS:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			default: 
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
		}
	}
	
	private boolean validateForm(){
		boolean isValidForm = false;
		
		this.password.setError(null);
		this.passwordCheck.setError(null);
		this.answer.setError(null);
				
		// Password and confirmation are checked together; the &= still validates the answer, so
		// all errors show.
		isValidForm = FormUtil.validatePasswordEditText(this, this.password, this.passwordCheck);
		isValidForm &= FormUtil.validateEditText(this, this.answer);
		
		if(isValidForm == true && this.secretquestionVO != null){
			// The answer travels inside the VO sent to "isRightAnswer" and "changeUserPassword".
			this.secretquestionVO.value = this.answer.getText().toString();
		}else{
			isValidForm = false;
		}
		
		return isValidForm;
	}
	
	private void submit(){
		if(this.jsonTask == null){
			// validateForm runs before the online check, so field errors show even offline.
			if(this.validateForm() == true && DeviceManager.isOnline(this.getApplicationContext())){
				this.editProgress(R.string.status_account_user_password_check);
				this.showProgress(true);
				
				this.jsonTask= new UserJsonAsyncTask(this, "isRightAnswer");
				this.jsonTask.execute(this.secretquestionVO);
			}else{
				// Online, the form was refused: its fields show why.
				ToastManager.makeText(this.getApplicationContext(), DeviceManager.isOnline(this.getApplicationContext()) ? R.string.toast_account_user_error_form : R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
			}
		}
	}	


	@Override
	public void onJsonTaskComplete(String method, Object result) {
		this.jsonTask = null;

		// CHANGE PASSWORD
		if(method.equals("changeUserPassword")){
			// The result is parsed from its string form, so only "true", in any case, counts as
			// success.
			if(Boolean.parseBoolean(result.toString())){

				this.editProgress(R.string.status_account_user_password_account);
				ToastManager.makeText(this.getApplicationContext(), R.string.toast_account_user_password_success_change, Toast.LENGTH_LONG).show();
				
				// Logs in again with the question's email and the new password; the progress stays
				// shown until onRunnableComplete.
				new Thread(new AccountRunnable(this, new LoginVO(this.secretquestionVO.email, this.password.getText().toString(), this.getApplicationContext()), ApplicationManager.getDbInfo())).start();
				
			}else{
				
				ToastManager.makeText(this.getApplicationContext(), R.string.toast_account_user_password_error_change, Toast.LENGTH_LONG).show();
				this.showProgress(false);
			}
		}
		
		// IS RIGHT SECRETQUESTION
		if(method.equals("isRightAnswer")){
			// A correct answer leads straight to the password change, keeping the progress shown.
			if(Boolean.parseBoolean(result.toString())){
				
				if(DeviceManager.isOnline(this.getApplicationContext())){
					this.editProgress(R.string.status_account_user_password_change);
					EasyTracker.getInstance(this).send(MapBuilder.createEvent("account", "user", "password", null).build());
					this.jsonTask = new UserJsonAsyncTask(this, "changeUserPassword");
					// Sends the VO together with the new password text.
					this.jsonTask.execute(this.secretquestionVO, this.password.getText().toString());
				}else{
					ToastManager.makeText(this.getApplicationContext(), R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
					this.showProgress(false);
				}
				
			}else{
				// A wrong answer marks the answer field and returns the form for another try.
				this.answer.setError(getString(R.string.error_answer_test));
				this.answer.requestFocus();
				this.showProgress(false);
			}
		}else if(method.equals("getSecretquestions")){
			if(result instanceof SecretquestionCollectionVO){
				SecretquestionCollectionVO list = (SecretquestionCollectionVO) result;
				
				// Copies status and label from the entry with the same id and shows the label; a
				// list without that id leaves the question text unset.
				for(SecretquestionVO sq : list.secretquestions){
					if(sq.id == this.secretquestionVO.id){
						this.secretquestionVO.status = sq.status;
						this.secretquestionVO.label = sq.label;
						
						this.secretquestion.setText(this.secretquestionVO.label);
						break;						
					}
				}
				
				if(this.secretquestionVO != null){
					this.showProgress(false);
				}else{
					Log.e(this.getClass().getSimpleName(), "GET SQ VO KO");
					ToastManager.makeText(this.getApplicationContext(), R.string.toast_account_user_password_error_question, Toast.LENGTH_LONG).show();
					this.onBackPressed();
				}
				
			}else{
				// Without a list of questions, the screen is left through the back path.
				Log.e(this.getClass().getSimpleName(), "GET SQ LIST KO");
				ToastManager.makeText(this.getApplicationContext(), R.string.toast_account_user_password_error_initialize, Toast.LENGTH_LONG).show();
				this.onBackPressed();
			}
		}
	}


	@Override
	public void onJsonTaskCancel(String method) {
		if(this.jsonTask!=null){
			this.jsonTask = null;
			
		}		
	}



	@Override
	public void onRunnableComplete(AbstractRunnable runnable, boolean result, int code) {
		if(runnable instanceof AccountRunnable){
			if(result){
				// The caller learns of success only after the new login succeeds.
				this.setResult(Activity.RESULT_OK);
				this.finish();
			}else{
				Log.e(this.getClass().getSimpleName(), "AccountRunnable: " + result + ", " + code);
				switch (code){
					case AbstractRunnable.OFFLINE:
						ToastManager.makeText(this.getApplicationContext(), R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
						break;
					default:
						// Nothing to do
						break;
				}
				
				// Any failed login, after an optional offline toast, finishes with
				// RESULT_CANCELED.
				this.setResult(Activity.RESULT_CANCELED);
				this.finish();
			}
		}
	}
}
