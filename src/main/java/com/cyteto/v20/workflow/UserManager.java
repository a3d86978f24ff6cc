/*
 * Adapts the access layer to workflow types. Users and groups are looked up through the
 * AccessManager for a client id and wrapped in workflow user and group objects. Group descriptions
 * come from the DirectoryService.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.cyteto.v20.workflow.user.BsmWorkflowUserGroup;

public class UserManager 
    implements ServerComponent {
    
    private AccessManager accessManager;
    private DirectoryService directoryService;

    
    public UserManager(
               AccessManager accessManager,
               DirectoryService directoryService ) {

        this.accessManager = accessManager;
        this.directoryService = directoryService;
        
    }
    
    
    /**
     * Only the user part of the id is used, and its group id plays no part in the lookup. The
     * lookup result is wrapped as it is returned.
     */
    public WorkflowUser getUser( String clientId, UserAndGroupId id ) 
           throws WorkflowException {
        
        User user = accessManager
                           .getUserById( clientId, id.getUserId() );
        
        return new BsmWorkflowUser( user );
        
    }

    
    /**
     * Returns null when the AccessManager finds no group of that name. Otherwise the wrapper
     * receives the AccessManager, this manager and the deep flag for its own use.
     */
    public WorkflowUserGroup getUserGroupByName(
                                  String clientId,
                                  String groupName,
                                  final boolean deep ) {
        
        final Group group = accessManager
                              .getGroupByName( clientId, groupName );
        
        if (group != null) {
            return new BsmWorkflowUserGroup(
                           group,
                           accessManager,
                           this,
                           deep );
        }
        
        return null;
        
    }

    
    /**
     * Does nothing, because this class keeps no loaded state beyond its two collaborators.
     */
    public void reload() {

    }

    
    public LocalizeableObject getGroupDescription(
                                  String clientId,
                                  String workflowGroupId ) {
        
        return directoryService
                      .getWorkflowGroupName( clientId, workflowGroupId );
        
    }

}
