/*
 * Validates Android EditText form fields. Each method trims the field's text and checks it against
 * its rules in order. On the first rule that fails, it sets an error message from string resources
 * on the offending field and returns false. Only when every check passes is true returned, and
 * then no error is set.
 */
package com.weldanor.potati.security.util.form;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.weldanor.potati.security.R;

public class FormUtil {
    public static boolean validateEditText(Context context, EditText editText) {
        String value = editText.getText().toString().trim();
        boolean isValid = false;
        // Whitespace-only input counts as empty because the value was trimmed first.
        if (TextUtils.isEmpty(value)) {
            editText.setError(context.getString(R.string.error_field_required));
        } else {
            isValid = true;
        }
        return isValid;
    }

    public static boolean validateEMailEditText(Context context, EditText editText) {
        String value = editText.getText().toString().trim();
        boolean isValid = false;
        if (TextUtils.isEmpty(value)) {
            editText.setError(context.getString(R.string.error_field_required));
        } else if (!value.contains("@")) {
            editText.setError(context.getString(R.string.error_invalid_email));
        } else {
            isValid = true;
        }
        return isValid;
    }

    public static boolean validatePasswordEditText(Context context, EditText editText) {
        String value = editText.getText().toString().trim();
        boolean isValid = false;
        if (TextUtils.isEmpty(value)) {
            editText.setError(context.getString(R.string.error_field_required));
        } else if (value.length() < 4) {
            editText.setError(context.getString(R.string.error_invalid_password));
        } else {
            isValid = true;
        }
        return isValid;
    }

    public static boolean validatePasswordEditText(Context context, EditText editText, EditText editTextBis) {
        String value = editText.getText().toString().trim();
        String valueBis = editTextBis.getText().toString().trim();
        boolean isValid = false;
        if (TextUtils.isEmpty(value)) {
            editText.setError(context.getString(R.string.error_field_required));
        } else if (value.length() < 4) {
            editText.setError(context.getString(R.string.error_invalid_password));
        } else if (!value.equals(valueBis)) {
            editTextBis.setError(context.getString(R.string.error_incorrect_password_match));
        } else {
            isValid = true;
        }
        return isValid;
    }
}
