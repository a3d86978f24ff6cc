/*
 * Binds at most one transaction to each calling thread through a synchronized map keyed by the
 * thread, serving as both the JTA TransactionManager and UserTransaction. Every operation first
 * checks transactionsSupported, and while it is false, the default, each call returns at once with
 * no effect, null or STATUS_NO_TRANSACTION. begin creates a Transaction with the current timeout
 * and binds it. commit and rollback end the bound transaction and unbind it. suspend unbinds it so
 * resume can rebind it on this or another thread.
 */
package com.cyteto.v20.transaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Status is implemented so the STATUS_ constants can be used unqualified.
 */
public class TransactionManager implements javax.transaction.TransactionManager, UserTransaction, Status {
  
  
  private boolean  transactionsSupported = false;
  
  /**
   * Raw map from Thread to transaction; an entry stays until commit, rollback or suspend removes
   * it.
   */
  private Map  transactions = Collections.synchronizedMap( new HashMap() );
  /**
   * Read only by begin, so a changed timeout affects only transactions begun afterwards.
   */
  private int  transactionTimeout = defaultTimeout;
  private static final int  defaultTimeout = 7200;
  
  
  public void begin() throws NotSupportedException, SystemException {
    if ( !transactionsSupported ) { return; }

    if ( getTransaction() != null ) {
      // A thread that already has a bound transaction cannot begin another.
      throw new NotSupportedException( "Nested transaction are not supported" );
    }
    javax.transaction.Transaction  transaction = new Transaction( this, transactionTimeout );
    transactions.put( Thread.currentThread(), transaction );
  }


  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
    if ( !transactionsSupported ) { return; }

    try {
      javax.transaction.Transaction  transaction = getTransaction();
      if ( transaction == null ) {
        throw new IllegalStateException();
      }
      transaction.commit();
    } finally {
      // Runs even when commit throws, so the thread is unbound and can begin again.
      transactions.remove( Thread.currentThread() );
    }
  }


  public int getStatus() throws SystemException {
    if ( !transactionsSupported ) { return STATUS_NO_TRANSACTION; }

    javax.transaction.Transaction  transaction = getTransaction();
    if ( transaction == null ) {
      return STATUS_NO_TRANSACTION;
    }
    return transaction.getStatus();
  }


  public javax.transaction.Transaction getTransaction() throws SystemException {
    if ( !transactionsSupported ) { return null; }

    return (javax.transaction.Transaction)transactions.get( Thread.currentThread() );
  }


  public void resume( javax.transaction.Transaction transaction ) throws InvalidTransactionException, IllegalStateException, SystemException {
    if ( !transactionsSupported ) { return; }

    // The transaction must report STATUS_ACTIVE to be resumed.
    if ( transaction == null || transaction.getStatus() != STATUS_ACTIVE ) {
      throw new InvalidTransactionException();
    }
    // Refuses rather than overwrite the thread's current transaction.
    if ( getTransaction() != null ) {
      throw new IllegalStateException();
    }
    ((Transaction)transaction).resume();
    // Bound only after the transaction's resume returns without throwing.
    transactions.put( Thread.currentThread(), transaction );
  }


  public void rollback() throws IllegalStateException, SecurityException, SystemException {
    if ( !transactionsSupported ) { return; }

    try {
      javax.transaction.Transaction  transaction = getTransaction();
      if ( transaction == null ) {
        throw new IllegalStateException();
      }
      transaction.rollback();
    } finally {
      transactions.remove( Thread.currentThread() );
    }
  }


  public void setRollbackOnly() throws IllegalStateException, SystemException {
    if ( !transactionsSupported ) { return; }

    javax.transaction.Transaction  transaction = getTransaction();
    if ( transaction == null ) {
      throw new IllegalStateException();
    }
    transaction.setRollbackOnly();
  }


  public void setTransactionTimeout( int seconds ) throws SystemException {
    if ( !transactionsSupported ) { return; }

    // Zero restores the default, so 0 gives 7200, 30 gives 30, and -5 throws.
    if ( seconds == 0 ) {
      transactionTimeout = defaultTimeout;
    } else {
      if ( seconds < 0 ) {
        throw new SystemException( "Timeout negative: " + seconds );
      }
      transactionTimeout = seconds;
    }
  }


  public javax.transaction.Transaction suspend() throws SystemException {
    if ( !transactionsSupported ) { return null; }

    // A single remove both reads and unbinds, so the thread no longer has a transaction after this
    // call.
    javax.transaction.Transaction  transaction = (javax.transaction.Transaction)transactions.remove( Thread.currentThread() );
    if ( transaction == null ) {
      return null;
    }
    ((Transaction)transaction).suspend();
    return transaction;
  }


  public boolean getTransactionsSupported() {
    return transactionsSupported;
  }


  public void setTransactionsSupported( boolean transactionsSupported ) {
    this.transactionsSupported = transactionsSupported;
  }
 
  
}
