/*
 * Property contract for per-user transaction totals, keyed by client and user, with the ids of
 * threads currently serving that user.
 */
package com.cyteto.v20.rest.modules.task;

import java.util.List;

public interface UserTransactionInfo {
	
	public String getId();
	public void setId( String id );
	
	public String getClientId();
	public void setClientId( String id );
	
	public Integer getUserId();
	public void setUserId( Integer userId );
	
	public String getUserName();
	public void setUserName( String userName );
	
	public Long getTransactionCount();
	public void setTransactionCount( Long transactionCount );
	
	public Long getTransactionTime();
	public void setTransactionTime( Long transactionTime );
	
	/**
	 * Thread ids as decimal strings, the same form JvmThread ids use.
	 */
	public List<String> getRunningThreads();
	public void setRunningThreads( List<String> runningThreads );
	
}
