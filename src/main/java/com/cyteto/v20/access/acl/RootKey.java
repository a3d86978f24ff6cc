/*
 * Singleton root key of the ACL hierarchy; its null parent ends upward walks such as
 * ActionBasedACL.createPath, which leaves the root's own name out of built paths.
 */
package com.cyteto.v20.access.acl;

import com.cyteto.v20.locale.LocalizedString;

public class RootKey implements AccessControlKey {
    
    public static final RootKey ROOT = new RootKey();
    
    private RootKey() {}
    
    public AccessControlKey getParent() { return null; }
    
    private static final String NAME = "root";
    
    public String getName() { return NAME; }
    
    public LocalizedString getDescription() { 
        return new LocalizedString( "ACL", "Root of acl hierarchy" ); 
    }
}
