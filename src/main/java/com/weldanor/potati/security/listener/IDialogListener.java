package com.weldanor.potati.security.listener;

/**
 * Listener to catch when Dialogs switch to new values, different from CANCEL or status
 */
public interface IDialogListener {
    /**
     * Receives the int value the dialog closed with.
     */
    void onDialogClosed(int value);
}
