package com.cyteto.v20.access;

import com.cyteto.v20.datastore.DatastoreException;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A group is basically a group of users, which says all group users can access doctypes
 * as defined for the respective group.
 */
public class Group implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Group ID 0 stands for no group.
   */
  public static final Integer NO_GROUP = new Integer( 0 );

	/** Return answer when user is in given group. */
	public final static boolean OWN_USERS = false;
	/** Return answer when user is in given group or a subgroup. */
	public final static boolean DEEP_USERS = true;


	/**
	 * Null for groups not yet saved; NewGroup assigns it later.
	 */
	protected Long primaryKey;

	private String name;
  protected Integer id;
	
	private String description;
	
	private Set<String> relativeOfTemplates;
  private Set<String> friendOfTemplates;
  private Set<String> creatableDocuments;
  private Set<Integer> users;
  private Set<Integer> groups;
  private boolean isRole = false;
  
  private String clientId;
  private String introTemplate;
  
	
  /**
   * Creates a group with a certain temporary ID.
   * @param tempId A  temporary ID.
   * @param clientId The client ID.
   * @param primaryKey The primary key.
   */
  public Group( int tempId , String clientId , Long primaryKey ) {
    this.id = new Integer( tempId );
    this.primaryKey = primaryKey;
    setClientId( clientId );
  }
  
  
  /**
	 * Gets its name.
	 * @return A name.
	 */
	public String getName() {
		return name;
	}
	
	
  /**
   * Sets its name.
   * @param name A name.
   */
	public void setName( String name ) {
		this.name = name;
	}
	
	
	/**
	 * Gets its ID in the user/group store.
	 * @return An ID.
	 */
	public Integer getId() {
		return id;
	}
	
	
	/**
	 * Gets its description.
	 * @return A description.
	 */
	public String getDescription() {
		return description;
	}

	
  /**
   * Sets its description.
   * @param description A description.
   */
	public void setDescription( String description ) {
		this.description = description;
	}
	
	
	/**
	 * Adds a user to the group.
	 * @param user A user.
	 * @return True when the user was not yet a member.
	 */
	public boolean addUser( User user ) {
    // The member sets are created only on first add, so removing from a group with no members
    // returns false.
    if ( this.users == null ) {
      this.users = new HashSet<Integer>();
    }
		return this.users.add( user.getId() );
	}
	
	
  /**
   * Removes a user from the group.
   * @param user A user.
   * @return True when user was a member before.
   */
	public boolean removeUser( User user ) {
    if ( this.users == null )
      return false;
		return this.users.remove( user.getId() );
	}
	
	
  /**
   * Adds a group to the group.
   * @param group A group.
   * @return True when the group was not yet a member.
   * @throws DatastoreException On error adding the group.
   */
	public boolean addGroup( Group group )
      throws DatastoreException {
    if ( this.groups == null ) {
      this.groups = new HashSet<Integer>();
    }
		return this.groups.add( group.getId() );
	}
	
	
  /**
   * Removes a group from the group.
   * @param group A group.
   * @return True when the group was a member before.
   */
	public boolean removeGroup( Group group ) {
    if ( this.groups == null )
      return false;
		return this.groups.remove( group.getId() );
	}


  /**
   * Gets the relative of templates.
   * @return Templates.
   */
  public Set<String> getRelativeOfTemplates() {
    // Unset sets are returned as an immutable empty set; set ones are returned as the live set, so
    // callers' changes reach the group.
    if (relativeOfTemplates==null) return Collections.emptySet();
    return relativeOfTemplates;
  }


  /**
   * Sets the relative of templates.
   * @param relativeOfTemplates Templates.
   */
  public void setRelativeOfTemplates( Set<String> relativeOfTemplates ) {
	  this.relativeOfTemplates = relativeOfTemplates;
  }


  /**
   * Gets the friend of templates.
   * @return Templates.
   */
  public Set<String> getFriendOfTemplates() {
    if (friendOfTemplates==null) return Collections.emptySet();
    return friendOfTemplates;
  }


  /**
   * Sets the friend of templates.
   * @param friendOfTemplates Templates.
   */
  public void setFriendOfTemplates( Set<String> friendOfTemplates ) {
    this.friendOfTemplates = friendOfTemplates;
  }


  /**
   * Gets the creatable document templates.
   * @return Templates.
   */
  public Set<String> getCreatableDocuments() {
    if (creatableDocuments==null) return Collections.emptySet();
    return creatableDocuments;
  }


  /**
   * Sets the creatable document templates.
   * @param creatableDocuments Templates.
   */
  public void setCreatableDocuments( Set<String> creatableDocuments ) {
	  this.creatableDocuments = creatableDocuments;
  }


  /**
   * Gets the users.
   * @return Users.
   */
  public Set<Integer> getUsers() {
    if (users==null) return Collections.emptySet();
    return users;
  }


  /**
   * Sets the users.
   * @param users Users.
   */
  public void setUsers( Set<Integer> users ) {
	  this.users = users;
  }


  /**
   * Gets the groups this group contains.
   * @return Groups.
   */
  public Set<Integer> getGroups() {
    if (groups==null) return Collections.emptySet();
    return groups;
  }


  /**
   * Sets the groups.
   * @param groups Groups.
   */
  public void setGroups( Set<Integer> groups ) {
	  this.groups = groups;
  }

  
  @Override
  public boolean equals( Object obj ) {
    // Equality is by ID alone, which for a NewGroup changes on assignId; a non-Group argument
    // or null is never equal.
    if ( !( obj instanceof Group ) )
      return false;
    return Objects.equals( getId() , ( ( Group ) obj ).getId() );
  }
  
  
  @Override
  public int hashCode() {
    // Hash follows the ID, so a group must not be kept in hashed collections across assignId.
    return id != null ? id.hashCode() : 0;
  }
  
  
  @Override
  public String toString() {
    return id + " " + name;
  }


  /**
   * Gets whether this is handled as a proper role in DocumentRight.
   * @return True if it is a role.
   */
  public boolean isRole() {
    return isRole;
  }


  /**
   * Sets whether this is handled as a proper role in DocumentRight.
   * @param isRole True to make it a role.
   */
  public void setIsRole( boolean isRole ) {
    this.isRole = isRole;
  }


  /**
   * Gets the client id.
   * @return A client id.
   */
  public String getClientId() {
    return clientId;
  }


  /**
   * Sets the client id.
   * @param clientId A client id.
   */
  public void setClientId( String clientId ) {
    this.clientId = clientId;
  }


  /**
   * Gets the intro template.
   * @return A template name or null.
   */
  public String getIntroTemplate() {
    return introTemplate;
  }


  /**
   * Sets the intro template.
   * @param introTemplate A template name or null.
   */
  public void setIntroTemplate( String introTemplate ) {
    this.introTemplate = introTemplate;
  }


  private boolean forceIntroTemplate = false;
  

  /**
   * Determines whether to force the intro template.
   * @return A boolean.
   */
  public boolean getForceIntroTemplate() {
    return forceIntroTemplate;
  }


  /**
   * Sets whether to force the intro template.
   * @param forceIntroTemplate A boolean.
   */
  public void setForceIntroTemplate( boolean forceIntroTemplate ) {
    this.forceIntroTemplate = forceIntroTemplate;
  }
  
  
  /**
   * Gets the primary key.
   * @return A key.
   */
  public Long getPrimaryKey() {
    return primaryKey;
  }

}
