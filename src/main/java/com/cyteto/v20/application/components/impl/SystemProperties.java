/*
 * Merges the System and Visual default config documents into the JVM system properties and exposes
 * them as a lazily loaded Properties object. getProperties loads on first use and start() forces
 * that load. reload() and stop() clear the field, so the next access loads again. load also
 * refreshes the BsmVersion instance after the merge.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.CollectionUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.picocontainer.Startable;
import org.xml.sax.SAXException;

/**
 * Provides access to system properties from the config.
 *
 */

public class SystemProperties implements ServerComponent, Startable, Serializable {

	private static final long serialVersionUID = 1L;
	private Properties properties;
	private Integer maxNumberOfCollectionEntriesInDisplayValue;

	public SystemProperties() {
	}

	public SystemProperties( Properties properties ) {
		this.properties = properties;
	}

	public Properties getProperties() {
		if( properties == null ) {
			try {
				// Failures are logged, not thrown. Because load assigns the field before reading
				// any document, a failure mid-load still returns the system properties with
				// whatever was merged so far.
				load();
			} catch( Throwable ex ) {
				BsmLogger.logger.fatal( "Error reading system configuration", ex );
			}
		}
		return properties;
	}

	@Override
	public void reload() {
		properties = null;
	}

	public void load() throws IOException, SAXException, ParserConfigurationException {
		// This is the JVM's own Properties object, so the entries registerProperties adds to the
		// system properties show up here too.
		properties = System.getProperties();
		Document configDoc = ConfigDatastore.readConfigDocument( "System", "Default" );
		registerProperties( configDoc );
		configDoc = ConfigDatastore.readConfigDocument( "Visual", "Default" );
		registerProperties( configDoc );
		BsmVersion.reloadInstance();
	}

	private void registerProperties( Document configDoc ) {
		Map<String, String> properties = new HashMap<String, String>();
		for( int i = 0; i < configDoc.size(); i++ ) {
			String name = configDoc.getName( i );
			// The name is trimmed and lowercased before the comparison, so an element named " Name
			// " is skipped too. Every other element's value goes through value2Map into the map
			// under its name, and the whole map is then copied into the system properties.
			if( !name.trim().toLowerCase().equals( "name" ) ) {
				// Ignore element <name></name>
				CollectionUtils.value2Map( name, configDoc.getValue( i ), properties, false );
			}
		}
		System.getProperties().putAll( properties );
	}

	@Override
	public void start() {
		getProperties();
	}

	@Override
	public void stop() {
		properties = null;
	}

	public static SystemProperties getInstance() {
		return Server.getServer().getComponentOfType( SystemProperties.class );
	}

	public int getMaxNumberOfCollectionEntriesInDisplayValue() {
		// Read once and cached for this object's lifetime; reload() and stop() leave it set. The
		// default is 20 when the property is unset.
		if( maxNumberOfCollectionEntriesInDisplayValue == null ) {
			maxNumberOfCollectionEntriesInDisplayValue = Value.toInt(
					System.getProperty( "bsm.gui.maxNumberOfCollectionEntriesInDisplayValue", "20" ) );
		}
		return maxNumberOfCollectionEntriesInDisplayValue;
	}
}
