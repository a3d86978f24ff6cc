package com.cyteto.v20.access.acl.util;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.tree.Path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helper/utility methods
 */
public class AclUtils {

    /**
     * Get a pathname
     */
    public static List<String> getPath ( AccessControlKey key ) {

        AccessControlKey parent = key.getParent();

        // A key without a parent is the top of the tree and adds no path element.
        if ( parent == null ) {

            return new ArrayList<String>();

        } else {

            // The path is built parent first, so a key two levels below the top gives its parent's
            // name followed by its own name.
            List<String> path = getPath ( parent );
            path.add ( key.getName() );

            return path;

        }

    }

    /**
     * Convert path to key. A new key is created for each path element,
     * starting below the root key.
     * 
     * @param   path  Input path
     * @return  Generated key
     */
    public static AccessControlKey createKey ( Path path ) {

        // Building starts at the root, so an empty path returns the root key itself.
        AccessControlKey result = RootKey.ROOT;

        for ( Iterator i=path.iterator(); i.hasNext(); ) {

            String name = (String) i.next();

            // Every element creates a new key. Existing keys are not looked up, and the display
            // label is the bare name with a null bundle.
            result =
                new SimpleKey ( result, name,
                                new LocalizedString ( null, name ) );
            
        }

        return result;

    }

}
