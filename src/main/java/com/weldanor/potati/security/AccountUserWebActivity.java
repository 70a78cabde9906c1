/*
 * Hosts a web browser for a chosen child, with an omnibar and back/forward buttons in a custom
 * action bar. onCreate takes the parent and child from the intent extras, stores the child in
 * ApplicationManager and broadcasts a service-start event inside this package. The menu can report
 * the current page's content through AccountUserContentActivity, or forbid the page or its domain
 * through a background DomainUserSubmissionRunnable. Leaving asks for confirmation, then runs
 * DomainUserRunnable, and the activity finishes when onRunnableComplete receives its result. A
 * non-null progressDialog marks a running background task and blocks leaving and back navigation
 * until the callback clears it.
 */
package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.weldanor.potati.security.activity.WebActivity;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.ParentUserVO;
import com.weldanor.potati.security.data.model.UserContentSubmissionVO;
import com.weldanor.potati.security.data.model.UserDomainSubmissionVO;
import com.weldanor.potati.security.javascript.JSInterface;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.ChildWebManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.receiver.EventReceiver;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.runnable.session.domain.DomainUserRunnable;
import com.weldanor.potati.security.runnable.session.domain.DomainUserSubmissionRunnable;
import com.weldanor.potati.security.util.url.URLSecureUtil;

public class AccountUserWebActivity extends WebActivity implements IRunnableListener {
	public static final String EXTRA_PARENT = "com.weldanor.potati.security.account.user.web.extra.PARENT";
	public static final String EXTRA_CHILD = "com.weldanor.potati.security.account.user.web.extra.CHILD";

	public static final String EXTRA_USER_CONTENT_SUBMISSION = "com.weldanor.potati.security.account.user.web.extra.USER_CONTENT_SUBMISSION";

	/**
	 * Set only from the intent extras; if either is missing, onCreate logs the error and finishes.
	 */
	private ParentUserVO parent;
	private ChildUserVO child;

	private EditText omnibar;
	private ImageButton backwardBtn;
	private ImageButton forwardBtn;

	/**
	 * Non-null exactly while a runnable started here is running: onBackPressed, onKeyLongPress and
	 * backToChild test it, and onRunnableComplete dismisses it and sets it back to null.
	 */
	private ProgressDialog progressDialog;

