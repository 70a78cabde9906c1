/*
 * Runs a child's browser with two stacked web views: a portal view for the child's home portal and
 * searches, and the inherited browser view (webView) for other sites, with only one shown at a
 * time. Text typed in the omnibar goes through computeUrlRequest, which sends it to the portal, to
 * a secured load, to a search or to a plain load; the web view clients report blocked loads back
 * through onPreventUrlLoading, which loads, shows the portal or opens an approval dialog depending
 * on the source class. Session and bookmark work runs on background threads and reports through
 * onRunnableComplete. swapWebView switches views and then calls onPageFinished so the title and
 * navigation buttons follow the visible view.
 */
package com.weldanor.potati.security;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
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
import com.weldanor.potati.security.client.ChildPortalViewClient;
import com.weldanor.potati.security.client.ChildWebViewClient;
import com.weldanor.potati.security.data.model.BookmarkVO;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.listener.IWebViewClientListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.ChildWebManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ProxyManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.receiver.EventReceiver;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.runnable.session.SessionRunnable;
import com.weldanor.potati.security.runnable.session.child.BookmarkChildSubmissionRunnable;
import com.weldanor.potati.security.util.url.URLSecureUtil;

public class ChildWebActivity extends WebActivity implements IWebViewClientListener, IRunnableListener{

	/**
	 * Not a URL itself: when passed as the value of EXTRA_URL, onPostCreate loads the portal home
	 * instead of treating it as an address.
	 */
	public static final String EXTRA_URL_HOME = "com.weldanor.potati.security.child.web.extra.HOME";
	public static final String EXTRA_URL = "com.weldanor.potati.security.child.web.extra.URL";

	// The child using the browser
	public static final String EXTRA_CHILD = "com.weldanor.potati.security.child.web.extra.CHILD";

	/**
	 * Keys for the portal view's saved WebView state and for whether the portal was the visible
	 * view; both are written in onSaveInstanceState and read in onCreate and onPostCreate.
	 */
	private static final String BUNDLE_PORTAL_VIEW = "portalView";
	private static final String BUNDLE_PORTAL_VISIBLE = "currentView";

	// Current Child in session... Used to communicate with Server
	private ChildUserVO child;

	/**
	 * Set whenever a load is blocked; cleared for allowed and portal sources, handed to
	 * LoginActivity when approval is requested, and cleared after any click in the URL dialog.
	 */
	private String pendingPreventedUrl;

	/**
	 * Non-null only while a bookmark submission runs; back presses and long presses are ignored
	 * until onRunnableComplete dismisses it and sets it back to null.
	 */
	private ProgressDialog progressDialog;
	private EditText omnibar;
	private ImageButton homeBtn, backwardBtn, forwardBtn;

	// The Child's portal view
	private WebView portalView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Check if the Child was set in a previous Activity
		if (getIntent().hasExtra(EXTRA_CHILD)) {
			// Without this extra the child stays null and the activity finishes right after the
			// base setup.
			this.child = getIntent().getParcelableExtra(EXTRA_CHILD);
		}

		setContentView(R.layout.activity_child_web);
		super.onCreate(savedInstanceState);
		
		// Calling finish() inside onCreate skips the rest of the lifecycle, so onPostCreate never
		// runs with a null child.
		if (this.child == null) {
			finish();
		} else {
			// Initialize web content & house keeping...
			ChildWebManager.getInstance(getApplicationContext(), child);
			// Stored globally because loadYouTubeUrl and onPageFinished read the child back from
			// ApplicationManager rather than from this field.
			ApplicationManager.setChild(this.child);

			// Initializing web view...
			// The custom web view client lets us inspect the page or take action before it is loaded. 
			webView.setWebViewClient(new ChildWebViewClient(this));

			// Initialize Child's portal view...
			this.portalView = (WebView) findViewById(R.id.webView_portal);
			// Goes through the override below, so the portal also gets the transparent background.
			setupWebView(this.portalView);

			// webChromeClient is the base class field, so both views share one chrome client.
			this.portalView.setWebChromeClient(this.webChromeClient);
			this.portalView.setWebViewClient(new ChildPortalViewClient(this));

			// Setup zoom controls
			this.portalView.getSettings().setBuiltInZoomControls(false);

			// Restoring states
			if(savedInstanceState != null && savedInstanceState.getBundle(BUNDLE_PORTAL_VIEW) != null)
				this.portalView.restoreState(savedInstanceState.getBundle(BUNDLE_PORTAL_VIEW));

			// Broadcast limited to this app's package so only its own receiver starts the service
			// for this child and the browser software name.
			Intent intent = new Intent(EventReceiver.ACTION_SERVICE_START);
			intent.putExtra(EventReceiver.EXTRA_CHILD, this.child);
			intent.putExtra(EventReceiver.EXTRA_SOFTWARE, getString(R.string.app_software_browser));
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	}

