/*
 * Base login screen that runs at most one request at a time: dataTask marks the offline check and
 * running marks a server runnable, and both submit paths return early while either is set. Each
 * attempt validates the fields, builds the login, swaps the form for the progress view, then
 * starts a thread or an async task; the callbacks clear the flag, restore the form and either call
 * onSubmit or mark the faulty field. The lost password path continues through the password screen
 * and comes back in onActivityResult.
 */
package com.weldanor.potati.security.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.weldanor.potati.security.AccountUserPasswordActivity;
import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.model.LoginVO;
import com.weldanor.potati.security.data.model.SecretquestionVO;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.runnable.online.UserPasswordRunnable;
import com.weldanor.potati.security.runnable.session.SessionLoginRunnable;
import com.weldanor.potati.security.task.data.AbstractDataAsyncTask;
import com.weldanor.potati.security.task.data.LoginDataAsyncTask;
import com.weldanor.potati.security.util.form.FormUtil;

/**
 * <p>
 * The email and password form shared by the login screens. Online the credentials open a session on the server,
 * offline they are checked against the stored login; either way a success calls {@link #onSubmit()}. The lost
 * password button asks the server for the secret question and opens {@link AccountUserPasswordActivity}.
 * </p>
 * 
 */
@SuppressLint("Registered")
public abstract class LoginActivity extends Activity implements IRunnableListener, IDataAsyncTaskListener {

    /**
     * The running offline check, or the task a subclass started; null when none runs.
     */
    protected AbstractDataAsyncTask dataTask;

    protected EditText mEmailView;

    protected EditText mPasswordView;

    protected View progressView;

    /**
     * The login built from the form at the last submit, or the one signed in with a new password.
     */
    protected LoginVO login;

    private View formView;

    private TextView progressMessage;

    /**
     * True while a runnable started here has not reported back.
     */
    private boolean running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass layout must be in place before the lookups below; the password field and
        // both buttons are used at once, so they must exist in it.
        setContentView();

        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        // Lets the keyboard action of the password field submit the form through editorListener.
        mPasswordView.setOnEditorActionListener(editorListener);

        findViewById(R.id.sign_in_button).setOnClickListener(clickListener);
        findViewById(R.id.password_button).setOnClickListener(clickListener);

        formView = findViewById(R.id.content_view);
        progressView = findViewById(R.id.progress_view);
        progressMessage = (TextView) findViewById(R.id.progress_view_message);

