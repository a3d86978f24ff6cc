/*
 * Decides whether a document action is enabled, and moves old flat action names into the per-type
 * key tree. Both paths build the same key, documentActions → type → action, through createKey, so
 * a migrated entry is the one isEnabled later reads. The ACL and the datastore container are fixed
 * at construction. The static set of extra types is filled once and only read afterwards.
 */
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.migration.AclMigrationPlugin;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;

import java.util.HashSet;
import java.util.Set;

/**
 * Handles access to document actions 
 */
public class DocumentActionAccessManager 
    implements AclMigrationPlugin, ApplicationComponent {

    private AccessControlList accessControlList;
    private DatastoreContainer datastoreContainer;

    /**
     * These types are migrated without checking any datastore for a matching template.
     */
    private static final Set<String> extraDocumentTypes = new HashSet<>();
    static {
        extraDocumentTypes.add( "Module" );
        extraDocumentTypes.add( "Daemon" );
        extraDocumentTypes.add( "ProjectCreation" );
        extraDocumentTypes.add( "Projectile" );
        extraDocumentTypes.add( "ProjectPlanningConfiguration" );
        extraDocumentTypes.add( "Releases" );
        extraDocumentTypes.add( "Report" );
        extraDocumentTypes.add( "TimeTracker" );
        extraDocumentTypes.add( "Visual" );
    }      
    
    public DocumentActionAccessManager( AccessControlList accessControlList,
            DatastoreContainer datastoreContainer ) {
        this.accessControlList = accessControlList;
        this.datastoreContainer = datastoreContainer;
    }
    
    /**
     * An action counts as enabled only when its ACL entry grants at least Access.WRITE, so any
     * lower level disables it.
     */
    public boolean isEnabled( String documentType, String actionName ) {
        return accessControlList.get( createKey( documentType, actionName ), true ).getAccess() 
                >= Access.WRITE;  
    }

    private AccessControlKey createKey( String documentType, String actionName ) {
        DocumentActionsKey documentKey = new DocumentActionsKey( documentType );
        return new DocumentActionKey( documentKey, actionName );
    }

    @Override
    public boolean migrate( String actionName, Application application ) 
            throws DatastoreException, AccessException, ApplicationException  {
        
        // Old names take the form type_action and are split at the first underscore:
        // "Report_Print" gives type "Report" and action "Print", and "A_B_C" gives type "A" and
        // action "B_C". Names without an underscore are left alone.
        int sep = actionName.indexOf( '_' );
        if ( sep != -1 ) {
        
            String documentType = actionName.substring( 0, sep );
            String action = actionName.substring( sep+1 );
           
            if ( extraDocumentTypes.contains( documentType ) ) {
                accessControlList.migrate( actionName, 
                        createKey( documentType, action ), application );
            } else {
                // Migration runs once for each datastore that has a template of this type, so a
                // type found in two datastores causes two migrate calls with the same key. With no
                // match, nothing is migrated.
                for ( String datastoreName : datastoreContainer.getNames() ) {
                    DocumentTemplate template = Templates.getTemplate( application,
                            datastoreName, documentType );
                    if ( template != null ) {
                        accessControlList.migrate( actionName, 
                                createKey( documentType, action ), application );
                    }
                }
            }
        }
        // Every path returns false, whether or not an entry was migrated.
        return false;
    }

    /**
     * Returns the instance registered as a component on the application.
     */
    public static DocumentActionAccessManager getInstance( Application application ) {
        return application.getComponentOfType( DocumentActionAccessManager.class );
    }

}