	// Listener
	private DialogInterface.OnClickListener dialogQuitClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			dialog.dismiss();

			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					onUpdateUserDomain();
					break;
			}
		}
	};

	private DialogInterface.OnClickListener dialogContentClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			dialog.dismiss();

			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The analytics event carries the current URL and the child's id, so child
					// must be set; onCreate finishes the activity when it is not.
					EasyTracker.getInstance(getApplicationContext()).send(
							MapBuilder.createEvent("browser",
									"usercontent",
									webView.getUrl(), (long) child.id)
									.build());

					Intent i = new Intent(getApplicationContext(),
							AccountUserContentActivity.class);
					i.putExtra(
							AccountUserContentActivity.EXTRA_USER_CONTENT_SUBMISSION,
							new UserContentSubmissionVO(webView.getTitle(),
									webView.getUrl(),
									1));
					// The submission screen's result comes back through onActivityResult under
					// REQUEST_USER_CONTENT.
					startActivityForResult(i,
							AccountUserContentActivity.REQUEST_USER_CONTENT);
					break;
			}
		}
	};

	private DialogInterface.OnClickListener dialogDomainClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			dialog.dismiss();

			// Positive (the page button) and neutral (the domain button) both submit the current
			// URL and title; the boolean is true only for positive, which is how the two choices
			// are told apart. Negative submits nothing.
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
				case DialogInterface.BUTTON_NEUTRAL:
					onAddUserDomain(new UserDomainSubmissionVO(webView.getUrl(),
									webView.getTitle(),
									(which == DialogInterface.BUTTON_POSITIVE)));
					break;
			}
		}
	};

	/**
	 * Handles the custom action bar's home, backward and forward buttons. When offline none of
	 * them acts and only a toast is shown; focus returns to the web view either way.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Not Connected
			if (!DeviceManager.isOnline(getApplicationContext())) {
				ToastManager.makeText(getApplicationContext(),
						R.string.toast_error_internet,
						Toast.LENGTH_LONG).show();
			} else {
				switch (v.getId()) {
					case R.id.home:
						backToChild();
						break;
					case R.id.backward:
						if (webView.canGoBack()) {
							webView.goBack();
						}
						break;
					case R.id.foreward:
						if (webView.canGoForward()) {
							webView.goForward();
						}
						break;
				}
			}

			if (webView != null) {
				webView.requestFocus();
			}
		}
	};

	private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(final TextView textView, final int id,
				final KeyEvent keyEvent) {
			textView.clearFocus();

			// Only the search action or IME_NULL (a hardware enter key) with non-empty text loads
			// a URL; returning false leaves any other action to default handling.
			if ((id == R.id.search) || (id == EditorInfo.IME_NULL)) {
				hideSoftKeyboard(textView);

				if (textView.getText().length() > 0) {
					computeUrlRequest(textView.getText().toString());
					return true;
				}
			}
			return false;
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Parent user receiver
		if (getIntent().hasExtra(EXTRA_PARENT)) {
			parent = getIntent().getParcelableExtra(EXTRA_PARENT);
		}

		// Child user receiver
		if (getIntent().hasExtra(EXTRA_CHILD)) {
			child = getIntent().getParcelableExtra(EXTRA_CHILD);
		}

		// The content view is set before super.onCreate, so the base class's onCreate already sees
		// this layout; the extras are read first for the same reason.
		setContentView(R.layout.activity_account_user_web);
		super.onCreate(savedInstanceState);

		// Checking params
		if ((parent != null) && (child != null)
				&& (child instanceof ChildUserVO)
				&& (parent instanceof ParentUserVO)) {
			// The chosen child becomes the application-wide current child before the service is
			// told to start.
			ApplicationManager.setChild(child);

			// Create POTATI event
			Intent i = new Intent(EventReceiver.ACTION_SERVICE_START);
			i.putExtra(EventReceiver.EXTRA_PARENT, parent);
			i.putExtra(EventReceiver.EXTRA_CHILD, child);
			i.putExtra(EventReceiver.EXTRA_SOFTWARE,
					getString(R.string.app_software_browser));
			// setPackage limits the broadcast to receivers in this app; it carries parent, child
			// and the browser's software label.
			i.setPackage(getPackageName());
			sendBroadcast(i);
		} else {
			Log.e(getClass().getSimpleName(), "Missing params: " + parent
					+ ", " + child);
			finish();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Runs in onPostCreate, after onCreate has built the web view. Page scripts reach the
		// JSInterface object under the name "Android".
		webView.addJavascriptInterface(new JSInterface(this, webView), "Android");
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Replaces the default title with an inflated custom view. It stores the omnibar and the
	 * navigation buttons, which the listeners and updateNavigationBar rely on.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void setupActionBar() {
		// set the actionbar layout
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);

		View view = getLayoutInflater().inflate(
				R.layout.fragment_actionbar_child_web, null);

		omnibar = ((EditText) view.findViewById(R.id.omnibar_view));
		omnibar.setOnEditorActionListener(editorListener);

		// Default Navigation
		view.findViewById(R.id.home).setOnClickListener(clickListener);
		backwardBtn = ((ImageButton) view.findViewById(R.id.backward));
		backwardBtn.setOnClickListener(clickListener);
		forwardBtn = ((ImageButton) view.findViewById(R.id.foreward));
		forwardBtn.setOnClickListener(clickListener);

		getActionBar().setCustomView(view);
	}

	// Menu filled
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.account_user_web, menu);
		return true;
	}

	// Select menu
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Give focus back to the web view
		if (webView != null) {
			webView.requestFocus();
		}

		boolean success = false;
		AlertDialog dialog;

		// Menu action
		switch (item.getItemId()) {
			case android.R.id.home:
				hideSoftKeyboard(omnibar);
				backToChild();
				success = true;
				break;
			case R.id.action_account_user_web_authorization:
				hideSoftKeyboard(omnibar);
				// Both buttons share dialogContentClickListener; {value} in the message becomes
				// the domain of the page currently shown.
				dialog = new AlertDialog.Builder(AccountUserWebActivity.this)
						.create();
				dialog.setTitle(R.string.dialog_account_user_web_content_title);
				dialog.setIcon(R.drawable.ic_authorization);
				dialog.setMessage(getString(
						R.string.dialog_account_user_web_content_message)
						.replace("{value}",
								URLSecureUtil.getDomain(webView.getUrl())));
				dialog.setButton(Dialog.BUTTON_NEGATIVE,
						getString(R.string.dialog_account_user_web_contentcancel),
						dialogContentClickListener);
				dialog.setButton(Dialog.BUTTON_POSITIVE,
						getString(R.string.dialog_account_user_web_content_submit),
						dialogContentClickListener);
				dialog.show();
				success = true;
				break;
			case R.id.action_account_user_web_forbidden:
				hideSoftKeyboard(omnibar);
				// Three buttons: negative cancels, neutral forbids the domain and positive forbids
				// the page, all handled by dialogDomainClickListener.
				dialog = new AlertDialog.Builder(AccountUserWebActivity.this)
						.create();
				dialog.setTitle(R.string.dialog_account_user_web_domain_title);
				dialog.setIcon(R.drawable.ic_authorization);
				dialog.setMessage(getString(
						R.string.dialog_account_user_web_domain_message)
						.replace("{value}",
								URLSecureUtil.getDomain(webView.getUrl())));
				dialog.setButton(Dialog.BUTTON_NEGATIVE,
						getString(R.string.dialog_account_user_web_domain_cancel),
						dialogDomainClickListener);
				dialog.setButton(Dialog.BUTTON_NEUTRAL,
						getString(R.string.dialog_account_user_web_domain_domain),
						dialogDomainClickListener);
				dialog.setButton(Dialog.BUTTON_POSITIVE,
						getString(R.string.dialog_account_user_web_domain_page),
						dialogDomainClickListener);
				dialog.show();
				success = true;
				break;
			case R.id.action_account_user_web_close:
				hideSoftKeyboard(omnibar);
				backToChild();
				success = true;
				break;
		}

		// Items not handled here go to the base class.
		if (!success) { // not consumed
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	// Activity result
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case AccountUserContentActivity.REQUEST_USER_CONTENT:
				// Accepts only a successful result that carries a UserContentSubmissionVO under
				// this activity's extra key.
				if ((resultCode == Activity.RESULT_OK)
						&& data.hasExtra(EXTRA_USER_CONTENT_SUBMISSION)
						&& (data.getParcelableExtra(EXTRA_USER_CONTENT_SUBMISSION) instanceof UserContentSubmissionVO)) {
					UserContentSubmissionVO ucs = data
							.getParcelableExtra(EXTRA_USER_CONTENT_SUBMISSION);

					// Comma separated child ids, delimited on both sides
					String ids = "," + ucs.childId + ",";
					if (ucs.childId.equals("0")
							|| ids.contains("," + child.id + ",")) {
						if (ChildWebManager.getInstance() != null) {
							// Records the submitted source as the last user content added, only if
							// the ChildWebManager instance exists.
							ChildWebManager.getInstance()
									.setLastUserContentAdded(ucs.source);
						}
					}
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Ignored while a task is running. With no history left it asks to leave; otherwise the
		// base class handles the key.
		hideSoftKeyboard(omnibar);

		if (progressDialog == null) {
			if (!webView.canGoBack()) {
				backToChild();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
		// Long presses are swallowed while a background task runs.
		if (progressDialog != null) {
			return false;
		}

		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * Does nothing while a task is running. With a child it asks for confirmation, showing the
	 * child's first name in place of {child}; without one it finishes directly.
	 */
	private void backToChild() {
		// No Running task
		if (progressDialog == null) {
			// Ask confirmation before leaving
			if (child != null) {
				AlertDialog dialog = new AlertDialog.Builder(
						AccountUserWebActivity.this).create();
				dialog.setTitle(R.string.dialog_account_user_web_quit_title);
				dialog.setIcon(R.drawable.ic_warning);
				dialog.setMessage(getString(
						R.string.dialog_account_user_web_quit_message)
						.replace("{child}", child.firstname));
				dialog.setButton(Dialog.BUTTON_NEGATIVE,
						getString(R.string.dialog_account_user_web_quit_cancel),
						dialogQuitClickListener);
				dialog.setButton(Dialog.BUTTON_POSITIVE,
						getString(R.string.dialog_account_user_web_quit_submit),
						dialogQuitClickListener);
				dialog.show();
			}
			// Close activity
			else {
				finish();
			}
		}
	}

	private void onUpdateUserDomain() {
		// The final true makes the progress dialog indeterminate. It stays up until
		// onRunnableComplete dismisses it.
		progressDialog = ProgressDialog
				.show(this,
						getString(R.string.progress_account_user_web_title),
						getString(R.string.progress_account_user_web_update),
						true);

		// Refreshes the user domains in a new thread using the database info. The result arrives
		// in onRunnableComplete, which always finishes the activity afterwards.
		new Thread(new DomainUserRunnable(this, ApplicationManager.getDbInfo()))
				.start();
	}

	private void onAddUserDomain(UserDomainSubmissionVO userDomainSubmission) {
		progressDialog = ProgressDialog
				.show(this,
						getString(R.string.progress_account_user_web_title),
						getString(R.string.progress_account_user_web_forbid),
						true);

		// Logs the submitted URL with the child's id before the submission thread starts.
		EasyTracker
				.getInstance(this)
				.send(MapBuilder
						.createEvent("browser",
								"userdomain",
								userDomainSubmission.url, (long) child.id)
						.build());

		new Thread(new DomainUserSubmissionRunnable(this, userDomainSubmission))
				.start();
	}

	// Utils Navigation
	@Override
	protected void loadDefaultUrl() {
		// The browser opens on an empty page; navigation starts from the omnibar.
		webView.loadUrl("about:blank");
	}

	@Override
	protected void computeUrlRequest(final String url) {
		if (URLUtil.isValidUrl(url)) {
			loadUrl(url);
		} else {
			loadUrl(URLUtil.guessUrl(url));
		}
	}

	private void loadUrl(final String url) {
		// Loads only when online, otherwise shows the connection toast. The buttons are refreshed
		// at once and again when onReceivedTitle fires for the new page.
		if (DeviceManager.isOnline(getApplicationContext())) {
			webView.loadUrl(url);
			webView.requestFocus();
			updateNavigationBar();
		} else {
			ToastManager.makeText(getApplicationContext(),
					R.string.toast_error_internet, Toast.LENGTH_LONG).show();
		}
	}

	// WebView Events
	@Override
	public void onReceivedTitle(final WebView view, final String title) {
		// The buttons are refreshed on every title. The omnibar and the base class are updated
		// only when the view has a URL.
		updateNavigationBar();

		// Url domain found
		if (!TextUtils.isEmpty(view.getUrl())) {
			omnibar.setText(URLSecureUtil.stringFromUrl(view.getUrl()));
			super.onReceivedTitle(view, title);
			if (webView != null) {
				webView.requestFocus();
			}
		}
	}

	/**
	 * Same update as the WebView callback, for callers that only have a URL; the title is read
	 * from the web view.
	 */
	public void onReceivedTitle(String url) {
		updateNavigationBar();

		// Url domain found
		if (!TextUtils.isEmpty(url)) {
			omnibar.setText(URLSecureUtil.stringFromUrl(url));
			super.onReceivedTitle(webView, webView.getTitle());
			if (webView != null) {
				webView.requestFocus();
			}
		}
	}

	/**
	 * Enables each arrow only when the history allows that direction; needs the buttons from
	 * setupActionBar.
	 */
	private void updateNavigationBar() {
		backwardBtn.setEnabled(webView.canGoBack());
		forwardBtn.setEnabled(webView.canGoForward());
	}

	// Thread Event
	@Override
	public void onRunnableComplete(AbstractRunnable runnable, boolean success,
			int errorCode) {
		// Both runnable types dismiss and clear progressDialog first, which unblocks back
		// navigation and leaving.
		if (runnable instanceof DomainUserSubmissionRunnable) {
			progressDialog.dismiss();
			progressDialog = null;

			if (success) { // Success
				if (ChildWebManager.getInstance() != null) {
					// On success the web view's current URL is added to the forbidden list, if the
					// ChildWebManager instance exists.
					ChildWebManager.getInstance().addForbiddenUrl(
							webView.getUrl());
				}

				ToastManager.makeText(
						getApplicationContext(),
						R.string.toast_account_user_web_success_domain,
						Toast.LENGTH_LONG).show();
			} else { // Error
				// Offline shows the connection toast, PARAMS and DB show the domain error toast,
				// and other codes are logged only in debug builds.
				switch (errorCode) {
					case AbstractRunnable.OFFLINE:
						ToastManager.makeText(getApplicationContext(),
								R.string.toast_error_internet,
								Toast.LENGTH_LONG).show();
						break;
					case AbstractRunnable.PARAMS:
					case AbstractRunnable.DB:
						ToastManager.makeText(
								getApplicationContext(),
								R.string.toast_account_user_web_error_domain,
								Toast.LENGTH_LONG).show();
						break;
					default:
						if (BuildConfig.DEBUG) {
							Log.e(getClass().getSimpleName(),
									"DomainUserSubmission: " + errorCode);
						}
						break;
				}
			}
		} else if (runnable instanceof DomainUserRunnable) {
			progressDialog.dismiss();
			progressDialog = null;

			if (!success) { // Error
				switch (errorCode) {
					case AbstractRunnable.OFFLINE:
						ToastManager.makeText(getApplicationContext(),
								R.string.toast_error_internet,
								Toast.LENGTH_LONG).show();
						break;
					default:
						if (BuildConfig.DEBUG) {
							Log.e(getClass().getSimpleName(),
									"update user domain error: " + errorCode);
						}
						ToastManager
								.makeText(
										getApplicationContext(),
										R.string.toast_account_user_web_error_domain_user,
										Toast.LENGTH_LONG).show();
						break;
				}
			}
			// Finishes whether the refresh succeeded or not; this is the last step of the leave
			// confirmation.
			finish();
		}
	}
}
