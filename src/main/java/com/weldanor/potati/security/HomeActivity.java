package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.weldanor.potati.security.activity.LoadingFragmentActivity;
import com.weldanor.potati.security.adapter.pager.HomePagerAdapter;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.PotatiUserVO;
import com.weldanor.potati.security.data.model.TimePlanVO;
import com.weldanor.potati.security.fragment.dialog.TimeControlDialogFragment;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.listener.IDialogListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.receiver.EventReceiver;
import com.weldanor.potati.security.task.data.AbstractDataAsyncTask;
import com.weldanor.potati.security.task.data.AccountDataAsyncTask;
import com.weldanor.potati.security.task.data.TimePlanDataAsyncTask;
import com.weldanor.potati.security.util.account.AccountValidator;
import com.weldanor.potati.security.util.preference.PrefTimeControlUtil;

import org.joda.time.DateTime;

/**
 * Home screen showing a page for each child of the user, together with the time plan and time control checks.
 * A {@link PotatiUserVO} is passed to this activity as extra parameter when called or a dataTask is performed.
 */
public class HomeActivity extends LoadingFragmentActivity implements IDataAsyncTaskListener, IDialogListener {
    
    /**
     * The extra key to define the user.
     */
    public static final String EXTRA_USER = "com.weldanor.potati.security.home.extra.USER";
    
    /**
     * The extra key to define the child user.
     */
    public static final String EXTRA_CHILD = "com.weldanor.potati.security.home.extra.CHILD";
    
    /**
     * The extra key to define a time out alert.
     */
    public static final String EXTRA_TIME_OUT = "com.weldanor.potati.security.home.extra.TIME_OUT";
    
    /**
     * The extra key to define a time plan alert.
     */
    public static final String EXTRA_TIME_PLAN = "com.weldanor.potati.security.home.extra.TIME_PLAN";

    /**
     * The user whose children are displayed.
     */
    private PotatiUserVO user;

    /**
     * The {@link AbstractDataAsyncTask} for data operations.
     */
    private AbstractDataAsyncTask dataTask;

    /**
     * {@link ViewPager} that is used to render sections of this activity.
     */
    private ViewPager mViewPager;

    /**
     * The {@link HomePagerAdapter} that will provide a fragment for each child.
     */
    private HomePagerAdapter adapter;
    
    /**
     * The selected theme.
     */
    private int themeId;

