/*
 * Builds the sorted list of launchable apps, either for settings or for one child, and reconciles
 * stored preferences against it. When a ChildUserVO is passed, the app's profile and web entries
 * are added before any installed package. Each launcher activity is then filtered by validity,
 * enabled state, the prevent prefixes, the app-family prefixes and per-child authorization.
 * Progress publishes the running count of accepted entries. A cancelled run returns null and
 * notifies the listener through onCancelled.
 */
package com.weldanor.potati.security.task.offline;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.weldanor.potati.security.ChildProfileActivity;
import com.weldanor.potati.security.ChildWebActivity;
import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.PackageVO;
import com.weldanor.potati.security.listener.IAsyncTaskListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.util.comparator.PackagesComparator;
import com.weldanor.potati.security.util.preference.PrefPackageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Request device installed applications
 * 
 */
public class PackageListAsyncTask extends
		AsyncTask<ChildUserVO, Integer, PackageVO[]> {

	public static final int SETTINGS = 0;
	public static final int CHILD = 1;

	/** Reference for callback events during task process **/
	private IAsyncTaskListener listener;

	/**
	 * Constructor
	 * 
	 * @param listener
	 *            Reference for callback events during task process
	 */
	public PackageListAsyncTask(IAsyncTaskListener listener) {

		this.listener = listener;
	}

	@Override
	protected PackageVO[] doInBackground(ChildUserVO... params) {

		ChildUserVO child = null;
		// A missing or null argument leaves child null. That yields the settings list, which has
		// no internal entries and no per-child authorization.
		if (params != null && params.length > 0
				&& params[0] instanceof ChildUserVO) {

			child = params[0];
		}

		// Get intent of only apps starting activity
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Pairing ACTION_MAIN with CATEGORY_LAUNCHER restricts the query to activities that show
		// in a launcher.
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Get installed packages
		final List<ResolveInfo> packages = this.listener
				.getApplicationContext().getPackageManager()
				.queryIntentActivities(intent, 0);

		Boolean insert;
		final List<PackageVO> packagesVO = new ArrayList<PackageVO>();

		// Add internal app activities first, regardless of user preferences
		if (child != null) {

			int id;

			// A gender above 1 picks the female avatar, and any other value picks the male one.
			if (child.gender > 1) {

				id = R.drawable.ic_avatar_female;

			} else {

				id = R.drawable.ic_avatar_male;
			}

			// avatar.id indexes avatars_heads directly, so it must be below that array's length.
			// An id of 0 keeps the gender default.
			if (child.avatar != null && child.avatar.id > 0) {

				String avatarId = this.listener.getApplicationContext()
						.getResources()
						.getStringArray(R.array.avatars_heads)[child.avatar.id];

				if (!TextUtils.isEmpty(avatarId)) {

					id = this.listener
							.getApplicationContext()
							.getResources()
							.getIdentifier(
									avatarId,
									"drawable",
									this.listener.getApplicationContext().getPackageName());
				}
			}

			packagesVO.add(new PackageVO(this.listener.getApplicationContext()
					.getResources()
					.getString(R.string.title_activity_child_profil),
					this.listener.getApplicationContext().getApplicationInfo().packageName,
					ChildProfileActivity.class.getName(), this.listener.getApplicationContext()
							.getResources().getDrawable(id)));

			int iconId = R.drawable.ic_potati;

			// Locked user gets the black & white icon
			if (ApplicationManager.getUserLocked() == 4) {

				iconId = R.drawable.ic_potati_bw;
			}

			packagesVO.add(new PackageVO(this.listener.getApplicationContext()
					.getResources()
					.getString(R.string.title_activity_child_web), this.listener.getApplicationContext()
					.getApplicationInfo().packageName,
					ChildWebActivity.class.getName(), this.listener
							.getApplicationContext().getResources()
							.getDrawable(iconId)));
		}

		// Read allowed/preserved apps
		final String[] potatiPackageParts = this.listener
				.getApplicationContext().getResources()
				.getStringArray(R.array.package_potati);
		final String[] preventPackageParts = this.listener
				.getApplicationContext().getResources()
				.getStringArray(R.array.package_prevent);

		for (ResolveInfo packageUnit : packages) {

			PackageVO packageVO = new PackageVO(packageUnit,
					this.listener.getApplicationContext());

			// An entry stays a candidate only if it is valid and its activity is enabled. Later
			// checks can only turn it off, apart from the app-family add below.
			insert = packageVO.isValid()
					&& packageUnit.activityInfo.isEnabled();

			String preventPackagePart;

			// Check if it can be excluded
			for (int i = 0, size = preventPackageParts.length; i < size; i++) {

				preventPackagePart = preventPackageParts[i];

				// Matching is by prefix, so an entry such as "com.ex" would also exclude
				// "com.example.app".
				if (packageVO.getPackageName().startsWith(preventPackagePart)) {

					insert = false;

					break;
				}
			}

			// Check if it belongs to the preserved app packages
			if (insert) {

				String potatiPackagePart;

				for (int i = 0, size = potatiPackageParts.length; i < size; i++) {

					potatiPackagePart = potatiPackageParts[i];

					// App-family packages never take the normal insert path. For a child they are
					// added directly, bypassing authorization, except this app's own package.
					if (packageVO.getPackageName().startsWith(potatiPackagePart)) {

						insert = false;

						if ((!packageVO.getPackageName()
								.equals(this.listener.getApplicationContext()
										.getApplicationInfo().packageName))
								&& child != null) { // Add it back only if
													// inserting for child

							packagesVO.add(packageVO);
						}

						break;
					}
				}
			}

			// For a child, keep only apps authorized in preferences
			if (insert && child != null) {

				// Authorization is looked up per child id, with true passed as the default
				// argument.
				insert = PrefPackageUtil.getPackageAuthorization(this.listener.getApplicationContext(), packageVO.toComponentName(), true, child.id);
			}

			// Insert it to the list
			if (insert) {

				packagesVO.add(packageVO);
			}

			// Cancellation is polled after each package, and breaking here makes the method return
			// null.
			if (this.isCancelled()) {

				break;
			}

			// The published value is the size of the accepted list, internal entries included, not
			// the loop index.
			this.publishProgress(packagesVO.size());
		}

		PackageVO[] array = null;

		if (!this.isCancelled()) {

			// Sort the resulting list
			Collections.sort(packagesVO, new PackagesComparator());

			// Check stored preferences against the resulting list
			if(child != null) {
				
				// The child variant checks that child's stored lists, and the settings variant
				// uses the overload without an id.
				PrefPackageUtil.checkPreferencesLists(this.listener.getApplicationContext(), packagesVO, child.id);
			} else {
				
				PrefPackageUtil.checkPreferencesLists(this.listener.getApplicationContext(), packagesVO);
			}

			array = packagesVO.toArray(new PackageVO[packagesVO.size()]);
		}

		return array;
	}

	@Override
	protected void onPostExecute(PackageVO[] result) {

		// AsyncTask calls onCancelled instead of this method after cancellation, so the listener
		// gets a null array only if it is null for another reason.
		this.listener.onTaskComplete(result);
	}

	@Override
	protected void onCancelled() {

		this.listener.onTaskCancel();
	}
}
