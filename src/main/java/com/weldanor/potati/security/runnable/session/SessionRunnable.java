/*
 * Runs a chain of async tasks in which each completion callback starts at most the next task, and
 * each callback nulls its task reference first. The order is: load the login if missing, then
 * isUserLogged, then signIn and setLocale when not logged, then write the proxy session id into
 * the local db. After that comes doInBackground, the hook that subclasses override to do their own
 * work once the session is open. Every failure ends through onComplete(false, code) with PARAMS,
 * OFFLINE, DB or JSON.
 */
package com.weldanor.potati.security.runnable.session;

import android.util.SparseArray;

import com.weldanor.potati.security.data.model.LoginVO;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ProxyManager;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.task.data.AbstractDataAsyncTask;
import com.weldanor.potati.security.task.data.LoginDataAsyncTask;
import com.weldanor.potati.security.task.json.AbstractJsonAsyncTask;
import com.weldanor.potati.security.task.json.SessionJsonAsyncTask;
import com.weldanor.potati.security.task.json.UserJsonAsyncTask;

import java.util.Locale;

/**
 * Has the responsibility of opening a user session both locally and on server.
 * Uses the login stored in {@link com.weldanor.potati.security.manager.ApplicationManager}; if that is null
 * the login is first loaded from the local db. When online it checks whether the user is already logged on the server,
 * otherwise signs in and sets the locale, then stores the new <code>sessionId</code> locally.
 *
 * @see SessionLoginRunnable
 * @see SessionLogoutRunnable
 */
public class SessionRunnable extends AbstractRunnable implements IJsonAsyncTaskListener, IDataAsyncTaskListener
{
    // - Properties --------------------------------------------------------------------------------------------------

    /** The current {@link AbstractJsonAsyncTask} used to query remote server.<br> */
    protected AbstractJsonAsyncTask jsonTask;
    /** The current {@link AbstractDataAsyncTask} used to store user in local db.<br> */
    protected AbstractDataAsyncTask dataTask;
    /** The {@link LoginVO} used for server authentication and stored in local db with its session id. */
    protected LoginVO login;


    // - Constructor -------------------------------------------------------------------------------------------------

    public SessionRunnable(IRunnableListener runnableListener)
    {
        super(runnableListener);
        // The cached login may be null; run() then fetches it from the local db before going
        // online.
        this.login = ApplicationManager.getLogin();
    }

    public SessionRunnable(IRunnableListener runnableListener, LoginVO login)
    {
        super(runnableListener);
        // A null login here also leads to a db load in run().
        this.login = login;
    }


    // - Public methods --------------------------------------------------------------------------------------------

    public void run()
    {
        // When QUERY_GET completes, onDataTaskComplete stores the loaded login and calls run()
        // again, so the second pass reaches the online check. A db result without a LoginVO ends
        // with DB instead of looping.
        if(login == null)
        {
            dataTask = new LoginDataAsyncTask(this);
            dataTask.execute(LoginDataAsyncTask.QUERY_GET);
        }
        else if (DeviceManager.isOnline(getApplicationContext()))
        {
            // Check whether the user is already logged on the server.
            jsonTask = new UserJsonAsyncTask(this, "isUserLogged");
            jsonTask.execute();
        }
        else
        {
            onComplete(false, OFFLINE);
        }
    }


    // - Private/protected methods ---------------------------------------------------------------------------------

    protected void doInBackground()
    {
        // The default hook reports success once the session id is stored; subclasses replace it to
        // carry on with their own requests.
        onComplete(true);
    }


    // - Callback ----------------------------------------------------------------------------------------------------

    @Override
    public void onDataTaskComplete(SparseArray<Object> result)
    {
        dataTask = null;
        // An empty result counts as a db failure whatever query was sent.
        if(result.size() > 0)
        {
            // Only the first entry is read; its key names the query that produced it.
            switch (result.keyAt(0))
            {
                case LoginDataAsyncTask.QUERY_GET:
                    if (result.valueAt(0) instanceof LoginVO)
                    {
                        login = (LoginVO) result.valueAt(0);
                        // Caching the login lets later runnables built with the one-argument
                        // constructor start with it.
                        ApplicationManager.setLogin(login);
                        run();
                    }
                    else
                    {
                        onComplete(false, DB);
                    }
                    break;
                case LoginDataAsyncTask.QUERY_INSERT:
                    // The row count is parsed from its string form; a non-numeric value makes
                    // Integer.parseInt throw NumberFormatException.
                    int rowsAffected = Integer.parseInt(result.valueAt(0).toString());
                    if(rowsAffected > 0)
                    {
                        // At least one row written means the session is stored, so the subclass
                        // hook runs.
                        doInBackground();
                    }
                    else
                    {
                        onComplete(false, DB);
                    }
                    break;

                default:
                    onComplete(false, DB);
                    break;
            }
        }
        else
        {
            onComplete(false, DB);
        }
    }

    @Override
    public void onJsonTaskComplete(String method, Object response)
    {
        jsonTask = null;
        if (method.equals("isUserLogged"))
        {
            // Boolean.parseBoolean is true only for the text "true" in any case, so any other
            // reply means not logged and leads to a fresh sign-in.
            if (Boolean.parseBoolean(response.toString()))
            {
                // The session id is read from ProxyManager, not from the response. It is put into
                // the cache and then persisted through QUERY_INSERT.
                login.setSessionId(ProxyManager.getSessionId());
                ApplicationManager.setLogin(login);
                dataTask = new LoginDataAsyncTask(this);
                dataTask.execute(LoginDataAsyncTask.QUERY_INSERT, login);
            }
            else
            {
                jsonTask = new SessionJsonAsyncTask(this, "signIn");
                jsonTask.execute(login);
            }
        }
        else if (method.equals("signIn"))
        {
            if (Boolean.parseBoolean(response.toString()))
            {
                // Locale.toString gives forms such as "en_US" for English in the United States.
                jsonTask = new SessionJsonAsyncTask(this, "setLocale");
                jsonTask.execute(Locale.getDefault().toString());
            }
            else
            {
                onComplete(false, JSON);
            }
        }
        else if (method.equals("setLocale"))
        {
            if (Boolean.parseBoolean(response.toString()))
            {
                // Same store path as an already-logged user: cache the login with the current
                // proxy session id, then write it to the db.
                login.setSessionId(ProxyManager.getSessionId());
                ApplicationManager.setLogin(login);
                dataTask = new LoginDataAsyncTask(this);
                dataTask.execute(LoginDataAsyncTask.QUERY_INSERT, login);
            }
            else
            {
                onComplete(false, JSON);
            }
        }
        else
        {
            // Subclasses pass their unhandled method names here, so any name not listed in this
            // method ends as a JSON failure.
            onComplete(false, JSON);
        }
    }

    @Override
    public void onDataTaskCancel()
    {
        // Only the reference is dropped; no onComplete is sent from here, so the listener gets no
        // result for a cancelled task.
        if(dataTask != null)
        {
            dataTask = null;
        }
    }

    @Override
    public void onJsonTaskCancel(String method)
    {
        // As with data tasks, cancelling only clears the reference and sends no onComplete.
        if (jsonTask != null)
        {
            jsonTask = null;
        }
    }
}