	@Override
	protected void setupWebView(WebView wv) {
		super.setupWebView(wv);
		// Applies to every view set up through this method, the browser view included if the base
		// class uses it.
		wv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Picks the first page in priority order: the last content the user added, then the
		// EXTRA_URL extra, then restored state. With saved state, a stored visibility flag of
		// false shows the browser view; a missing flag counts as true, so the portal is shown; no
		// saved state at all goes home.
		String url = ChildWebManager.getInstance(getApplicationContext(), child).getLastUserContentAdded();
		// Load the last content added by the user, if any
		if(!TextUtils.isEmpty(url)) {
			loadUrlSecure(url);
		} else if(getIntent().hasExtra(EXTRA_URL)) {
			if(EXTRA_URL_HOME.equals(getIntent().getStringExtra(EXTRA_URL))) {
				loadDefaultUrl();
			} else {
				computeUrlRequest(getIntent().getStringExtra(EXTRA_URL));
			}
		} else if(savedInstanceState != null && !savedInstanceState.getBoolean(BUNDLE_PORTAL_VISIBLE, true)) {
			swapWebView(false);
		} else {
			if(savedInstanceState == null) {
				goHome();
			} else {
				swapWebView(true);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the portal view's state and visibility are written here; onPostCreate uses the flag
		// to pick which view to show again.
		super.onSaveInstanceState(outState);
		Bundle state = new Bundle();
		this.portalView.saveState(state);
		outState.putBoolean(BUNDLE_PORTAL_VISIBLE, this.portalView.getVisibility() == View.VISIBLE);
		outState.putBundle(BUNDLE_PORTAL_VIEW, state);
	}

	/**
	 * Replaces the standard action bar content with a custom view holding the omnibar and the
	 * home, back and forward buttons, which all share clickListener; these fields are null until
	 * this runs.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void setupActionBar() { 
		// Initializing action bar...
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);

		View view = getLayoutInflater().inflate(R.layout.fragment_actionbar_child_web, null);

		this.omnibar = (EditText) view.findViewById(R.id.omnibar_view);
		this.omnibar.setOnEditorActionListener(editorListener);

		this.homeBtn = (ImageButton) view.findViewById(R.id.home);
		this.homeBtn.setOnClickListener(clickListener);

		this.backwardBtn = (ImageButton) view.findViewById(R.id.backward);
		this.backwardBtn.setOnClickListener(clickListener);

		this.forwardBtn = (ImageButton) view.findViewById(R.id.foreward);
		this.forwardBtn.setOnClickListener(clickListener);

		getActionBar().setCustomView(view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.child_web, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value = false;
		// Gives focus back to the browser view before any item runs, so the omnibar does not keep
		// it.
		if (this.webView != null)
			this.webView.requestFocus();

		switch (item.getItemId()) {
		case android.R.id.home:
			goHome();
			value = true;
			break;
		case R.id.action_child_web_bookmark:
			// Bookmarks are only offered from the browser view; on the portal a toast explains
			// this and the item is passed to the base class.
			if (getCurrentWebView() == null) {
				Log.e(getClass().getSimpleName(), "getCurrentWebView: null");
			} else if (getCurrentWebView().getId() == this.webView.getId()) {
				// An empty page title is replaced by a localized "untitled" string, which is then
				// put into the {value} slot of the dialog message.
				String title = TextUtils.isEmpty(getCurrentWebView().getTitle()) ?
						getString(R.string.dialog_child_web_bookmark_untitled) :
							getCurrentWebView().getTitle();

				AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setTitle(R.string.dialog_child_web_bookmark_title);
				alert.setIcon(R.drawable.ic_bookmark);
				alert.setMessage(getString(R.string.dialog_child_web_bookmark_message).replace("{value}", title));
				alert.setButton(DialogInterface.BUTTON_POSITIVE, 
						getString(R.string.dialog_child_web_bookmark_submit), this.dialogBookmarkClickListener);
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, 
						getString(R.string.dialog_child_web_bookmark_cancel), this.dialogBookmarkClickListener);
				alert.show();
				value = true;
			} else {
				ToastManager.makeText(getApplicationContext(), R.string.toast_child_web_error_bookmark_portal, Toast.LENGTH_SHORT).show();
				value = super.onOptionsItemSelected(item);
			}
			break;
		// Hides the keyboard before closing so it does not stay on screen after the activity ends.
		case R.id.action_child_web_close:
			hideSoftKeyboard(this.omnibar);
			finish();
			value = true;
			break;
		default:
			value = super.onOptionsItemSelected(item);
		}
		return value;
	}

	/**
	 * 
	 * Get the currently visible WebView
	 * 
	 * @return Visible WebView
	 */
	@Override
	public WebView getCurrentWebView() {
		// Picks the portal whenever it is visible, including while it is fading in or out, and
		// otherwise falls back to the base class view.
		return (this.portalView != null && this.portalView.getVisibility() == View.VISIBLE) ? this.portalView : super.getCurrentWebView();
	}

	@Override
	public void onBackPressed() {
		hideSoftKeyboard(this.omnibar);

		// While a bookmark is being submitted, back is swallowed completely. Otherwise it goes
		// back in history; at the start of the browser view's history it goes home, and at the
		// start of the portal's history nothing happens, because the base method that would close
		// the activity is never called.
		if (this.progressDialog == null) {
			if (getCurrentWebView() != null && getCurrentWebView().canGoBack()) {
				getCurrentWebView().goBack();
			} else if (getCurrentWebView() != null && getCurrentWebView().getId() == this.webView.getId()) {
				goHome();
			}
		}
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Returning false while the progress dialog is up blocks long-press handling for the
		// duration of the submission.
		if(this.progressDialog != null)
			return false;
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	protected void loadDefaultUrl() {
		// With no session id, a SessionRunnable logs in on a new thread, and on success
		// onRunnableComplete calls this method again. The portal is reloaded only when its URL
		// differs from the default, so returning home keeps the page already loaded.
		if(DeviceManager.isOnline(getApplicationContext())) {
			if (TextUtils.isEmpty(ProxyManager.getSessionId())) {
				new Thread(new SessionRunnable(this, ApplicationManager.getLogin())).start();
			} else {
				if (TextUtils.isEmpty(this.portalView.getUrl()) || !getDefaultUrl().equals(this.portalView.getUrl())) {
					this.portalView.loadUrl(getDefaultUrl());
				}
				this.portalView.requestFocus();
				swapWebView(true);
			}
		} else {
			ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet, Toast.LENGTH_LONG).show();
		}
	}

	private String getDefaultUrl() {
		// The portal address is built per child by ProxyManager and compared against the portal's
		// current and original URLs in several places.
		return ProxyManager.getChildPortalUrl(child);
	}
	
	@Override
	protected void computeUrlRequest(String url) {
		// Routes decoded input in this order: a Potati URL is converted and loaded in the browser
		// view; anything starting with the portal domain shows the default portal URL, so the
		// typed path is dropped; text that is neither a valid URL nor a web-URL pattern, such as a
		// single word, becomes a child search in the portal; everything else gets a scheme from
		// URLUtil.guessUrl and loads into whichever view is current.
		String webUrl = URLSecureUtil.urlDecode(url);
		
		// Case: Potati Secured Url
		if(URLSecureUtil.isPotatiUrl(webUrl)) {
			loadUrlSecure(URLSecureUtil.urlFromPotati(getApplicationContext(), webUrl));
		}
		// Case: Potati Portal Web Page
		else if(webUrl.startsWith(ProxyManager.getPortalDomain())) {
			if (!getDefaultUrl().equals(this.portalView.getUrl())) {
				this.portalView.loadUrl(getDefaultUrl());
			}
			this.portalView.requestFocus();
			swapWebView(true);
		}
		// Case: Web Search
		else if(!URLUtil.isValidUrl(webUrl) && !Patterns.WEB_URL.matcher(webUrl).matches()) {
			this.portalView.loadUrl(ProxyManager.getChildSearchUrl(child, webUrl));
			this.portalView.requestFocus();
			swapWebView(true);
		}
		// Case: Website Url
		else {
			loadUrl(URLUtil.guessUrl(webUrl));
		}
	}

	/**
	 * Adds the URL to the secured list and loads it in the browser view,
	 * or hands YouTube videos to the YouTube activity.
	 * 
	 * @param url : Secured Url we trust
	 */
	private void loadUrlSecure(String url) {
		// The URL is added to ChildWebManager's secured list before any load, including when it is
		// handed off to YouTube.
		if(DeviceManager.isOnline(getApplicationContext())) {
			// Adding URL to secure list
			ChildWebManager.getInstance().addSecuredUrl(url);
			
			// Check if it's a video youtube URL, it will handle it directly on the application
			if(URLSecureUtil.isVideoYoutubeUrl(url) && getResources().getBoolean(R.bool.yt_enable)) {
				loadYouTubeUrl(url);
			} else if (!url.equals(this.webView.getUrl())) {
				// An old page is cleared and replaced by about:blank before the new load, and
				// onReceivedTitle skips about:blank so the omnibar is not updated with it.
				if (!TextUtils.isEmpty(this.webView.getUrl())) {
					this.webView.clearView();
					this.webView.loadUrl("about:blank");
				}
				this.webView.loadUrl(url);
				this.webView.requestFocus();
				swapWebView(false);
			} else {
				// The page is already loaded in the browser view: only show it.
				swapWebView(false);
			}
		} else {
			ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet, Toast.LENGTH_LONG).show();
		}
	}
	
	private void loadUrl(String url) {
		if(DeviceManager.isOnline(getApplicationContext())) {
			// Check if it's a video youtube URL, it will handle it directly on the application
			if(URLSecureUtil.isVideoYoutubeUrl(url) && getResources().getBoolean(R.bool.yt_enable)) {
				loadYouTubeUrl(url);
			} else if (!url.equals(getCurrentWebView().getUrl())) {
				getCurrentWebView().loadUrl(url);
			}
			getCurrentWebView().requestFocus();
		} else {
			ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet, Toast.LENGTH_LONG).show();
		}
	}

