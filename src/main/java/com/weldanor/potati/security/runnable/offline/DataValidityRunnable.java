/*
 * Loads the stored info record with one InfoDataAsyncTask get query and caches it in
 * ApplicationManager. It then turns the record's timestamps into a status code for the
 * constructor's mode and passes that code to onComplete. ACCOUNT checks the account date against a
 * 4-hour age limit, while both domain modes check their dates against one day. Any other mode, or
 * a missing record, ends as a failure.
 */
package com.weldanor.potati.security.runnable.offline;

import android.app.AlarmManager;
import android.util.SparseArray;

import com.weldanor.potati.security.data.model.DbInfoVO;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.task.data.AbstractDataAsyncTask;
import com.weldanor.potati.security.task.data.InfoDataAsyncTask;

import org.joda.time.DateTime;

public class DataValidityRunnable extends AbstractRunnable implements IDataAsyncTaskListener {
    /**
     * Only ACCOUNT, DOMAINS_SYSTEM and DOMAINS_USER are handled as modes; REQUIRE_LOGIN and the
     * values 111 to 116 are result codes passed to onComplete.
     */
    public static final int REQUIRE_LOGIN = 100;
    public static final int ACCOUNT = 101;
    public static final int DOMAINS_SYSTEM = 102;
    public static final int DOMAINS_USER = 103;

    public static final int CONTINUE_ACCOUNT = 111;
    public static final int REQUIRE_UPDATE_ACCOUNT = 112;
    public static final int CONTINUE_DOMAIN_SYSTEM = 113;
    public static final int REQUIRE_UPDATE_DOMAIN_SYSTEM = 114;
    public static final int CONTINUE_DOMAIN_USER = 115;
    public static final int REQUIRE_UPDATE_DOMAIN_USER = 116;

    /**
     * 4 × 3,600,000 = 14,400,000 ms; DELAY_DOMAINS is 86,400,000 ms.
     */
    private static final long DELAY_ACCOUNT = 4 * AlarmManager.INTERVAL_HOUR;
    private static final long DELAY_DOMAINS = AlarmManager.INTERVAL_DAY;

    private AbstractDataAsyncTask dataTask;

    private int mode;

    public DataValidityRunnable(IRunnableListener listener, int mode) {
        super(listener);

        this.mode = mode;
    }

    @Override
    public void run() {
        dataTask = new InfoDataAsyncTask(this);
        dataTask.execute(InfoDataAsyncTask.QUERY_GET);
    }

    @Override
    public void onDataTaskComplete(SparseArray<Object> result) {
        dataTask = null;

        if (result.size() > 0) {
            switch (result.keyAt(0)) {
                case InfoDataAsyncTask.QUERY_GET:
                    if (result.valueAt(0) instanceof DbInfoVO) {
                        // The record is cached before the mode is checked, so it is stored even
                        // when the mode turns out to be invalid.
                        ApplicationManager.setDbInfo((DbInfoVO) result.valueAt(0));

                        switch (mode) {
                            case ACCOUNT:
                                onComplete(true, computeAccount((DbInfoVO) result.valueAt(0)));
                                break;

                            case DOMAINS_SYSTEM:
                                onComplete(true, computeDomainsSystem((DbInfoVO) result.valueAt(0)));
                                break;

                            case DOMAINS_USER:
                                onComplete(true, computeDomainsUser((DbInfoVO) result.valueAt(0)));
                                break;

                            default:
                                onComplete(false, PARAMS);
                                break;
                        }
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
        if (dataTask != null) {
            dataTask = null;
        }
    }

    private int computeAccount(DbInfoVO info) {
        long dateAccount = info.getDateAccount();

        // A date of 0 or less means no account was ever saved. Otherwise the age is compared
        // strictly: a date saved 5 hours ago gives 18,000,000 > 14,400,000, so an update is
        // needed, while exactly 4 hours still continues.
        if (dateAccount > 0) {
            if (new DateTime().getMillis() - dateAccount > DELAY_ACCOUNT) {
                return REQUIRE_UPDATE_ACCOUNT;
            } else {
                return CONTINUE_ACCOUNT;
            }
        } else {
            return REQUIRE_LOGIN;
        }
    }

    private int computeDomainsSystem(DbInfoVO info) {
        long dateDomainsSystem = info.getDateDomainsSystem();

        // Unlike the account check, a missing date asks for an update rather than a login; e.g. a
        // date saved 25 hours ago exceeds 86,400,000 ms.
        if (dateDomainsSystem <= 0 || (new DateTime().getMillis() - dateDomainsSystem > DELAY_DOMAINS)) {
            return REQUIRE_UPDATE_DOMAIN_SYSTEM;
        } else {
            return CONTINUE_DOMAIN_SYSTEM;
        }
    }

    private int computeDomainsUser(DbInfoVO info) {
        long dateDomainsUser = info.getDateDomainsUser();

        // Applies the same rule as the system domains check, using the user domains date.
        if (dateDomainsUser <= 0 || (new DateTime().getMillis() - dateDomainsUser > DELAY_DOMAINS)) {
            return REQUIRE_UPDATE_DOMAIN_USER;
        } else {
            return CONTINUE_DOMAIN_USER;
        }
    }
}
