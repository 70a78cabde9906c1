/*
 * Collects a child's last name, first name, gender and birth date in a form and creates the child
 * account on a background thread. submit checks the fields, builds a ChildUserVO and starts an
 * AccountChildRunnable with the database info from ApplicationManager. The result comes back
 * through onRunnableComplete. On success it opens the parent's home screen; on failure it shows an
 * error toast and hides the progress. The birth date picker allows only dates between 15 and 3
 * years before the screen was created.
 */
package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.weldanor.potati.security.activity.LoadingActivity;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.runnable.account.AccountChildRunnable;

import org.joda.time.DateTime;

public class AccountChildActivity extends LoadingActivity implements IRunnableListener {
	
	// Child
	private EditText mLastName;
	private EditText mFirstName;
	private RadioButton mGenderMale;
	private RadioButton mGenderFemale;
	private TextView mBirthDateTitle;
	private DatePicker mBirthDate;
	
	/**
	 * Holds the last child submitted; each valid submit replaces it.
	 */
	private ChildUserVO child;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_child);

		setupActionBar();

		mLastName = (EditText) findViewById(R.id.account_child_lastName);
		mFirstName = (EditText) findViewById(R.id.account_child_firstName);
		mGenderMale = (RadioButton) findViewById(R.id.account_child_gender_male);
		mGenderFemale = (RadioButton) findViewById(R.id.account_child_gender_female);
		mBirthDateTitle = (TextView) findViewById(R.id.account_child_birthdate_title);
		mBirthDate = (DatePicker) findViewById(R.id.account_child_birthdate);
		
		// The limits are fixed once, at creation, from the current time, so the picker allows ages
		// from 3 to 15 years.
		final DateTime now = new DateTime();
		mBirthDate.setMaxDate(now.minusYears(3).getMillis());
		mBirthDate.setMinDate(now.minusYears(15).getMillis());
	}

	@Override
	protected void hideSoftKeyboard(View view) {
		// Clears focus from both name fields, so neither keeps the cursor after the keyboard
		// hides.
		super.hideSoftKeyboard(view);
		
		if (mLastName != null)
			mLastName.clearFocus();
		if (mFirstName != null)
			mFirstName.clearFocus();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// contentView comes from LoadingActivity; setupUI runs only when it is set.
		if (contentView != null)
			setupUI(contentView);
		
		// The form starts visible, with no progress indicator.
		showProgress(false);
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setSubtitle(R.string.subtitle_activity_account_child);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.account_child, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {
			// Up and cancel both finish without saving, while submit starts validation.
			case android.R.id.home:
			case R.id.action_account_child_cancel:
				onBackPressed();
				break;

			case R.id.action_account_child_submit:
				submit();
				break;

			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}

		return retVal;
	}

	@Override
	public void onBackPressed() {
		// Ends the activity directly instead of using the inherited back behaviour.
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Applies the keyboard-based orientation rule on every resume, not only when the
		// configuration changes.
		onConfigurationChanged(getResources().getConfiguration());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		switch (newConfig.keyboard) {
			// Without a hardware keyboard the form is held in sensor portrait; with one,
			// orientation is left unspecified.
			case Configuration.KEYBOARD_NOKEYS:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
		}
	}

	private void submit() {
		// Reset errors.
		mLastName.setError(null);
		mFirstName.setError(null);
		mGenderFemale.setError(null);
		mGenderMale.setError(null);
		mBirthDateTitle.setError(null);

		// Store values at the time of the submit attempt.
		String lastname = mLastName.getText().toString();
		String firstname = mFirstName.getText().toString();
		// Male
		int gender = 1;
		// Female
		if (!mGenderMale.isChecked()) {
			gender = 2;
		}
		// Birth date
		String birthdate = new StringBuilder(String.valueOf(mBirthDate
				.getYear())).append("-").append(mBirthDate.getMonth() + 1)
				.append("-")
				.append(mBirthDate.getDayOfMonth())
				.toString();

		// Checks run in field order and each failure overwrites focusView, so the last failing
		// field gets focus; with both names empty, the first name field is focused.
		boolean cancel = false;
		View focusView = null;

		// Check for a valid last name.
		if (TextUtils.isEmpty(lastname)) {
			mLastName.setError(getString(R.string.error_field_required));
			focusView = mLastName;
			cancel = true;
		}

		// Check for a valid first name.
		if (TextUtils.isEmpty(firstname)) {
			mFirstName.setError(getString(R.string.error_field_required));
			focusView = mFirstName;
			cancel = true;
		}
		
		// Check for a selected gender.
		if (gender < 0) {
			mGenderMale.setError(getString(R.string.error_field_required));
			mGenderFemale.setError(getString(R.string.error_field_required));
			focusView = mGenderMale;
			cancel = true;
		}
		
		// Check for a valid birth date.
		if (TextUtils.isEmpty(birthdate)) {
			mBirthDateTitle.setError(getString(R.string.error_field_required));
			focusView = mBirthDate;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt the submission and focus the
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the child account creation attempt.
			showProgress(true);
			
			child = new ChildUserVO(lastname, firstname, gender, birthdate);
			
			// The runnable reports back to this activity as its listener through
			// onRunnableComplete; no reference to the thread is kept here.
			Thread task = new Thread(new AccountChildRunnable(this, child, ApplicationManager.getDbInfo()));
			task.start();
		}
	}
	
	@Override
	public void onRunnableComplete(AbstractRunnable runnable, boolean result, int code) {
		// Results from any other runnable are ignored.
		if (runnable instanceof AccountChildRunnable) {
			if (result) {
				ToastManager.makeText(getApplicationContext(), R.string.toast_account_child_success, Toast.LENGTH_LONG).show();
				
				Intent intent = new Intent(getApplicationContext(), AccountHomeActivity.class);
				// The home screen opens for the parent held by ApplicationManager, and this form
				// finishes so back does not return to it.
				intent.putExtra(AccountHomeActivity.EXTRA_PARENT, ApplicationManager.getParent());
				startActivity(intent);
				
				finish();
			}
			else {
				// OFFLINE shows its own toast and is not logged; PARAMS and DB show the account
				// error toast and fall through to the log with any other code.
				switch (code) {
					case AbstractRunnable.OFFLINE:
						ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
						break;
						
					case AbstractRunnable.PARAMS:
					case AbstractRunnable.DB:
						ToastManager.makeText(getApplicationContext(), R.string.toast_account_child_error_account, Toast.LENGTH_LONG).show();
						// Falls through to log the failure.
					default:
						Log.e(getClass().getSimpleName(), result + " :: " + code);
						break;
				}
				
				// Hides the progress so the form can be corrected and submitted again.
				showProgress(false);
			}
		}
	}
}
