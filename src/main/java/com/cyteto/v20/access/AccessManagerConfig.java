/*
 * Exposes the fields of an access manager configuration document as dynamic bean properties,
 * copied once at construction; typed getters then read them by key. getInstance caches one
 * instance per application under the class name. On a miss it loads the Clients configuration
 * document named Default, creating and saving an empty one if none exists, then wraps and
 * registers it. While Server.isTableCheck() is true and nothing is registered, it returns null
 * without loading.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.bean.DocumentBean;
import com.cyteto.v20.document.Document;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.LazyDynaBean;

/**
 * Provides easy access to the properties of an
 * AccessManagerConfig-document.
 */

public class AccessManagerConfig extends LazyDynaBean {

	private static final long serialVersionUID = 1L;


	public AccessManagerConfig() {

	}


	public AccessManagerConfig( Document configDocument ) {

		DocumentBean documentBean = new DocumentBean( configDocument, null );

		try {
			// Any copy failure is rethrown unchecked, so a bad configuration document stops
			// construction rather than leaving a partly filled bean.
			BeanUtils.copyProperties( this, documentBean );
		}
		catch ( Exception ex ) {
			throw new RuntimeException( ex );
		}

	}


	/**
	 * Returns the user having full access rights.
	 */

	public String getAdminUser() {

		return (String) get( "adminUser" );

	}


	/**
	 * Returns the group allowed to perform administration
	 * tasks.
	 */

	public String getAdminGroup() {

		return (String) get( "adminGroup" );

	}

	public String getDefaultOwner() {

		return (String) get( "defaultOwner" );

	}

	public String getDefaultRelatives() {

		return (String) get( "defaultRelatives" );

	}

	public String getDefaultFriends() {

		return (String) get( "defaultFriends" );

	}

	public String getProjectManagerGroup() {

		return (String) get( "projectManagerGroup" );

	}

	public String getUnitManagerGroup() {

		return (String) get( "unitManagerGroup" );

	}

	public String getCreateAccessRights( String packageName, String templateName ) {
		// The key joins package, template and a fixed suffix with underscores before J.uncapital
		// is applied. Package Sales and template Offer give Sales_Offer_CreateAccessRights as the
		// input.
		String fieldName = J.uncapital( packageName + "_" + templateName + "_CreateAccessRights" );
		return (String) get( fieldName );
	}


	/**
	 * Registers the given AccessManagerConfig instance
	 * within the current application instance.
	 */

	public void registerInstance( Application application ) {

		application.putData( AccessManagerConfig.class.getName(), this );

	}


	public static AccessManagerConfig getInstance( Application application ) {

		AccessManagerConfig config =
			(AccessManagerConfig) application.getData( AccessManagerConfig.class.getName() );
		if ( config == null ) {
			// During a table check no document is read or created, and nothing is registered, so
			// the next call tries again.
			if ( !Server.isTableCheck() ) {
				ClientsDatastore clientsDatastore =
					ClientsDatastore.getInstance( application );
				Document configDocument =
					clientsDatastore.getConfigDocument(
						"AccessManagerConfig", "Default" );
				if ( configDocument == null ) {
					configDocument = application.create( "Clients", "AccessManagerConfig" );
					configDocument.set( "Name", "Default" );
					try {
						// A failed save is only logged. The unsaved document is still wrapped and
						// registered, so later calls in this application reuse it instead of
						// retrying.
						configDocument.save( true );
					}
					catch ( Exception ex ) {
						BsmLogger.log( ex );
					}
				}
				config = new AccessManagerConfig( configDocument );
				config.registerInstance( application );
			}
		}
		return config;

	}

}
