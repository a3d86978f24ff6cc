/*
 * Holds the document pool's settings: whether pooling is on, size and time limits, and the
 * include/exclude rules that decide which documents are pooled. The default constructor loads them
 * from config/DocumentPooling_Default.xml through reload, which reads the file into a document and
 * copies Includes, Excludes and any limits given. getInstance returns the server's instance once
 * the server has started, and otherwise builds a fresh one that reads the file.
 */
package com.cyteto.v20.cache;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DocumentIncludeExclude;

import java.io.File;
import java.io.Serializable;

public class DocumentPoolConfig implements ServerComponent, Serializable {
	
	private static final long serialVersionUID = 1L;
	

	public DocumentPoolConfig() {
		reload();
	}
		
	
	/**
	 * Skips the file entirely, so the rules stay an empty DocumentIncludeExclude and every limit
	 * keeps its field default.
	 */
	public DocumentPoolConfig( boolean usePooling ) {
		this.usePooling = usePooling;
	}
		
	
	// *************************************************************************
	//
	// ACTIVATE SETTINGS
	//
	// *************************************************************************
	
	
	private boolean usePooling = true;	
	
	public boolean getUsePooling() {
		return usePooling;
	}
	
	public void setUsePooling( boolean usePooling ) {
		this.usePooling = usePooling;
	}
	
	
	public void reload() {
		
		// A failure to read or apply the file is logged as fatal and not rethrown; since
		// reload(Document) replaces the rules before the limits, a failure partway can leave only
		// some settings applied.
		File file = new File( Fullname.fullname( "config/DocumentPooling_Default.xml" ) );				
		try {
			
			Document document = XmlReader.read( file, "0" );
			reload( document );
			
		} catch (Exception ex) {
			BsmLogger.logger.fatal( "Error loading document pooling configuration from "+file, ex );
		}
		
	}		
	
	
	// *************************************************************************
	//
	// COMMON SETTINGS
	//
	// *************************************************************************
	

	/**
	 * Timeout in milliseconds
	 */
	private long maxPooltime = 10 * 60 * 60 * 1000; // 10 hours
	
	/**
	 * The default is 10 * 60 * 60 * 1000 = 36,000,000 ms, computed in int arithmetic, which stays
	 * below the int limit before widening to long.
	 */
	public long getMaxPooltime() {
		return maxPooltime;
	}
	
	public void setMaxPooltime( long maxPooltime ) {
		this.maxPooltime = maxPooltime;
	}
	
	
	private long maxPoolsize = 0;
	
	public long getMaxPoolsize() {
		return maxPoolsize;
	}
	
	public void setMaxPoolsize( long maxPoolsize ) {
		this.maxPoolsize = maxPoolsize;
	}
	
	
	private long maxTransactionPoolsize = 10000;
	
	public long getMaxTransactionPoolsize() {
		return maxTransactionPoolsize;
	}
	
	public void setMaxTransactionPoolsize(long maxTransactionPoolsize) {
		this.maxTransactionPoolsize = maxTransactionPoolsize;
	}
	
	
	private DocumentIncludeExclude acceptRules = new DocumentIncludeExclude();
	
	public DocumentIncludeExclude getAcceptRules() {
		return acceptRules;
	}
	
	public void setAcceptRules( DocumentIncludeExclude acceptRules ) {
		this.acceptRules = acceptRules;
	}
	
	
	/**
	 * Missing Includes or Excludes become empty lists and the accept rules are always replaced,
	 * while each limit changes only when its value is present.
	 */
	public void reload( Document document ) {
		
		ValueList includes = null;
		if( document.hasValue( "Includes" ) ) {		
			includes = document.collectionValue( "Includes" );
		}
		else includes = new ValueList();
		
		ValueList excludes = null;
		if( document.hasValue( "Excludes" ) ) {			
			excludes = document.collectionValue( "Excludes" );
		}
		else excludes = new ValueList();		
		
		// Replacing the rule object drops any changes made earlier through DocumentPool's include
		// and exclude.
		setAcceptRules( new DocumentIncludeExclude( includes, excludes ) );
		if( document.hasValue( "MaxPoolsize" ) ) setMaxPoolsize( document.longValue( "MaxPoolsize" ) );
		if( document.hasValue( "MaxTransactionPoolsize" ) ) setMaxTransactionPoolsize( document.longValue( "MaxTransactionPoolsize" ) );		
		if( document.hasValue( "MaxPooltime" ) ) setMaxPooltime( document.longValue( "MaxPooltime" ));
	}


	/**
	 * Before the server starts, each call reads the file anew and the result is not shared between
	 * callers.
	 */
	public static DocumentPoolConfig getInstance() {
		if( Server.hasStarted() ) return Server.getServer().instance( DocumentPoolConfig.class );
		else return new DocumentPoolConfig();
	}	
	
}
