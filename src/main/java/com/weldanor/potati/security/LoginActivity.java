package com.weldanor.potati.security;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.TextView;
import android.widget.Toast;

import com.weldanor.potati.security.data.model.ParentUserVO;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.receiver.EventReceiver;
import com.weldanor.potati.security.task.data.AccountDataAsyncTask;

/**
 * A login screen that asks for the parent credentials before running the requested action.
 */
public class LoginActivity extends com.weldanor.potati.security.activity.LoginActivity {

	/**
	 * The logout request.
	 */
	public static final int REQUEST_LOGIN_FOR_CLOSE = 12;

	/**
	 * The home screen request.
	 */
	public static final int REQUEST_LOGIN_FOR_HOME = 13;

	/**
	 * The account home action.
	 */
	public static final int REQUEST_LOGIN_FOR_ACCOUNT_HOME = 14;

	/**
	 * The account web page action.
	 */
	public static final int REQUEST_LOGIN_FOR_ACCOUNT_WEB = 15;

	/**
	 * The account child page action.
	 */
	public static final int REQUEST_LOGIN_FOR_ACCOUNT_CHILD = 16;
	
	/**
	 * The plain login request.
	 */
	public static final int REQUEST_LOGIN = 11;
	
	/**
	 * The time control for edit parent time action.
	 */
	public static final int REQUEST_LOGIN_FOR_TIME_CONTROL_EDIT = 17;
	
	/**
	 * The time control for reset child time action.
	 */
	public static final int REQUEST_LOGIN_FOR_TIME_CONTROL_RESET = 18;

	/**
	 * The user web page action.
	 */
	public static final int REQUEST_LOGIN_FOR_ACCOUNT_USER_WEB = 19;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_login);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		final TextView tv = (TextView) findViewById(R.id.login_status_title);
        // Only the close action gets the quit title. A missing extra reads as 0 and gets the plain
        // login title.
        switch (getIntent().getIntExtra("com.weldanor.potati.security.login.extra.ACTION", 0)) {
        case REQUEST_LOGIN_FOR_CLOSE:
            tv.setText(R.string.title_activity_login_quit);
            break;
        default:
            tv.setText(R.string.title_activity_login);
            break;
        }
	}

	@Override
	public void onDataTaskComplete(final SparseArray<Object> data) {
		// Set the task to null
		dataTask = null;

		if (data.size() > 0) {
			switch (data.keyAt(0)) {
			// Key 16 is the account request made in onSubmit. On success the parent is stored and
			// onSubmit runs again, this time taking the branch with a parent present.
			case AccountDataAsyncTask.QUERY_PARENT:
				// Check success
				if (data.valueAt(0) instanceof ParentUserVO) {
					ApplicationManager.setParent((ParentUserVO) data
							.valueAt(0));

					onSubmit();
				} else {
					// A failed lookup keeps the screen open, marks the password and moves focus to
					// the email field.
					mPasswordView.setError(getString(R.string.error_incorrect_login));
					mEmailView.requestFocus();
					ToastManager.makeText(getApplicationContext(), R.string.toast_error_incorrect_parent,
							Toast.LENGTH_LONG).show();
				}
				break;
			default:
				super.onDataTaskComplete(data);
				break;
			}
		} else
			super.onDataTaskComplete(data);
	}

	@Override
	protected void onSubmit() {
		// Close and reset act here without checking the stored parent. Every other action first
		// needs a parent, loaded on demand.
		switch (getIntent().getIntExtra("com.weldanor.potati.security.login.extra.ACTION", 0)) {
		case REQUEST_LOGIN_FOR_CLOSE:
		    // Hide keyboard
	        hideSoftKeyboard(progressView);
	        // Set quit
	        ApplicationManager.setQuit(true);
	        // Clear the parent
			ApplicationManager.setParent(null);
			
            final Intent im = new Intent(getApplicationContext(), MainActivity.class);
            im.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(im);
            super.onSubmit();
			
			break;
		case LoginActivity.REQUEST_LOGIN_FOR_TIME_CONTROL_RESET:
            // Hide keyboard
            hideSoftKeyboard(progressView);
            // Reset child session time.
            ApplicationManager.setChildSessionTime(0);
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            super.onSubmit();
            break;
        default: {
			// Check if a user was set from the previous login activity
			if (ApplicationManager.getParent() != null) {
			    // Create intent broadcast
                final Intent ib = new Intent(EventReceiver.ACTION_SERVICE_START);
                ib.putExtra(EventReceiver.EXTRA_PARENT, ApplicationManager.getParent());
                ib.setPackage(getPackageName());
                sendBroadcast(ib);
			    
				switch (getIntent().getIntExtra("com.weldanor.potati.security.login.extra.ACTION", 0)) {
				case REQUEST_LOGIN_FOR_HOME:
				    // Hide keyboard
				    hideSoftKeyboard(progressView);
	                // Reopen home with the original extras and the parent
	                final Intent ih = new Intent(getApplicationContext(), HomeActivity.class);
	                // Copies every extra of this intent, including the login action, to the home
	                // screen.
	                ih.putExtras(getIntent());
	                ih.putExtra(AccountUserWebActivity.EXTRA_PARENT, ApplicationManager
	                        .getParent());
	                startActivity(ih);
					break;
				case LoginActivity.REQUEST_LOGIN_FOR_ACCOUNT_HOME:
				    // Hide keyboard
				    hideSoftKeyboard(progressView);
				    // Show admin activity with the parent
                    final Intent iah = new Intent(getApplicationContext(), AccountHomeActivity.class);
                    iah.putExtra(AccountHomeActivity.EXTRA_PARENT, ApplicationManager.getParent());
                    startActivity(iah);
					break;
				case LoginActivity.REQUEST_LOGIN_FOR_ACCOUNT_WEB:
					startActivity(new Intent(getApplicationContext(), AccountWebActivity.class));
					break;
				case LoginActivity.REQUEST_LOGIN_FOR_ACCOUNT_USER_WEB:
				    // Hide keyboard
                    hideSoftKeyboard(progressView);
                    // Show admin account activity
                    final Intent iauw = new Intent(getApplicationContext(), AccountUserWebActivity.class);
                    iauw.putExtras(getIntent());
                    iauw.putExtra(AccountUserWebActivity.EXTRA_PARENT, ApplicationManager
                            .getParent());
                    startActivity(iauw);
                    
                    break;
				case LoginActivity.REQUEST_LOGIN_FOR_ACCOUNT_CHILD:
					startActivity(new Intent(getApplicationContext(), AccountChildActivity.class));
					break;
				case LoginActivity.REQUEST_LOGIN_FOR_TIME_CONTROL_EDIT:
				    // Hide keyboard
                    hideSoftKeyboard(progressView);
					// Open time control settings
					startActivity(new Intent(getApplicationContext(), AccountTimeActivity.class));
					break;
				default:
					break;
				}

				// Runs for every action once the parent is set, including unknown ones that
				// started nothing.
				super.onSubmit();
			} else {
				// Get the account data.
				dataTask = new AccountDataAsyncTask((IDataAsyncTaskListener) this);
				// Request code 16 must match the case in onDataTaskComplete, which calls onSubmit
				// again on success.
				dataTask.execute(AccountDataAsyncTask.QUERY_PARENT, login.login);
			}
        }
		}
	}
}
