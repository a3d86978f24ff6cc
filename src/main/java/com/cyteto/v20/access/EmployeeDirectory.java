/*
 * Maps platform users to Employee documents of the Default datastore by matching the document's
 * Name field with the user's name, and answers directory questions from that document's fields.
 * The property lookups go through getEmployee, which accepts a User (found by query), an Employee
 * document or a link to one; getUser goes the other way through the access manager. Registration
 * adds one instance to the application's Directories under "Employees" when the component starts.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.Addressbook;
import com.cyteto.v20.workflow.WorkflowUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.picocontainer.Startable;

/**
 * The directory service of the plain BSM application: a user is the Employee document of the
 * Default datastore whose key (Name) is the user's name, and back; the properties of a user or
 * an employee are the fields of that document. No document holds addressbooks, calendars,
 * workflow groups or external ids, so those calls answer as Directories does without a service.
 */
public class EmployeeDirectory implements DirectoryService, Serializable {

  private static final long serialVersionUID = 1L;

  public static final String NAME = "Employees";

  private static final String DATASTORE = "Default";
  private static final String DOCUMENT_TYPE = "Employee";


  private Application application;


  public EmployeeDirectory( Application application ) {
    this.application = application;
  }


  /**
   * Returns this service for any User, whichever directory it came from, and for Employee
   * documents or links; any other entity gets null.
   */
  public DirectoryService isManager( String clientId , Object entity ) {
    if ( entity instanceof User || entity instanceof Document && DOCUMENT_TYPE.equals( ( (Document)entity ).getType() )
        || entity instanceof DocumentLink && DOCUMENT_TYPE.equals( ( (DocumentLink)entity ).getType() ) ) {
      return this;
    }
    return null;
  }


  public User getUser( String clientId , Object object ) {
    // A User is returned as it is, without checking that an Employee exists for it.
    if ( object instanceof User ) {
      return (User)object;
    }
    Document employee = getEmployee( clientId, object );
    if ( employee == null ) {
      return null;
    }
    // Goes back through the employee's Name field, which is looked up as a user name within the
    // given client.
    return application.getAccessManager().getUserByName( clientId, employee.stringValue( "Name" ) );
  }


  public Document remapUser( User user ) {
    // Searches the Default datastore within the user's client for Employees whose Name equals the
    // user's name; when there are several matches, the first one returned is used.
    Query query = Query.create( false, DOCUMENT_TYPE );
    query.setClientId( user.getClientId() );
    query.add( Query.exp( "Name", Comparator.Type.Equal, new Value( user.getName() ) ) );
    CollectionDocument found = application.perform( query, DATASTORE );
    return found.getDocumentCount() > 0 ? found.getDocument( 0 ) : null;
  }


  public String[] getPropertyNames( String clientId , Object object ) {
    Document employee = getEmployee( clientId, object );
    if ( employee == null ) {
      return null;
    }
    List<String> names = new ArrayList<String>();
    for ( String name : employee.names() ) {
      names.add( name );
    }
    return names.toArray( new String[ names.size() ] );
  }


  public String getProperty( String clientId , Object object , String name ) {
    Document employee = getEmployee( clientId, object );
    // An absent field and a field holding a null value both give null, so callers cannot tell them
    // apart.
    if ( employee == null || !employee.has( name ) || employee.getValue( name ).isNull() ) {
      return null;
    }
    return employee.stringValue( name );
  }


  public Map<String,Addressbook> getAddressbooks() {
    return new HashMap<String,Addressbook>();
  }


  public Addressbook getPrimaryAddressbook() {
    return null;
  }


  /**
   * Only Employee documents may receive internal or external mail.
   */
  public boolean mayReceiveInternalMail( String type ) {
    return DOCUMENT_TYPE.equals( type );
  }


  public boolean mayReceiveExternalMail( String type ) {
    return DOCUMENT_TYPE.equals( type );
  }


  public LocalizedString getWorkflowGroupName( String clientId , String workflowGroupId ) {
    return null;
  }


  public Calendar getCalendar( User user ) {
    return null;
  }


  public String getUserNameForBallot( WorkflowUser user ) {
    // The cast throws ClassCastException unless the workflow user wraps a platform User; the
    // ballot name is the employee's DisplayName field, or null if it is unset or no employee
    // matches.
    User realUser = (User)user.getRealUser();
    return getProperty( realUser.getClientId(), realUser, "DisplayName" );
  }


  public UserId getUserIdForExternalId( String clientId , String id ) {
    return null;
  }


  /**
   * The Employee document of a user, an employee link or the document itself; null if there is none.
   */
  private Document getEmployee( String clientId , Object object ) {
    if ( object instanceof User ) {
      return remapUser( (User)object );
    }
    if ( object instanceof Document ) {
      return (Document)object;
    }
    if ( object instanceof DocumentLink ) {
      // A link that cannot be resolved, for whatever reason, counts as no employee rather than an
      // error.
      try {
        return application.getDocument( (DocumentLink)object );
      } catch ( Exception ex ) {
        return null;
      }
    }
    return null;
  }


  /**
   * Adds the service to the Directories of the application when the application starts.
   */
  public static class Registration implements ApplicationComponent, ServerComponent, Startable {

    private Application application;
    private Directories directories;

    public Registration( Application application , Directories directories ) {
      this.application = application;
      this.directories = directories;
    }

    /**
     * Registers a new instance at each start; stop and reload leave it in place.
     */
    public void start() {
      directories.add( NAME, new EmployeeDirectory( application ) );
    }

    public void stop() {
    }

    public void reload() {
    }

  }

}