        setupUI(formView);
    }

    /**
     * Sets the layout of the screen, which must hold the form and progress views bound in onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called once the credentials are accepted. The default finishes the screen; subclasses open their next screen
     * first.
     */
    protected void onSubmit() {
        finish();
    }

    /**
     * Shows the progress view and hides the form, or the reverse.
     */
    protected void showProgress(boolean show) {
        setViewVisiblity(progressView, show);
        setViewVisiblity(formView, !show);
    }

    /**
     * Sets the progress message and shows the progress view.
     */
    private void editProgress(int resId) {
        if (progressMessage != null) {
            progressMessage.setText(resId);
        }
        showProgress(true);
    }

    /**
     * Validates the form, then signs in on the server when online, or checks the stored login when offline. Ignored
     * while a request runs.
     */
    private void attemptLogin() {
        // Either flag means a request is still out, so a second tap or keyboard action is dropped
        // rather than starting a parallel login.
        if (dataTask != null || running) {
            return;
        }

        // Old errors are cleared so only this attempt's errors stay on the fields.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Both fields are checked so both show their error; focus goes to the first wrong one.
        boolean validEmail = FormUtil.validateEMailEditText(this, mEmailView);
        boolean validPassword = FormUtil.validatePasswordEditText(this, mPasswordView);
        if (!validEmail) {
            mEmailView.requestFocus();
        }
        else if (!validPassword) {
            mPasswordView.requestFocus();
        }
        else {
            hideSoftKeyboard(mPasswordView);

            // The email is trimmed but the password is kept exactly as typed, so leading or
            // trailing spaces are part of the password.
            login = new LoginVO(mEmailView.getText().toString().trim(), mPasswordView.getText().toString(),
                    getApplicationContext());

            // The progress view replaces the form before any work starts, and stays until a
            // callback calls showProgress(false).
            editProgress(R.string.status_login_signing_in);

            if (DeviceManager.isOnline(getApplicationContext())) {
                // Set before the thread starts, so the guard already holds while the runnable is
                // in flight; onRunnableComplete clears it.
                running = true;
                new Thread(new SessionLoginRunnable(this, login)).start();
            }
            else {
                dataTask = new LoginDataAsyncTask((IDataAsyncTaskListener) this);
                // The result comes back to onDataTaskComplete under the key QUERY_CHECK, which
                // also clears dataTask.
                dataTask.execute(LoginDataAsyncTask.QUERY_CHECK, login);
            }
        }
    }

    /**
     * Asks the server for the secret question of the email in the form. Needs a valid email and a connection.
     */
    private void attemptLostPassword() {
        if (dataTask != null || running) {
            return;
        }

        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Only the email is validated here; the password field may be empty.
        if (!FormUtil.validateEMailEditText(this, mEmailView)) {
            mEmailView.requestFocus();
        }
        else if (!DeviceManager.isOnline(getApplicationContext())) {
            // Offline, nothing is started: no flag is set and the form stays visible.
            ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
        }
        else {
            hideSoftKeyboard(mEmailView);
            editProgress(R.string.status_login_lost_password);

            running = true;
            // The email is trimmed as at sign-in, so the server gets the same address the login
            // would use.
            new Thread(new UserPasswordRunnable(this, mEmailView.getText().toString().trim())).start();
        }
    }

    @Override
    public void onRunnableComplete(AbstractRunnable runnable, boolean success, int code) {
        // Other runnables a subclass starts with this listener are not handled here.
        if (runnable instanceof SessionLoginRunnable) {
            // The flag is cleared and the form restored before the outcome is handled, so every
            // result, success or not, leaves the screen ready for a new attempt.
            running = false;
            showProgress(false);

            if (success) {
                onSubmit();
            }
            else {
                switch (code) {
                    // The runnable's OFFLINE code is shown as the internet-required toast; the
                    // fields keep their values and no error is set.
                    case AbstractRunnable.OFFLINE:
                        ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
                        break;

                    case AbstractRunnable.JSON:
                        // The server refused the credentials.
                        refuse(mPasswordView, R.string.error_incorrect_password, R.string.toast_error_login);
                        break;

                    default:
                        // Any other failure code shows the generic login toast without marking a
                        // field.
                        ToastManager.makeText(getApplicationContext(), R.string.toast_error_login, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
        else if (runnable instanceof UserPasswordRunnable) {
            running = false;
            showProgress(false);

            if (success) {
                // On success the code is the id of the secret question.
                Intent intent = new Intent(getApplicationContext(), AccountUserPasswordActivity.class);
                // The email is read again from the field and trimmed as in the request.
                intent.putExtra(AccountUserPasswordActivity.EXTRA_SECRET_QUESTION, new SecretquestionVO(code, mEmailView.getText()
                        .toString().trim()));
                // The outcome comes back in onActivityResult under REQUEST_CHANGE_PASSWORD.
                startActivityForResult(intent, AccountUserPasswordActivity.REQUEST_CHANGE_PASSWORD);
            }
            else {
                switch (code) {
                    case AbstractRunnable.OFFLINE:
                        ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
                        break;

                    case AbstractRunnable.JSON:
                        // The server knows no question for this email.
                        refuse(mEmailView, R.string.error_unknown_email, R.string.toast_error_lost_password);
                        break;

                    default:
                        // Any other failure shows the generic lost password toast.
                        ToastManager.makeText(getApplicationContext(), R.string.toast_error_lost_password, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * The password screen signs in with the new password before it returns RESULT_OK, so the login it stored is
     * submitted as is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled password screen, another request code or no stored login leaves the form as
        // it is.
        if (requestCode == AccountUserPasswordActivity.REQUEST_CHANGE_PASSWORD && resultCode == RESULT_OK
                && ApplicationManager.getLogin() != null) {
            login = ApplicationManager.getLogin();
            onSubmit();
        }
    }

    /**
     * Handles the offline check (key {@link LoginDataAsyncTask#QUERY_CHECK}); subclasses pass the keys they do not
     * handle.
     */
    @Override
    public void onDataTaskComplete(SparseArray<Object> result) {
        // Cleared first, whatever the keys, so a later attempt is no longer blocked.
        dataTask = null;
        showProgress(false);

        // Only the first entry is read; an empty result or another key just restores the form,
        // leaving the rest to subclasses.
        if (result.size() > 0 && result.keyAt(0) == LoginDataAsyncTask.QUERY_CHECK) {
            // The value is read through its text, so an Integer or its string form both parse to
            // the same code.
            switch (Integer.parseInt(result.valueAt(0).toString())) {
                case AbstractDataAsyncTask.RESULT_OK:
                    onSubmit();
                    break;

                case LoginDataAsyncTask.RESULT_WRONG_PASSWORD:
                    refuse(mPasswordView, R.string.error_incorrect_password, R.string.toast_error_login);
                    break;

                case LoginDataAsyncTask.RESULT_MISSING_LOGIN:
                    // No login stored for this email: it can only be checked online.
                    refuse(mEmailView, R.string.error_unknown_email, R.string.toast_error_internet_required);
                    break;

                default:
                    // An unknown code shows the generic login toast.
                    ToastManager.makeText(getApplicationContext(), R.string.toast_error_login, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    @Override
    public void onDataTaskCancel() {
        if (dataTask != null) {
            dataTask = null;
        }
        // The progress view is hidden even when no task was tracked, so a cancel always gives the
        // form back.
        showProgress(false);
    }

    /**
     * Marks the field with the error, moves the focus there and shows the toast.
     */
    private void refuse(EditText field, int error, int toast) {
        // getString turns the resource id into the message shown on the field.
        field.setError(getString(error));
        field.requestFocus();
        ToastManager.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
    }

    /* LISTENERS */

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both buttons share this listener; clicks on any other view are ignored.
            switch (view.getId()) {
                case R.id.sign_in_button:
                    attemptLogin();
                    break;

                case R.id.password_button:
                    attemptLostPassword();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Submits from the keyboard action of the password field.
     */
    private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            boolean handled = false;
            // IME_NULL is what a hardware Enter key produces, so Enter submits as well as the done
            // action.
            if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                attemptLogin();
                handled = true;
            }
            // Any other action returns false so the view handles it as usual, for example moving
            // focus.
            return handled;
        }
    };
}
