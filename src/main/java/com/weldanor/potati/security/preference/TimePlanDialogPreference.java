/*
 * Edits one weekly time plan in a dialog with a day spinner and two 24-hour pickers. A plan is a
 * day plus start and end times in minutes since midnight. onPrepareDialogBuilder builds the views
 * and fills them from the held plan, or with defaults of 8:00 to 18:00. onDialogClosed reads the
 * chosen values back from those views, so it must run after the dialog was prepared. Results leave
 * through callChangeListener: a new plan on submit, null on remove, and the unchanged plan on
 * cancel.
 */
package com.weldanor.potati.security.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.model.TimePlanVO;
import com.weldanor.potati.security.manager.ToastManager;

public class TimePlanDialogPreference extends DialogPreference {

    private Spinner daySpinner;
    private TimePicker timeStart;
    private TimePicker timeEnd;
    /**
     * The plan being edited. Null means no plan yet, which puts the dialog in add mode with no
     * remove button.
     */
    private TimePlanVO timeplan;

    public TimePlanDialogPreference(Context context) {
        super(context, null);
    }

    public TimePlanDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePlanDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TimePlanVO getTimeplan() {
        // Hands out a clone of the held plan, while setTimeplan keeps the very object it is
        // passed.
        return null != timeplan ? timeplan.clone() : null;
    }

    public void setTimeplan(TimePlanVO timeplan) {
        this.timeplan = timeplan;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        View         view    = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dialog_account_time_plan, null);
        daySpinner = (Spinner) view.findViewById(R.id.time_plan_day);
        timeStart = (TimePicker) view.findViewById(R.id.time_plan_start);
        timeEnd = (TimePicker) view.findViewById(R.id.time_plan_end);

        // adapter for the day of the week spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.pref_time_plan_days, R.layout.fragment_spinner_item_account_time_plan);
        adapter.setDropDownViewResource(R.layout.fragment_spinner_dropdown_account_time_plan);

        // attach adapter to the day spinner
        daySpinner.setAdapter(adapter);

        // set 24h time pickers
        timeStart.setIs24HourView(true);
        timeEnd.setIs24HourView(true);

        // set values if we have a previously chosen time plan
        if (null != timeplan) {
            Log.i(getClass().getSimpleName(), timeplan.toString());

            // set day
            daySpinner.setSelection(timeplan.getDay());

            // calculate start hour
            int hs = (timeplan.getStart()/60);
            // calculate remaining minutes
            int ms = (timeplan.getStart() - (hs * 60));

            // set start time
            timeStart.setCurrentHour(hs);
            // The split uses integer division and remainder: a start of 510 minutes gives hour 8
            // and minute 30, and an end of 1095 gives 18:15.
            timeStart.setCurrentMinute(ms);

            // calculate end hour
            int he = (timeplan.getEnd()/60);
            // calculate remaining minutes
            int me = (timeplan.getEnd() - (he * 60));

            // set end time
            timeEnd.setCurrentHour(he);
            timeEnd.setCurrentMinute(me);

            // enable title
            builder.setTitle(R.string.pref_prompt_time_plan_update);

            // enable remove button
            builder.setNeutralButton(R.string.action_account_time_plan_remove, buttonListener);
        } else {
            // set smart defaults
            timeStart.setCurrentHour(8);
            timeStart.setCurrentMinute(0);
            timeEnd.setCurrentHour(18);
            timeEnd.setCurrentMinute(0);

            // enable title
            builder.setTitle(R.string.pref_prompt_time_plan_add);
        }

        builder.setIcon(android.R.drawable.ic_menu_recent_history);
        builder.setView(view);
        // All three buttons go through buttonListener; only the positive one leads to
        // onDialogClosed(true).
        builder.setNegativeButton(R.string.action_account_time_plan_cancel, buttonListener);
        builder.setPositiveButton(R.string.action_account_time_plan_submit, buttonListener);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // convert to minutes
            int start = timeStart.getCurrentHour() * 60 + timeStart.getCurrentMinute();
            int end = timeEnd.getCurrentHour() * 60 + timeEnd.getCurrentMinute();

            // A plan must span more than 30 minutes within one day. For 08:00 to 08:30, 480 + 30 <
            // 510 is false, so it is rejected; 22:00 to 02:00 fails as well. A rejected entry
            // leaves timeplan as it was and only shows a toast.
            if (start + 30 < end) {
                // save time plan
                this.timeplan = new TimePlanVO(daySpinner.getSelectedItemPosition(), start, end);

                Log.i(getClass().getSimpleName(), this.timeplan.toString());

                // The listener's return value is ignored, so timeplan holds the new plan even if
                // the listener refuses it.
                callChangeListener(this.timeplan);
            } else
                ToastManager.makeText(getContext(), R.string.toast_account_time_plan_bad_times, Toast.LENGTH_LONG).show();
        }
    }

    private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    onDialogClosed(true);
                    break;
                // The missing break matters: remove clears the plan and then falls through, so the
                // listener receives null.
                case DialogInterface.BUTTON_NEUTRAL:
                    timeplan = null;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Cancel and any other button report the held plan unchanged, which is null
                    // when the dialog was adding a plan.
                    callChangeListener(timeplan);
                    break;
            }
        }
    };

}
