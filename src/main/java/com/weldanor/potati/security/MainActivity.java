/*
 * Runs the app's startup and shutdown sequence behind a progress screen. onResume picks an action
 * from the intent extra or the quit flag. Startup chains background runnables through
 * onRunnableComplete: the data validity check, then an account refresh or a session check, then
 * alias activation, then an account query. The query opens HomeActivity or AccountHomeActivity,
 * and most failures send the user to AccountLoginActivity. Logout sets ApplicationManager's quit
 * flag, which the startup callbacks check so that late results are ignored. Two logout runnables
 * then count down logoutSteps before a delayed finish kills the process.
 */
package com.weldanor.potati.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.weldanor.potati.security.activity.LoadingFragmentActivity;
import com.weldanor.potati.security.data.model.ParentUserVO;
import com.weldanor.potati.security.data.model.PotatiUserVO;
import com.weldanor.potati.security.fragment.dialog.AliasDialogFragment;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.listener.IDialogListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ProxyManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.receiver.EventReceiver;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.runnable.account.AccountRunnable;
import com.weldanor.potati.security.runnable.offline.AliasRunnable;
import com.weldanor.potati.security.runnable.offline.DataValidityRunnable;
import com.weldanor.potati.security.runnable.session.SessionLogoutRunnable;
import com.weldanor.potati.security.runnable.session.SessionRunnable;
import com.weldanor.potati.security.task.data.AbstractDataAsyncTask;
import com.weldanor.potati.security.task.data.AccountDataAsyncTask;
import com.weldanor.potati.security.util.pkg.PackageUtils;

/**
 * Acts as the listener for its own worker runnables, its AccountDataAsyncTask and the alias
 * dialog, so every result comes back into this activity's callbacks.
 */
public class MainActivity extends LoadingFragmentActivity implements IDialogListener, IRunnableListener, IDataAsyncTaskListener {

    /**
     * Read once in onResume and then removed from the intent, so a later resume does not replay
     * the same action.
     */
    public static final String EXTRA_ACTION = "com.weldanor.potati.security.main.extra.ACTION";

    /**
     * Any other value, including 0 when the extra is absent, makes onResume run initialize.
     */
    public static final int ACTION_LOGOUT = 1000;
    public static final int ACTION_INFO = 1001;

    /**
     * Set from the QUERY_GET result and kept, so that the later QUERY_PARENT result can pass the
     * same user to AccountHomeActivity.
     */
    private PotatiUserVO user;

    /**
     * The account task in flight, or null when none is running; logout cancels it, and each
     * completion or cancel callback clears it.
     */
    private AbstractDataAsyncTask dataTask;
    /**
     * Null whenever no alias dialog is shown; the alias-activate branch checks it so that dialogs
     * are not stacked.
     */
    private AliasDialogFragment aliasDialog;
    /**
     * Number of logout runnables still outstanding; each logout completion decrements it and the
     * finish is scheduled at zero.
     */
    private int logoutSteps;
    /**
     * Static, so it is shared by all instances; delayedFinish removes this instance's pending
     * finishRunnable before posting a new one.
     */
    private static Handler finishHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();
        // Mode is 1 when the app_mode_prod resource is true and 0 otherwise; the same value is
        // read back through getMode for the version label.
        ProxyManager.initialize(context, getResources().getBoolean(R.bool.app_mode_prod) ? 1 : 0);

        // The theme is set before setContentView so that the inflated layout uses it; the admin
        // theme is chosen only while a parent user is stored.
        setTheme(ApplicationManager.getParent() != null ? R.style.MainThemeAdmin : R.style.MainTheme);
        setContentView(R.layout.activity_main);

