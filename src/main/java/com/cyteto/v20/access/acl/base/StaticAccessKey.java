/*
 * Keys that carry a fixed access level instead of naming a stored action; ActionBasedACL answers
 * enabled and visible checks for them from that level and returns no entry from get.
 */
package com.cyteto.v20.access.acl.base;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.locale.LocalizedString;

public class StaticAccessKey implements AccessControlKey, Access {

    private static final LocalizedString DESCRIPTION = new LocalizedString(
        "ACL",
        "Access key for a fixed access level" );
    
    /**
     * The level constants come from the implemented Access interface.
     */
    public static final AccessControlKey ALL_RIGHTS_KEY = new StaticAccessKey(
        ALL_RIGHTS );
    
    public static final AccessControlKey FULL_KEY = new StaticAccessKey(
        FULL );
    
    public static final AccessControlKey WRITE_KEY = new StaticAccessKey(
        WRITE );
    
    public static final AccessControlKey READ_KEY = new StaticAccessKey( 
        READ );
    
    public static final AccessControlKey EXISTENCE_KEY = new StaticAccessKey( 
        EXISTENCE );
    
    public static final AccessControlKey ACCESS_DENIED_KEY = new StaticAccessKey( 
        ACCESS_DENIED );
    
    private byte access;
    
    public StaticAccessKey( byte access ) {
        this.access = access;
    }
    
    public AccessControlKey getParent() { return RootKey.ROOT; }
    
    /**
     * The name is derived from the numeric level, e.g. a level of 3 gives "Fixed_3", so keys with
     * equal levels share a name.
     */
    public String getName() { return "Fixed_" + access; }
    
    public LocalizedString getDescription() { return DESCRIPTION; }
    
    public byte getAccessLevel() {
        return access;
    }
}
