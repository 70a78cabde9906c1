/*
 * Builds toasts on a custom layout, raised above the vertical centre, and keeps one at a time: the
 * static field holds the last toast built, and each call cancels it before making the next.
 */
package com.weldanor.potati.security.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.weldanor.potati.security.R;

public class ToastManager {

    private static Toast instance;

    public static Toast makeText(Context context, int resId, int duration) throws Resources.NotFoundException {
        return makeText(context, context.getResources().getText(resId), duration);
    }

    @SuppressLint("ShowToast")
    public static Toast makeText(Context context, CharSequence text, int duration) throws Resources.NotFoundException {

        // Cancelling the earlier toast lets a new message replace it at once instead of queueing
        // behind it.
        if (instance != null) instance.cancel();

        // shift the toast upwards by 15% of the screen height
        int yOffset = (int) Math.round(context.getResources().getDisplayMetrics().heightPixels * -0.15);

        View view = LayoutInflater.from(context).inflate(R.layout.transient_notification, null);

        TextView tView = (TextView) view.findViewById(R.id.message);
        tView.setText(text);

        instance = Toast.makeText(context, text, duration);
        instance.setView(view);
        // On a screen 1920 pixels high the offset is -288, so the toast sits 288 pixels above
        // centre.
        instance.setGravity(Gravity.CENTER_VERTICAL, 0, yOffset);

        return instance;
    }

}
