/*
 * A query manager node that sits under an area node in the browse tree. It adds no behaviour to
 * AbstractQueryManagerNode and passes every constructor argument on unchanged.
 */
package com.cyteto.v20.area.gui;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.datastore.gui.AbstractQueryManagerNode;
import com.cyteto.v20.datastore.gui.QueryManagerAction;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.locale.LocalizedString;

import java.util.List;

/**
 * Area based QueryManagerNode.
 */
public class AreaQueryManagerNode extends AbstractQueryManagerNode {

	/**
	 * The parent is typed as AreaNode, so this node can only be attached beneath an area node.
	 */
	public AreaQueryManagerNode( Application application, AreaNode parent,
   	        IdqlQueryManager queryManager,
   	        QueryManagerAction action,
   	        BuildKey buildKey,
   	        String localizedStringId,
   	        LocalizedString caption,
   	        AccessControlKey accessControlKey,
   		List<String> supportedTypes ) {
		super( application, parent, queryManager, action, buildKey, localizedStringId, caption, accessControlKey, supportedTypes );
	}	
	
}
