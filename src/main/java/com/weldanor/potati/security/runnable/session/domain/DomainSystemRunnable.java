package com.weldanor.potati.security.runnable.session.domain;

import com.weldanor.potati.security.data.model.DbInfoVO;
import com.weldanor.potati.security.listener.IRunnableListener;

/**
* - Class: DomainSystemRunnable
* - Description: Custom Runnable which handles the system domain update procedure from the server.
*/


public class DomainSystemRunnable extends DomainRunnable {

    /**
     * Constructor.
     *
     * @param   listener    The runnable listener
     * @param   dbInfo      The DbInfoVO object
     */
    public DomainSystemRunnable(IRunnableListener listener, DbInfoVO dbInfo) {
        // This fixes mode at SYSTEM, so index 0 of every key array is used, for example
        // "getSystemDomainRules".
        super(listener, SYSTEM, dbInfo);
    }
}
