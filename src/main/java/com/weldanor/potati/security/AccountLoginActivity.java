/*
 * Login screen built on the shared LoginActivity, adding this screen's layout, subtitle and menu.
 * After creation it starts two background threads, one that runs AliasRunnable with DEACTIVATE and
 * one that runs ServerInfoRunnable with the database info from ApplicationManager. On each resume
 * it locks the screen to portrait when the device has no hardware keyboard. The create-account
 * menu item opens AccountUserActivity only when the device is online. Back is ignored, and a
 * submit hides the keyboard, starts MainActivity with the info action, then hands over to the
 * superclass submit.
 */
package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.runnable.offline.AliasRunnable;
import com.weldanor.potati.security.runnable.online.ServerInfoRunnable;

/**
 * The login screen presented to a {@link ParentUserVO}, so to login into the application or request
 * the creation of a new account.
 */
public class AccountLoginActivity extends com.weldanor.potati.security.activity.LoginActivity {
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Each runnable gets its own thread and neither is joined, so this screen goes on without
        // waiting for either to finish.
        new Thread(new AliasRunnable(this,
                AliasRunnable.DEACTIVATE)).start();
        new Thread(new ServerInfoRunnable(this,
                ApplicationManager.getDbInfo())).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setContentView() {
        // The action bar is set up right after the layout is set.
        this.setContentView(R.layout.activity_account_login);
        this.setupActionBar();
    }

    /**
     * Initializes the {@link ActionBar} with the subtitle of this screen.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupActionBar() {
        // Below ICE_CREAM_SANDWICH, or when there is no action bar, the subtitle is never set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && this.getActionBar() != null) {
            this.getActionBar().setHomeButtonEnabled(false);
            this.getActionBar().setDisplayHomeAsUpEnabled(false);
            this.getActionBar().setSubtitle(R.string.subtitle_activity_account_login);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.account_login, menu);
        return true;
    }

    /**
     * Applies the orientation rule for the current configuration.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The current configuration is passed in by hand, so the orientation rule is applied on
        // every resume and not only when the configuration changes.
        this.onConfigurationChanged(this.getResources().getConfiguration());
    }

    /**
     * Locks the screen to portrait on devices without a hardware keyboard, otherwise leaves the
     * orientation unspecified.
     *
     * @param newConfig The {@link Configuration} instance intended.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // For example, a device reporting KEYBOARD_NOKEYS is held in sensor portrait, while one
        // reporting KEYBOARD_QWERTY may rotate freely.
        switch (newConfig.keyboard) {
            case Configuration.KEYBOARD_NOKEYS:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean response;
        switch (item.getItemId()) {
            case R.id.action_account_login_create:
                // Creating an account needs the network, so when offline the screen shows a short
                // toast instead of opening AccountUserActivity.
                if (DeviceManager.isOnline(this.getApplicationContext())) {
                    this.startActivity(new Intent(this.getApplicationContext(),
                            AccountUserActivity.class));
                } else {
                    ToastManager.makeText(this.getApplicationContext(),
                            R.string.toast_error_internet_required, Toast.LENGTH_SHORT).show();
                    // The progress view is hidden on this path, and the item is still reported as
                    // handled.
                    this.showProgress(false);
                }
                response = true;
                break;
            default:
                response = super.onOptionsItemSelected(item);
                break;
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSubmit() {
        // The soft keyboard is hidden using progressView as the anchor view.
        this.hideSoftKeyboard(this.progressView);
        final Intent im = new Intent(this.getApplicationContext(), MainActivity.class);
        // MainActivity is started with the info action before the superclass submit logic runs.
        im.putExtra(MainActivity.EXTRA_ACTION,
                MainActivity.ACTION_INFO);
        this.startActivity(im);
        super.onSubmit();
    }
}
