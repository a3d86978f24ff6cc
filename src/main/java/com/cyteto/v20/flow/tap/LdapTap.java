/*
 * Runs a subtree search with a filter expression below the configured base DN of an LDAP server.
 * The entries found are handed one by one to the storage-based tap loop, each wrapped in an LDAP
 * item. A connection or search failure is logged and leaves the iterator null, so that run pushes
 * nothing.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.flow.item.LdapItem;
import com.cyteto.v20.ldap.FilterResult;
import com.cyteto.v20.ldap.LdapEntry;
import com.cyteto.v20.ldap.LdapServerConfig;
import com.cyteto.v20.ldap.LdapUtils;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.base.SimpleLogMessage;

import java.util.Iterator;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

/**
 * Taps into an LDAP directory.
 */
public class LdapTap extends AbstractStorageBasedTap {

	
	private LdapServerConfig ldapServerConfig;
	private String filterExpression;
	private Iterator entries;
	
	
	public LdapTap( Target target,
			Actor onSuccessActor, Actor onFailureActor, 
			LdapServerConfig ldapServerConfig, String filterExpression ) {
		
		super( target, onSuccessActor, onFailureActor );
		this.ldapServerConfig = ldapServerConfig;
		this.filterExpression = filterExpression;
		
	}
	
	
	@Override
	protected void read( FlowContext context ) {

		try {

			// A new connection is made on each read.
			DirContext dirContext = LdapUtils.connect( ldapServerConfig );
			
			FilterResult result = LdapUtils.simpleFilter(
				dirContext, ldapServerConfig.getBaseDN(), filterExpression,
				SearchControls.SUBTREE_SCOPE );
			
			entries = result.getEntries();
			
		} catch( NamingException ex ) {
			// The log names the server by the URL built from its config, together with the
			// exception message.
			context.getLog().log( new SimpleLogMessage(
				LogLevel.ERROR, 
				new LocalizedString( "Ldap",
					"Error while connecting to server '$0': $1",
					LdapUtils.createUrl( ldapServerConfig ), ex.getMessage() ),
				ex ) );

		}
		
	}

	
	@Override
	protected void close( FlowContext context ) {
		
		// Clearing the iterator ensures that a later read which fails starts with no leftover
		// entries.
		entries = null;
		
	}
	
	
	@Override
	protected boolean hasMore( FlowContext context ) {

		// False both before a successful read and after a failed one.
		return entries != null && entries.hasNext();
		
	}

	
	@Override
	protected DataItem next( FlowContext context ) {

		// When wrapping an entry fails, the error is logged and null is returned. The tap loop
		// still wraps that null in a flow item and pushes it on.
		LdapEntry entry = (LdapEntry) entries.next();
		try {
			return new LdapItem( entry, context );
		} catch( NamingException ex ) {
			context.getLog().log( new SimpleLogMessage(
				LogLevel.ERROR, 
				new LocalizedString( "Flow",
					"Error while loading entry $0" ),
				ex ) );
		}
		return null;
		
	}
	
	
}
