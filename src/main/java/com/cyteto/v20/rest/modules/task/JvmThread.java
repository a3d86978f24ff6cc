/*
 * Property contract for a snapshot of one JVM thread: identity, state, deadlock flag, the client
 * and user it serves, transaction timing, report, query, script and figure details, stack trace, a
 * transaction request name and a prevent-stop flag, all filled by JvmThreadBean.create.
 */
package com.cyteto.v20.rest.modules.task;

public interface JvmThread {
	
	public String getId();
	public void setId( String id );
	
	public String getName();
	public void setName( String name );
	
	public String getState();
	public void setState( String state );
	
	/**
	 * True when the thread id is among ThreadUtils.getDeadlocks() at snapshot time.
	 */
	public Boolean getDeadlock();
	public void setDeadlock( Boolean deadlock );
	
	/**
	 * Milliseconds since the running transaction started, or 0 when none is in progress.
	 */
	public Long getCurrentTransactionTime();
	public void setCurrentTransactionTime( Long currentTransactionTime );
	
	public Long getApplicationId();
	public void setApplicationId( Long applicationId );
	
	public String getClientId();
	public void setClientId( String clientId );
	
	public Integer getUserId();
	public void setUserId( Integer userId );
	
	public String getUserName();
	public void setUserName( String userName );
	
	/**
	 * Totals from ThreadInfo plus the running transaction, if any, at snapshot time.
	 */
	public Long getTotalTransactionCount();
	public void setTotalTransactionCount( Long totalTransactionCount );
	
	public Long getTotalTransactionTime();
	public void setTotalTransactionTime( Long totalTransactionTime );
	
	public String getReportName();
	public void setReportName( String reportName );
	
	public String getReportDocumentType();
	public void setReportDocumentType( String reportDocumentType );
	
	public String getReportFormat();
	public void setReportFormat( String reportFormat );
	
	public Integer getReportSize();
	public void setReportSize( Integer reportSize );
	
	public String getQuery();
	public void setQuery( String query );
	
	public String getScript();
	public void setScript( String script );
	
	public String getFigureId();
	public void setFigureId( String figureId );
	
	public String getFigureParam();
	public void setFigureParam( String figureParam );
	
	public String getStackTrace();
	public void setStackTrace( String stackTrace );
	
	/**
	 * Name of the TransactionRequest enum constant, or null when the thread has none.
	 */
	public String getTransactionRequest();
	public void setTransactionRequest( String transactionRequest );
	
	public Boolean getPreventStopRequests();
	public void setPreventStopRequests( Boolean preventStopRequests );
	
}
