/*
 * Builds and holds a property-map snapshot of a live Thread combined with its ThreadInfo record.
 * The static create method reads both, derives current and total transaction times against one
 * clock reading, checks the thread against the current deadlock set and captures its stack trace.
 * Every value goes in through the typed setters, which store it under its property key via the
 * inherited set. The typed getters read those keys back with a cast, so a value of another type
 * under a key throws ClassCastException.
 */
package com.cyteto.v20.rest.modules.task;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.thread.ThreadInfo;
import com.cyteto.v20.util.thread.TransactionRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JvmThreadBean extends EntityBean<JvmThread> implements JvmThread {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all instances and handed to the base class through getRenames; this class adds no
	 * entries, and retypes below works the same way for getRetypes.
	 */
	private static Map<String,String> 				renames 	= new HashMap<String,String>();
	
	private static Map<String,TwoWayConverter> 		retypes		= new HashMap<String,TwoWayConverter>();
	
	
	
	public JvmThreadBean() {
		super( JvmThread.class );
	}

	@Override
	protected Map<String, String> getRenames() {
		return renames;
	}

	@Override
	protected Map<String, TwoWayConverter> getRetypes() {
		return retypes;
	}
	
	@Override
	public String getId() {
		return (String)get( "id" );
	}

	@Override
	public void setId( String value ) {
		set( "id", value );
	}
	
	@Override
	public String getName() {
		return (String)get( "name" );
	}

	@Override
	public void setName( String value ) {
		set( "name", value );
	}

	@Override
	public String getTransactionRequest() {
		return (String)get( "transactionRequest" );
	}

	@Override
	public void setTransactionRequest( String value ) {
		set( "transactionRequest", value );
	}
	
	/**
	 * Expects a thread and the ThreadInfo describing it; the two are not cross-checked, so passing
	 * another thread's ThreadInfo yields a mixed snapshot.
	 */
	public static JvmThreadBean create( Thread t, ThreadInfo threadInfo ) {
		
		// Taken before the other reads, so elapsed time is measured from the start of the
		// snapshot.
		long now = System.currentTimeMillis();
		
		JvmThreadBean bean = new JvmThreadBean();
		
		// Thread ids become decimal strings, e.g. 42 is stored as "42".
		bean.setId( "" + t.getId() );
		bean.setName( t.getName() );
		TransactionRequest transactionRequest = threadInfo.getTransactionRequest();
		// Stores the enum constant's name, or null when no transaction request is set.
		bean.setTransactionRequest( transactionRequest==null ? null : transactionRequest.name() );
		bean.setPreventStopRequests( threadInfo.getPreventStopRequests() );
		bean.setApplicationId( threadInfo.getApplicationId() );
		bean.setClientId( threadInfo.getClientId() );
		bean.setUserId( threadInfo.getUserId() );
		bean.setUserName( threadInfo.getUserName() );
		
		// Time 
		long transactionTime = 0;
		// A timestamp of -1 means no transaction is running and leaves transactionTime at 0;
		// otherwise it is elapsed milliseconds, e.g. now 10000 and timestamp 7500 give 2500.
		if( threadInfo.getTransactionTimestamp() != -1 ) {
			transactionTime = now - threadInfo.getTransactionTimestamp();
		}
		bean.setCurrentTransactionTime( transactionTime );
		// Adds the running transaction to the recorded total: a recorded 4000 ms plus 2500 gives
		// 6500.
		bean.setTotalTransactionTime( threadInfo.getTotalTransactionTime() + transactionTime );
		// The running transaction counts once only when its elapsed time is above 0, so a count of
		// 3 becomes 4 in the example, but stays 3 with no transaction or one started in the same
		// millisecond.
		bean.setTotalTransactionCount( threadInfo.getTotalTransactionCount() + ( transactionTime>0 ? 1 : 0 ) );
		
		// The deadlock set is fetched anew for every snapshot; contains receives the thread id
		// boxed as a Long, matching the set's element type.
		Set<Long> deadlockedThreads = ThreadUtils.getDeadlocks();
		if( deadlockedThreads.contains( t.getId() ) ) {
			bean.setDeadlock( true );
		} else {
			bean.setDeadlock( false );
		}
		
		// Thread.State's string form, e.g. RUNNABLE or WAITING.
		bean.setState( "" + t.getState() );
		
		bean.setReportName( threadInfo.getReportName() );
		bean.setReportDocumentType( threadInfo.getReportDocumentType() );
		bean.setReportSize( threadInfo.getReportSize() );
		bean.setReportFormat( threadInfo.getReportFormat() );
		bean.setQuery( threadInfo.getQuery() );
		bean.setScript( threadInfo.getScript() );
		bean.setFigureId( threadInfo.getFigureId() );
		bean.setFigureParam( threadInfo.getFigureParam() );
		
		// Read separately from the state above, so the two can disagree if the thread moves on in
		// between.
		bean.setStackTrace( ThreadUtils.getStackTrace( t ) );
		
		return bean;
	}

	@Override
	public String getState() {
		return (String)get( "state" );
	}

	@Override
	public void setState( String value ) {
		set( "state", value );
	}

	@Override
	public Boolean getDeadlock() {
		// Null until setDeadlock is called; create always sets true or false.
		return (Boolean)get( "deadlock" );
	}

	@Override
	public void setDeadlock( Boolean value ) {
		set( "deadlock", value );
	}

	@Override
	public Long getCurrentTransactionTime() {
		// Milliseconds; create stores 0 when no transaction is running.
		return (Long)get( "currentTransactionTime" );
	}

	@Override
	public void setCurrentTransactionTime( Long value ) {
		set( "currentTransactionTime", value );
	}

	@Override
	public Long getApplicationId() {
		return (Long)get( "applicationId" );
	}

	@Override
	public void setApplicationId( Long value ) {
		set( "applicationId", value );
	}

	@Override
	public String getClientId() {
		return (String)get( "clientId" );
	}

	@Override
	public void setClientId( String value ) {
		set( "clientId", value );
	}

	@Override
	public Integer getUserId() {
		return (Integer)get( "userId" );
	}

	@Override
	public void setUserId( Integer value ) {
		set( "userId", value );
	}

	@Override
	public String getUserName() {
		return (String)get( "userName" );
	}

	@Override
	public void setUserName( String value ) {
		set( "userName", value );
	}

	@Override
	public Long getTotalTransactionCount() {
		return (Long)get( "totalTransactionCount" );
	}

	@Override
	public void setTotalTransactionCount( Long value ) {
		set( "totalTransactionCount", value );
	}

	@Override
	public Long getTotalTransactionTime() {
		return (Long)get( "totalTransactionTime" );
	}

	@Override
	public void setTotalTransactionTime( Long value ) {
		set( "totalTransactionTime", value );
	}

	@Override
	public String getReportName() {
		return (String)get( "reportName" );
	}

	@Override
	public void setReportName( String value ) {
		set( "reportName", value );
	}

	@Override
	public String getReportDocumentType() {
		return (String)get( "reportDocumentType" );
	}

	@Override
	public void setReportDocumentType( String value ) {
		set( "reportDocumentType", value );
	}

	@Override
	public String getReportFormat() {
		return (String)get( "reportFormat" );
	}

	@Override
	public void setReportFormat( String value ) {
		set( "reportFormat", value );
	}

	@Override
	public Integer getReportSize() {
		return (Integer)get( "reportSize" );
	}

	@Override
	public void setReportSize( Integer value ) {
		set( "reportSize", value );
	}

	@Override
	public String getQuery() {
		return (String)get( "query" );
	}

	@Override
	public void setQuery( String value ) {
		set( "query", value );
	}

	@Override
	public String getScript() {
		return (String)get( "script" );
	}

	@Override
	public void setScript( String value ) {
		set( "script", value );
	}

	@Override
	public String getFigureId() {
		return (String)get( "figureId" );
	}

	@Override
	public void setFigureId( String value ) {
		set( "figureId", value );
	}

	@Override
	public String getFigureParam() {
		return (String)get( "figureParam" );
	}

	@Override
	public void setFigureParam( String value ) {
		set( "figureParam", value );
	}

	@Override
	public String getStackTrace() {
		return (String)get( "stackTrace" );
	}

	@Override
	public void setStackTrace( String value ) {
		set( "stackTrace", value );
	}

	@Override
	public Boolean getPreventStopRequests() {
		return (Boolean)get( "preventStopRequests" );
	}

	@Override
	public void setPreventStopRequests( Boolean value ) {
		set( "preventStopRequests", value );
	}
	
}
