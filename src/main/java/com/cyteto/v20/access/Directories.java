package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.Addressbook;
import com.cyteto.v20.workflow.WorkflowUser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A directory service which combines a number of other directory services, simply forwarding
 * all calls to them. If a call can be forwarded to more than one of the known directory services,
 * only one will take the call. The ordering is predictable but undefined, thus configurations
 * should be designed in a way avoiding multiple possible target services for a single call.
 */
public class Directories implements DirectoryService, Reloadable, ApplicationComponent, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * A HashMap has no fixed iteration order, so which service answers a forwarded call is not under
   * the caller's control when several could.
   */
  private Map<String,DirectoryService> services;


  /**
   * Creates an empty collection of directory services.
   */
  public Directories() {
    services = new HashMap<String,DirectoryService>();
  }


  /**
   * Adds a directory service.
   * @param name A name for it.
   * @param directoryService A directory service.
   */
  public void add( String name , DirectoryService directoryService ) {
    services.put( name , directoryService );
  }


  /**
   * Gets a list of all directory services.
   */
  public Iterator getServices() {
    return services.values().iterator();
  }


  /**
   * Gets a specific directory service by its name.
   * @param name A name.
   * @return An underlying directory service or null.
   */
  public DirectoryService get( String name ) {
    return services.get( name );
  }
  
  
  /**
   * Checks whether there is a directory service with that name.
   * @param name A name.
   * @return true if there is one.
   */
  public boolean has( String name ) {
    return get( name ) != null;
  }
  

  /**
   * Removes a given underlying directory service.
   * @param name The name the directory service was added.
   */
  public void remove( String name ) {
    services.remove( name );
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.access.DirectoryService#isManager(java.lang.String, java.lang.Object)
   */
  public DirectoryService isManager( String clientId , Object entity ) {
    // Returns the child service that claimed the entity, not the result of its own isManager call.
    Iterator i = services.values().iterator();
    while ( i.hasNext() ) {
      DirectoryService service = (DirectoryService)i.next();
      if ( service.isManager( clientId , entity ) != null ) {
        return service;
      }
    }
    return null;
  }

  
  /* (non-Javadoc)
   * @see com.cyteto.v20.access.DirectoryService#getUser(java.lang.String, java.lang.Object)
   */
  public User getUser( String clientId , Object userObject ) {
    DirectoryService service = isManager( clientId , userObject );
    if ( service != null ) {
      return service.getUser( clientId , userObject );
    }
    return null;
  }

  
  /* (non-Javadoc)
   * @see com.cyteto.v20.access.DirectoryService#remapUser(com.cyteto.v20.access.User)
   */
  public Document remapUser( User user ) {
    Iterator i = services.values().iterator();
    while ( i.hasNext() ) {
      DirectoryService service = (DirectoryService) i.next();
      Document entity = service.remapUser( user );
      if ( entity != null )
        return entity;
    }
    return null;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.access.DirectoryService#getPropertyNames(java.lang.String, java.lang.Object)
   */
  public String[] getPropertyNames( String clientId , Object entity ) {
    DirectoryService service = isManager( clientId , entity );
    if ( service != null ) {
      return service.getPropertyNames( clientId , entity );
    }
    return null;
  }

  
  /* (non-Javadoc)
   * @see com.cyteto.v20.access.DirectoryService#getProperty(java.lang.String, java.lang.Object, java.lang.String)
   */
  public String getProperty( String clientId , Object entity , String name ) {
    DirectoryService service = isManager( clientId , entity );
    if ( service != null ) {
      return service.getProperty( clientId , entity , name );
    }
    return null;
  }

  
  /* (non-Javadoc)
   * @see com.cyteto.v20.access.DirectoryService#mayReceiveInternalMail(java.lang.String)
   */
  public boolean mayReceiveInternalMail( String address ) {
    Iterator i = services.values().iterator();
    while ( i.hasNext() ) {
      DirectoryService service = (DirectoryService) i.next();
      if ( service.mayReceiveInternalMail( address ) )
        return true;
    }
    return false;
  }

  
  /* (non-Javadoc)
   * @see com.cyteto.v20.access.DirectoryService#mayReceiveExternalMail(java.lang.String)
   */
  public boolean mayReceiveExternalMail( String address ) {
    Iterator<DirectoryService> i = services.values().iterator();
    while ( i.hasNext() ) {
      DirectoryService service =  i.next();
      if ( service.mayReceiveExternalMail( address ) )
        return true;
    }
    return false;
  }

  
  private Map<String,Addressbook> addressBooks;

  
  /* (non-Javadoc)
   * @see com.cyteto.v20.application.components.Reloadable#reload()
   */
  public void reload() {
    // Clears the combined addressbook cache so the next getAddressbooks call rebuilds it from the
    // current services.
    addressBooks = null;
  }

  
  /* (non-Javadoc)
   * @see com.cyteto.v20.access.DirectoryService#getAddressbooks()
   */
  public Map<String,Addressbook> getAddressbooks() {
    // Built lazily and cached until reload; services added or removed afterwards are not reflected
    // before then. When two services use the same addressbook name, the one iterated later wins.
    if ( addressBooks == null ) {
      addressBooks = new HashMap<String,Addressbook>();
      Iterator<DirectoryService> i = services.values().iterator();
      while ( i.hasNext() ) {
        DirectoryService service = i.next();
        addressBooks.putAll( service.getAddressbooks() );
      }
    }
    return addressBooks;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.access.DirectoryService#getPrimaryAddressbook()
   */
  public Addressbook getPrimaryAddressbook() {
    Iterator<DirectoryService> i = services.values().iterator();
    while ( i.hasNext() ) {
      DirectoryService service =  i.next();
      Addressbook addressbook = service.getPrimaryAddressbook();
      if ( addressbook != null )
        return addressbook;
    }
    return null;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.access.DirectoryService#getWorkflowGroupName(java.lang.String, java.lang.String)
   */
  public LocalizedString getWorkflowGroupName( String clientId , String workflowGroupId ) {
    for ( DirectoryService service : services.values() ) {
      LocalizedString name = service.getWorkflowGroupName( clientId , workflowGroupId );
      if ( name != null )
        return name;
    }
    return null;
  }


  /**
   * Gets the one and only directory service instance within this application.
   * @param application An application.
   * @return A directory service.
   */
  public static DirectoryService getInstance( Application application ) {
    // Returns the registered DirectoryService component, which need not be a Directories instance.
    return application.getComponentOfType( DirectoryService.class );
  }


  @Override
  public com.cyteto.v20.access.Calendar getCalendar( User user ) {
    Iterator<DirectoryService> i = services.values().iterator();
    while ( i.hasNext() ) {
      DirectoryService service = i.next();
      com.cyteto.v20.access.Calendar cal = service.getCalendar( user );
      if ( cal != null )
        return cal;
    }
    return null;
  }


  @Override
  public String getUserNameForBallot( WorkflowUser user ) {
    for ( DirectoryService service : services.values() ) {
      String name = service.getUserNameForBallot( user );
      if ( name != null )
        return name;
    }
    return null;
  }

  
  /**
   * Refer to docs of the interface.
   */
  @Override
  public UserId getUserIdForExternalId( String clientId , String id ) {
    for ( DirectoryService service : services.values() ) {
      UserId userId = service.getUserIdForExternalId( clientId , id );
      if ( userId != null )
        return userId;
    }
    return null;
  }
  
  
}
