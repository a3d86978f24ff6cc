/*
 * Builds an area sub-node whose children are one FilterNode per listed document type that has
 * filters. Each type's template is looked up in the given datastore: a template without filters is
 * skipped without notice, and a missing template is logged and skipped. The node offers no
 * parameter view and does no work before its own or its children's actions.
 */
package com.cyteto.v20.area.base;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.area.impl.AreaSubNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.datastore.filter.FilterUtils;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

import java.util.List;

public class AreaFiltersNode extends AreaSubNode {

	public AreaFiltersNode( Application application,
												AreaNode parent,
												BuildKey key,
												String icon,
												LocalizedString caption,
												AccessControlKey accessControlKey,
												String datastore,
												List< String > filteredTypes ) {
		
		super( parent, key, icon, caption, accessControlKey );
		
		// A null filteredTypes list throws NullPointerException here.
		for ( String documentType : filteredTypes ) {

			DocumentTemplate template = 
							application.getTemplate( datastore, documentType );

			if ( template != null ) {

				if ( FilterUtils.containsFilters( template ) ) {
					// FilterNode.create derives the child's build key and access key from this
					// node, which super has already set.
					add( FilterNode.create( application, this, template ) );
				}

			} else {
				application.log( "Cannot create filter. Document type '"
						+ documentType + "' not found in datastore '"
						+ datastore + "'" );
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
