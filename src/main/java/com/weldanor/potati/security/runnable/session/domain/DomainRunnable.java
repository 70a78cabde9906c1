package com.weldanor.potati.security.runnable.session.domain;

import android.util.SparseArray;

import com.weldanor.potati.security.data.model.DbInfoVO;
import com.weldanor.potati.security.data.model.DomainCollectionVO;
import com.weldanor.potati.security.data.model.DomainInactivesCollectionVO;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.runnable.session.SessionRunnable;
import com.weldanor.potati.security.task.data.DomainDataAsyncTask;
import com.weldanor.potati.security.task.data.InfoDataAsyncTask;
import com.weldanor.potati.security.task.json.DatabaseJsonAsyncTask;
import com.weldanor.potati.security.task.json.DomainJsonAsyncTask;

import org.joda.time.DateTime;

/**
* - Class: DomainRunnable
* - Description: Generic Runnable which handles the domain update procedure from the server.
*/

public class DomainRunnable extends SessionRunnable {
    
    /**
     * This is the most records asked for per page. Paging moves by the number of records actually
     * stored, not by this value.
     */
    private static final int         PAGE_LIMIT            = 50;                        // The max number of records to get online
	/**
	 * Each array is indexed by mode: index 0 is system and index 1 is user. Any other mode is out
	 * of range.
	 */
	private static final String[]	 KEY_CHECK             = {"domainrules",            // Check
                                                                "userdomainrules"},
                                     KEY_DELETE            = {"system",                 // Delete
                                                                "user"},
                                     KEY_INACTIVE          = {"getInactiveSystemDomainRuleIds", // Inactive
                                                                "getInactiveUserDomainRuleIds"},
                                     KEY_UPDATE            = {"getSystemDomainRules",   // Update
                                                                "getUserDomainRules"};

    protected static final int       SYSTEM                = 0,                         // System mode
                                     USER                  = 1;                         // User mode

    /**
     * updateCount is the total reported by "dbHasUpdate". queryStart is the offset of the next
     * page.
     */
    private int                      updateCount,                                       // Update Count
                                     queryStart;                                        // Query start index

    protected DbInfoVO               dbInfo;                                            // The DbInfoVO object
    protected int			         mode;                                              // The update mode

    /**
     * Constructor.
     *
     * @param   listener    The runnable listener
     * @param   mode        The update mode, either SYSTEM or USER
     * @param   dbInfo      The DbInfoVO object
     */
    public DomainRunnable(IRunnableListener listener, int mode, DbInfoVO dbInfo) {
        super(listener);
        this.mode = mode;
        this.dbInfo = dbInfo;
    }

    // region Abstract Implemented Methods

    /**
	 * Overridden to handle domain operations.
	 */
	@Override
	protected void doInBackground() {
		// With a known date, inactive ids since that date are fetched and deleted before the
		// update check. With no date, the check is sent with a null date.
		if (dbInfo == null)
            onComplete(false, PARAMS);
        else if (getDate() > 0) {
            jsonTask = new DomainJsonAsyncTask(this, getKeyInactive());
            jsonTask.execute(getDateAsString());
        } else {
            jsonTask = new DatabaseJsonAsyncTask(this, "dbHasUpdate");
            jsonTask.execute(null, getKeyCheck(), false);
        }
	}

    /**
     * Overridden to handle Json Tasks based on their execution state.
     *
     * @param   key     The Json task
     * @param   result  The Json result determined from the Task
     */
    @Override
    public void onJsonTaskComplete(String key, Object result) {
        jsonTask = null;

        if (key.equals("dbHasUpdate")) {
            // The result must be numeric text. A count of 0 or less means nothing to download.
            if (Integer.parseInt(result.toString()) > 0) {
                updateCount = Integer.parseInt(result.toString());
                queryStart = 0;
                jsonTask = new DomainJsonAsyncTask(this, getKeyUpdate());
                jsonTask.execute(queryStart, PAGE_LIMIT, getDateAsString(), false);
            } else {
                // Even with nothing to fetch, the date is stamped and dbInfo is saved through code
                // 31.
                updateDbInfo();
                dataTask = new InfoDataAsyncTask(this);
                dataTask.execute(InfoDataAsyncTask.QUERY_INSERT, dbInfo);
            }
        } else if (key.equals(getKeyInactive())) {
            // A missing or empty inactive list skips deletion and goes straight to the update
            // check.
            if (result instanceof DomainInactivesCollectionVO && ((DomainInactivesCollectionVO) result).size() > 0 ) {
                dataTask = new DomainDataAsyncTask(this);
                dataTask.execute(DomainDataAsyncTask.QUERY_DELETE, result, getKeyDelete());
            } else {
                jsonTask = new DatabaseJsonAsyncTask(this, "dbHasUpdate");
                jsonTask.execute(getDateAsString(), getKeyCheck(), false);
            }
        } else if (key.equals(getKeyUpdate())) {
            // An empty or wrong-typed page while paging fails with code 3.
            if (result instanceof DomainCollectionVO && ((DomainCollectionVO) result).size() > 0) {
                dataTask = new DomainDataAsyncTask(this);
                dataTask.execute(DomainDataAsyncTask.QUERY_INSERT, result);
            } else
                onComplete(false, JSON);
        } else
            super.onJsonTaskComplete(key, result);
    }

