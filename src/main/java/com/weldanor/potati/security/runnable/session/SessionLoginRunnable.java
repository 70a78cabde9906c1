/*
 * Signs the login straight in on the server, without first asking whether the user is already
 * logged. The "signIn" reply then continues through the inherited chain: setLocale, storing the
 * proxy session id locally, and finally doInBackground. A null login ends with PARAMS and an
 * offline device ends with OFFLINE.
 */
package com.weldanor.potati.security.runnable.session;

import com.weldanor.potati.security.data.model.LoginVO;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.task.json.SessionJsonAsyncTask;

public class SessionLoginRunnable extends SessionRunnable
{
    // - Constructor -----------------------------------------------------------------------------------------------

    public SessionLoginRunnable(IRunnableListener runnableListener)
    {
        super(runnableListener);
    }

    public SessionLoginRunnable(IRunnableListener runnableListener, LoginVO login)
    {
        super(runnableListener, login);
    }


    // - Public methods --------------------------------------------------------------------------------------------

    public void run()
    {
        // Unlike the parent, a null login is not loaded from the local db here; the run fails at
        // once with PARAMS.
        if (login == null)
        {
            onComplete(false, PARAMS);
        }
        else if (DeviceManager.isOnline(getApplicationContext()))
        {
            // The parent's onJsonTaskComplete handles the "signIn" reply, so a successful sign-in
            // goes on to setLocale and then the local store.
            jsonTask = new SessionJsonAsyncTask(this, "signIn");
            jsonTask.execute(login);
        }
        else
        {
            onComplete(false, OFFLINE);
        }
    }
}
