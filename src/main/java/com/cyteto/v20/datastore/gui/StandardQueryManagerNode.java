/*
 * Registers the IDQL navigator action as an application build node under the shared query-manager
 * key.
 */
package com.cyteto.v20.datastore.gui;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.datastore.idql.gui.IdqlNavigatorAction;

public class StandardQueryManagerNode extends ActionBuildNode
implements ApplicationComponent {

	public StandardQueryManagerNode( IdqlNavigatorAction action ) {
		super( AbstractQueryManagerNode.QUERY_MANAGER_KEY, action );
	}
	
}
