/*
 * Enforces a child's device session as a background Android service and keeps account and domain
 * data in step with the server. Four handlers repost four checks: remaining session time, a time
 * plan query, a poll of the foreground task that blocks unapproved packages, and a session sync.
 * onStartCommand reads the extras to pick child, parent or home mode and starts or stops those
 * checks. The sync is a chain of worker runnables: each one reports to onRunnableComplete, which
 * starts the next step or schedules the next round. Mode, listeners and last allowed task are
 * static fields shared by the checks, the callbacks and every instance.
 */
package com.weldanor.potati.security.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.weldanor.potati.security.ChildLockActivity;
import com.weldanor.potati.security.GatewayActivity;
import com.weldanor.potati.security.HomeActivity;
import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.ParentUserVO;
import com.weldanor.potati.security.data.model.TimePlanVO;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.receiver.EventReceiver;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.runnable.account.AccountRunnable;
import com.weldanor.potati.security.runnable.offline.DataValidityRunnable;
import com.weldanor.potati.security.runnable.online.ServerInfoRunnable;
import com.weldanor.potati.security.runnable.session.SessionRunnable;
import com.weldanor.potati.security.runnable.session.child.SessionChildSoftwareRunnable;
import com.weldanor.potati.security.runnable.session.domain.DomainSystemRunnable;
import com.weldanor.potati.security.runnable.session.domain.DomainUserRunnable;
import com.weldanor.potati.security.task.data.AbstractDataAsyncTask;
import com.weldanor.potati.security.task.data.TimePlanDataAsyncTask;
import com.weldanor.potati.security.util.preference.PrefPackageUtil;
import com.weldanor.potati.security.util.preference.PrefTimeControlUtil;

import org.joda.time.DateTime;

/**
 * Implements both listener interfaces so that worker runnables and the time plan task report their
 * results back to this service.
 */
public class SecurityService extends Service implements IRunnableListener, IDataAsyncTaskListener {
    /**
     * Read by onStartCommand; a child with id > 0 takes precedence, and the parent is then
     * dropped.
     */
    public static final String EXTRA_PARENT = "com.weldanor.potati.security.service.extra.PARENT";
    public static final String EXTRA_CHILD = "com.weldanor.potati.security.service.extra.CHILD";
    /**
     * A true boolean here replaces any pending session sync with one due in 30 seconds.
     */
    public static final String EXTRA_UPDATE = "com.weldanor.potati.security.service.extra.UPDATE";
    
    /**
     * Names the software whose session is opened for the child; a change of value closes the old
     * session first.
     */
    public static final String EXTRA_SOFTWARE = "com.weldanor.potati.security.service.extra.SOFTWARE";
    
    /**
     * Period of the remaining time check, in milliseconds.
     */
    private static final int DELAY_CHECK_TIME = 1000;
    
    /**
     * Session sync intervals: retry after 1 minute offline, 15 minutes between online rounds, and
     * 30 seconds after creation or an update request.
     */
    private static final int DELAY_CHECK_SESSION_OFFLINE = 1 * 60 * 1000;
    private static final int DELAY_CHECK_SESSION_ONLINE = 15 * 60 * 1000;
    private static final int DELAY_CHECK_SESSION_UPDATE = 30 * 1000;
    
    /**
     * The time plan is checked 15 minutes after a child session starts and then every 15 minutes
     * while the time falls inside a plan.
     */
    private static final int DELAY_CHECK_TIME_PLAN = 15 * 60 * 1000;
    
    /**
     * Period of the foreground task poll.
     */
    private static final int DELAY_CHECK_ACTIVITY = 1500;
    
    /**
     * Only screen-off broadcasts reach the event receiver.
     */
    private static final IntentFilter FILTERS = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    
    /**
     * Set to this service in onCreate; the anonymous runnables use these because inside them
     * "this" is the Runnable, not a listener.
     */
    private static IRunnableListener runnableListener;
    private static IDataAsyncTaskListener dataListener;
    /**
     * The time plan query in flight, or null when none is running; cleared on completion or cancel
     * and cancelled in onDestroy.
     */
    private static AbstractDataAsyncTask dataTask;
    
