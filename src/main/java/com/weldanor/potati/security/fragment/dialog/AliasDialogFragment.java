/*
 * Builds a one-button alert asking the user to make the application the home screen, and reports
 * the answer through IDialogListener: the button gives BUTTON_POSITIVE and a back-key cancel gives
 * BUTTON_NEGATIVE. The hosting code must call setListener for either answer to arrive; with no
 * listener both are dropped without error. The picture is one of three screenshots, chosen by the
 * device's SDK level, set in an inflated content view under the title and icon.
 */
package com.weldanor.potati.security.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.listener.IDialogListener;

/**
 * Asks to make the application the home screen, with a screenshot of the system's choice matching
 * the running Android version. The positive button and a cancel are reported to the listener.
 */
public class AliasDialogFragment extends DialogFragment {
	
	/**
	 * Receives both answers; it may be null, and every use checks for that.
	 */
	private IDialogListener listener;
	
	public void setListener(IDialogListener listener) {
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_alias_content, null);
		
		((TextView) view.findViewById(R.id.message)).setText(R.string.dialog_main_alias_message);
		((TextView) view.findViewById(R.id.title_footer)).setText(R.string.dialog_main_alias_footer);
		
		// The home chooser looks different on 4.0, 4.1 to 4.3 and 4.4 onwards.
		int screenshot;
		// KITKAT is level 19 and JELLY_BEAN level 16, so for example a level 18 device gets the
		// _16 screenshot and a level 14 or 15 device the _14 one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			screenshot = R.drawable.alias_screenshot_19;
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			screenshot = R.drawable.alias_screenshot_16;
		else
			screenshot = R.drawable.alias_screenshot_14;
		((ImageView) view.findViewById(R.id.image)).setImageResource(screenshot);
		
		// Only a positive button is set, so a refusal can reach the listener only through
		// onCancel.
		builder.setIcon(R.drawable.ic_launcher)
		.setTitle(R.string.dialog_main_alias_title)
		.setView(view)
		.setPositiveButton(R.string.dialog_main_alias_submit, buttonListener);
		
		Dialog dialog = builder.create();
		
		// A refusal logs out, so it takes the back key rather than a stray outside tap.
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (listener != null) {
				// Here which is always BUTTON_POSITIVE, the only button this dialog has.
				listener.onDialogClosed(which);
			}
		}
	};
	
	/**
	 * A cancel is reported as a negative answer.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// The listener is told only after the fragment's own cancel handling has run.
		super.onCancel(dialog);
		
		if (listener != null) {
			listener.onDialogClosed(DialogInterface.BUTTON_NEGATIVE);
		}
	}
}
