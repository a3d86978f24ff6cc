/*
 * Named credential keys; each is created as a child of the shared CREDENTIALS key, which itself
 * hangs directly under the ACL root.
 */
package com.cyteto.v20.access.acl;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class Credential extends SimpleKey {
    
    public static final AccessControlKey CREDENTIALS = new SimpleKey( 
        RootKey.ROOT,
        "credentials",
        new LocalizedString( 
            "ACL", 
            "Base for named credentials" )
    );

    public Credential( 
        String name, 
        LocalizedString description ) {
        super( CREDENTIALS, name, description );
    }
}
