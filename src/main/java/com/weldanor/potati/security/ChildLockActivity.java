/*
 * Shows a lock screen for a child and always leads back to ChildHomeActivity. It reads the child
 * and an optional component from the intent, registers the child and broadcasts the same session
 * reset as the home screen. A back button is offered only for an installed component of another
 * app; it reopens that component after returning home. The home button, the action bar avatar and
 * the close item all call onBackPressed, which starts ChildHomeActivity with the child and
 * finishes this screen.
 */
package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.weldanor.potati.security.activity.LoadingFragmentActivity;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.receiver.EventReceiver;
import com.weldanor.potati.security.util.preference.PrefBackgroundUtil;

public class ChildLockActivity extends LoadingFragmentActivity {

	/**
	 * Same string as ChildHomeActivity.EXTRA_CHILD, so one child extra works for both screens.
	 */
	public static final String EXTRA_CHILD = "com.weldanor.potati.security.child.extra.CHILD";
	/**
	 * A ComponentName parcelable naming the app the back button can reopen.
	 */
	public static final String EXTRA_COMPONENT_NAME = "com.weldanor.potati.security.child.extra.COMPONENT.NAME";
	
	private ChildUserVO child;
	private ComponentName componentName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setting the content view
		setContentView(R.layout.activity_child_lock);
		if (getIntent().hasExtra(EXTRA_CHILD)) {
			child = (ChildUserVO) getIntent().getParcelableExtra(EXTRA_CHILD);
		}
		if (getIntent().hasExtra(EXTRA_COMPONENT_NAME)) {
			componentName = (ComponentName) getIntent().getParcelableExtra(EXTRA_COMPONENT_NAME);
		}
		// Without a child nothing is built and the screen closes.
		if (child == null || !(child instanceof ChildUserVO)) {
			finish();
		} else {
			
			ApplicationInfo appInfo = null;
			if (componentName != null) {
				try {
					// A package that is not installed leaves appInfo null, which hides the back
					// button below.
					appInfo = getPackageManager().getApplicationInfo(componentName.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			Button backBtn = (Button) findViewById(R.id.child_lock_back);
			// The button is hidden when no component was given, its package is not installed, or
			// it belongs to this app.
			if (componentName == null 
					|| appInfo == null
					|| (componentName.getPackageName().equals(getApplicationInfo().packageName))) {
				backBtn.setVisibility(View.GONE);
			} else {
				backBtn.setOnClickListener(clickListener);
				backBtn.setCompoundDrawablesWithIntrinsicBounds(appInfo.loadIcon(getPackageManager()), null, null, null);
				
				String label = getString(R.string.action_child_lock_back);
				// The app label replaces {value} in the button text, and the app icon is drawn
				// beside it.
				label = label.replace("{value}", appInfo.loadLabel(getPackageManager()));
				backBtn.setText(label);
			}
			
			ApplicationManager.setChild(child);

			// reset session
			Intent i = new Intent(EventReceiver.ACTION_SERVICE_START);
			i.putExtra(EventReceiver.EXTRA_CHILD, child);
			i.putExtra(EventReceiver.EXTRA_SOFTWARE_RESET, true);
			i.setPackage(getPackageName());
			// Restricted to this app's own receivers; the child and reset flag restart the
			// session.
			sendBroadcast(i);
			
			setupActionBar();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		setupBackgroundColor();
		
		if (contentView != null) {
			setupUI(contentView);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.child_lock, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.action_child_lock_close:
			// Up and close both route through onBackPressed, so every exit goes to the home
			// screen.
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// The home screen is started and this screen finished every time, so back never returns to
		// the previous screen.
		Intent intent = new Intent(this, ChildHomeActivity.class);
		intent.putExtra(ChildHomeActivity.EXTRA_CHILD, child);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setupBackgroundColor() {
		int color = PrefBackgroundUtil.getBackgroundColor(getApplicationContext(), child, getResources().getColor(R.color.bluePotati));
		getWindow().getDecorView().setBackgroundColor(color);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupActionBar() {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getActionBar() != null) {

			int icon = child.gender > 1 ? R.drawable.ic_avatar_female : R.drawable.ic_avatar_male;
			if (child.avatar != null && child.avatar.id > 0) {
				String name = getResources().getStringArray(R.array.avatars_heads)[child.avatar.id];
				if (!TextUtils.isEmpty(name)) {
					icon = getResources().getIdentifier(name, "drawable", getPackageName());
				}
			}
			
			// This layout button is only wired when the API is at least 14 and an action bar
			// exists.
			Button homeBtn = (Button) findViewById(R.id.child_lock_home);
			homeBtn.setOnClickListener(clickListener);
			homeBtn.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayShowCustomEnabled(true);
			
			// Reuses the home screen's action bar layout, so its avatar button gets the same look
			// with a different action.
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
			case R.id.child_lock_home:
				onBackPressed();
				break;
			case R.id.child_lock_back:
				if (componentName == null) {
					onBackPressed();
				} else {
					// Home is started first and the component second, so the chosen app is
					// launched after the home screen.
					onBackPressed();
					Intent intent = new Intent();
					intent.setClassName(componentName.getPackageName(), componentName.getClassName());
					startActivity(intent);
				}
				break;
			}				
		}
	};


	@Override
	protected void onResume() {
		super.onResume();
		// No load runs here, so the progress indicator is hidden on every resume.
		showProgress(false);
	}
}
