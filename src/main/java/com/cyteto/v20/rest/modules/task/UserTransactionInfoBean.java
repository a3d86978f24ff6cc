/*
 * Builds a per-user snapshot by starting from a UserTransactionInfo record's totals and folding in
 * every listed thread that belongs to the same client and user. Values are stored through the
 * typed setters under property keys and read back with casts, which the running counters in create
 * rely on.
 */
package com.cyteto.v20.rest.modules.task;

import com.cyteto.v20.J;
import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserTransactionInfoBean
	extends EntityBean<UserTransactionInfo>
	implements UserTransactionInfo {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Shared static maps returned to the base class; this class adds no entries to either.
	 */
	private static Map<String,String> 				renames 	= new HashMap<String,String>();
	
	private static Map<String,TwoWayConverter> 		retypes		= new HashMap<String,TwoWayConverter>();
	
	
	public UserTransactionInfoBean() {
		super( UserTransactionInfo.class );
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

	/**
	 * The caller supplies the thread list and the clock reading, so all beans built in one pass
	 * can share one instant.
	 */
	public static UserTransactionInfoBean create( com.cyteto.v20.util.thread.UserTransactionInfo o,
		List<Thread> allThreads, long now ){
		
		UserTransactionInfoBean bean = new UserTransactionInfoBean();
		
		// Composite id client:user, e.g. client c1 and user 7 give "c1:7".
		bean.setId( o.getUserId().getClientId() + ":" + o.getUserId().getId() );
		
		bean.setUserId( o.getUserId().getId() );
		bean.setClientId( o.getUserId().getClientId() );
		bean.setUserName( o.getUserName() );
		bean.setTransactionCount( o.getTotalTransactionCount() );
		bean.setTransactionTime( o.getTotalTransactionTime() );
		
		List<String> runningThreads = new ArrayList<String>();
		
		// Each thread whose ThreadInfo has the same client id and user id is listed, and its
		// running transaction, if any, is added to the totals.
		for( Thread t : allThreads ){
			
			ThreadInfo threadInfo = ThreadInfo.getThreadInfo( t.getId() );
			
			if( J.equal( threadInfo.getClientId(), o.getUserId().getClientId() ) &&
				threadInfo.getUserId() == o.getUserId().getId() ){
			
				runningThreads.add( "" + t.getId() );
				
				long transactionTime = 0;
				if( threadInfo.getTransactionTimestamp() != -1 ){
					// Any running transaction counts once, even at 0 ms elapsed; e.g. totals 5 and
					// 1200 ms with now 10000 and timestamp 9000 become 6 and 2200.
					bean.setTransactionCount( bean.getTransactionCount() + 1 );
					transactionTime = now - threadInfo.getTransactionTimestamp();
					bean.setTransactionTime( bean.getTransactionTime() + transactionTime  );
				}
				
			}
			
		}
		
		bean.setRunningThreads( runningThreads );
		
		return bean;
		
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
	public Long getTransactionCount() {
		return (Long)get( "transactionCount" );
	}

	@Override
	public void setTransactionCount( Long value ) {
		set( "transactionCount", value );
	}

	@Override
	public Long getTransactionTime() {
		return (Long)get( "transactionTime" );
	}

	@Override
	public void setTransactionTime( Long value ) {
		set( "transactionTime", value );
	}

	@Override
	public List<String> getRunningThreads() {
		// Unchecked cast; a non-List value fails here, while wrong element types only fail on
		// later use.
		return (List<String>)get( "runningThreads" );
	}

	@Override
	public void setRunningThreads( List<String> value ) {
		set( "runningThreads", value );
	}

}
