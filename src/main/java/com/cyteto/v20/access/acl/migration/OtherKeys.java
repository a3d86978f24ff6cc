package com.cyteto.v20.access.acl.migration;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Some other keys
 */
public class OtherKeys {

    /**
     * Other entries
     */
    public static final AccessControlKey OTHER =
        new SimpleKey (
            RootKey.ROOT,
            "other",
            new LocalizedString ( "ACL", "Other entries" ) );

}
