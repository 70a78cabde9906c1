/*
 * Runs the sign-up form for a new user account. After the screen is built, it asks the server for
 * secret questions and lists only the active ones in a spinner; if none arrive, it closes.
 * Submitting checks every field, builds an AccountVO, and then shows the legal-terms dialog, which
 * needs a network connection. Accepting that dialog sends the account on a background thread, and
 * success opens MainActivity. The jsonTask field doubles as a busy flag: while a request is
 * pending, back, the menu and submit do nothing, and the task callbacks clear it.
 */
package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.weldanor.potati.security.activity.LoadingFragmentActivity;
import com.weldanor.potati.security.adapter.array.AccountUserAdapter;
import com.weldanor.potati.security.data.model.AccountVO;
import com.weldanor.potati.security.data.model.SecretquestionCollectionVO;
import com.weldanor.potati.security.data.model.SecretquestionVO;
import com.weldanor.potati.security.fragment.dialog.AccountLegalsDialogFragment;
import com.weldanor.potati.security.listener.IDialogListener;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.runnable.account.AccountUserRunnable;
import com.weldanor.potati.security.task.json.AbstractJsonAsyncTask;
import com.weldanor.potati.security.task.json.UserJsonAsyncTask;
import com.weldanor.potati.security.task.json.UtilJsonAsyncTask;
import com.weldanor.potati.security.util.form.FormUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountUserActivity extends LoadingFragmentActivity implements IJsonAsyncTaskListener, IDialogListener,
		IRunnableListener {

	/**
	 * Form inputs bound in onCreate; validateForm reads them into the AccountVO, and
	 * hideSoftKeyboard clears their focus.
	 */
	private EditText
		        accountName,
		        lastName,
		        firstName,
		        nickName,
		        eMail,
		        password,
		        passwordCheck,
		        answer,
		        serial;
	private RadioButton
			    genderFemale;
	/**
	 * Created only when the secret-question response holds at least one active question;
	 * validateForm maps the spinner position back to a question id through it.
	 */
	private AccountUserAdapter
	            adapter;
	private Spinner
		        secretquestions;
	private CheckBox
				subscriptionsSelf,
		        subscriptionsPartners;

	/**
	 * Set by validateForm, or null after a failed check; the positive button of the legal dialog
	 * sends this value.
	 */
	private AccountVO
		account;
	
	/**
	 * Non-null only between starting a request and its completion or cancel callback, and the
	 * back, menu and submit guards test it.
	 */
	private AbstractJsonAsyncTask
	    jsonTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_user);

		secretquestions = (Spinner) findViewById(R.id.account_user_secretquestion);
		genderFemale = (RadioButton) findViewById(R.id.account_user_gender_female);

		accountName = (EditText) findViewById(R.id.account_name);
		lastName = (EditText) findViewById(R.id.account_user_lastName);
		firstName = (EditText) findViewById(R.id.account_user_firstName);
		nickName = (EditText) findViewById(R.id.account_user_nickName);
		eMail = (EditText) findViewById(R.id.account_user_email);
		password = (EditText) findViewById(R.id.account_user_password);
		passwordCheck = (EditText) findViewById(R.id.account_user_password_confirm);
		answer = (EditText) findViewById(R.id.account_user_answer);
		
		serial = (EditText) findViewById(R.id.account_user_serial);
		subscriptionsSelf = (CheckBox) findViewById(R.id.account_user_subscription_self);
		subscriptionsPartners = (CheckBox) findViewById(R.id.account_user_subscription_partners);
		
		setupActionBar();
		
	}
	
	/**
	 * The base class hides the keyboard first; each null check then skips a field that has not
	 * been bound before its focus is cleared.
	 */
	@Override
	protected void hideSoftKeyboard(View view){
		super.hideSoftKeyboard(view);

		if(accountName != null){ accountName.clearFocus(); }
		if(lastName != null){ lastName.clearFocus(); }
		if(firstName != null){ firstName.clearFocus(); }
		if(nickName != null){ nickName.clearFocus(); }
		if(eMail != null){ eMail.clearFocus(); }
		if(password != null){ password.clearFocus(); }
		if(passwordCheck != null){ passwordCheck.clearFocus(); }
		if(answer != null){ answer.clearFocus(); }
		if(serial != null){ serial.clearFocus(); }
	}
	
	/**
	 * Starts the secret-question request as the screen opens, passing DeviceManager.getLocal() as
	 * the argument; the spinner stays empty until onJsonTaskComplete fills it.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		
		if(contentView != null){ setupUI(contentView); }
		jsonTask = new UserJsonAsyncTask(this, "getSecretquestions");
		jsonTask.execute(DeviceManager.getLocal());
	}
	
	/**
	 * Back is ignored while a request is pending, so the screen cannot close under a task that
	 * will call back into it.
	 */
	@Override
	public void onBackPressed(){
		if(jsonTask == null){ super.onBackPressed(); }
	}
	
	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getActionBar() != null) {
			// Show the Up button in the action bar.
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setSubtitle(R.string.subtitle_activity_account_user);
			getActionBar().setHomeButtonEnabled(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.account_user, menu);
		return true;

	}

	/**
	 * While a request is pending, no item is acted on and the base class decides the result;
	 * submit falls through to that same base call after it runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(jsonTask != null){ return super.onOptionsItemSelected(item); }
		
		switch (item.getItemId()) {
			case R.id.action_account_user_submit:{
				submit();
				break; }
			case R.id.action_account_user_cancel:
			case android.R.id.home:{
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy(){
		// The running request is cancelled when the screen goes; a pause lets it complete, so the
		// questions and the legal terms still arrive and the progress is hidden.
		if(jsonTask != null){ jsonTask.cancel(true); }
		super.onDestroy();
	}
	
	/**
	 * Reapplies the keyboard-based orientation rule on every resume, since the configuration may
	 * have changed while the screen was hidden.
	 */
	@Override
	protected void onPostResume(){
		super.onPostResume();
		onConfigurationChanged(getResources().getConfiguration());
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

	    // With no hardware keyboard the screen locks to portrait, turned by the sensor; any other
	    // keyboard value lets the system choose.
	    switch(newConfig.keyboard){
		    case Configuration.KEYBOARD_NOKEYS:{
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		    	break; }
		    default:{
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		    	break; }
	    }
	}
	
	/**
	 * Uses non-short-circuit &, so a failure in an early field still lets later fields show their
	 * own errors. For example, an empty last name and a bad email both get marked, and the result
	 * is false.
	 */
	private boolean validateForm(){
		// Reset errors.
		accountName.setError(null);
		lastName.setError(null);
		firstName.setError(null);
		nickName.setError(null);
		eMail.setError(null);
		password.setError(null);
		passwordCheck.setError(null);
		answer.setError(null);
		
		// Every field is checked (non-short-circuit &), so each one shows its error.
		// Validate accountName.
		boolean
			valid = FormUtil.validateEditText(this, accountName);
		// Validate lastName.
		valid &= FormUtil.validateEditText(this, lastName);
		// Validate firstName.
		valid &= FormUtil.validateEditText(this, firstName);
		// Validate nickName.
		valid &= FormUtil.validateEditText(this, nickName);
		// Validate eMail.
		valid &= FormUtil.validateEMailEditText(this, eMail);
		// Validate password.
		valid &= FormUtil.validatePasswordEditText(this, password, passwordCheck);
		// Validate answer.
		valid &= FormUtil.validateEditText(this, answer);
		
		if(valid){
			account = new AccountVO();
			
			account.appId = getString(R.string.app_identifier);
			account.affiliateCode = getString(R.string.app_affiliate);
			// The gender array is indexed 1 when the female button is checked and 0 otherwise, so
			// its entries must be in that order.
			account.userPrefix = getResources().getStringArray(R.array.app_account_gender)[genderFemale.isChecked() ? 1 : 0];
			account.accountName = accountName.getText().toString();
			account.userLastname = lastName.getText().toString();
			account.userFirstname = firstName.getText().toString();
			account.userNickname = nickName.getText().toString();
			account.userEmail = eMail.getText().toString();
			account.userPassword = password.getText().toString();
			account.serialNumber = serial.getText().toString();
			// Check boxes are stored as 1 or 0 integers.
			account.subscriptionSelf = subscriptionsSelf.isChecked() ? 1 : 0;
			account.subscriptionPartners = subscriptionsPartners.isChecked() ? 1 : 0;
			// Only the answer is trimmed, so "  blue " is stored as "blue", while the password
			// keeps any spaces.
			account.secretquestionAnswer = answer.getText().toString().trim();
			// Relies on the adapter built from the getSecretquestions response, since the selected
			// position is read through it.
			account.secretquestionId = adapter.getItem(secretquestions.getSelectedItemPosition()).id;
			account.localeCode = Locale.getDefault().toString();
		} else {
			account = null;
		}
		
		return valid;
	}

	/**
	 * Validation runs before the connection check, so an offline user still sees field errors
	 * first; the dialog is only shown after validateForm has filled account.
	 */
	private void submit(){
		if(jsonTask != null){ return; }
		
		if(validateForm()){
			if(DeviceManager.isOnline(getApplicationContext())){
				AccountLegalsDialogFragment dialogFragment = new AccountLegalsDialogFragment();
				dialogFragment.setListener(this);
				dialogFragment.show(getSupportFragmentManager(), null);
			} else {
				ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
			}
		} else {
			ToastManager.makeText(getApplicationContext(), R.string.toast_account_user_error_form, Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * On success the screen is replaced by MainActivity without hiding the progress. On failure,
	 * OFFLINE and the PARAMS/DB codes each get their own toast, unmatched codes are logged, and
	 * the progress is hidden so the form can be used again.
	 */
	@Override
	public void onRunnableComplete(AbstractRunnable runnable, boolean result, int code) {
		if(runnable instanceof AccountUserRunnable){
			if(result){
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				switch(code){
					case AbstractRunnable.OFFLINE:{
						ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
						break; }
					case AbstractRunnable.PARAMS:
					case AbstractRunnable.DB:{
						ToastManager.makeText(getApplicationContext(), R.string.toast_account_user_error_account, Toast.LENGTH_LONG).show();
					}
					default:{
						
						Log.e(getClass().getSimpleName(), result + " :: " + code);
					}
				}
				
				showProgress(false);
			}
		}
	}

	/**
	 * BUTTON_POSITIVE and BUTTON_NEGATIVE are the platform's dialog button constants. Codes 0 and
	 * 1 both fetch the legal-terms URL, while any other code is ignored.
	 */
	@Override
	public void onDialogClosed(int code) {
		Log.i("onDialogClosed", "code: "+code);
		switch(code){
			case Dialog.BUTTON_NEGATIVE:{
				ToastManager.makeText(getApplicationContext(), R.string.toast_account_user_dismiss_legals, Toast.LENGTH_LONG).show();
				break; }
			case Dialog.BUTTON_POSITIVE:{
				// The account sent here is the one built by validateForm inside submit, the only
				// code that opens this dialog.
				editProgress(R.string.status_account_user_send);
				showProgress(true);
				EasyTracker.getInstance(this).send(MapBuilder.createEvent("account", "user", "creation", null).build());
				new Thread(new AccountUserRunnable(this, account, ApplicationManager.getDbInfo())).start();
				break; }
			case 0:
			case 1:{
				showProgress(true);
				editProgress(R.string.status_account_user_legals);

				// Storing the task marks the screen busy, so back and the menu stay blocked until
				// the URL response clears it.
				jsonTask = new UtilJsonAsyncTask(this, "getCguUrl");
				jsonTask.execute(getString(R.string.app_identifier));
				break; }
			default:{
				break; }
		}
	}
	
	/**
	 * jsonTask is cleared first, so the onBackPressed calls below really close the screen and the
	 * menu works again.
	 */
	@Override
	public void onJsonTaskComplete(String method, Object result) {
		jsonTask = null;
		
		// A String result is taken as the URL of the legal text and passed to
		// AccountLegalsActivity as an extra; anything else gives an error toast. The progress is
		// hidden in both cases.
		if(method.equals("getCguUrl")){
			if(result instanceof String){
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), AccountLegalsActivity.class);
				intent.putExtra("com.weldanor.potati.security.browser.extra.URL", (String)result);
				startActivity(intent);
			} else {
				Log.i(getClass().getSimpleName(), "GET CGUT KO");
				ToastManager.makeText(getApplicationContext(), R.string.toast_account_user_error_legals, Toast.LENGTH_LONG).show();
			}
			
			showProgress(false);
		} else if(method.equals("getSecretquestions")){
			if(result instanceof SecretquestionCollectionVO){
				SecretquestionCollectionVO sc = (SecretquestionCollectionVO)result;
				List<SecretquestionVO> sqs = new ArrayList<SecretquestionVO>();
				
				// Only questions with status above zero are kept; for statuses 1, 0 and 2, the
				// spinner shows two questions.
				for(SecretquestionVO sq : sc.secretquestions){
					if(sq.status > 0){ sqs.add(sq); }
				}
				
				if(sqs.size() > 0){
					adapter = new AccountUserAdapter(getApplicationContext(), R.layout.fragment_spinner_item_account_user, sqs.toArray(new SecretquestionVO[sqs.size()]));
					adapter.setDropDownViewResource(R.layout.fragment_spinner_dropdown_account_user);
					secretquestions.setAdapter(adapter);
				} else {
					Log.e(getClass().getSimpleName(), "no active SQ: " + sqs.size() + " / " + sc.size());
					ToastManager.makeText(getApplicationContext(), R.string.toast_account_user_error_initialize, Toast.LENGTH_LONG).show();
					onBackPressed();
					return;
				}
			} else {
				Log.e(getClass().getSimpleName(), "GET SQ LIST KO");
				ToastManager.makeText(getApplicationContext(), R.string.toast_account_user_error_initialize, Toast.LENGTH_LONG).show();
				onBackPressed();
				return;
			}
			
			showProgress(false);
		}
	}
	
	/**
	 * Clearing the flag re-enables back, the menu and submit after a cancelled request.
	 */
	@Override
	public void onJsonTaskCancel(String method){
		if(jsonTask != null){ jsonTask = null; }
	}
	
}
