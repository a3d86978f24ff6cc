package com.cyteto.v20.datastore;

import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.entity.EntityAddress;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A per-name cache of JDBC configurations, where entries added with add survive a reload.
 */
public class JdbcConfigurationContainer
	implements ServerComponent, Reloadable, Serializable
{

	private static final long serialVersionUID = 1L;

	private Map<String, JDBC> configurations = new HashMap<>();

	private transient DatastoreConfigRealm realm;
	
	/** Stores the permanently added configurations. */
	private Map<String, JDBC> permanent = new HashMap<>();
	
	
	public JdbcConfigurationContainer( DatastoreConfigRealm realm ) {
		this.realm = realm;
	}


	/**
	 * Checks the cache first and then searches the realm under "0". The realm result is not
	 * cached, and the method may return null.
	 */
	public JDBC get( String name ) throws ClassNotFoundException {
		JDBC configuration = configurations.get( name );
		if ( configuration == null ) {
			configuration = (JDBC) realm.find( "0", new EntityAddress( DatastoreConfigRealmType.JDBC, name ) );
		}
		return configuration;
	}


	@Override
	public void reload() {
		configurations.clear();
		configurations.putAll( permanent );
	}


	/** Add a JDBC configuration permanently. */
	public void add( JDBC jdbc ) {
		// Entries are keyed by name, so a later add with the same name replaces the earlier one,
		// and it becomes visible at once and stays after each reload.
		permanent.put( jdbc.getName(), jdbc );
		configurations.put( jdbc.getName(), jdbc );
	}

}