    /**
     * After onStartCommand at most one of child and parent is non-null; both null means home mode.
     */
    private static ChildUserVO child;
    private static ParentUserVO parent;
    private static String software;
    
    /**
     * Last task and component allowed in the foreground; a task id of 0 means none is recorded
     * yet.
     */
    private static int lastTaskId = 0;
    private static ComponentName lastCn = null;
    
    /**
     * One handler per check, so removing the callbacks of one check leaves the others scheduled.
     */
    private static Handler checkTimeHandler = new Handler();
    private static Handler checkSessionHandler = new Handler();
    private static Handler checkTimePlanHandler = new Handler();
    private static Handler checkActivityHandler = new Handler();
    
    /**
     * Loaded from resources in onCreate; ignore entries must match a package exactly, while own
     * entries match as package prefixes.
     */
    private static String[] pkgPotati;
    private static String[] pkgIgnore;
    
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private EventReceiver eventReceiver;
    
    /**
     * Polls once a second while time control is on; when the remaining time reaches 0 it opens the
     * home screen with the time out flag and stops reposting, so only a later onStartCommand
     * restarts it.
     */
    private Runnable checkTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (PrefTimeControlUtil.isChildTimeControl(getApplicationContext())
                    && PrefTimeControlUtil.getRemainingChildSessionTime(getApplicationContext(), ApplicationManager.getChildSessionTime()) == 0) {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.putExtra(HomeActivity.EXTRA_CHILD, child);
                intent.putExtra(HomeActivity.EXTRA_TIME_OUT, true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                delayedCheckTime(DELAY_CHECK_TIME);
            }
        }
    };
    /**
     * Starts the sync chain on a new thread when online; onRunnableComplete then schedules the
     * next round.
     */
    private Runnable checkSessionRunnable = new Runnable() {
        @Override
        public void run() {
            if (DeviceManager.isOnline(getApplicationContext())) {
                new Thread(new SessionRunnable(runnableListener, ApplicationManager.getLogin())).start();
            } else {
                // When online, rescheduling happens in onRunnableComplete instead.
                delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
            }
        }
    };
    /**
     * Reposts nothing itself: if time plans are disabled the check stops here, and otherwise
     * onDataTaskComplete decides whether to check again.
     */
    private Runnable checkTimePlanRunnable = new Runnable() {
        @Override
        public void run() {
            if (PrefTimeControlUtil.isTimePlanEnabled(getApplicationContext())) {
                dataTask = new TimePlanDataAsyncTask(dataListener);
                // The key must match the case in onDataTaskComplete, which reads the result by
                // that key.
                dataTask.execute(TimePlanDataAsyncTask.QUERY_GET, DateTime.now());
            }
        }
    };
    /**
     * Polls the foreground task every 1.5 seconds and sends the child back to the last allowed
     * task, or to a lock screen, when an unapproved package comes to the front.
     */
    private Runnable checkActivityRunnable = new Runnable() {
        // Verdicts of checkPackage; the switch in run uses the literals 0 and 1 for AUTHORIZE and
        // IGNORE, so these values must stay in step with it.
        private int AUTHORIZE = 0;
        private int IGNORE = 1;
        private int PREVENT = 2;
        
        @Override
        public void run() {
            ActivityManager activityManager = (ActivityManager) getSystemService(SecurityService.ACTIVITY_SERVICE);
            ActivityManager.RunningTaskInfo rti = activityManager.getRunningTasks(1).get(0);
            // The service's own app in front is recorded as the last allowed task, so a block
            // later returns the child here.
            if (rti.topActivity.getPackageName().equals(getApplicationInfo().packageName)) {
                lastTaskId = rti.id;
                lastCn = rti.topActivity;
            } else if (lastCn == null || !lastCn.getPackageName().equals(rti.topActivity.getPackageName())) {
                int p = checkPackage(rti.topActivity);
                switch (p) {
                    // Authorized: this task becomes the return target for later blocks.
                    case 0:
                        lastTaskId = rti.id;
                        lastCn = rti.topActivity;
                        break;
                    // Ignored: the last allowed task is left as it was, so ignored packages never
                    // become a return target.
                    case 1:
                        break;
                    // Prevented in another task: that task is brought to the front. Prevented
                    // inside the last allowed task itself: moving that task forward would still
                    // show the blocked activity, so the lock screen is opened with the last
                    // allowed component.
                    default:
                        if (lastTaskId != rti.id) {
                            bringLastTaskToFront();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), ChildLockActivity.class);
                            intent.putExtra(ChildLockActivity.EXTRA_CHILD, child);
                            intent.putExtra(ChildLockActivity.EXTRA_COMPONENT_NAME, lastCn);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        break;
                }
            }
            // Reposted after every pass, so polling goes on until parent mode or onDestroy removes
            // the callbacks.
            delayedCheckActivity(DELAY_CHECK_ACTIVITY);
        }
        
        // With no recorded task (id 0) there is nothing to move forward, so the gateway screen is
        // opened for the child instead.
        private void bringLastTaskToFront() {
            if (lastTaskId > 0) {
                ActivityManager activityManager = (ActivityManager) getSystemService(SecurityService.ACTIVITY_SERVICE);
                activityManager.moveTaskToFront(lastTaskId, 4);
            } else {
                Intent intent = new Intent(getApplicationContext(), GatewayActivity.class);
                intent.putExtra(GatewayActivity.EXTRA_CHILD, child);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        
        // Checks run in order: exact ignore match, then own prefix match, then the authorization
        // stored for the child. Example: a package listed in both arrays yields IGNORE. With no
        // child of id > 0, every package not listed is prevented.
        private int checkPackage(ComponentName cn) {
            for (String p : pkgIgnore) {
                if (cn.getPackageName().equals(p)) {
                    return IGNORE;
                }
            }
            for (String p : pkgPotati) {
                if (cn.getPackageName().startsWith(p)) {
                    return AUTHORIZE;
                }
            }
            if (child != null && child.id > 0) {
                return PrefPackageUtil.getPackageAuthorization(getApplicationContext(), cn, false, child.id) ? AUTHORIZE
                        : PREVENT;
            }
            return PREVENT;
        }
    };
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("service", "start", Build.MODEL, null).build());
        ToastManager.makeText(getApplicationContext(), R.string.toast_service_start, Toast.LENGTH_LONG).show();
        pkgPotati = getResources().getStringArray(R.array.package_potati);
        pkgIgnore = getResources().getStringArray(R.array.package_ignore);
        runnableListener = this;
        dataListener = this;
        eventReceiver = new EventReceiver();
        registerReceiver(eventReceiver, FILTERS);
        delayedCheckSession(DELAY_CHECK_SESSION_UPDATE);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ChildUserVO oldChild = child;
        ParentUserVO oldParent = parent;
        String oldSoftware = software;
        // A missing or wrongly typed extra resets the field to null, so each start command
        // replaces the whole mode; a null intent gives home mode.
        if (intent != null && intent.hasExtra(EXTRA_CHILD)
                && intent.getParcelableExtra(EXTRA_CHILD) instanceof ChildUserVO) {
            child = intent.getParcelableExtra(EXTRA_CHILD);
        } else {
            child = null;
        }
        if (intent != null && intent.hasExtra(EXTRA_PARENT)
                && intent.getParcelableExtra(EXTRA_PARENT) instanceof ParentUserVO) {
            parent = intent.getParcelableExtra(EXTRA_PARENT);
        } else {
            parent = null;
        }
        if (intent != null && intent.hasExtra(EXTRA_SOFTWARE)) {
            software = intent.getStringExtra(EXTRA_SOFTWARE);
        } else {
            software = null;
        }
        
        if (child != null && child.id > 0) {
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("service", "update", "child", (long) child.id).build());
            
            // Child mode wins when both a child and a parent are passed.
            parent = null;
            
            if (!TextUtils.isEmpty(software)) {
                // When the child or the software changed, the old software session is closed (null
                // child) before the new one is opened. Both are started here, one after the other:
                // their tasks then run in that order, so the close cannot end the new session.
                if ((oldChild != null && oldChild.id != child.id)
                        || (!TextUtils.isEmpty(oldSoftware) && !software.equals(oldSoftware))) {
                    new SessionChildSoftwareRunnable(this, oldSoftware, null).run();
                    new SessionChildSoftwareRunnable(this, software, child).run();
                } else if (oldChild == null || TextUtils.isEmpty(oldSoftware)) {
                    new Thread(new SessionChildSoftwareRunnable(this, software, child)).start();
                }
            } else if (!TextUtils.isEmpty(oldSoftware)) {
                new Thread(new SessionChildSoftwareRunnable(this, oldSoftware, null)).start();
            }
            
            // The session clock restarts on every child mode start command, and remaining time is
            // measured from it.
            ApplicationManager.setChildSessionStart(DateTime.now());
            if (PrefTimeControlUtil.isChildTimeControl(getApplicationContext())) {
                // A delay of 0 runs the first time check at once.
                delayedCheckTime(0);
            }
            delayedCheckTimePlan(DELAY_CHECK_TIME_PLAN);
            delayedCheckActivity(DELAY_CHECK_ACTIVITY);
        } else {
            ApplicationManager.setChildSessionStart(null);
            
            child = null;
            software = null;
            
            // The software session of the previous child is closed on leaving child mode.
            if (oldChild != null && !TextUtils.isEmpty(oldSoftware)) {
                new Thread(new SessionChildSoftwareRunnable(this, oldSoftware, null)).start();
            }
            
            // Time and time plan checks run only in child mode.
            checkTimeHandler.removeCallbacks(checkTimeRunnable);
            checkTimePlanHandler.removeCallbacks(checkTimePlanRunnable);
            
            if (parent != null && parent.id > 0) {
                EasyTracker.getInstance(this).send(MapBuilder.createEvent("service", "update", "parent", (long) parent.id).build());
                
                // Parent mode stops the foreground poll, so any app may be used.
                checkActivityHandler.removeCallbacks(checkActivityRunnable);
            } else {
                EasyTracker.getInstance(this).send(MapBuilder.createEvent("service", "update", "home", null).build());
                parent = null;
                
                // Home mode keeps polling with a null child, so every package that is neither
                // ignored nor matched by an own prefix is prevented.
                delayedCheckActivity(DELAY_CHECK_ACTIVITY);
            }
        }
        
        // The mode toasts appear only on a switch into or out of parent mode.
        if (oldParent == null && parent != null) {
            ToastManager.makeText(getApplicationContext(), R.string.toast_service_mode_parent, Toast.LENGTH_SHORT).show();
        } else if (oldParent != null && parent == null) {
            ToastManager.makeText(getApplicationContext(), R.string.toast_service_mode_child, Toast.LENGTH_SHORT).show();
        }
        
        // Restarts the sync countdown at 30 seconds, replacing any pending check.
        if ((intent != null) && intent.hasExtra(EXTRA_UPDATE) && intent.getBooleanExtra(EXTRA_UPDATE, false)) {
            delayedCheckSession(DELAY_CHECK_SESSION_UPDATE);
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        if (child != null && !TextUtils.isEmpty(software)) {
            new Thread(new SessionChildSoftwareRunnable(this, software, null)).start();
        }
        
        child = null;
        parent = null;
        software = null;
        
        ApplicationManager.setChildSessionStart(null);
        
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("service", "stop", Build.MODEL, null).build());
        ToastManager.makeText(getApplicationContext(), R.string.toast_service_stop, Toast.LENGTH_SHORT).show();
        
        // Stops a time plan query still running so that its result cannot reach a service being
        // destroyed.
        if (dataTask != null) {
            dataTask.cancel(true);
        }
        
        // All four handlers are static and outlive the instance, so every pending check is removed
        // here.
        checkActivityHandler.removeCallbacks(checkActivityRunnable);
        checkTimeHandler.removeCallbacks(checkTimeRunnable);
        checkTimePlanHandler.removeCallbacks(checkTimePlanRunnable);
        checkSessionHandler.removeCallbacks(checkSessionRunnable);
        if (eventReceiver != null) {
            unregisterReceiver(eventReceiver);
        }
        eventReceiver = null;
        super.onDestroy();
    }
    
    /**
     * Each helper removes before posting, so at most one copy of a check is pending; calling it
     * again reschedules rather than duplicates.
     */
    private void delayedCheckTime(int delay) {
        checkTimeHandler.removeCallbacks(checkTimeRunnable);
        checkTimeHandler.postDelayed(checkTimeRunnable, delay);
    }
    
    private void delayedCheckSession(int delay) {
        checkSessionHandler.removeCallbacks(checkSessionRunnable);
        checkSessionHandler.postDelayed(checkSessionRunnable, delay);
    }
    
    private void delayedCheckTimePlan(int delay) {
        checkTimePlanHandler.removeCallbacks(checkTimePlanRunnable);
        checkTimePlanHandler.postDelayed(checkTimePlanRunnable, delay);
    }
    
    private void delayedCheckActivity(int delay) {
        checkActivityHandler.removeCallbacks(checkActivityRunnable);
        checkActivityHandler.postDelayed(checkActivityRunnable, delay);
    }
    
    @Override
    public void onRunnableComplete(AbstractRunnable runnable, boolean result, int code) {
        // Each software session result pushes the next sync to 1 minute offline or 15 minutes
        // online.
        if (runnable instanceof SessionChildSoftwareRunnable) {
            if (!result) {
                Log.e(getClass().getSimpleName(), "update db info error :: " + code);
            }
            if (!DeviceManager.isOnline(getApplicationContext())) {
                delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
            } else {
                delayedCheckSession(DELAY_CHECK_SESSION_ONLINE);
            }
        } else {
            // The pending timer is dropped while a chain step reports, so a timed round does not
            // start over an active one.
            checkSessionHandler.removeCallbacks(checkSessionRunnable);
            if (runnable instanceof AccountRunnable) {
                if (result) {
                    if (DeviceManager.isOnline(getApplicationContext())) {
                        new Thread(new DataValidityRunnable(this, DataValidityRunnable.DOMAINS_SYSTEM)).start();
                    } else {
                        delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
                    }
                } else {
                    switch (code) {
                        case AbstractRunnable.OFFLINE:
                            delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
                            break;
                        default:
                            Log.e(getClass().getSimpleName(), "update account error :: " + code);
                            break;
                    }
                }
            } else if (runnable instanceof DomainSystemRunnable) {
                if (result) {
                    if (DeviceManager.isOnline(getApplicationContext())) {
                        new Thread(new DataValidityRunnable(this, DataValidityRunnable.DOMAINS_USER)).start();
                    } else {
                        delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
                    }
                } else {
                    switch (code) {
                        case AbstractRunnable.OFFLINE:
                            delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
                            break;
                        default:
                            Log.e(getClass().getSimpleName(), "update domain syst error :: " + code);
                            break;
                    }
                }
            } else if (runnable instanceof DomainUserRunnable) {
                if (result) {
                    if (DeviceManager.isOnline(getApplicationContext())) {
                        delayedCheckSession(DELAY_CHECK_SESSION_ONLINE);
                    } else {
                        delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
                    }
                } else {
                    switch (code) {
                        case AbstractRunnable.OFFLINE:
                            delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
                            break;
                        default:
                            Log.e(getClass().getSimpleName(), "update domain user error :: " + code);
                            break;
                    }
                }
            } else if (runnable instanceof ServerInfoRunnable) {
                if (!result) {
                    Log.e(getClass().getSimpleName(), "update db info error :: " + code);
                }
                if (DeviceManager.isOnline(getApplicationContext())) {
                    delayedCheckSession(DELAY_CHECK_SESSION_ONLINE);
                } else {
                    delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
                }
            } else if (runnable instanceof SessionRunnable) {
                if (result) {
                    if (DeviceManager.isOnline(getApplicationContext())) {
                        new Thread(new DataValidityRunnable(this, DataValidityRunnable.ACCOUNT)).start();
                    } else {
                        delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
                    }
                } else {
                    switch (code) {
                        case AbstractRunnable.OFFLINE:
                            delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
                            break;
                        default:
                            Log.e(getClass().getSimpleName(), "check session error :: " + code);
                            break;
                    }
                }
            } else if (runnable instanceof DataValidityRunnable) {
                // The validity check reports its verdict in the code, and result is not read here.
                switch (code) {
                    case DataValidityRunnable.REQUIRE_LOGIN:
                    case DataValidityRunnable.REQUIRE_UPDATE_ACCOUNT:
                        new Thread(new AccountRunnable(this, ApplicationManager.getLogin(), ApplicationManager.getDbInfo()))
                                .start();
                        break;
                    case DataValidityRunnable.CONTINUE_ACCOUNT:
                        if (DeviceManager.isOnline(getApplicationContext())) {
                            new Thread(new DataValidityRunnable(this, DataValidityRunnable.DOMAINS_SYSTEM)).start();
                        } else {
                            delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
                        }
                        break;
                    case DataValidityRunnable.CONTINUE_DOMAIN_SYSTEM:
                        if (DeviceManager.isOnline(getApplicationContext())) {
                            new Thread(new DataValidityRunnable(this, DataValidityRunnable.DOMAINS_USER)).start();
                        } else {
                            delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
                        }
                        break;
                    // Both run at once and report separately: the domain result continues the
                    // chain, while the server info result only schedules the next round.
                    case DataValidityRunnable.REQUIRE_UPDATE_DOMAIN_SYSTEM:
                        new Thread(new DomainSystemRunnable(this, ApplicationManager.getDbInfo())).start();
                        new Thread(new ServerInfoRunnable(this, ApplicationManager.getDbInfo())).start();
                        break;
                    case DataValidityRunnable.CONTINUE_DOMAIN_USER:
                        if (DeviceManager.isOnline(getApplicationContext())) {
                            delayedCheckSession(DELAY_CHECK_SESSION_ONLINE);
                        } else {
                            delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
                        }
                        break;
                    case DataValidityRunnable.REQUIRE_UPDATE_DOMAIN_USER:
                        new Thread(new DomainUserRunnable(this, ApplicationManager.getDbInfo())).start();
                        break;
                    // Any other code retries after 1 minute.
                    default:
                        delayedCheckSession(DELAY_CHECK_SESSION_OFFLINE);
                        break;
                }
            }
        }
    }
    
    @Override
    public void onDataTaskComplete(SparseArray<Object> result) {
        // Cleared first so that onDestroy does not cancel a finished task.
        dataTask = null;
        if (result.size() > 0) {
            switch (result.keyAt(0)) {
                case TimePlanDataAsyncTask.QUERY_GET:
                    if (result.valueAt(0) instanceof TimePlanVO[]) {
                        TimePlanVO[] timeplans = (TimePlanVO[]) result.valueAt(0);
                        int minutes = DateTime.now().getMinuteOfDay();
                        boolean isValid = false;
                        for (TimePlanVO timePlan : timeplans) {
                            if (timePlan.getStart() <= minutes && minutes < timePlan.getEnd()) {
                                isValid = true;
                                break;
                            }
                        }
                        // After a lock nothing is reposted, so the time plan check waits for the
                        // next child mode start.
                        if (!isValid) {
                            ApplicationManager.setChildLocked(ApplicationManager.LOCK_TIME_PLAN);
                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                            intent.putExtra(HomeActivity.EXTRA_CHILD, child);
                            intent.putExtra(HomeActivity.EXTRA_TIME_PLAN, true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            delayedCheckTimePlan(DELAY_CHECK_TIME_PLAN);
                        }
                    }
                    break;
            }
        }
    }
    
    @Override
    public void onDataTaskCancel() {
        if (dataTask != null) {
            dataTask = null;
        }
    }
}
