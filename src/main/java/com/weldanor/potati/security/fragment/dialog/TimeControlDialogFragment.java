/*
 * Builds a message that compares the child's session time with the stored limit, then shows it
 * with cancel, edit and submit buttons. The pressed button is forwarded to an optional listener,
 * and a back press or outside touch is reported as BUTTON_NEGATIVE. The text is computed once when
 * the dialog is created from ApplicationManager and PrefTimeControlUtil, so it isn't refreshed
 * while the dialog is open.
 */
package com.weldanor.potati.security.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.listener.IDialogListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.util.preference.PrefTimeControlUtil;

public class TimeControlDialogFragment extends DialogFragment {
	
	private IDialogListener listener;
	
	public void setListener(IDialogListener listener) {
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		String message;
		
		// At 60 or less the reset text is used. Above 60, the ongoing or reached text is chosen by
		// the remaining time.
		if (ApplicationManager.getChildSessionTime() > 60) {
			if (PrefTimeControlUtil.getRemainingChildSessionTime(getActivity(), ApplicationManager.getChildSessionTime()) > 0) {
				message = getString(R.string.dialog_time_control_message);
				// Integer division: a session time of 150 puts 2 in place of {elapsed}.
				message = message.replace("{elapsed}", String.valueOf(ApplicationManager.getChildSessionTime() / 60));
			}
			else
				message = getString(R.string.dialog_time_control_message_reached);
		}
		else
			message = getString(R.string.dialog_time_control_message_reseted);
		
		// Runs in every branch. A text without {limit} is left unchanged by replace.
		message = message.replace("{limit}", String.valueOf(PrefTimeControlUtil.getChildSessionTimeInMin(getActivity())));
		
		builder.setIcon(R.drawable.ic_clock)
		.setTitle(R.string.dialog_time_control_title)
		.setMessage(message)
		.setNegativeButton(R.string.dialog_time_control_cancel, buttonListener)
		.setNeutralButton(R.string.dialog_time_control_edit, buttonListener)
		.setPositiveButton(R.string.dialog_time_control_submit, buttonListener);
		
		return builder.create();
	}
	
	private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (listener != null) {
				listener.onDialogClosed(which);
			}
		}
	};
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		if (listener != null) {
			// A cancel is reported as if the negative button had been pressed.
			listener.onDialogClosed(DialogInterface.BUTTON_NEGATIVE);
		}
	}
}
