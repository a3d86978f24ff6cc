/*
 * Builds the ACL menu tree from every action name that the ActionManager's persister returns for
 * the application. Dotted names become nested paths; names without a dot go under the
 * OtherKeys.OTHER branch with their underscores turned into dots. A second pass over the flat
 * paths from the root gives each end node the application and an action name rebuilt from the node
 * names along its path.
 */
package com.cyteto.v20.access.acl.gui;

import com.cyteto.v20.access.acl.migration.OtherKeys;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.tree.Path;
import com.cyteto.v20.util.tree.TreeNode;
import com.cyteto.v20.util.tree.TreeUtils;
import com.cyteto.v20.util.tree.impl.AbstractTree;
import com.cyteto.v20.util.tree.impl.PathString;

import java.util.Iterator;
import java.util.List;

public class AclTree extends AbstractTree {
    
    private ActionManager actionManager;
    private Application application;

    public AclTree( ActionManager actionManager, Application application ) {
        this.actionManager = actionManager;
        this.application = application;
    }
    
    // from AbstractTree -----------------------------------------------------

    public TreeNode createNode( String name ) {
        // Every node is an AclMenuEntry; list mode is used unless application.gui4() is true.
        return new AclMenuEntry( name, !application.gui4() );
    }
    
    public void load() {
        
        Iterator names = actionManager
            .getPersister()
            .getAllNames( 
                application, 
                true )
            .iterator();
        while ( names.hasNext() ) {
            String name = (String)names.next();
            Path path = null;
            // Example: "sales_report" becomes a path of OTHER's name, then sales, then report,
            // while "sales.report" is used as it stands.
            if ( name.indexOf( '.' ) == -1 ) {
                path = new PathString( 
                    OtherKeys.OTHER.getName() + "." + name.replace('_', '.'), 
                    "." );
            }
            else path = new PathString( 
                name,
                "." );
            add( path );
            AclMenuEntry newEntry = (AclMenuEntry)get( path );
            // This stored name may be replaced in the second pass below, which sets action names
            // from the node path.
            newEntry.setActionName( name );
        }
        
        Iterator flatPaths = TreeUtils.getFlatPaths( getRoot() ).iterator();
        while ( flatPaths.hasNext() ) {
            List flatPath = (List)flatPaths.next();
            AclMenuEntry entry = (AclMenuEntry)flatPath.get( 
                flatPath.size() - 1 );
            entry.setApplication( application );
            StringBuffer actionName = new StringBuffer();
            String sep = "";
            // Element 0 is left out of the name, e.g. elements root, sales, report give
            // "sales.report".
            for ( int p = 1; p < flatPath.size(); p++ ) {
                String name = ( (AclMenuEntry)flatPath.get( p ) ).getName();
                actionName.append( sep );
                actionName.append( name );
                sep = ".";
            }
            entry.setActionName( actionName.toString() );
        }
        
    }
    
    protected TreeNode createRoot() {
        // The root node is named "root" and is built like any other node.
        return createNode( "root" );
    }


}
