/*
 * Shows a confirmation dialog that wipes the app's local data when accepted. Accepting resets the
 * database and deletes the local cache directory. The preference then disables itself, updates its
 * summary, shows a toast, logs an analytics event and broadcasts a service update. Both dialog
 * buttons go through one listener, which calls onDialogClosed directly with whether the reset
 * button was pressed.
 */
package com.weldanor.potati.security.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.DBOpenHelper;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.receiver.EventReceiver;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class LocalStorageDialogPreference extends DialogPreference {

    public LocalStorageDialogPreference(Context context) {
        super(context, null);
    }

    public LocalStorageDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalStorageDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Setting the buttons here with this class's listener replaces the base class's own click
        // handling, so every click is routed to buttonListener.
        builder.setIcon(R.drawable.ic_warning);
        builder.setTitle(R.string.prefs_account_apps_local_storage_title);
        builder.setMessage(R.string.prefs_account_apps_local_storage_message);
        builder.setNegativeButton(R.string.action_account_apps_local_storage_cancel, buttonListener);
        builder.setPositiveButton(R.string.action_account_apps_local_storage_reset, buttonListener);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {

            // Clears the stored data through the shared helper, handing it the helper's own
            // writable database.
            DBOpenHelper.getInstance(getContext())
                .reset(
                        DBOpenHelper.getInstance(getContext())
                                .getWritableDatabase()
                );

            File f = new File(DeviceManager.getLocalCache(getContext()));

            if (null != f && f.exists()) {
                // deleteQuietly reports failure by returning false rather than throwing, so a
                // failed delete is only logged and the remaining steps still run.
                if (!FileUtils.deleteQuietly(f))
                    Log.e(getClass().getSimpleName(), "local cache clear error");
            } else
                Log.e(getClass().getSimpleName(), "local cache empty!");

            // Disabling the preference after a reset keeps it from being run again, while the
            // summary shows the reset notice.
            setEnabled(false);
            setSummary(R.string.toast_account_apps_local_storage_reset);
            ToastManager.makeText(getContext(), R.string.toast_account_apps_local_storage_reset, Toast.LENGTH_LONG).show();
            EasyTracker.getInstance(getContext()).send(MapBuilder.createEvent("preference", "cache", "reset", null).build());
            // Sent last, after the database and cache are cleared, so whatever handles
            // ACTION_SERVICE_UPDATE sees the emptied state.
            getContext().sendBroadcast(new Intent(EventReceiver.ACTION_SERVICE_UPDATE));
        }
    }

    private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the reset button counts as acceptance. Cancel and any other value run
            // onDialogClosed(false), which does nothing past the base call.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    onDialogClosed(true);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    onDialogClosed(false);
                    break;
            }
        }
    };
}
