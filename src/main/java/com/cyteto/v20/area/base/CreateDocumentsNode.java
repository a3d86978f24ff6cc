/*
 * Builds an area sub-node listing one create-document action per allowed type. A type qualifies
 * only when it is in the application's NewDocuments collection, is among the user's creatable
 * documents according to the access manager, and has a template in the given datastore. Each
 * action is wrapped in an ActionBuildNode keyed under this node's key by type name. The children
 * are chosen once, in the constructor, for the user current at that time.
 */
package com.cyteto.v20.area.base;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.area.impl.AreaSubNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CreateDocumentsNode extends AreaSubNode {

	public CreateDocumentsNode( Application application,
												AreaNode parent,
												BuildKey key,
												String icon,
												LocalizedString caption,
												AccessControlKey accessControlKey,
												String datastore,
												List< String > creatableTypes ) {
		
		super( parent, key, icon, caption, accessControlKey );

		// The collection and the user's creatable set are fetched once, before the loop, and
		// reused for every type.
		ValueList newDocumentsCreatable =
				application.getCollectionManager().get( "NewDocuments" );

		Set< String > creatableDocuments =
				application.getUser().getCreatableDocuments( application.getAccessManager() );

		Iterator< String > i = creatableTypes.iterator();
		while ( i.hasNext() ) {

			String documentType = i.next();

			// The collection holds Value objects, so the type name is wrapped first; for example,
			// type Invoice passes only if Value("Invoice") is in NewDocuments and "Invoice" is in
			// the user's set.
			if ( newDocumentsCreatable.contains( new Value( documentType ) )
					&& creatableDocuments.contains( documentType ) ) {

				// The template is null-checked here, as in AreaFiltersNode; a type
				// without a template gets no action.
				DocumentTemplate template = application.getTemplate( datastore, documentType );
				
				if ( template != null ) {
					Action action = new CreateDocumentAction(template);
					
					// Uses the key parameter, the same one given to super, so each child key is
					// this node's key plus the type name.
					add( new ActionBuildNode( new SimpleBuildKey( key, documentType ),
										action ) );		
				}
				
			}

		}

	}



	@Override
	public View getParamView() {
		return null;
	}


	@Override
	protected void beforeAction() {
		// nothing to do
	}


	@Override
	protected void beforeChildAction() {
		// nothing to do
	}

}
