package com.cyteto.v20.application.transaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Transaction;

/**
 * A listener interface for transactions.
 * 
 */
public interface TransactionListener {
    
    
    /**
     * Called immediately AFTER a transaction has started.
     * 
     * @param application The application
     * @param transaction The current transaction just started
     */
    void afterStart(Application application, Transaction transaction);


    /**
     * Called immediately BEFORE a transaction will be started.
     *
     */
    void beforeStart(Application application);


    /**
     * Called immediately BEFORE a transaction will be closed.
     *
     */
    void beforeEnd(Application application, Transaction transaction);


    /**
     * Called immediately AFTER a transaction has been closed.
     *
     */
    void afterEnd(Application application);


}
