/*
 * Runs a chain of AliasAsyncTask queries as a small state machine. run starts with a remove query
 * for any mode above 0 and with a test query otherwise. onTaskComplete then reads the key of each
 * result to pick the next query, or ends the run through onComplete with a step code. The fields
 * alias and wasSetted carry state from one callback to the next.
 */
package com.weldanor.potati.security.runnable.offline;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.weldanor.potati.security.listener.IAliasAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.task.offline.AliasAsyncTask;

public class AliasRunnable extends AbstractRunnable implements IAliasAsyncTaskListener {
    public final static int ACTIVATE = 0;
    public final static int DEACTIVATE = 1;
    public final static int ALIAS = 5;
    public final static int SET = 6;
    public final static int DEL = 7;
    public final static int TEST = 8;

    private AliasAsyncTask aliasTask;
    private int mode;
    /**
     * Holds the last value of 1 or more returned by a test query, and -1 until then; run does not
     * reset it, only the constructor does.
     */
    private int alias;
    /**
     * Becomes true once this run's own set query succeeded, which keeps a failed auth from
     * starting a second remove-and-set round.
     */
    private boolean wasSetted;

    public AliasRunnable(IRunnableListener listener, int mode) {
        super(listener);

        this.mode = mode;
        alias = -1;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void run() {
        wasSetted = false;
        aliasTask = new AliasAsyncTask(this);
        aliasTask.execute(mode > 0 ? AliasAsyncTask.QUERY_REMOVE : AliasAsyncTask.QUERY_TEST);
    }

    @Override
    public void onTaskComplete(SparseArray<Object> result) {
        aliasTask = null;

        if (result.size() > 0) {
            switch (result.keyAt(0)) {
                case AliasAsyncTask.QUERY_TEST:
                    // Example activate run: test gives 0 and no alias is stored, so a set runs;
                    // the set is OK, test runs again and gives 2, so alias becomes 2 and auth is
                    // checked.
                    if (Integer.parseInt(result.valueAt(0).toString()) >= 1) {
                        alias = Integer.parseInt(result.valueAt(0).toString());
                        aliasTask = new AliasAsyncTask(this);
                        aliasTask.execute(AliasAsyncTask.QUERY_TEST_AUTH);
                    } else if (alias < 0) {
                        aliasTask = new AliasAsyncTask(this);
                        aliasTask.execute(AliasAsyncTask.QUERY_SET);
                    } else {
                        onComplete(false, TEST);
                    }
                    break;

                case AliasAsyncTask.QUERY_TEST_AUTH:
                    boolean ok = Integer.parseInt(result.valueAt(0).toString()) == AliasAsyncTask.RESULT_OK;
                    // A failed auth on an alias this run did not set leads to a remove and then a
                    // fresh set; after that wasSetted is true, so any later failure is reported as
                    // TEST instead of looping.
                    if (!ok && alias >= 0 && !wasSetted) {
                        aliasTask = new AliasAsyncTask(this);
                        aliasTask.execute(AliasAsyncTask.QUERY_REMOVE);
                    } else {
                        onComplete(ok, TEST);
                    }
                    break;

                case AliasAsyncTask.QUERY_SET:
                    if (Integer.parseInt(result.valueAt(0).toString()) == AliasAsyncTask.RESULT_OK) {
                        wasSetted = true;
                        aliasTask = new AliasAsyncTask(this);
                        aliasTask.execute(AliasAsyncTask.QUERY_TEST);
                    } else {
                        onComplete(false, SET);
                    }
                    break;

                case AliasAsyncTask.QUERY_REMOVE:
                    // With no alias known, as on a first deactivate run, the remove result ends
                    // the run as DEL; otherwise a new set follows, given 0 when alias is above 1
                    // and 1 otherwise, so alias 2 gives 0.
                    if (alias < 0) {
                        onComplete(Integer.parseInt(result.valueAt(0).toString()) == AliasAsyncTask.RESULT_OK, DEL);
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        aliasTask = new AliasAsyncTask(this, (alias > 1 ? 0 : 1));
                        aliasTask.execute(AliasAsyncTask.QUERY_SET);
                    }
                    break;

                default:
                    onComplete(false, ALIAS);
                    break;
            }
        } else {
            onComplete(false, ALIAS);
        }
    }

    /**
     * Only drops the reference; nothing is reported through onComplete, so the chain simply stops.
     */
    @Override
    public void onTaskCancel() {
        if (aliasTask != null) {
            aliasTask = null;
        }
    }

    @Override
    public PackageManager getPackageManager() {
        return (listener != null ? listener.getPackageManager() : null);
    }
}
