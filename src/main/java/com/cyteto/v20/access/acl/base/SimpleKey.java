/*
 * Plain key holding a parent, a name and a description, all fixed at construction since no setters
 * exist; Credential and the fixed ACL and menu keys are built from it.
 */
package com.cyteto.v20.access.acl.base;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.util.AclUtils;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.CollectionUtils;

public class SimpleKey implements AccessControlKey {
    
    private AccessControlKey parent;
    private String name;
    private LocalizeableObject description;
    
    public SimpleKey( 
        AccessControlKey parent,
        String name,
        LocalizeableObject description ) {
        this.parent = parent;
        this.name = name;
        this.description = description;
    }
    
    public AccessControlKey getParent() { return parent; }
    
    public String getName() { return name; }
    
    public LocalizeableObject getDescription() { 
        return description;
    }
    
    /**
     * Renders the key as the elements returned by AclUtils.getPath joined with ".".
     */
    public String toString() {
        return CollectionUtils.toString( 
            AclUtils.getPath( this ), 
            "." );
    }

}
