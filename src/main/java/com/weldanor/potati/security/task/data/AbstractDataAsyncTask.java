package com.weldanor.potati.security.task.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.weldanor.potati.security.listener.IDataAsyncTaskListener;

/**
 * Base for the data tasks. Results come back in a SparseArray keyed by the query id, so one
 * listener can tell which query finished.
 */
public class AbstractDataAsyncTask extends AsyncTask<Object, Void, SparseArray<Object>> {

    //Queries results codes
    public static final int RESULT_OK = 1;
    public static final int RESULT_KO = 0;

    //Listener
    private IDataAsyncTaskListener listener;

    //Calling context
    protected Context context;

    /**
     * Task constructor
     *
     * @param listener listener which receive task results
     */
    public AbstractDataAsyncTask(IDataAsyncTaskListener listener) {
        this.listener = listener;
        // The context is read from the listener, so a null listener fails here.
        this.context = listener.getApplicationContext();
    }

    /**
     * Task constructor for concrete classes
     *
     * @param context calling context
     */
    public AbstractDataAsyncTask(Context context) {
        // No listener is set with this constructor, so onPostExecute and onCancelled deliver
        // nothing.
        this.context = context;
    }

    @Override
    protected SparseArray<Object> doInBackground(Object... params) {
        //parameters should be : [QUERY_ID(Integer) : OBJECT
        // Get the query id
        int method = 0;
        if (params.length > 0 && params[0] instanceof Integer)
            method = Integer.parseInt(params[0].toString());

        // ready results
        SparseArray<Object> result = new SparseArray<Object>();

        // default result
        result.put(method, RESULT_KO);
        // Subclasses fall back to this when they stored nothing. The caller then gets RESULT_KO
        // under the query id, e.g. {12: 0}.
        return result;
    }

    @Override
    protected void onPostExecute(SparseArray<Object> result) {
        if (listener != null)
            listener.onDataTaskComplete(result);
    }

    @Override
    protected void onCancelled() {
        if (listener != null)
            listener.onDataTaskCancel();
    }
}
