/*
 * Refreshes server info in three steps. When the device is online, it fetches the info as JSON and
 * inserts it together with the given DbInfoVO through InfoDataAsyncTask. It then reads the stored
 * record back and caches it in ApplicationManager before reporting success. The JSON and data
 * callbacks chain these steps, each starting only after the previous one succeeded, and any
 * failure ends the run through onComplete with OFFLINE, JSON or DB.
 */
package com.weldanor.potati.security.runnable.online;

import android.util.SparseArray;

import com.weldanor.potati.security.data.model.DbInfoVO;
import com.weldanor.potati.security.data.model.ServerInfoVO;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.task.data.AbstractDataAsyncTask;
import com.weldanor.potati.security.task.data.InfoDataAsyncTask;
import com.weldanor.potati.security.task.json.AbstractJsonAsyncTask;
import com.weldanor.potati.security.task.json.UtilJsonAsyncTask;

public class ServerInfoRunnable extends AbstractRunnable implements IJsonAsyncTaskListener, IDataAsyncTaskListener {
    private AbstractJsonAsyncTask jsonTask;
    private AbstractDataAsyncTask dataTask;

    private DbInfoVO dbInfo;

    public ServerInfoRunnable(IRunnableListener listener, DbInfoVO dbInfo) {
        super(listener);

        this.dbInfo = dbInfo;
    }

    @Override
    public void run() {
        if (DeviceManager.isOnline(getApplicationContext())) {
            // The task name given here is echoed back to onJsonTaskComplete and must match the
            // string checked there.
            jsonTask = new UtilJsonAsyncTask(this, "getServerInfo");
            jsonTask.execute();
        } else {
            onComplete(false, OFFLINE);
        }
    }

    @Override
    public void onJsonTaskComplete(String task, Object result) {
        jsonTask = null;

        if (task.equals("getServerInfo")) {
            if (result instanceof ServerInfoVO) {
                dataTask = new InfoDataAsyncTask(this);
                // Passes both the fetched info and the record supplied to the constructor;
                // combining them is left to the insert query.
                dataTask.execute(InfoDataAsyncTask.QUERY_INSERT, result, dbInfo);
            } else {
                onComplete(false, JSON);
            }
        } else {
            onComplete(false, JSON);
        }
    }

    @Override
    public void onJsonTaskCancel(String task) {
        if (jsonTask != null) {
            jsonTask = null;
        }
    }

    @Override
    public void onDataTaskComplete(SparseArray<Object> result) {
        dataTask = null;

        if (result.size() > 0) {
            switch (result.keyAt(0)) {
                case InfoDataAsyncTask.QUERY_INSERT:
                    // The insert reports a row id, and only a positive id goes on to re-read the
                    // record, so the cache is filled from the database rather than from the JSON
                    // object.
                    int id = Integer.parseInt(result.valueAt(0).toString());

                    if (id > 0) {
                        dataTask = new InfoDataAsyncTask(this);
                        dataTask.execute(InfoDataAsyncTask.QUERY_GET);
                    } else {
                        onComplete(false, DB);
                    }
                    break;

                case InfoDataAsyncTask.QUERY_GET:
                    if (result.valueAt(0) instanceof DbInfoVO) {
                        ApplicationManager.setDbInfo((DbInfoVO) result.valueAt(0));
                        // Success carries no extra code, unlike the failure paths.
                        onComplete(true);
                    } else {
                        onComplete(false, DB);
                    }
                    break;

                default:
                    onComplete(false, DB);
                    break;
            }
        } else {
            onComplete(false, DB);
        }
    }

    @Override
    public void onDataTaskCancel() {
        // Only drops the reference and reports nothing.
        if (dataTask != null) {
            dataTask = null;
        }
    }
}
