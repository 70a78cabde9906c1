package com.weldanor.potati.security.runnable.session.domain;

import com.weldanor.potati.security.data.model.DbInfoVO;
import com.weldanor.potati.security.listener.IRunnableListener;

/**
* - Class: DomainUserRunnable
* - Description: Custom Runnable which handles the user domain update procedure from the server.
*/


public class DomainUserRunnable extends DomainRunnable {

    /**
     * Constructor.
     *
     * @param   listener    The runnable listener
     * @param   dbInfo      The DbInfoVO object
     */
    public DomainUserRunnable(IRunnableListener listener, DbInfoVO dbInfo) {
        // This fixes mode at USER, so index 1 of every key array is used, for example
        // "getUserDomainRules".
        super(listener, USER, dbInfo);
    }
}
