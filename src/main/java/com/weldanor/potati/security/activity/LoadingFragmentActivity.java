/*
 * Base for fragment screens that swap a content view and a progress view: setContentView binds
 * both views and the message label by id, and showProgress and editProgress toggle them while the
 * subclass runs its work.
 */
package com.weldanor.potati.security.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.weldanor.potati.security.R;

/**
 * <p>
 * A {@link FragmentActivity} whose layout holds a content view and a progress view with its message, so the screen can
 * show its content or a progress status while a task runs.
 * </p>
 * 
 */
@SuppressLint("Registered")
public abstract class LoadingFragmentActivity extends FragmentActivity {

    /**
     * The views below are bound when the layout is set, and stay null for a screen that finishes before it has one.
     */
    protected View contentView;

    protected View progressView;

    protected TextView progressMessage;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Looked up right after the layout is set; an id missing from the layout leaves its field
        // null, which showProgress and editProgress then skip.
        contentView = findViewById(R.id.content_view);
        progressView = findViewById(R.id.progress_view);
        progressMessage = (TextView) findViewById(R.id.progress_view_message);
    }

    /**
     * Shows the progress view and hides the content, or the reverse. showView needs a view, so a missing one is
     * skipped here.
     */
    protected void showProgress(boolean show) {
        if (progressView != null) {
            showView(progressView, show);
        }
        if (contentView != null) {
            showView(contentView, !show);
        }
    }

    /**
     * Sets the progress message and shows the progress view, so a status set on its own is seen.
     */
    protected void editProgress(int resId) {
        if (progressMessage != null) {
            progressMessage.setText(resId);
        }
        // Shown after the text is set, so the view appears with the new message.
        showProgress(true);
    }
}
