/*
 * Fans transaction lifecycle events out to registered TransactionListener objects. The manager is
 * an application component found through getInstance. Each of the four notification methods
 * iterates the listeners and forwards its arguments unchanged, so beforeStart and afterEnd carry
 * no transaction. A listener that throws ends the loop, and the remaining listeners miss that
 * event.
 */
package com.cyteto.v20.application.transaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.util.collections.WeakArray;

public class TransactionEventManager implements ApplicationComponent {


    /**
     * Holds every listener added through addListener; the notify methods iterate it directly.
     */
    private WeakArray<TransactionListener> listeners;



    public TransactionEventManager() {
        this.listeners = new WeakArray<TransactionListener>();
    }



    public void addListener(TransactionListener listener) {
        listeners.add(listener);
    }



    protected boolean contains(TransactionListener listener) {
        return listeners.contains(listener);
    }



    /**
     * Returns the instance registered with the given application.
     */
    public static TransactionEventManager getInstance(Application application) {
        return application.getComponentOfType(TransactionEventManager.class);
    }



    public void beforeStart(Application application) {
        for (TransactionListener listener : listeners) {
            listener.beforeStart(application);
        }
    }



    public void afterStart(Application application, Transaction transaction) {
        for (TransactionListener listener : listeners) {
            listener.afterStart(application, transaction);
        }
    }



    public void beforeEnd(Application application, Transaction transaction) {
        for (TransactionListener listener : listeners) {
            listener.beforeEnd(application, transaction);
        }
    }



    public void afterEnd(Application application) {
        for (TransactionListener listener : listeners) {
            listener.afterEnd(application);
        }
    }



}
