/*
 * Shows a child's home screen: it reads the child from the launching intent and registers it with
 * ApplicationManager. It broadcasts a session reset, builds an avatar action bar and loads the
 * child's package list in the background into a grid. Grid taps open the profile or web screen
 * inside this app, or route any other component through GatewayActivity. When time control is on,
 * a handler reposts a runnable every second to update the remaining time shown on the first menu
 * item. The static task fields are checked across callbacks so progress is hidden once neither
 * load is pending.
 */
package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.weldanor.potati.security.activity.LoadingFragmentActivity;
import com.weldanor.potati.security.adapter.array.ChildHomeAdapter;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.PackageVO;
import com.weldanor.potati.security.fragment.dialog.BrowserLockDialogFragment;
import com.weldanor.potati.security.fragment.dialog.TimeControlDialogFragment;
import com.weldanor.potati.security.listener.IAsyncTaskListener;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.listener.IDialogListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.receiver.EventReceiver;
import com.weldanor.potati.security.task.data.AbstractDataAsyncTask;
import com.weldanor.potati.security.task.data.AccountDataAsyncTask;
import com.weldanor.potati.security.task.offline.PackageListAsyncTask;
import com.weldanor.potati.security.util.pkg.ComponentUtil;
import com.weldanor.potati.security.util.preference.PrefBackgroundUtil;
import com.weldanor.potati.security.util.preference.PrefTimeControlUtil;

public class ChildHomeActivity extends LoadingFragmentActivity implements IAsyncTaskListener, IDataAsyncTaskListener, IDialogListener {

	/**
	 * Carries the ChildUserVO in the launching intent and in results from ChildAvatarActivity and
	 * ChildProfileActivity; ChildLockActivity uses the same string for its own key.
	 */
	public static final String EXTRA_CHILD = "com.weldanor.potati.security.child.extra.CHILD";

	/**
	 * Milliseconds between countdown ticks, since it is passed to postDelayed.
	 */
	private static final int DELAY_TIME_CONTROL = 1000;
	
	private ChildUserVO child;
	private GridView gridView;
	private ChildHomeAdapter adapter;
	/**
	 * Set only when the time-control menu is inflated; while null the countdown runnable stops
	 * reposting itself.
	 */
	private MenuItem menuItem;
	/**
	 * These handler and task fields are static, so every instance of this activity shares them.
	 * onPause removes the pending countdown and onResume posts it again; onDestroy cancels both
	 * tasks.
	 */
	private static Handler checkTimeControlHandler = new Handler();

	private static PackageListAsyncTask pkgTask;
	/**
	 * Read by onTaskComplete so progress stays visible while this load is still pending.
	 */
	private static AbstractDataAsyncTask dataTask;
	
	public LoadingFragmentActivity self() {
		return this;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) 	{
		super.onCreate(savedInstanceState);

		// Setting the content view
		setContentView(R.layout.activity_child_home);
		// Without the extra, child stays null and the activity finishes without building the
		// screen.
		if (getIntent().hasExtra(EXTRA_CHILD)) {
			child = (ChildUserVO) getIntent().getParcelableExtra(EXTRA_CHILD);
		}
		if (child == null || !(child instanceof ChildUserVO)) {
			Log.e(this.getClass().getSimpleName(), "child is missing");
			finish();
		} else {
			// Registers the child globally before the broadcast and the package load use it.
			ApplicationManager.setChild(child);

			// reset session
			Intent i = new Intent(EventReceiver.ACTION_SERVICE_START);
			i.putExtra(EventReceiver.EXTRA_CHILD, child);
			i.putExtra(EventReceiver.EXTRA_SOFTWARE_RESET, true);
			// setPackage limits delivery to receivers inside this app; the broadcast carries the
			// child and a software-reset flag.
			i.setPackage(getPackageName());
			sendBroadcast(i);

			setupActionBar();

			gridView = (GridView) findViewById(R.id.grid_view);
			gridView.setOnItemClickListener(gridListener);
		}
	}

