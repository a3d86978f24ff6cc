package com.cyteto.v20.access;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.Addressbook;
import com.cyteto.v20.workflow.WorkflowUser;

import java.util.Map;

/**
 * A directory service provides information about users and mail addresses.
 * Applications which require personal addresses to send mail to for instance
 * should make use of a directory service. The directory service thus serves
 * as a data source for these addresses and takes care of handling the mail.
 * <br>
 * The directory service is usually application-specific, only serving
 * an application.
 */
public interface DirectoryService {
	

	/**
	 * Determines whether this directory service is responsible for resolving
	 * or handling a given entity.
   * @param clientId A client ID.
	 * @param entity Some entity, e.g. an address or a document as entity.
	 * @return The resolving directory service, or null if it cannot be resolved.
	 */
	public DirectoryService isManager( String clientId , Object entity );

	
	/**
	 * Maps a given object onto a user.
   * @param clientId A client ID.
	 * @param object Some object.
	 * @return A user or null.
	 */
	public User getUser( String clientId , Object object );
	
	
	/**
	 * Maps a given user back onto an object, e.g. a document or an address.
	 * @param user A user.
	 * @return An entity or null.
	 */
	public Document remapUser( User user );
	
	
	/**
	 * Gets the property names for the given object.
   * @param clientId A client ID.
	 * @param object Some object.
	 * @return An array of names.
	 */
	public String[] getPropertyNames( String clientId , Object object );


	/**
	 * Gets a property value. The returned value is automatically escaped and ready to be used
	 * in XML output.
   * @param clientId A client ID.
	 * @param object A user.
	 * @param name A name.
	 * @return A value or null.
	 */
	public String getProperty( String clientId , Object object , String name );
	
	
	/**
	 * Lists all addressbooks this directory service manages.
	 * @return A map containing the addressbooks, using the addressbook names
	 * as keys.
	 */
	public Map<String,Addressbook> getAddressbooks();
	
	
	/**
   * Gets the primary addressbook which is used by default.
   * @return An addressbook or null.
   */
  public Addressbook getPrimaryAddressbook();
  
  
	/**
   * Determines whether this directory service can provide addresses for
   * the given internal address type.
   * @param type A type.
   * @return true if this service can handle the type.
   */
  public boolean mayReceiveInternalMail( String type );

  
  /**
   * Determines whether this directory service can cope with external
   * mails to a given address.
   * @param type A type.
   * @return true if this service can handle that.
   */
  public boolean mayReceiveExternalMail( String type );
  

  /**
   * Gets a workflow groupName.
   * @param clientId A client ID.
   * @param workflowGroupId A workflow group ID.
   * @return A name or null.
   */
  public LocalizedString getWorkflowGroupName( String clientId , String workflowGroupId );
  
  
  /**
   * Gets a calendar for a given user.
   * @param user A user.
   * @return A calendar or null.
   */
  public Calendar getCalendar( User user );
  
  
  /**
   * Gets a user's name for a ballot.
   * @param user A user.
   * @return A user name or null.
   */
  public String getUserNameForBallot( WorkflowUser user );
  
  
  /**
   * Maps a "foreign id," typically from a SAML assertion, to a user ID object.
   * We only handle string IDs here.
   * @param clientId A client ID.
   * @param id A string ID.
   * @return A user ID.
   */
  public UserId getUserIdForExternalId( String clientId , String id );
  
}
