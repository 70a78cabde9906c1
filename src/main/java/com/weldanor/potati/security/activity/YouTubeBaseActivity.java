/*
 * Base for YouTube player screens that gives them the same lifecycle extras as the app's other
 * screens: a fade on create, analytics between start and stop, a long back press that opens the
 * login screen, and a keyboard helper. The subclass supplies the player view through
 * getYouTubePlayerProvider and implements onInitializationSuccess to receive the player, while
 * initialization failures are handled here.
 */
package com.weldanor.potati.security.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.weldanor.potati.security.LoginActivity;
import com.weldanor.potati.security.R;
import com.weldanor.potati.security.manager.ToastManager;

/**
 * <p>
 * A YouTube player screen with the behaviour of the app's other screens: fade transition, analytics, the soft
 * keyboard helper and the parent login on a long back press. The subclass gives the player view and receives the
 * player once it is initialized.
 * </p>
 * 
 */
@SuppressLint("Registered")
public abstract class YouTubeBaseActivity extends com.google.android.youtube.player.YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen of the app opens with a fade transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so analytics sees the time the screen is visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * The view that hosts the player.
     */
    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // As on the other child screens, a long back press opens LoginActivity with action 12.
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra("com.weldanor.potati.security.login.extra.ACTION", LoginActivity.REQUEST_LOGIN_FOR_CLOSE);
                startActivity(intent);
                // Returning true marks the long press as consumed, so the platform does not also
                // handle it.
                handled = true;
                break;

            default:
                // Every other key keeps the platform's long-press behaviour.
                handled = super.onKeyLongPress(keyCode, event);
                break;
        }
        return handled;
    }

    protected void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the focused view's window token and falls back to the given view, which may be null when the
        // action bar was not built.
        if (getCurrentFocus() != null) {
            // Flags 0 put no restriction on hiding, so the keyboard closes however it was opened.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        else if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // The failure reason is logged with the concrete subclass name as tag and the user sees a
        // toast; the screen stays open.
        Log.e(getClass().getSimpleName(), "YouTube player: " + result);
        ToastManager.makeText(getApplicationContext(), R.string.toast_child_youtube_player_error, Toast.LENGTH_LONG).show();
    }
}
