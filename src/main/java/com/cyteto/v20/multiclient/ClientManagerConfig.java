/*
 * Holds the multi-client settings as a bean. reload reads a settings XML file, attaches a template
 * read from a second XML file, and copies the document's values into this object's properties
 * through Beans.document2bean. getInstance keeps one lazily created, loaded instance. Passing
 * false to the constructor gives an unloaded bean whose values must be set by hand. A failure to
 * read either file ends the process.
 */
package com.cyteto.v20.multiclient;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.bean.Beans;
import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.io.File;

import org.apache.log4j.Logger;

public class ClientManagerConfig {

	
	private static final Logger logger = Logger.getLogger( "bsm" );
	
	
	/**
	 * Created on the first getInstance call and kept from then on.
	 */
	private static ClientManagerConfig instance;
	
	
	private String name;
	
	private boolean multiClientEnabled;
	
	private String clientDatastore;
	
	private String clientDocumentType;
	
	private String clientIdField;
	
	private String allowLoginField;
	
	private boolean multiClientCollections;
	
	private boolean multiClientQueries;
	
	private boolean multiClientConditions;
	
	
	/**
	 * With load false, fields keep their Java defaults (false or null), except
	 * defaultSmtpServerField.
	 */
	public ClientManagerConfig( boolean load ) {
		
		super();
		
		if( load ) {
		
			reload();
		
		}
		
	}
	
	
	
	private static Document getConfig() {
		
		try {
			
			// Both paths go through Fullname.fullname. The template must be read first, because it
			// is attached to the settings document before that document is returned.
			Document templateDocument = XmlReader.read(
					new File( Fullname.fullname(
							"config/templates/config/ClientManagerConfig_.xml" ) ), "0" );
			
			DocumentBasedTemplate template = new DocumentBasedTemplate( templateDocument, null, false );
			
			Document document = XmlReader.read(
					new File( Fullname.fullname(
							"config/ClientManagerConfig_Default.xml" ) ), "0" );
			document.setTemplate( template );
			
			return document;
			
		} catch( Exception ex ) {
			
			logger.fatal( "Cannot load multi client configuration. Exiting." );
			// Any exception while reading either file exits the JVM with status 1, so the return
			// below is never reached.
			System.exit( 1 );
			
			return null;
			
		}
		
		
	}
	
	
	
	public void reload() {
		
		// Rereads both files from disk on every call and overwrites the values the document
		// supplies.
		Beans.document2bean(
				getConfig(), this, null );
		
	}
	
	
	
	public String getName() {
		return name;
	}
	
	
	
	public void setName( String name ) {
		this.name = name;
	}
	
	
	
	public boolean getMultiClientEnabled() {
		return multiClientEnabled;
	}
	
	
	
	public void setMultiClientEnabled( boolean MultiClientEnabled ) {
		this.multiClientEnabled = MultiClientEnabled;
	}
	
	
	
	public String getClientDatastore() {
		return clientDatastore;
	}
	

	
	public void setClientDatastore(String clientDatastore) {
		this.clientDatastore = clientDatastore;
	}
	
	
	
	public String getClientDocumentType() {
		return clientDocumentType;
	}
	
	
	
	public void setClientDocumentType(String clientDocumentType) {
		this.clientDocumentType = clientDocumentType;
	}
	
	
	
	public String getClientIdField() {
		return clientIdField;
	}
	
	
	
	public void setClientIdField(String clientIdField) {
		this.clientIdField = clientIdField;
	}
	
	
	
	public String getAllowLoginField() {
		return allowLoginField;
	}
	
	
	
	public void setAllowLoginField(String allowLoginField) {
		this.allowLoginField = allowLoginField;
	}
	
	
	
	public boolean getMultiClientCollections() {
		return multiClientCollections;
	}
	
	
	
	public void setMultiClientCollections(boolean multiClientCollections) {
		this.multiClientCollections = multiClientCollections;
	}
	
	
	
	public boolean getMultiClientQueries() {
		return multiClientQueries;
	}
	
	
	
	public void setMultiClientQueries(boolean multiClientQueries) {
		this.multiClientQueries = multiClientQueries;
	}
	
	
	
	public boolean getMultiClientConditions() {
		return multiClientConditions;
	}
	
	
	
	public void setMultiClientConditions(boolean multiClientConditions) {
		this.multiClientConditions = multiClientConditions;
	}
	
	
	
	public String getId() {
		
		// id is an alias for name: getId and setId read and write the same field.
		return getName();
		
	}
	
	
	public void setId( String value ) {
		
		setName( value );
		
	}
	
	/**
	 * Keeps this value unless a setter replaces it, for example during reload.
	 */
	private String defaultSmtpServerField = "DefaultSmtpServer";

	public String getDefaultSmtpServerField() {
		return defaultSmtpServerField;
	}

	public void setDefaultSmtpServerField(String defaultSmtpServerField) {
		this.defaultSmtpServerField = defaultSmtpServerField;
	}
	
	
	
	public static ClientManagerConfig getInstance() {
		
		// Reads the files only on the first call. Later calls return the same instance until
		// reload is called on it.
		if( instance == null ) {
			
			instance = new ClientManagerConfig( true );
			
		}
		
		return instance;
		
	}
	
	
	
}
