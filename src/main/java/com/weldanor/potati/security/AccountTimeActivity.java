/*
 * Shows and edits a duration setting, whose summary follows its stored value, and a list of time
 * plan items kept in step with storage through TimePlanDataAsyncTask. Static fields hold the live
 * screen (this activity in simple mode, or the time plan fragment), the item preferences, the
 * running task and the listener, so the static change listeners and the task callbacks share them.
 * Binding the add button starts a load, and onDataTaskComplete inflates one item per stored plan.
 * Edits to items write the whole list back as an update or a delete, and after an insert or delete
 * the items are dropped and loaded again.
 */
package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.weldanor.potati.security.activity.AccountSettingsActivity;
import com.weldanor.potati.security.data.model.TimePlanVO;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.preference.TimePlanDialogPreference;
import com.weldanor.potati.security.task.data.AbstractDataAsyncTask;
import com.weldanor.potati.security.task.data.TimePlanDataAsyncTask;
import com.weldanor.potati.security.util.time.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountTimeActivity extends AccountSettingsActivity implements IDataAsyncTaskListener
{
	/**
	 * Prefix of item keys; loaded items get this prefix plus their position, e.g. timeplan_item_0.
	 */
	public static final String KEY_TIME_PLAN				= "timeplan_item_";
	/**
	 * The add button key does not start with KEY_TIME_PLAN, so the two branches of the time plan
	 * listener never both match.
	 */
	public static final String KEY_TIME_PLAN_ADD			= "timeplan_add"; 
	
	/**
	 * Code that edits items tries activity first, then fragment, and only logs an error when both
	 * are null.
	 */
	private static PreferenceActivity activity;
	private static PreferenceFragment fragment;
	/**
	 * Item preferences now on screen, in load order; an update writes exactly these plans back.
	 */
	private static List<TimePlanDialogPreference> timeplans;
	/**
	 * Task in flight, or null once its result or cancel arrives; while it is non-null the home and
	 * close menu actions are not handled here.
	 */
	private static AbstractDataAsyncTask dataTask;
	private static IDataAsyncTaskListener dataListener;
	
	public static final String EXTRA_CHILDREN = "com.weldanor.potati.security.main.extra.CHILDREN";
	
	/**
	 * Handles both the add button and the items; returning true lets the framework keep the new
	 * value.
	 */
	private static Preference.OnPreferenceChangeListener sBindTimePlanPreferenceToValueListener = new Preference.OnPreferenceChangeListener()
	{
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
        	String stringKey = preference.getKey();
        	
        	// ADD BUTTON ITEM
        	if (stringKey.equals(KEY_TIME_PLAN_ADD))
            {
            	// A null plan means there is nothing to insert, so no event or task is sent.
            	TimePlanVO insert = ((TimePlanDialogPreference) preference).getTimeplan();
            	
            	if(insert != null)
            	{
	            	EasyTracker.getInstance(dataListener.getApplicationContext()).send(MapBuilder
	                    .createEvent("preference",		// category
	                    		stringKey,    							// action
	                    		insert.toString(),	// label
	                    		null)
	                    .build());
	            	
	            	dataTask  = new TimePlanDataAsyncTask(dataListener);
	        		// The insert result comes back through onDataTaskComplete, which removes the
	        		// items and loads them all again.
	        		dataTask.execute(TimePlanDataAsyncTask.QUERY_INSERT, insert);
            	}

            	((TimePlanDialogPreference) preference).setTimeplan(null);
            }
        	// TIME PLAN ITEM
        	else if(stringKey.startsWith(KEY_TIME_PLAN))
        	{
        		// A non-null plan means the item was edited; null means it was removed.
        		TimePlanVO tp = ((TimePlanDialogPreference) preference).getTimeplan();
        		
        		// UPDATE TIME PLAN ITEM
            	if (tp != null)
            	{
            		populateTimePlanPreferenceItem((TimePlanDialogPreference) preference);
            	}
            	// REMOVE TIME PLAN ITEM
            	else
            	{
            		if(activity != null)
            		{
	            		// Taking it out of the list before the update below keeps the removed plan
	            		// from being written back.
	            		timeplans.remove(preference);
	            		activity.getPreferenceScreen().removePreference(preference);
            		}
            		else if(fragment != null)
            		{
	            		timeplans.remove(preference);
	            		fragment.getPreferenceScreen().removePreference(preference);
            		}
            		else
            		{
            			Log.e(getClass().getSimpleName(), "Neither activity or fragment");
            		}
            	}

            	// UPDATE IF ANY
            	if(timeplans.size() > 0)
            	{
            		// Every remaining item is sent, so storage is set to the list on screen; e.g.
            		// with two items left, a two-element array is passed.
            		List<TimePlanVO> upd = new ArrayList<TimePlanVO>();
            		for (TimePlanDialogPreference tpd : timeplans)
            		{
						upd.add(tpd.getTimeplan());
	                }

	                dataTask  = new TimePlanDataAsyncTask(dataListener);
	            	dataTask.execute(TimePlanDataAsyncTask.QUERY_UPDATE, upd.toArray(new TimePlanVO[upd.size()]));	                	
            	}
            	else // CLEAR
            	{
	                // With no items left the stored plans are cleared; the delete result then
	                // triggers a reload that finds nothing.
	                dataTask  = new TimePlanDataAsyncTask(dataListener);
	            	dataTask.execute(TimePlanDataAsyncTask.QUERY_DELETE);	                	
				}

            }
            return true;
        }
    };
    
    
	
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
	{
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
        	String stringKey = preference.getKey();
        	
        	// TODO: CHECK IF DURATION IS ONLY NUMBER
        	if (stringKey.equals("time_control_duration"))
            {
            	String stringValue = value.toString();
            	
        		// "0" shows the first entry of the duration titles array; any other value goes
        		// into the template, e.g. "30" replaces {value} with 30.
        		if(stringValue.equals("0"))
            	{
            		stringValue = preference.getContext().getResources().
               			 getStringArray(R.array.pref_time_control_duration_titles)[0];
            	}
            	else
            	{
            		stringValue = preference.getContext().getResources().
            			getString(R.string.pref_value_time_control_duration).replace("{value}", stringValue);
            	}
            	preference.setSummary(stringValue);
            }
            return true;
        }
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar()
	{
		// The action bar exists only from Honeycomb on and may still be null, so both are checked
		// before use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setSubtitle(R.string.subtitle_activity_account_time);
		}
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before onPostCreate binds the add button, whose load task reports back to
        // dataListener; each new activity also starts with an empty item list.
        dataListener = this;
        timeplans = new ArrayList<TimePlanDialogPreference>();
        
        setupActionBar();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.account_time, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// While a load or write is running, home and close fall through to the superclass instead
    	// of leaving the screen.
    	if(dataTask != null)
    		return super.onOptionsItemSelected(item);
    	
        switch (item.getItemId())
        {
	        case android.R.id.home:
	        case R.id.action_account_time_close:            
	            onBackPressed();
	
	            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
	protected void onDestroy()
	{
    	if(dataTask != null)
    		dataTask.cancel(true);
    	// The screen no longer receives the items of later results.
    	if(activity == this)
    		activity = null;
    
		super.onDestroy();
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		setupSimplePreferencesScreen();
	}
	private void setupSimplePreferencesScreen()
	{
		// Only simple mode builds the single screen here; otherwise onBuildHeaders supplies
		// headers that open the fragments.
		if(!isSimplePreferences(this))
		{
			return;
		}
		
		// TIME CONTROL
		addPreferencesFromResource(R.xml.pref_time_control);
		preferences.add(findPreference("time_control_duration"));
		bindPreferenceSummaryToValue(findPreference("time_control_duration"));

		// TIME PLAN
		PreferenceCategory fakeHeader = new PreferenceCategory(this);
		// A category made in code gives the time plan section its header inside the single screen.
		fakeHeader.setTitle(R.string.pref_header_time_plan);
		fakeHeader.setLayoutResource(R.layout.fragment_settings_user_header);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_time_plan);
		
		// Must be set before binding the add button, because the load result inflates items into
		// this screen.
		activity = this;
		preferences.add(findPreference("time_plan_enabled"));
		bindTimePlanPreference((TimePlanDialogPreference) findPreference(KEY_TIME_PLAN_ADD));
	}
	
	
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target)
	{
		// Headers are loaded only when the screen is not simple, the reverse of
		// setupSimplePreferencesScreen.
		if(!isSimplePreferences(this))
			loadHeadersFromResource(R.xml.pref_time_headers, target);		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class TimeControlPreferenceFragment extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Only the duration summary is bound here; no time plan load starts from this
			// fragment.
			addPreferencesFromResource(R.xml.pref_time_control);
			
			preferences.add(findPreference("time_control_duration"));
			preferences.add(findPreference(KEY_TIME_PLAN_ADD));
			
			bindPreferenceSummaryToValue(findPreference("time_control_duration"));
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class TimePlanPreferenceFragment extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.pref_time_plan);
			preferences.add(findPreference("time_plan_enabled"));
			
			// Set before binding the add button so the load result inflates items into this
			// fragment.
			fragment = this;
			bindTimePlanPreference((TimePlanDialogPreference) findPreference(KEY_TIME_PLAN_ADD));
		}
	}

    private static void populateTimePlanPreferenceItem(TimePlanDialogPreference preference)
	{
    	// The plan must be non-null and its day a valid index into the days array.
    	TimePlanVO tp = preference.getTimeplan();
		Locale l = Locale.getDefault();
		
		String[] days = preference.getContext().getResources().getStringArray(R.array.pref_time_plan_days);
		
		String str = preference.getContext().getResources().getString(R.string.pref_title_account_time_plan_item);
		// {day} becomes the uppercased entry at tp.getDay(), e.g. day 2 picks the third name, and
		// {start} and {end} are the plan's minute values passed through TimeUtil.minutesToTime.
		str = str.replace("{day}", days[tp.getDay()].toUpperCase(l));
		str = str.replace("{start}", TimeUtil.minutesToTime(tp.getStart()));
		str = str.replace("{end}", TimeUtil.minutesToTime(tp.getEnd()));
		preference.setTitle(str);	
		// The summary is cleared so only the built title describes the item.
		preference.setSummary(null);
	}
	
	private static void bindTimePlanPreference(TimePlanDialogPreference preference)
	{
		preference.setOnPreferenceChangeListener(sBindTimePlanPreferenceToValueListener);
		
		// ADD BUTTON: LOAD THE EXISTING ITEMS
		if(preference.getKey().equals(KEY_TIME_PLAN_ADD))
		{		
			dataTask  = new TimePlanDataAsyncTask(dataListener);
			dataTask.execute(TimePlanDataAsyncTask.QUERY_GET);
		}
		else // THE ITEM HAS BEEN CREATED VIA XML AND OWN TASK
		{
    		timeplans.add(preference);
			populateTimePlanPreferenceItem(preference);
		}
	}
	
	/**
	 * The listener is set and then called once by hand with the stored string, or an empty string
	 * if none is stored, so the summary is right before any change.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference)
	{
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
	
		// TRIGGER PREFERENCE CHANGE LISTENER TO SET INITIAL VALUE
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
	}
	

	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// A new duration is tracked and also resets the session time to 0.
		if(key.equals("time_control_duration"))
		{
        	EasyTracker.getInstance(this)
        		.send(MapBuilder.createEvent("preference",			// category
                		key,    									// action
                		sharedPreferences.getString(key, "0"),		// label
                		null)
                .build());
        	
        	// RESET THE CHILD SESSION TIME
        	ApplicationManager.setChildSessionTime(0);
		}
		else if(key.equals("time_plan_enabled"))
		{
			// A missing value reads as false.
			boolean b = sharedPreferences.getBoolean(key, false);
        	
        	EasyTracker.getInstance(dataListener.getApplicationContext()).send(MapBuilder
                    .createEvent("preference",							// category
                    		key,    									// action
                    		String.valueOf(b),							// label
                    		null) 
                    .build());
		}
	}

	@Override
	public void onDataTaskComplete(SparseArray<Object> result)
	{
		// Cleared first so the menu actions work again and a follow-up task can be stored in its
		// place.
		dataTask = null;
		if (result.size() > 0)
		{
			// Only the first entry is read; its key tells which query finished.
			switch(result.keyAt(0))
			{
				// TIME_PLAN_LOAD
				case TimePlanDataAsyncTask.QUERY_GET:
					if(result.valueAt(0) instanceof TimePlanVO[])
					{
						int count = 0;
						for (TimePlanVO timeplan : (TimePlanVO[]) result.valueAt(0))
						{
							
							if(activity != null)
							{
								// Each item is inflated with the base key and renamed at once, so
								// the next findPreference with the base key finds only the newly
								// inflated copy; three plans become timeplan_item_0, _1 and _2.
								activity.addPreferencesFromResource(R.xml.pref_time_plan_item);	
								TimePlanDialogPreference p = ((TimePlanDialogPreference) 
									activity.findPreference(KEY_TIME_PLAN));
								p.setKey(KEY_TIME_PLAN + String.valueOf((count)));
								p.setTimeplan(timeplan);
								// The key is not the add key, so binding adds the item to
								// timeplans and sets its title.
								bindTimePlanPreference(p);
							}
							else if(fragment != null)
							{
								fragment.addPreferencesFromResource(R.xml.pref_time_plan_item);	
								TimePlanDialogPreference p = ((TimePlanDialogPreference) 
									fragment.findPreference(KEY_TIME_PLAN));
								p.setKey(KEY_TIME_PLAN + String.valueOf((count)));
								p.setTimeplan(timeplan);
								bindTimePlanPreference(p);
							}
							else
							{
	            				Log.e(getClass().getSimpleName(), "Neither activity or fragment");
							}
							// Count advances even when no screen exists, so keys stay equal to
							// positions in the result.
							count++;
						}
					}
					break;
				// TIME_PLAN_ADD
				case TimePlanDataAsyncTask.QUERY_INSERT:
					// A result of 0 or less shows an error toast; in every case control falls
					// through to the removal and reload below.
					if(Integer.parseInt(result.valueAt(0).toString()) <= 0)
					{
						ToastManager.makeText(
		            		getApplicationContext(), 
		            		R.string.toast_account_time_plan_error_add, 
		            		Toast.LENGTH_SHORT).show();
					}
					// fallthrough
				// TIME_PLAN_CLEAR
				case TimePlanDataAsyncTask.QUERY_DELETE:
						// Every listed item is removed from the screen before the list is emptied,
						// so the reload does not leave doubles.
						if(activity != null)
		            	{
		            		for(TimePlanDialogPreference tp : timeplans)
		            			activity.getPreferenceScreen().removePreference(tp);
		            	}
						else if(fragment != null)
		            	{
		            		for(TimePlanDialogPreference tp : timeplans)
		            			fragment.getPreferenceScreen().removePreference(tp);
		            	}
						else
						{
	        				Log.e(getClass().getSimpleName(), "Neither activity or fragment");
						}
						timeplans.clear();
						// Items are removed from the screen and the list, then reloaded from storage
						// so the screen matches what the data task now holds.
						dataTask = new TimePlanDataAsyncTask(dataListener);
						dataTask.execute(TimePlanDataAsyncTask.QUERY_GET);
					
					break;
			}
			
		}
		
	}

	@Override
	public void onDataTaskCancel()
	{
		// A cancelled task leaves no pending work, so menu actions are handled again.
		if(dataTask != null)
			dataTask = null;
	}
}
