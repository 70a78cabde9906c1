/*
 * Shows the parent's account pages in a web view and, on the way out, refreshes the account before
 * opening AccountHomeActivity. loadDefaultUrl first gets a session through SessionRunnable, then
 * loads the locked-account or admin URL. finish is overridden into a chain: AccountRunnable
 * updates the user from the server, AccountDataAsyncTask reads the user from the database, and
 * onDataTaskComplete opens the home screen. The `finished` flag then lets the final finish call
 * close the activity, while progressDialog and dataTask being non-null block everything else
 * meanwhile.
 */
package com.weldanor.potati.security;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.weldanor.potati.security.activity.WebActivity;
import com.weldanor.potati.security.data.model.PotatiUserVO;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ProxyManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.runnable.account.AccountRunnable;
import com.weldanor.potati.security.runnable.session.SessionRunnable;
import com.weldanor.potati.security.task.data.AbstractDataAsyncTask;
import com.weldanor.potati.security.task.data.AccountDataAsyncTask;

public class AccountWebActivity extends WebActivity implements
		IRunnableListener, IDataAsyncTaskListener {
	/**
	 * Stays false until the database read returns; while false, finish starts the refresh instead
	 * of closing.
	 */
	private boolean finished;

	private ProgressDialog progressDialog;

	/**
	 * Non-null while the database read runs; finish and the close menu act only when it and
	 * progressDialog are both null.
	 */
	private AbstractDataAsyncTask dataTask;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.activity_account_web);
		super.onCreate(savedInstanceState);
		finished = false;
	}

	@Override
	protected void setupActionBar() {
		super.setupActionBar();

		// The subtitle is set only on API levels that have an action bar, and only if one exists.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				&& (getActionBar() != null)) {
			getActionBar().setSubtitle(R.string.subtitle_activity_account_web);
		}
	}

	// Menu filled
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.account_web, menu);
		return true;
	}

	// Select menu
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean success = false;

		// Not running task
		if ((dataTask == null) && (progressDialog == null)) {
			// Menu action
			switch (item.getItemId()) {
				case android.R.id.home:
				case R.id.action_account_web_close:
					finish();
					success = true;
			}
		}

		if (!success) { // not consumed
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	@Override
	public void finish() {
		// not running task
		if ((progressDialog == null) && (dataTask == null)) {
			// user already loaded
			if (finished) {
				super.finish();
			} else {
				if (DeviceManager.isOnline(getApplicationContext())) {
					// Progress task
					progressDialog = ProgressDialog
							.show(this,
									getString(R.string.progress_account_web_title),
									getString(R.string.progress_account_web_user),
									true);

					// Update user from server
					new Thread(new AccountRunnable(this, ApplicationManager
							.getLogin(), ApplicationManager.getDbInfo()))
							.start();
				} else {
					ToastManager.makeText(getApplicationContext(),
							R.string.toast_error_internet, Toast.LENGTH_LONG)
							.show();
					super.finish();
				}
			}
		}
	}

	// Utils Navigation
	@Override
	protected void loadDefaultUrl() {
		// not session
		if (TextUtils.isEmpty(ProxyManager.getSessionId())) {
			new Thread(new SessionRunnable(this, ApplicationManager.getLogin()))
					.start();
		} // Locked user account
		else if (ApplicationManager.getUserLocked() > 0) {
			computeUrlRequest(ProxyManager.getAdminAccountUrl());
		} // Account parent
		else {
			computeUrlRequest(ProxyManager.getAdminUrl());
		}
	}

	// Thread Event
	@Override
	public void onRunnableComplete(final AbstractRunnable runnable,
			final boolean success, final int errorCode) {
		// Account User Update result
		if (runnable instanceof AccountRunnable) {
			if (success) { // Success
				ToastManager.makeText(getApplicationContext(),
						R.string.toast_account_web_update, Toast.LENGTH_SHORT)
						.show();
			} else { // Error
				switch (errorCode) {
					case AbstractRunnable.OFFLINE:
						ToastManager.makeText(getApplicationContext(),
								R.string.toast_error_internet,
								Toast.LENGTH_LONG).show();
						break;
					case AbstractRunnable.PARAMS:
					case AbstractRunnable.DB:
						ToastManager.makeText(getApplicationContext(),
								R.string.toast_error_account_update,
								Toast.LENGTH_LONG).show();
						break;
					default:
						break;
				}
			}

			// Retrieve user from database
			dataTask = new AccountDataAsyncTask((IDataAsyncTaskListener) this);
			dataTask.execute(AccountDataAsyncTask.QUERY_GET);
		} // Session result
		else if (runnable instanceof SessionRunnable) {
			if (success) {
				loadDefaultUrl();
			} else { // Error
				switch (errorCode) {
					case AbstractRunnable.OFFLINE:
						ToastManager.makeText(getApplicationContext(),
								R.string.toast_error_internet,
								Toast.LENGTH_LONG).show();
						break;
					case AbstractRunnable.PARAMS:
					case AbstractRunnable.DB:
						ToastManager.makeText(getApplicationContext(),
								R.string.toast_child_web_error_bookmark,
								Toast.LENGTH_LONG).show();
						break;
					default:
						break;
				}
				// Because finished is still false, this finish starts the account refresh when
				// online rather than closing directly.
				finish();
			}
		}
	}

	@Override
	public void onDataTaskComplete(final SparseArray<Object> result) {
		dataTask = null;

		// Stop progress
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// Data present
		if (result.size() > 0) {
			// Only the first result entry is examined, and only for QUERY_GET.
			switch (result.keyAt(0)) {
				case AccountDataAsyncTask.QUERY_GET:
					// Set before either finish call below, so finish now really closes the
					// activity.
					finished = true;

					if (result.valueAt(0) instanceof PotatiUserVO) { // Success
						PotatiUserVO user = (PotatiUserVO) result.valueAt(0);

						// Open account activty
						Intent i = new Intent(getApplicationContext(),
								AccountHomeActivity.class);
						i.putExtra(AccountHomeActivity.EXTRA_USER, user);
						i.putExtra(AccountHomeActivity.EXTRA_PARENT,
								ApplicationManager.getParent());
						startActivity(i);
						finish();
					} else { // Error
						Log.e(getClass().getSimpleName(), "Error getting user");
						ToastManager.makeText(getApplicationContext(),
								R.string.toast_account_web_error_user,
								Toast.LENGTH_LONG).show();
						finish();
					}
					break;
			}
		}
	}

	@Override
	public void onDataTaskCancel() {
		// Clearing dataTask lets a later finish call proceed.
		if (dataTask != null) {
			dataTask = null;
		}
	}
}
