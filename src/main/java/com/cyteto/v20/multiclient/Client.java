package com.cyteto.v20.multiclient;

import com.cyteto.v20.document.DocumentLink;

import java.util.List;

/**
 * A client whose logins are disabled keeps its user and client documents.
 */
public interface Client {

	
	public String getId();
	
	
	public String getDescription();
	
	
	/**
	 * Shown only as a flag here; ClientManager refuses to delete the standard client's data.
	 */
	public boolean isStandardClient();
	
	
	/**
	 * If clients are not allowed to login (any more), their logins are banned
	 * without having to delete their user documents or client documents.
	 */
	public boolean getAllowLogin();
	
	
	public boolean isInitialized();
	
	
	/**
	 * Points to the client's default smtp configuration document
	 * (of type "Mail/SmtpServer").
	 */
	public DocumentLink getDefaultSmtpServer();
	
	
	/**
	 * @return the names of datastores which have real client data
	 */
	public List<String> figureDatastoresInitialized();
	
	
}