    /**
     * Overriden to handle Data Tasks based on their execution state.
     *
     * @param   result  The Data result determined from the Task
     */
    @Override
    public void onDataTaskComplete(SparseArray<Object> result) {
        dataTask = null;

        if (result.size() > 0) {
            // Only the first entry is read. Its key is the code the data task was started with.
            switch (result.keyAt(0)) {
                case DomainDataAsyncTask.QUERY_INSERT :
                    int newDomains = Integer.parseInt(result.valueAt(0).toString());

                    if (newDomains > 0) {
                        // Example: updateCount 120 with pages of 50, 50 and 20 gives offsets 50,
                        // 100 and 120. Paging stops when the offset reaches 120.
                        queryStart += newDomains;
                        if (queryStart < updateCount) {
                            jsonTask = new DomainJsonAsyncTask(this, getKeyUpdate());
                            jsonTask.execute(queryStart, PAGE_LIMIT, getDateAsString(), false);
                        } else {
                            // The date is stamped only after every page is stored.
                            // ApplicationManager receives it before dbInfo is saved.
                            updateDbInfo();
                            ApplicationManager.setDbInfo(dbInfo);
                            dataTask = new InfoDataAsyncTask(this);
                            dataTask.execute(InfoDataAsyncTask.QUERY_INSERT, dbInfo);
                        }
                    } else
                        onComplete(false, DB);
                    break;

                case DomainDataAsyncTask.QUERY_DELETE :
                    int removedDomains = Integer.parseInt(result.valueAt(0).toString());

                    // Zero removed records still lead on to the update check. Only a negative
                    // count fails.
                    if (removedDomains >= 0) {
                        jsonTask = new DatabaseJsonAsyncTask(this, "dbHasUpdate");
                        jsonTask.execute(getDateAsString(), getKeyCheck(), false);
                    } else
                        onComplete(false, DB);
                    break;

                case InfoDataAsyncTask.QUERY_INSERT :
                    // Succeeds only if the DbInfoVO was saved
                    if (Integer.parseInt(result.valueAt(0).toString()) > 0)
                        onComplete(true);
                    else
                        onComplete(false);
                    break;

                default :
                    super.onDataTaskComplete(result);
                    break;
            }
        } else
            super.onDataTaskComplete(result);
    }

    // endregion

    // region Class Routines

    /**
     * Returns the delete key
     *
     * @return  the delete key
     */
    protected String getKeyDelete() {
        return KEY_DELETE[mode];
    }

    /**
     * Returns the check key
     *
     * @return  the check key
     */
    protected String getKeyCheck() {
        return KEY_CHECK[mode];
    }

    /**
     * Returns the inactive key
     *
     * @return  the inactive key
     */
    protected String getKeyInactive() {
        return KEY_INACTIVE[mode];
    }

    /**
     * Returns the update key
     *
     * @return  the update key
     */
    protected String getKeyUpdate() {
        return KEY_UPDATE[mode];
    }

    /**
     * Returns the date based upon the update mode.
     *
     * @return  the date based upon the update mode
     */
    protected long getDate() {
        // mode > 0 means USER. The stored date is read with the server delay applied.
        return mode > 0
                ? dbInfo.getDateDomainsUser(dbInfo.getServerDelay())
                : dbInfo.getDateDomainsSystem(dbInfo.getServerDelay());
    }

    /**
     * Returns the date as a string based upon the update mode.
     *
     * @return  the date as a string based upon the update mode
     */
    protected String getDateAsString() {
        return mode > 0
                ? dbInfo.getDateDomainsUserAsString(dbInfo.getServerDelay())
                : dbInfo.getDateDomainsSystemAsString(dbInfo.getServerDelay());
    }

    /**
     * Updates the DbInfoVO object with the proper date.
     */
    protected void updateDbInfo() {
        // The stamp uses the device clock, not server time.
        if (mode > 0)
            dbInfo.setDateDomainsUser(DateTime.now().getMillis());
        else
            dbInfo.setDateDomainsSystem(DateTime.now().getMillis());
    }

    // endregion
}
