/*
 * Once the parent has opened and stored the session, fetches the avatar list from the server and
 * inserts it into the local db. When a DbInfoVO was given, it then stamps the avatar date on it,
 * caches it in ApplicationManager and writes it to the db. Results that this class does not
 * handle, including the parent's login load and store, fall through to SessionRunnable. For that
 * to work, the login queries' result keys must differ from both insert keys handled here.
 */
package com.weldanor.potati.security.runnable.session.avatar;

import android.util.SparseArray;

import com.weldanor.potati.security.data.model.AvatarCollectionVO;
import com.weldanor.potati.security.data.model.DbInfoVO;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.runnable.session.SessionRunnable;
import com.weldanor.potati.security.task.data.AvatarDataAsyncTask;
import com.weldanor.potati.security.task.data.InfoDataAsyncTask;
import com.weldanor.potati.security.task.json.AvatarJsonAsyncTask;

import org.joda.time.DateTime;

public class SessionAvatarRunnable extends SessionRunnable
{
    // - Properties --------------------------------------------------------------------------------------------------

    /** The database info whose avatar date is updated after the avatars have been stored */
    private DbInfoVO dbInfo;


    // - Constructor -------------------------------------------------------------------------------------------------

    public SessionAvatarRunnable(IRunnableListener runnableListener)
    {
        // With no dbInfo, a successful avatar insert ends the run without a date update.
        super(runnableListener);
    }

    public SessionAvatarRunnable(IRunnableListener runnableListener, DbInfoVO dbInfo)
    {
        super(runnableListener);
        this.dbInfo = dbInfo;
    }


    // - Private/protected methods -----------------------------------------------------------------------------------

    @Override
    protected void doInBackground()
    {
        // Replaces the parent's immediate success, so the avatar fetch starts only after the login
        // has been stored.
        jsonTask = new AvatarJsonAsyncTask(this, "getAvatarList");
        jsonTask.execute();
    }


    // - Callback ----------------------------------------------------------------------------------------------------

    @Override
    public void onJsonTaskComplete(String method, Object response)
    {
        jsonTask = null;
        if (method.equals("getAvatarList"))
        {
            // Any reply other than an AvatarCollectionVO is a failure.
            if(response instanceof AvatarCollectionVO)
            {
                dataTask = new AvatarDataAsyncTask(this);
                dataTask.execute(AvatarDataAsyncTask.QUERY_INSERT, response);
            }
            else
            {
                onComplete(false, JSON);
            }
        }
        else
        {
            super.onJsonTaskComplete(method, response);
        }
    }

    @Override
    public void onDataTaskComplete(SparseArray<Object> result)
    {
        dataTask = null;
        if(result.size() > 0)
        {
            switch (result.keyAt(0))
            {
                case AvatarDataAsyncTask.QUERY_INSERT:
                    int rowsInserted = Integer.parseInt(result.valueAt(0).toString());
                    // The date is updated only when rows were inserted and a dbInfo was supplied.
                    if(rowsInserted > 0 && dbInfo != null)
                    {
                        // Stores the current time as epoch milliseconds.
                        dbInfo.setDateAvatars(DateTime.now().getMillis());
                        // The cache is updated before the db write, so it holds the new date even
                        // if that write then fails.
                        ApplicationManager.setDbInfo(dbInfo);
                        dataTask = new InfoDataAsyncTask(this);
                        dataTask.execute(InfoDataAsyncTask.QUERY_INSERT, dbInfo);
                    }
                    else
                    {
                        // Reached with zero rows, which is a failure, or with rows but no dbInfo,
                        // which is a success. For example, 3 rows and a null dbInfo gives
                        // onComplete(true, DB), while 0 rows gives false.
                        onComplete(Integer.parseInt(result.valueAt(0).toString()) > 0, DB);
                    }
                    break;
                case InfoDataAsyncTask.QUERY_INSERT:
                    rowsInserted = Integer.parseInt(result.valueAt(0).toString());
                    // The outcome of the db-info write decides the result of the whole run.
                    onComplete(rowsInserted > 0, DB);
                    break;
                default:
                    // Other keys, such as the parent's login load or store, go to the parent.
                    super.onDataTaskComplete(result);
                    break;
            }
        }
        else
        {
           // The parent treats an empty result as a DB failure.
           super.onDataTaskComplete(result);
        }
    }
}
