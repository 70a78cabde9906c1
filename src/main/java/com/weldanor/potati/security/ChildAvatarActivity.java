/*
 * Lets the user pick an avatar for a child, then saves it and hands the edited child back to the
 * caller. onPostCreate either loads the stored avatar list through an AvatarDataAsyncTask or first
 * refreshes it with a SessionAvatarRunnable on a new thread. A successful refresh starts the same
 * load. The loaded array fills a ViewPager. Saving runs an AccountChildRunnable, whose success
 * sets the result and finishes. While dataTask is non-null, the menu and back navigation do
 * nothing, so dataTask doubles as the busy flag.
 */
package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.weldanor.potati.security.activity.LoadingFragmentActivity;
import com.weldanor.potati.security.adapter.pager.ChildAvatarPagerAdapter;
import com.weldanor.potati.security.data.model.AvatarVO;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.runnable.account.AccountChildRunnable;
import com.weldanor.potati.security.runnable.session.avatar.SessionAvatarRunnable;
import com.weldanor.potati.security.task.data.AbstractDataAsyncTask;
import com.weldanor.potati.security.task.data.AvatarDataAsyncTask;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Gets the result of the background load through IDataAsyncTaskListener and the results of both
 * network runnables through IRunnableListener.
 */
public class ChildAvatarActivity extends LoadingFragmentActivity 
								 implements IDataAsyncTaskListener,
								 			IRunnableListener {
	/**
	 * Request code for avatar change result.
	 */
	public static final int REQUEST_AVATAR = 40;
	/**
	 * Extra code for avatar.
	 */
	public static final String EXTRA_AVATAR = "com.weldanor.potati.security.child.extra.AVATAR";
	/**
	 * Extra code for child.
	 */
	public static final String EXTRA_CHILD = "com.weldanor.potati.security.child.extra.CHILD";
	
	/**
	 * Adapter for gallery.
	 */
	private ChildAvatarPagerAdapter adapter;
	/**
	 * ViewPager for gallery
	 */
	private ViewPager mViewPager;
    /**
     * Task for data.
     */
    private AbstractDataAsyncTask dataTask;
    /**
     * Child to edit.
     */
    private ChildUserVO child;
    /**
     * Whether an avatar session has succeeded on this screen.
     */
    private boolean sessionDone;
    
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_avatar);
		
		// Without the child extra, onBackPressed finishes with a null child. Finishing does not
		// return early, so the rest of onCreate still runs.
		if(getIntent().hasExtra(EXTRA_CHILD)){
			this.child = getIntent().getParcelableExtra(EXTRA_CHILD);
		} else onBackPressed();
		
		setupActionBar();

		this.mViewPager = (ViewPager) findViewById(R.id.content_view);
	}
	
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		editProgress(R.string.status_child_avatar_list);
		// A stamp of zero or less means no list has been stored yet, so the session refresh runs
		// first.
		long timeStamp = ApplicationManager.getDbInfo().getDateAvatars();
        if (timeStamp > 0) {
            // PeriodType.days counts only whole days. A stamp 47 hours old gives 1 and loads the
            // stored list; one 49 hours old gives 2 and refreshes.
            Period period = new Period(timeStamp, new DateTime().getMillis(), PeriodType.days());
            // Only a list stored two whole days ago or more refreshes the session. Otherwise the
            // stored list is loaded directly.
            if (period.getDays() > 1)
                new Thread(new SessionAvatarRunnable(this, ApplicationManager.getDbInfo())).start();
            else {
            	// The cast selects the listener-typed constructor. Keeping the task in dataTask
            	// locks the menu and back until the task completes or is cancelled.
            	this.dataTask = new AvatarDataAsyncTask((IDataAsyncTaskListener) this);
            	dataTask.execute(AvatarDataAsyncTask.QUERY_GET);
            }
        } else new Thread(new SessionAvatarRunnable(this, ApplicationManager.getDbInfo())).start();
	}
	
	

    /**
     * Setup ActionBar for Android API 14 and above.
     */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupActionBar() {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getActionBar() != null){
    		getActionBar().setDisplayHomeAsUpEnabled(true);
    		getActionBar().setIcon(null);
    		getActionBar().setSubtitle(R.string.subtitle_activity_child_avatar);
    	}
	}
	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.child_avatar, menu);
		return true;
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// While a load is running, every item is ignored and false is returned.
		if(this.dataTask == null){
    		if(item != null)
    			switch (item.getItemId()) {
	    			case android.R.id.home:
	            	case R.id.action_child_avatar_close:
	            		onBackPressed();
	            		result = true;
	            		break;
	
	            	default:
	            		result = super.onOptionsItemSelected(item);
	            		break;
	    		}
	    	else if(getIntent().hasExtra(EXTRA_AVATAR)){
	    		if(getIntent().getParcelableExtra(EXTRA_AVATAR) instanceof AvatarVO){
	    			this.child.avatar = getIntent().getParcelableExtra(EXTRA_AVATAR);
	    			editProgress(R.string.status_child_avatar_send);
    				showProgress(true);
	    			new Thread(new AccountChildRunnable(this, child, ApplicationManager.getDbInfo())).start();
	    			result = true;
	    		}
	    	}
		}
		return result;
	}
	
	
	
	@Override
	public void onBackPressed() {
		// Back is swallowed during a load. Otherwise the child is stored globally and returned
		// with RESULT_OK, even when it is unchanged.
		if(this.dataTask == null){
			ApplicationManager.setChild(this.child);
    		Intent resultIntent = new Intent();
    		resultIntent.putExtra(EXTRA_CHILD, this.child);
			setResult(RESULT_OK, resultIntent);
    		finish();
		}
	}
	
	

	@Override
	protected void onDestroy() {
		// The list load goes on while the user is away, and stops only with the screen.
		if(this.dataTask != null)
			this.dataTask.cancel(true);
		super.onDestroy();
	}

	

	@Override
	public void onDataTaskComplete(	SparseArray<Object> result) {
		// Clearing the task first unlocks the menu and back, which the error path below needs to
		// close the screen.
		this.dataTask = null;
		if(result.size()>0){
			// Only the first key of the result is examined, and only QUERY_GET is handled. Other
			// keys are ignored.
			switch (result.keyAt(0)) {
				case AvatarDataAsyncTask.QUERY_GET:
					// A missing or empty avatar array triggers a session refresh when online, once.
					// Offline, or when it is still missing after a refresh, the user is told and
					// the screen closes.
					if(result.valueAt(0) instanceof AvatarVO[] && ((AvatarVO[])result.valueAt(0)).length>0){
						this.adapter = new ChildAvatarPagerAdapter(getSupportFragmentManager(), getApplicationContext(), this.child,(AvatarVO[])result.valueAt(0));
						this.mViewPager.setAdapter(adapter);
						showProgress(false);
					}
					else{
						if (!sessionDone && DeviceManager.isOnline(getApplicationContext()))
			                new Thread(new SessionAvatarRunnable(this, ApplicationManager.getDbInfo())).start();
			            else {
			            	ToastManager.makeText(getApplicationContext(), R.string.toast_child_avatar_error_list, Toast.LENGTH_LONG).show();
				            onBackPressed();
			            }
					}
					break;
			}
		}
	}


	/**
	 * Clearing the reference after a cancel unlocks the menu and back navigation.
	 */
	@Override
	public void onDataTaskCancel() {
		if (this.dataTask != null)
			this.dataTask = null;
	}
	
	
	
	@Override
	public void onRunnableComplete(AbstractRunnable runnable, boolean result, int code) {
		if (runnable instanceof SessionAvatarRunnable) {
            // Sessione avatar terminata con successo
            if (result) {
            	// Setting this flag before loading means an empty list after a refresh closes the
            	// screen instead of starting another refresh.
            	sessionDone = true;
            	this.dataTask = new AvatarDataAsyncTask((IDataAsyncTaskListener) this);
            	dataTask.execute(AvatarDataAsyncTask.QUERY_GET);
            }
            // Sessione avatar terminata con codice di errore
            else {
            	Log.e(getClass().getSimpleName(),result+" :: "+code);
                // Both error paths hide the progress and leave the screen open with no list. Only
                // OFFLINE also tells the user why.
                switch (code) {
                	case AbstractRunnable.OFFLINE:
                		ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet_required, Toast.LENGTH_SHORT).show();
                		showProgress(false);
							break;
	        		
                	default:
                		showProgress(false);
                		break;
                }
            }
        }
        else if (runnable instanceof AccountChildRunnable) {
			// Same result as a normal back press, sent only after the server accepted the new
			// avatar.
			if (result) {
				ToastManager.makeText(getApplicationContext(), R.string.toast_child_avatar_update, Toast.LENGTH_LONG).show();
				ApplicationManager.setChild(this.child);
	    		Intent resultIntent = new Intent();
	    		resultIntent.putExtra(EXTRA_CHILD, this.child);
				setResult(RESULT_OK, resultIntent);
	    		finish();
			} else {
				Log.e(getClass().getSimpleName(),result+" :: "+code);
        		// On failure the screen stays open so the user can try again. Only OFFLINE gets a
        		// toast.
        		switch (code) {
					case AbstractRunnable.OFFLINE:
						ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
						showProgress(false);
						break;
	
        			default:
        				showProgress(false);
        				break;
        		}
			}
		}		
	}
    
}
