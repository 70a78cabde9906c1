/*
 * Signs the session out on the server, then clears the login's session id and writes the login
 * back to the local db. The write's result reaches the parent's onDataTaskComplete: at least one
 * row written leads to doInBackground, and zero rows ends with DB. Without a login, the run goes
 * straight to doInBackground once the server call returns.
 */
package com.weldanor.potati.security.runnable.session;

import com.weldanor.potati.security.data.model.LoginVO;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.task.data.LoginDataAsyncTask;
import com.weldanor.potati.security.task.json.SessionJsonAsyncTask;

public class SessionLogoutRunnable extends SessionRunnable
{
    // - Constructor -----------------------------------------------------------------------------------------------

    public SessionLogoutRunnable(IRunnableListener runnableListener)
    {
        super(runnableListener);
    }

    public SessionLogoutRunnable(IRunnableListener runnableListener, LoginVO login)
    {
        super(runnableListener, login);
    }


    // - Public methods --------------------------------------------------------------------------------------------

    public void run()
    {
        // Unlike the parent, no login is needed before calling the server, since "signOut" is sent
        // without arguments.
        if (DeviceManager.isOnline(getApplicationContext()))
        {
            jsonTask = new SessionJsonAsyncTask(this, "signOut");
            jsonTask.execute();
        }
        else
        {
            onComplete(false, OFFLINE);
        }
    }


    // - Callback --------------------------------------------------------------------------------------------------

    @Override
    public void onJsonTaskComplete(String method, Object response)
    {
        jsonTask = null;
        // Only "signOut" is handled here, whatever its response holds; any other method name goes
        // to the parent.
        if (method.equals("signOut"))
        {
            if (login != null)
            {
                // An empty session id marks the stored login as signed out, and QUERY_INSERT
                // overwrites the stored copy with it.
                login.setSessionId("");
                dataTask = new LoginDataAsyncTask(this);
                dataTask.execute(LoginDataAsyncTask.QUERY_INSERT, login);
            }
            else
            {
                // With no login there is nothing to store, so the run ends as if the local write
                // had succeeded.
                doInBackground();
            }
        }
        else
        {
            super.onJsonTaskComplete(method, response);
        }
    }
}