	private void loadYouTubeUrl(String url) {
		// The child comes from ApplicationManager, set in onCreate, not from the field.
		Intent intent = new Intent(ChildWebActivity.this, ChildYoutubeActivity.class);
		intent.putExtra(ChildYoutubeActivity.EXTRA_CHILD, ApplicationManager.getChild());
		intent.putExtra(ChildYoutubeActivity.EXTRA_URL, url);
		startActivity(intent);
	}

	//****************************************************************
	// Listeners
	//****************************************************************
	private DialogInterface.OnClickListener dialogUrlClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which){
			// Handles both the unknown-URL dialog and the forbidden dialog. The positive button,
			// which only the unknown dialog has, opens LoginActivity with the blocked URL and the
			// child so a parent can act on it.
			dialog.dismiss();

			if (getCurrentWebView() == null) {
				goHome();
			} else {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(ChildWebActivity.this.getApplicationContext(), LoginActivity.class);
					intent.putExtra("com.weldanor.potati.security.login.extra.ACTION", LoginActivity.REQUEST_LOGIN_FOR_ACCOUNT_USER_WEB);
					intent.putExtra("com.weldanor.potati.security.browser.extra.URL", pendingPreventedUrl);
					intent.putExtra(AccountUserWebActivity.EXTRA_CHILD, child);
					startActivity(intent);
					break;
				default:
					// After a refusal the title is refreshed, and if the visible view has no page
					// or only an about: URL, it goes back one step or home so the child is not
					// left on a blank screen.
					onReceivedTitle(getCurrentWebView(), getCurrentWebView().getTitle());

					if (TextUtils.isEmpty(getCurrentWebView().getUrl()) || URLUtil.isAboutUrl(getCurrentWebView().getUrl())) {
						if (getCurrentWebView().canGoBack()) {
							getCurrentWebView().goBack();
						} else {
							goHome();
						}
					}
				}
			}
			// Runs after every button; the intent above already holds the URL, so clearing it here
			// does not affect the login request.
			pendingPreventedUrl = null;
		}
	};

	private DialogInterface.OnClickListener dialogBookmarkClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which){
			dialog.dismiss();
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				BookmarkVO bookmark = new BookmarkVO();
				// Bookmark fields come from the current view, which is the browser view because
				// the dialog only opens there; an empty title falls back to the URL's domain.
				bookmark.activityId = 2;
				bookmark.childId = child.id;
				bookmark.url = getCurrentWebView().getUrl();
				bookmark.title = TextUtils.isEmpty(webView.getTitle()) ?
						URLSecureUtil.getDomain(getCurrentWebView().getUrl()) :
							getCurrentWebView().getTitle();
						onAddBookmark(bookmark);
						break;
			default:
				break;
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// All three buttons need a connection; offline only a toast is shown, but focus still
			// goes back to the visible view.
			if(DeviceManager.isOnline(getApplicationContext())) {
				if (getCurrentWebView() == null) {
					goHome();
				} else {
					switch (view.getId()) {
					case R.id.home:
						goHome();
						break;
					case R.id.backward:
						if (getCurrentWebView().canGoBack()) {
							getCurrentWebView().goBack();
						} else if (getCurrentWebView().getId() == webView.getId()) {
							goHome();
						}
						break;
					case R.id.foreward:
						if (getCurrentWebView().canGoForward()) {
							getCurrentWebView().goForward();
						} else if (getCurrentWebView().getId() == portalView.getId() && !TextUtils.isEmpty(webView.getUrl())) {
							swapWebView(false);
						}
						break;
					default:
						break;
					}
				}
			} else {
				ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet, Toast.LENGTH_LONG).show();
			}
			setWebViewFocus();
		}
	};

	private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
			view.clearFocus();

			// Accepts the search action id, IME_NULL (the Enter key) and IME_ACTION_DONE. Empty
			// text returns false, so the event is not consumed.
			if (actionId == R.id.search || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
				hideSoftKeyboard(view);
				if (view.getText().length() > 0) {
					computeUrlRequest(view.getText().toString());
					return true;
				}
			}
			return false;
		}
	};

	//****************************************************************
	// web view listener
	//****************************************************************
	@Override
	public void onReceivedTitle(WebView view, String title) {
		// Views with no URL or on about:blank are ignored, so the placeholder page used between
		// loads never shows up in the omnibar or title.
		if (TextUtils.isEmpty(view.getUrl()) || view.getUrl().equals("about:blank"))
			return;

		if (view.getId() == this.portalView.getId()) {
			this.omnibar.setText(null);

			// On the portal the omnibar is emptied, and a missing title or one that looks like an
			// address is replaced by the home greeting with the child's first name in the {value}
			// slot.
			if(TextUtils.isEmpty(title) || 
					URLUtil.isValidUrl(title) || Patterns.WEB_URL.matcher(title).matches()) {
				super.onReceivedTitle(view, 
						getString(R.string.title_activity_child_web_home).replace("{value}", child.firstname));
			} else {
				super.onReceivedTitle(view, title);
			}
		} else {
			// On the browser view the omnibar shows the URL as text, as built by
			// URLSecureUtil.stringFromUrl.
			this.omnibar.setText(URLSecureUtil.stringFromUrl(view.getUrl()));
			super.onReceivedTitle(view, title);

		}
		view.requestFocus();
	}

	@Override
	protected void setWebViewFocus() {
		// Mirrors getCurrentWebView so focus goes to the view the user sees.
		if(this.portalView != null && this.portalView.getVisibility() == View.VISIBLE)
			this.portalView.requestFocus();
		else {
			super.setWebViewFocus();
		}
	}

	@Override
	public void onPageFinished(String url) {
		// The url argument is not used; swapWebView calls this with null just to refresh the title
		// and navigation buttons.
		if (getCurrentWebView() != null)
			onReceivedTitle(getCurrentWebView(), getCurrentWebView().getTitle());

		if(getCurrentWebView().getId() == this.portalView.getId()) {
			// Clearing history when the portal sits on its default page makes that page the start
			// of the portal's history, so back cannot go behind home.
			if (getDefaultUrl().equals(this.portalView.getOriginalUrl())) {
				this.portalView.clearHistory();
			}

			// Params queued by addDefaultDomainParam, for example after a bookmark, are loaded
			// once into the portal with {childId} replaced by the child's id, then the queue is
			// reset so the next finished page does not load them again.
			if (!ChildWebManager.getInstance().getDefaultDomainParams().isEmpty()) {
				for (String param : ChildWebManager.getInstance().getDefaultDomainParams()) {
					param = param.replace("{childId}", String.valueOf(ApplicationManager.getChildId()));
					// Direct loading without adding the URL to the secured list
					this.portalView.loadUrl(param);
				}

				ChildWebManager.getInstance().resetDefaultDomainParam();
			}
		}

		// Runs on every finished page, view switch and error, so the buttons follow the visible
		// view's history.
		updateNavigationBar();
	}
	
	@Override
	public void onOverrideUrlLoading(String url) {
		if(getCurrentWebView() != null)
			onReceivedTitle(getCurrentWebView(), getCurrentWebView().getTitle());
		
		setWebViewFocus();
	}

	@Override
	public void onPreventUrlLoading(String url, int source) {
		// Stored first so the analytics events below can log it.
		this.pendingPreventedUrl = url;
		setWebViewFocus();
		// CONTENT and AUTHORIZED load in the browser view through loadUrlSecure, and PORTAL loads
		// in the portal view. UNKNOWN asks for approval with submit and cancel buttons, and any
		// other source shows the forbidden dialog with only a cancel button. Both dialogs use
		// dialogUrlClickListener and log a browser event labelled with the URL and valued with the
		// child id.
		switch (source) {
		// Allowed: load in the browser view
		case ChildWebManager.CONTENT:
		case ChildWebManager.AUTHORIZED:
			this.pendingPreventedUrl = null;
			loadUrlSecure(url);
			break;
		// Portal page: load in the portal view
		case ChildWebManager.PORTAL:
			this.pendingPreventedUrl = null;
			if (!url.equals(this.portalView.getUrl()))
				this.portalView.loadUrl(url);
			swapWebView(true);
			break;
		// Unknown URL: ask for a parent's approval
		case ChildWebManager.UNKNOWN:
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.send(MapBuilder
			  .createEvent("browser", // Event category (required) 
			               "unknown", // Event action (required)
			               pendingPreventedUrl, // Event label
			               Long.valueOf(this.child.id))            // Event value
			  .build());
			
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle(R.string.dialog_child_web_unknown_title);
			alert.setIcon(R.drawable.ic_warning);
			alert.setMessage(getString(R.string.dialog_child_web_unknown_message));
			alert.setButton(DialogInterface.BUTTON_POSITIVE, 
					getString(R.string.dialog_child_web_unknown_submit), dialogUrlClickListener);
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, 
					getString(R.string.dialog_child_web_unknown_cancel), dialogUrlClickListener);
			alert.show();
			break;
		default:
			EasyTracker easyTrackerDefault = EasyTracker.getInstance(this);
			easyTrackerDefault.send(MapBuilder
			  .createEvent("browser", // Event category (required) 
			               "forbidden", // Event action (required)
			               pendingPreventedUrl, // Event label
			               Long.valueOf(this.child.id))            // Event value
			  .build());
			
			AlertDialog forbiddenAlert = new AlertDialog.Builder(this).create();
			forbiddenAlert.setTitle(R.string.dialog_child_web_forbidden_title);
			forbiddenAlert.setIcon(R.drawable.ic_forbidden);
			forbiddenAlert.setMessage(getString(R.string.dialog_child_web_forbidden_message));
			forbiddenAlert.setButton(DialogInterface.BUTTON_NEGATIVE, 
					getString(R.string.dialog_child_web_forbidden_cancel), dialogUrlClickListener);
			forbiddenAlert.show();
		}
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
		// The buttons and title are refreshed first so they reflect the failed view; the toast
		// then tells a lost connection apart from a failing address.
		updateNavigationBar();
		if (getCurrentWebView() != null)
			onReceivedTitle(getCurrentWebView(), getCurrentWebView().getTitle());

		if (!DeviceManager.isOnline(getApplicationContext())) {
			ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet, Toast.LENGTH_LONG).show();
		} else {
			ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet_url, Toast.LENGTH_LONG).show();
		}
	}

	private void onAddBookmark(BookmarkVO bookmark) {
		// Shows an indeterminate progress dialog, which also blocks back and long-press handling,
		// then posts the bookmark on a new thread; onRunnableComplete dismisses the dialog when it
		// finishes.
		this.progressDialog = ProgressDialog.show(this,
				getString(R.string.progress_child_web_title), 
				getString(R.string.progress_child_web_bookmark), true);

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder
		  .createEvent("browser", // Event category (required) 
		               "bookmark", // Event action (required)
		               bookmark.url, // Event label
		               Long.valueOf(this.child.id))            // Event value
		  .build());
		
		new Thread(new BookmarkChildSubmissionRunnable(this, bookmark)).start();
	}

	//****************************************************************
	// Utility member Methods
	//****************************************************************
	private void goHome() {
		// A hidden portal is just shown again without reloading; a portal that is already visible
		// goes through loadDefaultUrl, which reloads only if it moved away from the default page.
		if (this.portalView.getVisibility() == View.GONE) {
			swapWebView(true);
		} else {
			loadDefaultUrl();
		}
	}

	private void updateNavigationBar() {
		if (getCurrentWebView() != null) {
			// Back stays enabled on the browser view because back there falls back to home; on the
			// portal it needs history. Forward is enabled with forward history, or on the portal
			// when the browser view holds a page to switch back to.
			this.backwardBtn.setEnabled(getCurrentWebView().getId() == this.webView.getId() || getCurrentWebView().canGoBack());
			this.forwardBtn.setEnabled(getCurrentWebView().canGoForward() || (getCurrentWebView().getId() != this.webView.getId() && !TextUtils.isEmpty(this.webView.getUrl())));
		}
	}

	@Override
	public void onRunnableComplete(AbstractRunnable runnable, boolean isSuccessful, int responseCode) {
		if (runnable instanceof BookmarkChildSubmissionRunnable) {
			// Any bookmark result dismisses the progress dialog and clears the field, which
			// unblocks back and long presses.
			this.progressDialog.dismiss();
			this.progressDialog = null;

			if (isSuccessful) {
				// Queue the home param to be loaded on the portal
				ChildWebManager.getInstance().addDefaultDomainParam(getResources().getStringArray(R.array.app_child_home_params)[0]);
				ToastManager.makeText(getApplicationContext(), R.string.toast_child_web_success_bookmark, Toast.LENGTH_LONG).show();
			} else {
				switch(responseCode) {
				case AbstractRunnable.OFFLINE:
					ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet, Toast.LENGTH_LONG).show();
					break;
				case AbstractRunnable.PARAMS:
				case AbstractRunnable.DB:
					Log.e(getClass().getSimpleName(), "BookmarkChildSubmission: " + responseCode);
					ToastManager.makeText(getApplicationContext(), R.string.toast_child_web_error_bookmark, Toast.LENGTH_LONG).show();
					break;
				case BookmarkChildSubmissionRunnable.EXISTS:
					ChildWebManager.getInstance().addDefaultDomainParam(getResources().getStringArray(R.array.app_child_home_params)[0]);
					ToastManager.makeText(getApplicationContext(), R.string.toast_child_web_error_bookmark_exists, Toast.LENGTH_LONG).show();
					break;
				case BookmarkChildSubmissionRunnable.JSON_IMAGE:
					ToastManager.makeText(getApplicationContext(), R.string.toast_child_web_error_bookmark_image, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		} else if (runnable instanceof SessionRunnable) {
			// A successful login goes back through loadDefaultUrl to load the portal. Any failure,
			// whatever its code, closes the browser after the matching toast, if there is one.
			if (isSuccessful) {
				loadDefaultUrl();
			} else {
				switch(responseCode) {
				case AbstractRunnable.OFFLINE:
					ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet, Toast.LENGTH_LONG).show();
					break;
				case AbstractRunnable.PARAMS:
				case AbstractRunnable.DB:
					ToastManager.makeText(getApplicationContext(), R.string.toast_error_login, Toast.LENGTH_LONG).show();
				default:
					break;
				}
				finish();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void swapWebView(final boolean portalViewActive) {
		boolean alreadyShown;
		if (portalViewActive) {
			alreadyShown = this.portalView.getVisibility() == View.VISIBLE;
			this.omnibar.setText(null);
		} else {
			alreadyShown = this.webView.getVisibility() == View.VISIBLE;
		}
		
		// Switches at once when the target view is already visible, when both views have the same
		// visibility, or when the device is below HONEYCOMB_MR2. Otherwise it cross-fades. For
		// example, going from a visible portal to a gone browser view on a newer device fades.
		if (alreadyShown || this.portalView.getVisibility() == this.webView.getVisibility() || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			this.portalView.setVisibility(portalViewActive ? View.VISIBLE : View.GONE);
			this.webView.setVisibility(portalViewActive ? View.GONE : View.VISIBLE);
			if(portalViewActive) {
				this.portalView.resumeTimers();
				this.portalView.onResume();
			} else {
				this.webView.resumeTimers();
				this.webView.onResume();
			}
			// Refreshes title and navigation buttons immediately, since no animation end will do
			// it.
			onPageFinished(null);
		} else {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			if(portalViewActive) {
				// WebView timers are paused and resumed for all web views in the process, so the
				// resume in the animation end callback turns them back on for both views.
				this.webView.pauseTimers();
				this.webView.onPause();
			} else {
				this.portalView.pauseTimers();
				this.portalView.onPause();
			}
			// Both views are made visible so they can cross-fade; the losing view is set to GONE
			// only when its fade ends, and until then getCurrentWebView may still return the
			// portal.
			this.portalView.setVisibility(View.VISIBLE);
			this.portalView.animate()
			.setDuration(shortAnimTime)
			.alpha(portalViewActive ? 1f : 0f)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					portalView.setVisibility(portalViewActive ? View.VISIBLE : View.GONE);
				}
			});
			this.webView.setVisibility(View.VISIBLE);
			this.webView.animate()
			.setDuration(shortAnimTime)
			.alpha(portalViewActive ? 0f : 1f)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					webView.setVisibility(portalViewActive ? View.GONE : View.VISIBLE);
					// Runs only once the browser view's fade ends, so the title and buttons are
					// updated for the final view, and the winning view's timers resume only after
					// the switch.
					onPageFinished(null);
					if(portalViewActive) {
						portalView.resumeTimers();
						portalView.onResume();
					} else {
						webView.resumeTimers();
						webView.onResume();
					}
				}
			});
		}
	}

}
