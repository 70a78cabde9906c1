/*
 * Blocks the screen with a lock dialog that has no listener of its own and acts directly on the
 * activities. Submit opens the account web page, going through login first when no parent is
 * known. Every other button is routed into onCancel, which sets the quit flag and returns to
 * MainActivity.
 */
package com.weldanor.potati.security.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.weldanor.potati.security.AccountWebActivity;
import com.weldanor.potati.security.LoginActivity;
import com.weldanor.potati.security.MainActivity;
import com.weldanor.potati.security.R;
import com.weldanor.potati.security.manager.ApplicationManager;

public class AccountLockDialogFragment extends DialogFragment {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_account_control_title)
		.setIcon(R.drawable.ic_forbidden)
		.setMessage(R.string.dialog_account_control_message)
		.setNegativeButton(R.string.dialog_account_control_cancel, buttonListener)
		.setPositiveButton(R.string.dialog_account_control_submit, buttonListener);
		
		Dialog dialog = builder.create();
		
		// Outside touches don't close it, so leaving needs a button or a back press.
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				
				// With a parent known, the web page opens and the current activity finishes.
				// Otherwise login starts with an action extra asking it to continue to the web
				// page, and the current activity stays open.
				if (ApplicationManager.getParent() != null) {
					startActivity(new Intent(getActivity(), AccountWebActivity.class));
					getActivity().finish();
				}
				else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra("com.weldanor.potati.security.login.extra.ACTION", LoginActivity.REQUEST_LOGIN_FOR_ACCOUNT_WEB);
					startActivity(intent);
				}
				
				break;
			default:
				// The negative button takes the same quit path as a back press.
				onCancel(dialog);
				break;
			}
		}
	};
	
	public void onCancel(DialogInterface dialog) {
		
		// The flag is set before MainActivity starts. CLEAR_TOP with NEW_TASK brings an existing
		// MainActivity forward and removes the activities above it.
		ApplicationManager.setQuit(true);
		
		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		getActivity().finish();
	}
}
