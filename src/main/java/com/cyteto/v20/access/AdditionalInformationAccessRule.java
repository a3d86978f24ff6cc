/*
 * Gives an AdditionalInformation document the access its linked Document has, unless the target is
 * TimeTracking. The target is loaded with access control off on the link. Any load or evaluation
 * failure, a missing link, or any other type yields ACCESS_DENIED.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

public class AdditionalInformationAccessRule implements AccessRule {

	public byte evaluate( Document document ) {

		if ( document.getType().equals( "AdditionalInformation" )) {
			Application application = document.getApplication();
			DocumentLink link = document.documentLinkValue( "Document" );
			if ( link != null && !link.getDocumentType().equals( "TimeTracking" ) ) {
				link.setAccessControl( false );
				try {
					Document targetDocument = application.getDocument( link );
					return application.getAccessManager().getAccess( targetDocument );
				}
				catch ( Exception ex ) {
					return Access.ACCESS_DENIED;
				}
			}
		}
		return Access.ACCESS_DENIED;

	}

}
