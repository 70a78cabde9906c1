/*
 * Looks up the secret question id for an email. After checking the email and connectivity, it runs
 * one user JSON query and reports the id through onComplete.
 */
package com.weldanor.potati.security.runnable.online;

import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.task.json.AbstractJsonAsyncTask;
import com.weldanor.potati.security.task.json.UserJsonAsyncTask;

public class UserPasswordRunnable extends AbstractRunnable implements IJsonAsyncTaskListener {
    private AbstractJsonAsyncTask jsonTask;

    private String email;

    public UserPasswordRunnable(IRunnableListener listener, String email) {
        super(listener);

        this.email = email;
    }

    @Override
    public void run() {
        // A null email fails with PARAMS before any connectivity check or request is made.
        if (email == null) {
            onComplete(false, PARAMS);
        } else if (DeviceManager.isOnline(getApplicationContext())) {
            jsonTask = new UserJsonAsyncTask(this, "getUserSecretQuestionId");
            jsonTask.execute(email);
        } else {
            onComplete(false, OFFLINE);
        }
    }

    @Override
    public void onJsonTaskComplete(String task, Object result) {
        jsonTask = null;

        if (task.equals("getUserSecretQuestionId")) {
            // Only a positive Integer counts as found. For example, 0 or a non-Integer result both
            // end as a JSON failure, while 3 is passed on as the code.
            if (result instanceof Integer && Integer.parseInt(result.toString()) > 0) {
                onComplete(true, Integer.parseInt(result.toString()));
            } else {
                onComplete(false, JSON);
            }
        } else {
            onComplete(false, JSON);
        }
    }

    @Override
    public void onJsonTaskCancel(String task) {
        // Only clears the reference; no result is reported on cancel.
        if (jsonTask != null) {
            jsonTask = null;
        }
    }
}
