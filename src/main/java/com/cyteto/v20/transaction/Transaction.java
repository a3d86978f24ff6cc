package com.cyteto.v20.transaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

/** A generic transaction.
 */
public class Transaction
	implements Status, javax.transaction.Transaction {

	
	/**
	 * Once true it is never reset; it blocks enlistResource and makes commit roll back.
	 */
	private boolean rollbackOnly = false;
	private TransactionManager transactionManager;
	private List resources = new ArrayList();
	private List suspendedResources = new ArrayList();
	/**
	 * Starts as STATUS_ACTIVE; it reaches a final state only when a connection is set and the JDBC
	 * call succeeds.
	 */
	private int status;
	private long validUntil;
	private Connection connection;
	private List synchronizations;
	
	
	
	/** Constructor.
	 * @param t The transaction manager for this transaction.
	 * @param timeout Timeout for operations in this transaction, in seconds.
	 */
	protected Transaction( TransactionManager t, int timeout ) {
		transactionManager = t;
		// Absolute deadline in milliseconds, e.g. a timeout of 30 gives now plus 30000. The
		// product is int arithmetic, so timeouts above 2147483 seconds wrap before widening to
		// long.
		validUntil = System.currentTimeMillis() + timeout * 1000;
		status = STATUS_ACTIVE;
	}
	
	
	
	/**
	 * @see javax.transaction.Transaction#commit()
	 */
	public void commit()
		throws RollbackException,
			   HeuristicMixedException,
			   HeuristicRollbackException,
			   SecurityException,
			   IllegalStateException,
			   SystemException {
		// Set first; with no connection, or when the JDBC call fails, the status stays COMMITTING.
		status = STATUS_COMMITTING;
		//
		// this TransactionManager is designed for JDBC connections only!
		if( null != connection ) {
			// check if connection is AutoCommit == false
			try {
				// Only a SQLException from getAutoCommit is swallowed; the SystemException thrown
				// here leaves commit before any callback runs.
				if( connection.getAutoCommit() == true )
					throw new SystemException("Connection is AutoCommit=true");
			}
			catch( SQLException ex ) {
				// ignore
			}
			// invoke beforeCompletion callbacks
			beforeCompletion();
			// finally peform commit on connection
			try {
				// A rollback-only mark turns commit into a rollback, and the caller still gets a
				// RollbackException below.
				if( rollbackOnly ) {
					connection.rollback();
					status = STATUS_ROLLEDBACK;
				}
				else {
					connection.commit();
					status = STATUS_COMMITTED;
				}
			}
			catch( SQLException ex ) {
				// On failure afterCompletion is skipped and the status keeps its in-progress
				// value.
				throw new SystemException( ex.getMessage() );
			}
			// invoke afterCompletion callbacks
			afterCompletion();
		}
		// Thrown whether or not a connection is set, after afterCompletion has run.
		if( rollbackOnly == true )
			throw new RollbackException();
	}
	
	
	
	/**
	 * @see javax.transaction.Transaction#delistResource(javax.transaction.xa.XAResource, int)
	 */
	public boolean delistResource(XAResource xaRes, int flag)
		throws IllegalStateException, SystemException {
		// The flag is ignored; returns false if the resource was not enlisted.
		return resources.remove( xaRes );
	}
	
	
	
	/**
	 * @see javax.transaction.Transaction#enlistResource(javax.transaction.xa.XAResource)
	 */
	public boolean enlistResource(XAResource xaRes)
		throws RollbackException, IllegalStateException, SystemException {
		// Checked before the status, so a marked transaction always reports RollbackException.
		if( rollbackOnly == true )
			throw new RollbackException("Transaction has been marked for rollback only.");
		if( status == STATUS_PREPARED || status != STATUS_ACTIVE )
			throw new IllegalStateException();
		resources.add( xaRes );
		return true;
	}
	
	
	
	/**
	 * @see javax.transaction.Transaction#getStatus()
	 */
	public int getStatus()
		throws SystemException {
		return status;
	}
	
	
	
	/**
	 * @see javax.transaction.Transaction#registerSynchronization(javax.transaction.Synchronization)
	 */
	public void registerSynchronization(Synchronization synchronization)
		throws RollbackException, IllegalStateException, SystemException {
		// Created on first use; registration is accepted in any status, and an object registered
		// twice is called twice.
		if( synchronizations == null )
			synchronizations = new ArrayList();
		synchronizations.add( synchronization );
	}
	
	
	
	/**
	 * @see javax.transaction.Transaction#rollback()
	 */
	public void rollback()
		throws IllegalStateException, SystemException {
		// With no connection set, the status stays ROLLING_BACK and no callback runs.
		status = STATUS_ROLLING_BACK;
		//
		// this TransactionManager is designed for JDBC connections only!
		if( null != connection ) {
			// check if connection is AutoCommit == false
			try {
				if( connection.getAutoCommit() == true )
					throw new SystemException("Connection is AutoCommit=true");
			}
			catch( SQLException ex ) {
				// ignore
			}
			// invoke beforeCompletion callbacks
			beforeCompletion();
			// finally peform rollback on connection
			try {
				connection.rollback();
				status = STATUS_ROLLEDBACK;
			}
			catch( SQLException ex ) {
				throw new SystemException( ex.getMessage() );
			}
			// invoke afterCompletion callbacks
			afterCompletion();
		}
	}
	
	
	
	/**
	 * @see javax.transaction.Transaction#setRollbackOnly()
	 */
	public void setRollbackOnly()
		throws IllegalStateException, SystemException {
		rollbackOnly = true;
	}
	
	
	
	/** Checks if this transaction is marked for rollback only.
	 * @return TRUE if it is, FALSE if not.
	 */
	protected boolean getRollbackOnly() {
		return rollbackOnly;
	}
	
	
	
	/** Suspends this transaction.
	 */
	protected void suspend() {
		// Moves the enlisted resources aside; a second suspend without resume adds to those
		// already set aside.
		suspendedResources.addAll( resources );
		resources.clear();
	}
	
	
	
	/** Resumes this transaction to be valid again.
	 */
	protected void resume() {
		// Appends behind any resources enlisted while suspended.
		resources.addAll( suspendedResources );
		suspendedResources.clear();
	}
	
	
	
	/** Gets the connection associated with this transaction.
	 * @return The Connection object, or NULL if none has been set.
	 */
	public Connection getConnection() {
		return connection;
	}
	
	
	
	/** Sets the connection to be associated with this transaction.
	 * @param c The connection.
	 */
	public void setConnection( Connection c ) {
		connection = c;
	}
	
	
	
	/** Calls the beforeCompletion methods of all registered Synchronization
	 * objects.
	 */
	private void beforeCompletion() {
		for( int i=0; synchronizations != null && i<synchronizations.size(); i++ )
			((Synchronization) synchronizations.get(i)).beforeCompletion();
	}
	
	
	
	/** Calls the afterCompletion methods of all registered Synchronization
	 * objects.
	 */
	private void afterCompletion() {
		// Receives the status set just before, COMMITTED or ROLLEDBACK.
		for( int i=0; synchronizations != null && i<synchronizations.size(); i++ )
			((Synchronization) synchronizations.get(i)).afterCompletion( status );
	};
	
}	// end of 'Transaction'