	@Override
	protected void hideSoftKeyboard(View view) {
		super.hideSoftKeyboard(view);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		setupBackgroundColor();
		
		if (contentView != null) {
			setupUI(contentView);
		}
		
		// The result arrives in onTaskComplete, which clears this static reference and fills the
		// grid.
		pkgTask = new PackageListAsyncTask(this);
		pkgTask.execute(child);
	}
	
	private void setupBackgroundColor() {
		// bluePotati is passed as the default colour argument for this child.
		int color = PrefBackgroundUtil.getBackgroundColor(getApplicationContext(), child, getResources().getColor(R.color.bluePotati));
		getWindow().getDecorView().setBackgroundColor(color);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupActionBar() {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getActionBar() != null) {

			// A gender value above 1 picks the female icon, so 0 or 1 gives the male one.
			int icon = child.gender > 1 ? R.drawable.ic_avatar_female : R.drawable.ic_avatar_male;
			// An avatar id above 0 indexes the avatars_heads array to get a drawable name; id 0
			// keeps the gender icon, and getIdentifier returns 0 for a name with no matching
			// drawable.
			if (child.avatar != null && child.avatar.id > 0) {
				String name = getResources().getStringArray(R.array.avatars_heads)[child.avatar.id];
				if (!TextUtils.isEmpty(name)) {
					icon = getResources().getIdentifier(name, "drawable", getPackageName());
				}
			}

			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayShowCustomEnabled(true);
			
			// The inflated custom view replaces title and home icon; its avatar button shows the
			// first name and opens the avatar editor.
			View view = getLayoutInflater().inflate(R.layout.fragment_actionbar_child_home, null);
			Button btn = (Button) view.findViewById(R.id.avatar);
			btn.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
			btn.setOnClickListener(clickListener);
			btn.setText(child.firstname);
			getActionBar().setCustomView(view);
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.avatar:
				// Editing the avatar needs a network connection; offline the user only gets a
				// toast.
				if (DeviceManager.isOnline(getApplicationContext())) {
					Intent ica = new Intent(getApplicationContext(), ChildAvatarActivity.class);
					ica.putExtra(EXTRA_CHILD, child);
					startActivityForResult(ica, ChildAvatarActivity.REQUEST_AVATAR);
				} else {
					ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
				}
				break;
			}				
		}
	};
	
	private AdapterView.OnItemClickListener gridListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Get package and class name
			PackageVO pkg = (PackageVO) parent.getItemAtPosition(position);
			String pName = pkg.getPackageName();
			String cName = pkg.getClassName();
			// Entries without both a package and a class name cannot be launched, so the tap is
			// ignored.
			if (TextUtils.isEmpty(pName) || TextUtils.isEmpty(cName)) {
				return;
			}
			
			// Logs an analytics event with the entry label and child id before any launch.
			EasyTracker.getInstance(getApplicationContext()).send(
					MapBuilder.createEvent("child", "home", pkg.getLabel(), Long
							.valueOf(child.id)).build());

			Intent intent = new Intent();
			intent.setClassName(pName, cName);

			// Opened for result so an edited child comes back through onActivityResult and the
			// screen is rebuilt.
			if (cName.equals(ChildProfileActivity.class.getName())) {
				intent.putExtra(EXTRA_CHILD, child);
				startActivityForResult(intent, ChildProfileActivity.REQUEST_PROFILE);
			} else if (cName.equals(ChildWebActivity.class.getName())) {

				// When getUserLocked returns 4 the browser lock dialog is shown instead of
				// starting the web screen.
				switch (ApplicationManager.getUserLocked()) {
				case 4:
					EasyTracker.getInstance(getApplicationContext()).send(
							MapBuilder.createEvent("home", "lock", "browser",
									Long.valueOf(child.id)).build());

					BrowserLockDialogFragment alDialog = new BrowserLockDialogFragment();
					alDialog.show(getSupportFragmentManager(), null);
					break;
				default:
					if (intent != null) {
						intent.putExtra(ChildWebActivity.EXTRA_CHILD, child);
						startActivity(intent);
					}
					break;
				}
			} else if (intent != null) {

				// Every other component is not started directly; GatewayActivity receives it as a
				// string plus the child, in a new task.
				String cn = ComponentUtil.componentNameToString(pkg);
				Intent ich = new Intent(getApplicationContext(), GatewayActivity.class);
				ich.putExtra(GatewayActivity.EXTRA_CHILD, child);
				ich.putExtra(GatewayActivity.EXTRA_COMPONENT_NAME, cn);
				ich.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(ich);
			}
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The time-control menu gets a title with the session length in minutes, e.g. 30 replaces
		// {value} with "30", and starts the countdown; otherwise the plain menu is used.
		if (PrefTimeControlUtil.isChildTimeControl(getApplicationContext())) {
			getMenuInflater().inflate(R.menu.child_home_time_control, menu);

			// Display time duration on Menu
			String label = getString(R.string.action_child_home_time_control);
			label = label.replace("{value}", String.valueOf(PrefTimeControlUtil.getChildSessionTimeInMin(getApplicationContext())));

			// Assumes the time-control item is the first item of that menu resource.
			menuItem = menu.getItem(0);
			menuItem.setTitle(label);

			// Check time control
			delayedCheckTimeControl(DELAY_TIME_CONTROL);
			
		} else {
			getMenuInflater().inflate(R.menu.child_home, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_child_home_close:
			askForExit();
			break;
		case R.id.action_child_home_time_control:
			TimeControlDialogFragment tcDialog = new TimeControlDialogFragment();
			// The dialog reports the pressed button back to onDialogClosed.
			tcDialog.setListener(getDialogListener());
			tcDialog.show(getSupportFragmentManager(), null);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case ChildAvatarActivity.REQUEST_AVATAR:
		case ChildProfileActivity.REQUEST_PROFILE:
			// Both requests can return an updated child; the action bar, background and grid are
			// then rebuilt and the package list reloaded with progress shown.
			if (resultCode == RESULT_OK && data != null && data.hasExtra(EXTRA_CHILD) && data.getParcelableExtra(EXTRA_CHILD) instanceof ChildUserVO) {
				child = (ChildUserVO) data.getParcelableExtra(EXTRA_CHILD);
				setupActionBar();
				showProgress(true);
				setupBackgroundColor();
				// Clears the old icons until the new list arrives in onTaskComplete.
				gridView.setAdapter(null);
				
				pkgTask = new PackageListAsyncTask(this);
				pkgTask.execute(child);
			} else if (resultCode == RESULT_OK) {
				setupBackgroundColor();
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (child == null) {
			// With data null this call can at most refresh the background, and only if 11 matches
			// one of the request codes handled there.
			onActivityResult(11, RESULT_OK, null);
			ToastManager.makeText(getApplicationContext(), R.string.toast_child_home_error_child, Toast.LENGTH_LONG).show();
		}
		// The countdown removed in onPause goes on; it ends by itself without the time item.
		delayedCheckTimeControl(DELAY_TIME_CONTROL);
	}

	@Override
	protected void onPause() {
		// clear menu handler
		checkTimeControlHandler.removeCallbacks(checkTimeControlRunnable);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The loads go on while the user is away, and stop only with the screen. When the tasks
		// report cancellation, onTaskCancel and onDataTaskCancel clear these static references.
		if (pkgTask != null) {
			pkgTask.cancel(true);
		}
		if (dataTask != null) {
			dataTask.cancel(true);
		}
		super.onDestroy();
	}
	
	private IDialogListener getDialogListener() {
		return this;
	}
	
	@Override
	public void onDialogClosed(int code) {
		// Neutral opens parent login to edit time control, positive opens it to reset; any other
		// code restarts the countdown at once.
		switch (code) {
		case DialogInterface.BUTTON_NEUTRAL:
			Intent ie = new Intent(getApplicationContext(), LoginActivity.class);
			ie.putExtra("com.weldanor.potati.security.login.extra.ACTION", LoginActivity.REQUEST_LOGIN_FOR_TIME_CONTROL_EDIT);
			startActivity(ie);
			break;
		case DialogInterface.BUTTON_POSITIVE:
			Intent ir = new Intent(getApplicationContext(), LoginActivity.class);
			ir.putExtra("com.weldanor.potati.security.login.extra.ACTION", LoginActivity.REQUEST_LOGIN_FOR_TIME_CONTROL_RESET);
			startActivity(ir);
			break;
		default:
			delayedCheckTimeControl(0);
			break;
		}
	}
	
	private void askForExit() {
		// Check for SharedPreferences: if set, show LoginActivity
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// When logout protection is on, the parent must log in and this screen stays open;
		// otherwise HomeActivity opens directly and this screen finishes.
		if (prefs.contains("children_logout_enabled") && prefs.getBoolean("children_logout_enabled", false)) {
			Intent i = new Intent(getApplicationContext(), LoginActivity.class);
			i.putExtra("com.weldanor.potati.security.login.extra.ACTION", LoginActivity.REQUEST_LOGIN_FOR_HOME);
			i.putExtra(HomeActivity.EXTRA_CHILD, child);
			startActivity(i);
		} else {
			Intent ih = new Intent(getApplicationContext(), HomeActivity.class);
			ih.putExtra(HomeActivity.EXTRA_CHILD, child);
			startActivity(ih);
			finish();
		}
	}

	@Override
	public void onDataTaskComplete(SparseArray<Object> result) {
		// Cleared first so onTaskComplete and the check below see this load as finished.
		dataTask = null;
		
		if (result.size() > 0) {

			// Only the first key in the result is examined.
			switch (result.keyAt(0)) {
			case AccountDataAsyncTask.QUERY_CHILD:
				if (result.valueAt(0) instanceof ChildUserVO) {
					child = (ChildUserVO) result.valueAt(0);
					ApplicationManager.setChild(child);
					setupActionBar();
				} else {
					Log.e(this.getClass().getSimpleName(), "Can't grab child");
					// Returns before the progress check, so progress is left as it is.
					onActivityResult(11, RESULT_OK, null);
					ToastManager.makeText(getApplicationContext(), R.string.toast_child_home_error_child, Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			}
		}
		if (pkgTask == null) {
			showProgress(false);
		}
	}

	@Override
	public void onDataTaskCancel() {
		if (dataTask != null) {
			dataTask = null;
		}
	}

	@Override
	public void onTaskComplete(Object result) {
		pkgTask = null;
		
		// Any other result, including null, leaves the grid unchanged and shows an error toast.
		if (result instanceof PackageVO[]) {
			adapter = new ChildHomeAdapter(this, R.layout.fragment_child_home_grid_content, (PackageVO[]) result);
			gridView.setAdapter(adapter);
		} else {
			// Show Toast with error 
			ToastManager.makeText(getApplicationContext(), R.string.toast_child_home_error_packages, Toast.LENGTH_SHORT).show();
		}
		
		if (dataTask == null) {
			showProgress(false);
		}
	}

	@Override
	public void onTaskCancel() {
		pkgTask = null;
		// Unlike the completion callbacks, a cancel hides progress without checking the other
		// task.
		showProgress(false);
	}

	private Runnable checkTimeControlRunnable = new Runnable() 	{
		@Override
		public void run() {
			// The runnable reposts itself only while time control is on and the menu item exists,
			// so the loop ends when either condition fails.
			if (PrefTimeControlUtil.isChildTimeControl(getApplicationContext()) && menuItem != null) {
				// display new remaining time
				int remaining = PrefTimeControlUtil.getRemainingChildSessionTime(getApplicationContext(), ApplicationManager.getChildSessionTime());
				String label;
				if (remaining < 60) {
					label = getString(R.string.action_child_home_time_control_seconds);
				} else {
					label = getString(R.string.action_child_home_time_control);
					label = label.replace("{value}", String.valueOf(remaining / 60));
				}
				menuItem.setTitle(label);

				delayedCheckTimeControl(DELAY_TIME_CONTROL);
			}
		}
	};
	
	private void delayedCheckTimeControl(int delay) {
		// Removing first keeps at most one pending tick, so repeated calls do not speed up the
		// countdown.
		checkTimeControlHandler.removeCallbacks(checkTimeControlRunnable);
		checkTimeControlHandler.postDelayed(checkTimeControlRunnable, delay);
	}
}
