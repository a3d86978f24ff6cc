/*
 * Builds an access-control key in the IDQL GUI group for one document type. For type "Order", the
 * key is "Type_Order", labelled "Queries for" plus the localized type name.
 */
package com.cyteto.v20.datastore.idql.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.locale.LocalizedString;

public class IdqlTypeKey extends SimpleKey {
	
	public IdqlTypeKey( String type ) {
		
		super(
				GuiAcl.IDQL,
				"Type_" + type,
				new LocalizedString(
					"ACL",
					"Queries for $0",
					new LocalizedString( "Document", type ) ) );
		
	}
	
}
