/*
 * Shows the app-restriction settings for a parent account, either as one simple preference screen
 * or as two header fragments, and fills its application lists from a background package scan. The
 * children passed in the launch intent, the scanned packages and the running task are static, so
 * the nested fragments read the same data the activity loaded. onCreate stores the children,
 * onPostCreate builds the simple screen and starts the scan, and onTaskComplete stores the
 * packages and refreshes the lists. The apps_list selection limits what each per-child list
 * offers, and changes to it or to apps_enabled are handled in onSharedPreferenceChanged.
 */
package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.weldanor.potati.security.activity.AccountSettingsActivity;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.PackageVO;
import com.weldanor.potati.security.listener.IAsyncTaskListener;
import com.weldanor.potati.security.preference.MultiSelectListPreference;
import com.weldanor.potati.security.task.offline.PackageListAsyncTask;
import com.weldanor.potati.security.util.pkg.ComponentUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccountAppsActivity extends AccountSettingsActivity implements IAsyncTaskListener {
	
	/**
	 * Intent extra key for the Parcelable array of children; when the extra is missing the list is
	 * empty and no per-child preferences are built.
	 */
	public final static String EXTRA_CHILDREN = "com.weldanor.potati.security.main.extra.CHILDREN";	
	
	/**
	 * Set in onPostCreate and cleared in onTaskComplete or onTaskCancel, so a non-null value means
	 * a scan is still running and onDestroy must cancel it.
	 */
	private static PackageListAsyncTask task;
	/**
	 * Null until the first scan completes; updateAppsPreferences returns early while it is null.
	 */
	private static PackageVO[] packages;
	/**
	 * Read by setupSimplePreferencesScreen and by ApplicationsPreferenceFragment, so it must be
	 * set in onCreate before either one builds its screen.
	 */
	private static Parcelable[] children;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent().hasExtra(EXTRA_CHILDREN)) {
			children = getIntent().getParcelableArrayExtra(EXTRA_CHILDREN);
		}
		else {
			// An empty array keeps children.length usable by the screen builders and skips the
			// children section.
			children = new ChildUserVO[0];
		}

		setupActionBar();
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getActionBar() != null) {
				getActionBar().setSubtitle(R.string.subtitle_activity_account_apps);
				// Show the Up button in the action bar.
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.account_apps, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {
			// Both the Up button and the close action leave through onBackPressed.
			case android.R.id.home:
			case R.id.action_account_apps_close:
				onBackPressed();
				break;

			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}

		return retVal;
	}

	@Override
	public void onTaskComplete(Object result) {
		// Cleared so onDestroy does not cancel a task that has already finished.
		task = null;
		
		// Any other result, including null, leaves packages and the lists unchanged.
		if (result instanceof PackageVO[]) {
			packages = (PackageVO[]) result;
			updateAppsPreferences();
		}
	}
	
	@Override
	public void onTaskCancel() {
		task = null;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Runs after onCreate, so children is already set; the scan starts afterwards and fills
		// the lists only when it completes.
		setupSimplePreferencesScreen();

		task = new PackageListAsyncTask(this);
		// The task gets an empty child array; its result comes back to this listener through
		// onTaskComplete or onTaskCancel.
		task.execute(new ChildUserVO[0]);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (task != null)
			task.cancel(true);
	}

	private void setupSimplePreferencesScreen() {
		// Two-pane layouts build their screens in the fragments instead.
		if (!isSimplePreferences(this)) {
			return;
		}

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		addPreferencesFromResource(R.xml.pref_apps_general);
		// Only preferences added to the inherited preferences collection are visited later by
		// resetAppsPreferences and updateAppsPreferences.
		preferences.add(findPreference("user_logout_enabled"));
		preferences.add(findPreference("children_logout_enabled"));
		preferences.add(findPreference("local_storage"));
		
		// A category with a custom layout stands in for a header between the general group and the
		// applications group.
		PreferenceCategory fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_applications);
		fakeHeader.setLayoutResource(R.layout.fragment_settings_user_header);
		getPreferenceScreen().addPreference(fakeHeader);
		
		addPreferencesFromResource(R.xml.pref_apps);
		preferences.add(findPreference("apps_enabled"));
		preferences.add(findPreference("apps_list"));
		
		MultiSelectListPreference p;
		
		int countChildren = children.length;
		if (countChildren > 0) {
			fakeHeader = new PreferenceCategory(this);
			fakeHeader.setTitle(R.string.pref_header_children);
			fakeHeader.setSummary(R.string.pref_summary_children);
			fakeHeader.setLayoutResource(R.layout.fragment_settings_user_header);
			getPreferenceScreen().addPreference(fakeHeader);
			
			// Each pass inflates one more copy of the child template keyed "child_".
			// populateAppsPreferences renames it to "child_" plus the child id, so the next
			// findPreference("child_") finds only the new copy. For example, children with ids 4
			// and 9 yield the keys child_4 and child_9.
			for (int i = 0; i < countChildren; i++) {
				addPreferencesFromResource(R.xml.pref_apps_child);
				p = (MultiSelectListPreference) findPreference("child_");
				populateAppsPreferences(p, children[i]);
				preferences.add(p);
			}
		}
	}

	/**
	 * Clears the selection of every multi-select preference, both apps_list and all child lists,
	 * then refreshes, so children are offered no apps.
	 */
	private static void resetAppsPreferences() {
		for (Preference p : preferences) {
			if (p instanceof MultiSelectListPreference) {
				((MultiSelectListPreference) p).setValues(new HashSet<String>());
			}
		}
		updateAppsPreferences();
	}
	
	/**
	 * Offers all scanned packages in apps_list, then gives each child list only the packages
	 * chosen there.
	 */
	private static void updateAppsPreferences() {		
		// Before the first load has completed there is nothing to offer yet.
		if (packages == null) {
			return;
		}
		Set<String> set = null;
		for (Preference p : preferences) {
			if (p instanceof MultiSelectListPreference && p.getKey().equals("apps_list")) {
				((MultiSelectListPreference) p).setEntries(packages);
				set = ((MultiSelectListPreference) p).getValues();
				break;
			}
		}

		// With no children, only apps_list needs its entries.
		if (children == null || children.length <= 0) {
			return;
		}

		// Each selected entry string is compared with ComponentUtil.componentNameToString of every
		// package, and the first match is kept. Entries with no match are dropped: three selected
		// strings, one of which matches no scanned package, give two packages for the child lists.
		List<PackageVO> list = new ArrayList<PackageVO>();
		if (set != null && !set.isEmpty()) {
			for (String entry : set) {
				for (PackageVO pkg : packages) {
					if (entry.equals(ComponentUtil.componentNameToString(pkg))) {
						list.add(pkg);
						break;
					}
				}
			}
		}
		// An empty or missing selection gives an empty array, so the child lists offer nothing.
		PackageVO[] pkgChildren = list.toArray(new PackageVO[list.size()]);
		
		MultiSelectListPreference p;
		for (Preference pref : preferences) {
			// The prefix matches the renamed child keys, such as child_4.
			if (pref instanceof MultiSelectListPreference && pref.getKey().startsWith("child_")) {
				p = (MultiSelectListPreference) pref;
				p.setEntries(pkgChildren, true);
			}
		}
	}

	/**
	 * Sets the icon, key and texts of a freshly inflated child template from one child; the
	 * parcelable must be a ChildUserVO or the cast throws.
	 */
	private static void populateAppsPreferences(MultiSelectListPreference p, Parcelable parcelable) {
		ChildUserVO child = (ChildUserVO) parcelable;
		
		int iconRes = R.drawable.ic_avatar_male;
		// Gender 1 keeps the male avatar, and any larger value picks the female one.
		if (child.gender > 1) {
			iconRes = R.drawable.ic_avatar_female;
		}
		// A positive avatar id is used as an index into the avatars_heads array, and the drawable
		// with that name in this package replaces the gender icon. getIdentifier returns 0 when no
		// such drawable exists.
		if (child.avatar != null && child.avatar.id > 0) {
			String name = p.getContext().getResources().getStringArray(R.array.avatars_heads)[child.avatar.id];
			if (!TextUtils.isEmpty(name)) {				
				iconRes = p.getContext().getResources().getIdentifier(name, "drawable", p.getContext().getPackageName());
			}
		}
		
		p.setIcon(iconRes);
		// Renaming the key is what lets the caller's next findPreference("child_") reach the next
		// copy.
		p.setKey("child_" + child.id);
		
		// Fills the {child} placeholder in each template text with the child's first name.
		p.setTitle(p.getTitle().toString().replace("{child}", child.firstname));
		p.setSummary(p.getSummary().toString().replace("{child}", child.firstname));
		p.setDialogTitle(p.getDialogTitle().toString().replace("{child}", child.firstname));
		p.setDialogIcon(iconRes);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		// In the simple layout no headers are loaded, so no fragments are shown.
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_apps_headers, target);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every other key is read as a boolean and sent as an analytics event with its string
		// value; for example, switching local_storage on sends "true".
		if (!key.equals("apps_list") && !key.startsWith("child_")) {
			boolean value = sharedPreferences.getBoolean(key, false);
			EasyTracker.getInstance(this).send(MapBuilder.createEvent("preference", key, String.valueOf(value), null).build());
		}
		
		if (key.equals("apps_enabled")) {
			boolean enabled = sharedPreferences.getBoolean(key, false);
			// Turning the restriction off clears every selection, which also empties the child
			// lists.
			if (!enabled) {
				resetAppsPreferences();
			}
		}
		else if (key.equals("apps_list")) {
			// A new apps_list selection changes which packages the child lists may offer.
			updateAppsPreferences();
		}
	}

	/**
	 * This fragment shows general preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Adds the same general preferences as the simple screen to the shared collection.
			addPreferencesFromResource(R.xml.pref_apps_general);
			
			preferences.add(findPreference("user_logout_enabled"));
			preferences.add(findPreference("children_logout_enabled"));
			preferences.add(findPreference("local_storage"));
		}
	}

	/**
	 * This fragment shows applications preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class ApplicationsPreferenceFragment extends PreferenceFragment {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.pref_apps);			
			preferences.add(findPreference("apps_enabled"));
			preferences.add(findPreference("apps_list"));
			
			MultiSelectListPreference p;
			
			// Builds the same children section as setupSimplePreferencesScreen, from the static
			// children.
			int countChildren = children.length;
			if (countChildren > 0) {
				PreferenceCategory fakeHeader = new PreferenceCategory(getActivity());
				fakeHeader.setTitle(R.string.pref_header_children);
				fakeHeader.setSummary(R.string.pref_summary_children);
				fakeHeader.setLayoutResource(R.layout.fragment_settings_user_header);
				getPreferenceScreen().addPreference(fakeHeader);
				
				for (int i = 0; i < countChildren; i++) {
					addPreferencesFromResource(R.xml.pref_apps_child);
					p = (MultiSelectListPreference) findPreference("child_");
					populateAppsPreferences(p, children[i]);
					preferences.add(p);
				}
			}
			
			// Unlike the simple screen, this refreshes at once: it uses packages if a scan has
			// already completed and does nothing otherwise.
			updateAppsPreferences();
		}
	}
}
