/*
 * Shows a lock dialog whose submit button opens the account web page, or the login screen when no
 * parent is known. Unlike the account lock dialog it can be dismissed freely. Cancel, back and
 * outside touches only close it, since onCancel is not overridden and the handler ignores every
 * other button.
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
import com.weldanor.potati.security.R;
import com.weldanor.potati.security.manager.ApplicationManager;

public class BrowserLockDialogFragment extends DialogFragment {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_account_control_browser_title)
		.setIcon(R.drawable.ic_forbidden)
		.setMessage(R.string.dialog_account_control_browser_message)
		.setNegativeButton(R.string.dialog_account_control_browser_cancel, buttonListener)
		.setPositiveButton(R.string.dialog_account_control_browser_submit, buttonListener);
		
		Dialog dialog = builder.create();
		
		// Outside touches dismiss it, and no other work runs on that path.
		dialog.setCanceledOnTouchOutside(true);
		
		return dialog;
	}
	
	private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Only BUTTON_POSITIVE has a case, so the negative button just lets AlertDialog close
			// the dialog as it does after any button press.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				
				// A known parent opens the web page and finishes this activity. Otherwise login
				// starts with an action extra asking it to continue to the web page, and this
				// activity stays open.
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
			}
		}
	};
}
