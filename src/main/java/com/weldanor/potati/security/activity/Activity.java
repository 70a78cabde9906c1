/*
 * Abstract base for plain activities. It adds a fade transition on create, starts and stops
 * EasyTracker with the activity, and hides the soft keyboard on touches outside text fields. It
 * also schedules a WindowDecorViewRunnable check 200 ms after resume, configuration changes, key
 * releases and system UI visibility changes. The check is reposted on each trigger, so a burst of
 * events runs it once, and it is cancelled in onPause. A long press on back opens LoginActivity to
 * close the app, except on five account screens that keep the default handling.
 */
package com.weldanor.potati.security.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;

import com.google.analytics.tracking.android.EasyTracker;
import com.weldanor.potati.security.AccountChildActivity;
import com.weldanor.potati.security.AccountLegalsActivity;
import com.weldanor.potati.security.AccountLoginActivity;
import com.weldanor.potati.security.AccountUserPasswordActivity;
import com.weldanor.potati.security.AccountWebActivity;
import com.weldanor.potati.security.LoginActivity;
import com.weldanor.potati.security.R;
import com.weldanor.potati.security.runnable.util.WindowDecorViewRunnable;

/**
 * <p>
 * Support for hiding the software keyboard as well as the navigation and status bars (if present) when an element outside of a focusable
 * text field or the location of a physical key are tapped, as well as automatically hide these items if they are shown to allow more
 * screen real estate for the app.
 * </p>
 * 
 */
@SuppressLint("Registered")
public abstract class Activity extends android.app.Activity {

    /**
     * Static and shared by all instances; removeCallbacks only removes the calling instance's own
     * checkRunnable, since each instance builds its own.
     */
    private static Handler checkHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fade resources are applied as the transition into this activity.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session tracking is tied to onStart and onStop, so it covers the time the
        // activity is visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Registered here and removed in onPause, so visibility changes only re-trigger the check
        // while the activity is in the foreground.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibilityChangeListener);
        delayedCheck(200);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delayedCheck(200);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        delayedCheck(200);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        // Drops any pending check so that it cannot run while the activity is paused.
        checkHandler.removeCallbacks(checkRunnable);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // These five account screens keep the default long press. Every other subclass
                // opens LoginActivity with REQUEST_LOGIN_FOR_CLOSE and consumes the event.
                if (this instanceof AccountChildActivity || this instanceof AccountUserPasswordActivity || this instanceof AccountLegalsActivity
                        || this instanceof AccountWebActivity || this instanceof AccountLoginActivity) {
                    handled = super.onKeyLongPress(keyCode, event);
                }
                else {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.putExtra("com.weldanor.potati.security.login.extra.ACTION", LoginActivity.REQUEST_LOGIN_FOR_CLOSE);
                    startActivity(intent);
                    handled = true;
                }
                break;

            default:
                handled = super.onKeyLongPress(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Uses the focused view's window token when something has focus and the touched view's token
     * otherwise, so the view must not be null when nothing is focused.
     */
    protected void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        else {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Walks the view tree recursively and gives each non-EditText view the touch listener. A
     * GridView gets the listener itself, but its children are not visited.
     */
    protected void setupUI(View view) {
        if (view != null) {
            if (!(view instanceof EditText)) {
                view.setOnTouchListener(touchListener);
            }
            if (view instanceof ViewGroup && !(view instanceof GridView)) {
                final int size = ((ViewGroup) view).getChildCount();
                for (int i = 0; i < size; i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setupUI(innerView);
                }
            }
        }
    }

    /**
     * A negative delay only cancels the pending check. Any other delay replaces it, so three key
     * releases 50 ms apart lead to one check 200 ms after the last. The five excluded account
     * screens never schedule a check.
     */
    protected void delayedCheck(int delay) {
        if (!(this instanceof AccountChildActivity) && !(this instanceof AccountUserPasswordActivity) && !(this instanceof AccountLegalsActivity)
                && !(this instanceof AccountWebActivity) && !(this instanceof AccountLoginActivity)) {
            if (delay < 0) {
                checkHandler.removeCallbacks(checkRunnable);
            }
            else {
                checkHandler.removeCallbacks(checkRunnable);
                checkHandler.postDelayed(checkRunnable, delay);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    protected void setViewVisiblity(final View view, final boolean visible) {
        // Returns at once for a null view or one already in the requested state. An INVISIBLE view
        // is still animated and ends as GONE when hidden.
        // A running fade is ended first, so that the last call wins; a part-faded view is faded again.
        if (view != null) {
            view.animate().cancel();
        }
        // && binds tighter than ||, so this returns when the view is fully visible and should stay
        // visible, or is GONE and should stay hidden.
        if (view == null || view.getVisibility() == View.VISIBLE && visible && view.getAlpha() == 1 || view.getVisibility() == View.GONE && !visible) {
            return;
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                // The view is made visible before the alpha animation so that a fade-in can be
                // seen; the end listener then sets the final visibility.
                view.setVisibility(View.VISIBLE);
                view.animate().setDuration(shortAnimTime).alpha(visible ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                });
            }
            else {
                // Below API 13 the visibility changes at once, without a fade.
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /* LISTENERS */

    private View.OnSystemUiVisibilityChangeListener visibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            delayedCheck(200);
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            hideSoftKeyboard(view);
            // Returning false leaves the touch unconsumed, so the view's own handling still runs
            // after the keyboard is hidden.
            return false;
        }
    };

    /**
     * Built during instance initialisation with this activity as its argument; the same instance
     * is posted and removed by delayedCheck and onPause.
     */
    private Runnable checkRunnable = new WindowDecorViewRunnable(this);
}
