/*
 * Enables, disables or checks two launcher alias components whose class names come from string
 * resources, and checks whether the launcher activity belongs to this app. The Integer passed to
 * execute selects the query. The result is a one-entry SparseArray keyed by that query code and
 * holding a RESULT_ code, which is delivered to the listener on the UI thread. The listener also
 * supplies the Context and PackageManager, so it must be non-null from construction onward.
 */
package com.weldanor.potati.security.task.offline;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.listener.IAliasAsyncTaskListener;
import com.weldanor.potati.security.util.pkg.PackageUtils;

/**
 * Application alias modifying
 * 
 */
public class AliasAsyncTask extends AsyncTask<Integer, Integer, SparseArray<Object>> {

	/**
	 * Query codes are passed as the first execute parameter and also serve as the key of the
	 * returned entry.
	 */
	public static final int QUERY_TEST = 0;
	public static final int QUERY_TEST_AUTH = 1;
	public static final int QUERY_SET = 2;
	public static final int QUERY_REMOVE = -1;

	/**
	 * RESULT_OK_BIS comes only from QUERY_TEST, when the selected alias is not enabled but the bis
	 * alias is.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_OK_BIS = 2;
	public static final int RESULT_KO = -1;

	/** Reference for callback events during task process **/
	private IAliasAsyncTaskListener listener;

	/** Alias full class path & name */
	private String aliasClass;
	/**
	 * Used directly by QUERY_REMOVE and QUERY_TEST. The constructor that takes a selector can also
	 * copy it into aliasClass.
	 */
	private String aliasBisClass;

	/**
	 * Constructor
	 * 
	 * @param listener
	 *            Reference for callback events during task process
	 */
	public AliasAsyncTask(IAliasAsyncTaskListener listener) {

		super();

		this.listener = listener;
		// The listener is dereferenced here, so a null listener fails at construction.
		this.aliasClass = this.listener.getApplicationContext().getString(R.string.app_alias);
		this.aliasBisClass = this.listener.getApplicationContext().getString(R.string.app_alias_bis);
	}

	/**
	 * Constructor
	 * 
	 * @param listener
	 *            Reference for callback events during task process
	 * @param alias
	 *            Alias selector, an odd value selects the bis alias
	 */
	public AliasAsyncTask(IAliasAsyncTaskListener listener, int alias) {

		this(listener);

		// Java keeps the sign in %, so 3 gives 1 and selects bis, 2 gives 0 and keeps the main
		// alias, and -1 gives -1 and also keeps the main alias.
		if(alias % 2 > 0) {
			this.aliasClass = this.aliasBisClass;
		}
	}

	@Override
	protected SparseArray<Object> doInBackground(final Integer... p) {

		// With no parameter the task falls back to a state check.
		int queryType = QUERY_TEST;

		// A null first element fails instanceof, so it also keeps QUERY_TEST.
		if (p.length > 0 && p[0] instanceof Integer) {

			queryType = Integer.parseInt(p[0].toString());
		}

		SparseArray<Object> result = new SparseArray<Object>(1);
		
		switch (queryType) {

			case QUERY_REMOVE: {

				// Both aliases are disabled whichever one was selected. DONT_KILL_APP lets the
				// running process survive the component change.
				this.listener
						.getPackageManager()
						.setComponentEnabledSetting(
								new ComponentName(
										this.listener.getApplicationContext(),
										this.aliasClass),
								PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
								PackageManager.DONT_KILL_APP);
				
				this.listener
				.getPackageManager()
				.setComponentEnabledSetting(
						new ComponentName(
								this.listener.getApplicationContext(),
								this.aliasBisClass),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
				
				result.put(queryType, RESULT_OK);
				
				break;
			}

			// Enabling component (creating alias)
			case QUERY_SET: {

				Log.i(this.getClass().getSimpleName(), this.aliasClass);
				
				// Only the selected alias is enabled, and the other alias keeps its current state.
				this.listener
						.getPackageManager()
						.setComponentEnabledSetting(
								new ComponentName(
										this.listener.getApplicationContext(),
										this.aliasClass),
								PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
								PackageManager.DONT_KILL_APP);
				
				result.put(queryType, RESULT_OK);
				
				break;
			}

			case QUERY_TEST_AUTH: {

				ActivityInfo infos = PackageUtils
						.getLauncherActivityInfo(this.listener
								.getApplicationContext());
				Boolean b = false;

				// RESULT_OK means the launcher activity's package name equals this application's
				// own package.
				if (infos.packageName.equals(this.listener
						.getApplicationContext().getApplicationInfo().packageName)) {

					b = true;
				}
				
				result.put(queryType, (b)? RESULT_OK : RESULT_KO);

				break;

			}

			case QUERY_TEST: {

				int setting = this.listener
						.getPackageManager()
						.getComponentEnabledSetting(
								new ComponentName(this.listener
										.getApplicationContext(), this.aliasClass));
				
				// Any state other than explicitly ENABLED, including the manifest default, falls
				// through to the bis check. For example, main disabled and bis enabled gives
				// RESULT_OK_BIS, and both disabled gives RESULT_KO.
				switch(setting) {

					case PackageManager.COMPONENT_ENABLED_STATE_ENABLED : {
						
						result.put(queryType, RESULT_OK);
						
						break;
					}
					default : {
						
						int settingBis = this.listener
								.getPackageManager()
								.getComponentEnabledSetting(
										new ComponentName(this.listener.getApplicationContext(), this.aliasBisClass));
						
						switch(settingBis) {
							
							case PackageManager.COMPONENT_ENABLED_STATE_ENABLED : {
								
								result.put(queryType, RESULT_OK_BIS);
								
								break;
							}
							default : {
								
								result.put(queryType, RESULT_KO);
								
								break;
							}
						}
						
						break;
					}
				}
				
				break;
			}

			default:
				break;
		}
		
		// An unknown query code such as 5 leaves the array empty, so RESULT_KO is stored under key
		// 5.
		if(result.size() <= 0) {
			
			result.put(queryType, RESULT_KO);
		}

		return result;
	}

	@Override
	protected void onPostExecute(final SparseArray<Object> p) {

		// The listener is called without a null check here and in onCancelled.
		this.listener.onTaskComplete(p);
	}

	@Override
	protected void onCancelled() {

		this.listener.onTaskCancel();
	}
}