	/**
	 * Opens the time control dialog.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// The dialog reports its result back through onDialogClosed on this activity.
			final TimeControlDialogFragment tcDialog = new TimeControlDialogFragment();
			// Inside this anonymous class "this" is the click listener, so the activity is reached
			// through getDialogListener.
			tcDialog.setListener(getDialogListener());
			tcDialog.show(getSupportFragmentManager(), null);
		}
	};

    /**
     * When the user extra is missing or not a PotatiUserVO, user stays null and onPostCreate loads
     * the account instead.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup theme
        setupTheme();
        
        // Check if the intent has the extra user parameter
        if (getIntent().hasExtra(EXTRA_USER)
                && getIntent().getParcelableExtra(EXTRA_USER) instanceof PotatiUserVO) {
            // Set user
            user = (PotatiUserVO) getIntent().getParcelableExtra(EXTRA_USER);
        }
        
        // Send reset event
        final Intent intent = new Intent(EventReceiver.ACTION_SERVICE_START);
        // Sent on every creation. The parent is whatever ApplicationManager holds and may be null
        // outside admin mode.
        intent.putExtra(EventReceiver.EXTRA_PARENT, ApplicationManager.getParent());
        intent.putExtra(EventReceiver.EXTRA_CHILD_RESET, true);
        intent.putExtra(EventReceiver.EXTRA_SOFTWARE_RESET, true);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        // Set up the view.
        mViewPager = (ViewPager) findViewById(R.id.content_view);

        // Setup the action bar
        setupActionBar();
    }

    /**
     * With a user from the intent the pager is built at once. Otherwise the account is loaded
     * under request code 12, and the same steps run later in onDataTaskComplete.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Check success
        if (user != null && user instanceof PotatiUserVO) {
            // Create the adapter that will return a fragment for each child.
            adapter = new HomePagerAdapter(
                    getSupportFragmentManager(),
                    user.children.toArray(new ChildUserVO[user.children.size()]));

            // Set the adapter
            mViewPager.setAdapter(adapter);
            
            // Check user license.
            AccountValidator.checkUserLicense(getApplicationContext(), user);

            // Check time plan
            checkTimePlan();
            
            // Hide progress
            showProgress(false);
        } else {
            // Start loading
            dataTask = new AccountDataAsyncTask((IDataAsyncTaskListener) this);
            // Request for data
            dataTask.execute(AccountDataAsyncTask.QUERY_GET);
        }
    }
    
    /**
     * Setup theme by checking if is loading in admin mode or not.
     */
    private void setupTheme() {
        
        // A logged-in parent selects the admin theme. setTheme has to run before setContentView,
        // or the inflated views keep the previous theme.
        themeId = ApplicationManager.getParent() != null ? R.style.HomeAdminTheme : R.style.HomeTheme;
        setTheme(themeId);
        setContentView(R.layout.activity_home);
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupActionBar() {
        // getActionBar needs API 11 and may return null when the theme has no action bar, hence
        // both checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (getActionBar() != null) {
                // Hide the Up button
                getActionBar().setDisplayHomeAsUpEnabled(false);
                getActionBar().setHomeButtonEnabled(false);
                
                getActionBar().setSubtitle(ApplicationManager.getParent() != null ? R.string.subtitle_activity_account_home : R.string.subtitle_activity_home);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        // Settings and close both go through loginAction. It acts directly when a parent is logged
        // in and asks for the parent login otherwise.
        switch (item.getItemId()) {
        case R.id.action_home_settings:
        case R.id.action_home_close:
            loginAction(item.getItemId());
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    /**
     * Back never closes this screen. It steps to the previous child page, and on the first page it
     * only shows a toast.
     */
    @Override
    public void onBackPressed() {
        final int current = mViewPager.getCurrentItem();

        if (current > 0) {
            mViewPager.setCurrentItem(current - 1, true);
        } else {
            ToastManager.makeText(getApplicationContext(), R.string.toast_info_long_press_to_quit, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
       
    }
    
    @Override
    protected void onDestroy() {
        // A load or time plan check still running when the user only leaves the screen goes on,
        // and its result applies when it ends. It stops only with the screen.
        if (dataTask != null) {
            // Stop loading
            dataTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The login action.
     * 
     * @param itemId The option menu item id or a time control request code.
     */
    private void loginAction(final int itemId) {

        if (ApplicationManager.getParent() != null) {
            switch (itemId) {
            case R.id.action_home_settings:
                // Show admin activity
                final Intent iah = new Intent(getApplicationContext(), AccountHomeActivity.class);
                iah.putExtra(AccountHomeActivity.EXTRA_PARENT, ApplicationManager.getParent());
                startActivity(iah);
                break;
            case R.id.action_home_close:
                // The quit flag is set before MainActivity is started with CLEAR_TOP, and this
                // activity then finishes.
                ApplicationManager.setQuit(true);
                
                final Intent im = new Intent(getApplicationContext(), MainActivity.class);
                im.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(im);
                // End activity
                finish();
                break;
            case LoginActivity.REQUEST_LOGIN_FOR_TIME_CONTROL_EDIT:
                startActivity(new Intent(getApplicationContext(), AccountTimeActivity.class));
                break;
            // Resetting the session time to 0 and starting a new HomeActivity reruns the time plan
            // and time control checks.
            case LoginActivity.REQUEST_LOGIN_FOR_TIME_CONTROL_RESET:
            	// Clear application status
            	ApplicationManager.setChildSessionTime(0);
            	// Reload activity
            	startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                break;
            default:
                break;
            }
        } else if (itemId > 0) {
            // Without a logged-in parent every action goes through LoginActivity. A positive id
            // matching no case still opens it with no action extra, and there the action reads as
            // 0.
            final Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            switch (itemId) {
            case R.id.action_home_settings:
                i.putExtra("com.weldanor.potati.security.login.extra.ACTION", LoginActivity.REQUEST_LOGIN_FOR_ACCOUNT_HOME);
                break;
            case R.id.action_home_close:
                i.putExtra("com.weldanor.potati.security.login.extra.ACTION", LoginActivity.REQUEST_LOGIN_FOR_CLOSE);
                break;
            case LoginActivity.REQUEST_LOGIN_FOR_TIME_CONTROL_EDIT:
                i.putExtra("com.weldanor.potati.security.login.extra.ACTION", LoginActivity.REQUEST_LOGIN_FOR_TIME_CONTROL_EDIT);
                break;
            case LoginActivity.REQUEST_LOGIN_FOR_TIME_CONTROL_RESET:
            	i.putExtra("com.weldanor.potati.security.login.extra.ACTION", LoginActivity.REQUEST_LOGIN_FOR_TIME_CONTROL_RESET);
            	break;
            default:
                break;
            }
            startActivity(i);
        }
    }

    /**
     * Only the first entry is read. Its key is the request code given to execute: 12 for the
     * account, 52 for the time plans. Empty data is ignored.
     */
    @Override
    public void onDataTaskComplete(final SparseArray<Object> data) {

        // Set the task to null
        dataTask = null;

        if (data.size() > 0) {
            switch (data.keyAt(0)) {
            case AccountDataAsyncTask.QUERY_GET:
                // Check success
                if (data.valueAt(0) instanceof PotatiUserVO) {
                    // Set user
                    user = (PotatiUserVO) data.valueAt(0);

                    // Hide progress
                    showProgress(false);

                    // Create the adapter that will return a fragment for each child.
                    adapter = new HomePagerAdapter(
                            getSupportFragmentManager(),
                            user.children.toArray(new ChildUserVO[user.children.size()]));

                    // Set the adapter
                    mViewPager.setAdapter(adapter);

                    // The position stays -1 when no child extra is present. ViewPager treats a
                    // negative index as the first page.
                    int position = -1;
                    if (getIntent().hasExtra(EXTRA_CHILD)
                            && getIntent().getParcelableExtra(EXTRA_CHILD) instanceof ChildUserVO) {
                        // Scroll to the given position
                        position = adapter.getItemPosition((ChildUserVO) getIntent().getParcelableExtra(EXTRA_CHILD));
                    }
                    mViewPager.setCurrentItem(position);

                    // Check user license.
                    AccountValidator.checkUserLicense(getApplicationContext(), user);
                    
                    checkTimePlan();
                } else {
                    // Without a user there is nothing to show, so the screen closes.
                    Log.e(getClass().getSimpleName(), "Error getting user");
                    this.finish();
                }
                break;
            case TimePlanDataAsyncTask.QUERY_GET:
            	// Any other result leaves the lock state and both views unchanged.
            	if (data.valueAt(0) instanceof TimePlanVO[]) {
            		// Get data
            		final TimePlanVO[] timeplans = (TimePlanVO[]) data.valueAt(0);
            		// Minute of day runs from 0 to 1439. Each plan covers [start, end): start 480
            		// and end 600 allow 08:00 up to 09:59. A plan with start >= end never matches,
            		// and an empty array always locks.
            		final int minutes = DateTime.now().getMinuteOfDay();
            		boolean isValid = false;
            		for (final TimePlanVO timePlan : timeplans) {
            			if (timePlan.getStart() <= minutes && minutes < timePlan.getEnd()) {
            				isValid = true;
            				break;
            			}
            		}
            		
            		// Lock state 2 marks a time plan lock, 1 marks a used-up time limit and 0
            		// means unlocked. Time control is checked only inside an allowed plan.
            		if (!isValid) {
            			// Lock session
                    	ApplicationManager.setChildLocked(ApplicationManager.LOCK_TIME_PLAN);
                    	// Show lock view
                    	ToastManager.makeText(getApplicationContext(), R.string.toast_error_child_time_plan, Toast.LENGTH_LONG).show();
                    	final TextView timerBtn = (TextView) findViewById(R.id.time_plan_view);
                    	timerBtn.setText(R.string.action_home_time_plan);
                        showView(findViewById(R.id.time_plan_view), true);
            		} else {
            			checkTimeControl();
            		}
            	}
            	
            	break;
            default:
                break;
            }
        }
    }

    @Override
    public void onDataTaskCancel() {
        if (dataTask != null) {
            // Set the task to null
            dataTask = null;
        }
    }

	public IDialogListener getDialogListener() {
		return this;
	}

	@Override
	public void onDialogClosed(final int code) {
		// Neutral leads to editing the time control and positive to resetting it. Any other code
		// just refreshes the timer.
		switch (code) {
	    case Dialog.BUTTON_NEUTRAL:
	    	loginAction(LoginActivity.REQUEST_LOGIN_FOR_TIME_CONTROL_EDIT);
	  		break;
	    case Dialog.BUTTON_POSITIVE:
	    	loginAction(LoginActivity.REQUEST_LOGIN_FOR_TIME_CONTROL_RESET);
	  		break;
	    default:
	    	checkTimeControl();
	    	break;
    }
	}

	/**
	 * Check time plan availability.
	 */
	private void checkTimePlan() {
    	// The time plan check always runs first, and time control follows only after it passes or
    	// when plans are disabled.
    	if (PrefTimeControlUtil.isTimePlanEnabled(getApplicationContext())) {
    		// Replaces any earlier task reference. The result arrives with key 52.
    		dataTask = new TimePlanDataAsyncTask((IDataAsyncTaskListener) this);
            // Request for data
            dataTask.execute(TimePlanDataAsyncTask.QUERY_GET, DateTime.now());
    	} else {
    		checkTimeControl();
    	}
	}
	
	/**
	 * Check time control availability.
	 */
	private void checkTimeControl() {
        // Show or hide timer
        final int remaining = PrefTimeControlUtil
                .getRemainingChildSessionTime(getApplicationContext(), ApplicationManager.getChildSessionTime());
        final Button timerBtn = (Button) findViewById(R.id.timer_view);
        // A negative remaining time means no limit applies, so the timer is hidden and the session
        // unlocked.
        if (remaining >= 0) {
            // While the session time is still at most 60, the full configured limit is shown
            // instead of the remaining time.
            if (ApplicationManager.getChildSessionTime() <= 60) {
                String msg = getString(R.string.action_home_time_control_remaing);
                msg = msg.replace("{value}", String.valueOf(PrefTimeControlUtil
                        .getChildSessionTimeInMin(getApplicationContext())));
                timerBtn.setText(msg);
                ApplicationManager.setChildLocked(ApplicationManager.LOCK_NONE);
            } else if (remaining > 60) {
                String msg = getString(R.string.action_home_time_control_remaing);
                // Whole units by dividing by 60 and rounding down: 150 shows 2.
                msg = msg.replace("{value}", String.valueOf(remaining / 60));
                timerBtn.setText(msg);
                ApplicationManager.setChildLocked(ApplicationManager.LOCK_NONE);
            } else if (remaining > 0) {
                timerBtn.setText(getString(R.string.action_home_time_control_remaing_seconds));
                ApplicationManager.setChildLocked(ApplicationManager.LOCK_NONE);
            } else {
                // Zero remaining locks the session with state 1.
                timerBtn.setText(R.string.action_home_time_control_elapsed);
                // Lock session
                ToastManager.makeText(getApplicationContext(), R.string.toast_error_child_time_limit,
                        Toast.LENGTH_LONG).show();
                ApplicationManager.setChildLocked(ApplicationManager.LOCK_TIME);
            }
        	// The timer button opens the time control dialog only while it is visible.
        	timerBtn.setOnClickListener(clickListener);
        	showView(timerBtn, true);
        } else {
            showView(timerBtn, false);
            ApplicationManager.setChildLocked(ApplicationManager.LOCK_NONE);
        }
	}
}
