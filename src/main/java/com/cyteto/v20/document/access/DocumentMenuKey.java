/*
 * Builds the key for one named menu under documentActions → Menus, captioned with the menu name.
 */
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class DocumentMenuKey extends SimpleKey {

    public DocumentMenuKey( String menuName ) {
        super( DocumentAcl.DOCUMENT_MENUS,
                menuName,
                new LocalizedString( "Document", menuName ) );
    }
    
}
