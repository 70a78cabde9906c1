/*
 * Shows a warning dialog that lists the legal-terms strings as rows above cancel and submit
 * buttons, and reports how it was closed to an optional listener. Row taps and button presses
 * share one click handler that forwards the raw `which` value. Dismissing by back press or outside
 * touch reports BUTTON_NEGATIVE instead.
 */
package com.weldanor.potati.security.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.listener.IDialogListener;

public class AccountLegalsDialogFragment extends DialogFragment {
	
	/**
	 * Plain field, not kept in saved state, so after the fragment is recreated it stays null until
	 * setListener is called again, and closes are dropped meanwhile.
	 */
	private IDialogListener listener;
	
	public void setListener(IDialogListener listener) {
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		ListAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.fragment_dialog_account_user_legals_item,
				getResources().getStringArray(R.array.dialog_account_user_legals));
		
		builder.setIcon(R.drawable.ic_warning)
		.setTitle(R.string.dialog_account_user_title)
		.setAdapter(adapter, buttonListener)
		.setNegativeButton(R.string.dialog_account_user_cancel, buttonListener)
		.setPositiveButton(R.string.dialog_account_user_submit, buttonListener);
		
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
		// Reporting BUTTON_NEGATIVE makes a back press or outside touch look like pressing cancel.
		super.onCancel(dialog);
		
		if (listener != null) {
			listener.onDialogClosed(DialogInterface.BUTTON_NEGATIVE);
		}
	}
}