        PackageInfo pinfo = PackageUtils.getPackageInfo(context, getPackageName());
        if (pinfo != null) {
            String version = getString(R.string.app_version);
            // Fills the {mode} and {version} placeholders; for example, a template
            // "v{version}-{mode}" with mode 1 and versionCode 42 becomes "v42-1".
            version = version.replace("{mode}", String.valueOf(ProxyManager.getMode()));
            version = version.replace("{version}", String.valueOf(pinfo.versionCode));

            TextView tv = (TextView) findViewById(R.id.app_version);
            tv.setText(version);
        }
        else {
            // The version view keeps whatever text the layout gives it.
            Log.e(getClass().getSimpleName(), "Can't find package info");
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so a short back press never closes this screen; the toast points
        // the user to the long press handled below.
        ToastManager.makeText(getApplicationContext(), R.string.toast_info_long_press_to_quit, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean handled;
        // A long press on back starts logout and consumes the event; other keys take the parent's
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                logout();
                handled = true;
                break;

            default:
                handled = super.onKeyLongPress(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        int action;
        // Once quit has been requested, every resume continues the logout, whatever the intent
        // carries.
        if (ApplicationManager.isQuit()) {
            action = ACTION_LOGOUT;
        }
        else {
            action = getIntent().getIntExtra(EXTRA_ACTION, 0);
        }
        // Removed on every resume so that the action runs only once per intent.
        getIntent().removeExtra(EXTRA_ACTION);

        switch (action) {
            case ACTION_LOGOUT:
                logout();
                break;

            case ACTION_INFO:
                getUserInfo();
                break;

            default:
                initialize();
                break;
        }
    }

    private void initialize() {
        editProgress(R.string.status_main_initialize);
        // The validity check runs off the UI thread, and its response code is routed in the
        // DataValidityRunnable branch of onRunnableComplete.
        new Thread(new DataValidityRunnable(this, DataValidityRunnable.ACCOUNT)).start();
    }

    private void logout() {
        // The flag is set first, so any startup result that arrives after this point is dropped by
        // the isQuit checks in the callbacks.
        ApplicationManager.setQuit(true);

        editProgress(R.string.status_main_close);

        if (dataTask != null) {
            // Cancelling the task leads to onDataTaskCancel, which clears the reference.
            dataTask.cancel(true);
        }
        if (aliasDialog != null) {
            aliasDialog.dismiss();
        }

        aliasDialog = null;

        // Asks the app's event receiver to stop its service before the session and alias are
        // released.
        sendBroadcast(new Intent(EventReceiver.ACTION_SERVICE_STOP));

        // the session logout and the alias release must both complete before finishing
        logoutSteps = 2;

        // Both runnables run on separate threads at the same time and finish in any order; the
        // logout branch of onRunnableComplete handles either order.
        new Thread(new SessionLogoutRunnable(this, ApplicationManager.getLogin())).start();
        new Thread(new AliasRunnable(this, AliasRunnable.DEACTIVATE)).start();
    }

    private void getUserInfo() {
        // The server account fetch needs stored db info; without it the sequence restarts from the
        // validity check.
        if (ApplicationManager.getDbInfo() != null) {
            editProgress(R.string.status_main_connecting);
            new Thread(new AccountRunnable(this, ApplicationManager.getLogin(), ApplicationManager.getDbInfo())).start();
        }
        else {
            initialize();
        }
    }

    private void setupAlias() {
        editProgress(R.string.status_main_check);
        // The outcome is handled in the AliasRunnable ACTIVATE branch: success goes home, and the
        // TEST code shows the alias dialog.
        new Thread(new AliasRunnable(this, AliasRunnable.ACTIVATE)).start();
    }

    private void goHome() {
        // Kept in dataTask so that logout can cancel it; the result returns to onDataTaskComplete
        // under the QUERY_GET key.
        dataTask = new AccountDataAsyncTask((IDataAsyncTaskListener) this);
        dataTask.execute(AccountDataAsyncTask.QUERY_GET);
    }

    private void goLogin() {
        Intent intent = new Intent();
        intent.setClass(this, AccountLoginActivity.class);
        intent.putExtra("com.weldanor.potati.security.login.extra.ACTION", 1001);
        startActivity(intent);
    }

    @Override
    public void onRunnableComplete(AbstractRunnable runnable, boolean successful, int responseCode) {
        // Dispatches on the runnable's type; AliasRunnable is split further by getMode, because
        // both activation and deactivation report here.
        if (runnable instanceof DataValidityRunnable) {
            if (!ApplicationManager.isQuit()) {
                switch (responseCode) {
                    // Response handling is as follows. REQUIRE_UPDATE_ACCOUNT refetches the
                    // account. CONTINUE_ACCOUNT checks the session when online and goes straight
                    // to alias setup when offline. Any other code opens the login screen.
                    case DataValidityRunnable.REQUIRE_UPDATE_ACCOUNT:
                        getUserInfo();
                        break;

                    case DataValidityRunnable.CONTINUE_ACCOUNT:
                        if (DeviceManager.isOnline(getApplicationContext())) {
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // The login screen is shown only when no login is held and the stored
                            // user_logout_enabled preference is true; otherwise the existing
                            // session is checked.
                            if (ApplicationManager.getLogin() == null && settings.contains("user_logout_enabled") && settings.getBoolean("user_logout_enabled", false)) {
                                goLogin();
                            }
                            else {
                                new Thread(new SessionRunnable(this)).start();
                            }
                        }
                        else {
                            setupAlias();
                        }
                        break;

                    default:
                        goLogin();
                        break;
                }
            }
        }
        else if (runnable instanceof AccountRunnable) {
            if (!ApplicationManager.isQuit()) {
                if (successful) {
                    setupAlias();
                }
                else {
                    switch (responseCode) {
                        default:
                            goLogin();
                            break;

                        case AbstractRunnable.OFFLINE:
                            // Offline, setup continues only when the stored account date is
                            // positive; with a zero date, internet is required and the login
                            // screen opens.
                            if (ApplicationManager.getDbInfo().getDateAccount() > 0) {
                                setupAlias();
                            }
                            else {
                                ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
                                goLogin();
                            }
                            break;
                    }
                }
            }
        }
        else if (runnable instanceof SessionLogoutRunnable || runnable instanceof AliasRunnable && ((AliasRunnable) runnable).getMode() == AliasRunnable.DEACTIVATE) {
            // With logoutSteps at 2, the first completion leaves 1 and the second leaves 0, which
            // schedules the finish one second later; reset runs on both completions.
            logoutSteps--;
            ApplicationManager.reset();
            if (logoutSteps <= 0) {
                delayedFinish(1000);
            }
        }
        else if (runnable instanceof AliasRunnable && ((AliasRunnable) runnable).getMode() == AliasRunnable.ACTIVATE) {
            if (!ApplicationManager.isQuit()) {
                if (successful) {
                    goHome();
                }
                else {
                    // Only the TEST code gets handling; other alias failures are logged and leave
                    // the progress screen as it is.
                    switch (responseCode) {
                        case AliasRunnable.TEST:
                            if (aliasDialog == null || !aliasDialog.isVisible()) {
                                // Sends an analytics event with the current session id as its
                                // label, which needs a non-null login.
                                EasyTracker.getInstance(this).send(MapBuilder.createEvent("settings", "alias", ApplicationManager.getLogin().getSessionId(), null).build());
                                aliasDialog = new AliasDialogFragment();
                                aliasDialog.setListener(this);
                                aliasDialog.show(getSupportFragmentManager(), null);

                            }
                            break;

                        default:
                            Log.e(getClass().getSimpleName(), "AliasRunnable: " + successful + ", " + responseCode);
                            break;
                    }
                }
            }
        }
        else if (runnable instanceof SessionRunnable) {
            if (!ApplicationManager.isQuit()) {
                if (successful) {
                    setupAlias();
                }
                else {
                    // A session failure caused by being offline still continues to alias setup;
                    // any other failure code opens the login screen.
                    switch (responseCode) {
                        default:
                            goLogin();
                            break;

                        case AbstractRunnable.OFFLINE:
                            setupAlias();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onDialogClosed(int responseCode) {
        // The dialog is dismissed and the reference is dropped before branching, so that a later
        // TEST response can show a fresh dialog.
        aliasDialog.dismiss();
        aliasDialog = null;

        if (!ApplicationManager.isQuit()) {
            switch (responseCode) {
                // Accepting sends the user to the launcher and leaves the app running; any other
                // button rejects the alias and logs out.
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                    break;

                default:
                    ToastManager.makeText(getApplicationContext(), R.string.toast_main_alias_rejected, Toast.LENGTH_LONG).show();
                    logout();
                    break;
            }
        }
    }

    private void delayedFinish(int delay) {
        // Removing first means repeated calls leave exactly one pending finish, timed from the
        // last call.
        finishHandler.removeCallbacks(finishRunnable);
        finishHandler.postDelayed(finishRunnable, delay);
    }

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            // The launcher is opened and the activity finished before the process is killed, so
            // that these requests are issued before the process ends.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);

            finish();

            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };




    @Override
    public void onDataTaskComplete(SparseArray<Object> results) {
        // Cleared before handling so that the QUERY_PARENT task started below can take its place.
        dataTask = null;

        // Results are ignored after quit or when empty, and only the first key is examined.
        if (!ApplicationManager.isQuit() && results.size() > 0) {
            switch (results.keyAt(0)) {
                case AccountDataAsyncTask.QUERY_GET: {
                    if (results.valueAt(0) instanceof PotatiUserVO) {
                        user = (PotatiUserVO) results.valueAt(0);

                        // A user with children gets HomeActivity and the stored parent is cleared.
                        // Otherwise a stored parent leads to AccountHomeActivity, or a held login
                        // leads to a fetch of the parent by that login.
                        if (user.children != null && user.children.size() > 0) {
                            ApplicationManager.setParent(null);

                            Intent intent = new Intent(this, HomeActivity.class);
                            intent.putExtra(HomeActivity.EXTRA_USER, user);
                            startActivity(intent);
                        }
                        else if (ApplicationManager.getParent() != null) {
                            Intent intent = new Intent(this, AccountHomeActivity.class);
                            intent.putExtra(AccountHomeActivity.EXTRA_USER, user);
                            startActivity(intent);
                        }
                        else if (ApplicationManager.getLogin() != null) {
                            dataTask = new AccountDataAsyncTask((IDataAsyncTaskListener) this);
                            // The login name is passed as the second query argument, and the
                            // result comes back under the QUERY_PARENT key.
                            dataTask.execute(AccountDataAsyncTask.QUERY_PARENT, ApplicationManager.getLogin().login);
                        }
                        else {
                            Log.e(getClass().getSimpleName(), "error getting user");
                            goLogin();
                        }
                    }
                    else {
                        Log.e(getClass().getSimpleName(), "error getting user");
                        goLogin();
                    }
                    break;
                }

                case AccountDataAsyncTask.QUERY_PARENT: {
                    if (results.valueAt(0) instanceof ParentUserVO) {
                        // The fetched parent is stored before AccountHomeActivity starts, and it
                        // also makes onCreate pick the admin theme next time.
                        ApplicationManager.setParent((ParentUserVO) results.valueAt(0));

                        Intent intent = new Intent(this, AccountHomeActivity.class);
                        intent.putExtra(AccountHomeActivity.EXTRA_USER, user);
                        startActivity(intent);
                    }
                    else {
                        Log.e(getClass().getSimpleName(), "error getting parent");
                        goLogin();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onDataTaskCancel() {
        // A cancelled task never reports a result, so only its reference needs clearing.
        if (dataTask != null) {
            dataTask = null;
        }
    }
}
