/*
 * Decides from system properties whether fast collection updates apply to a given document. It
 * rereads those properties lazily. reload only clears the active flag, so the next
 * enableFastCollectionsFor call finds null and runs load before it answers.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

public class FastCollectionUpdateConfig implements ReloadHook {
	
	
	private static Boolean active;
	private static boolean allTemplates;
	
	private static Set<String> templates = new HashSet<>();

	
	public static boolean enableFastCollectionsFor( Document document ) {
		
		Boolean isActive;
		// Copies active into a local so the checks below use one value even if reload clears the
		// field meanwhile; load repeats until a value is seen.
		while ( ( isActive = active ) == null ) {
			load();
		}
		
		if ( ! isActive ) {
			return false;
		}
		
		if ( allTemplates ) {
			return true;
		}
		
		synchronized ( templates ) {
			// The key is the datastore name, a dot and the type, matched against property names
			// after the prefix; for example bsm.sql.collections.fastUpdate.main.Order yields
			// main.Order.
			return templates.contains( document.getDatastoreName() + "." + document.getType() );
		}
		
	}

	
	private static void load() {
		
		active = BSM.getProperty( "bsm.sql.collections.fastUpdate.active", true );
		allTemplates = BSM.getProperty( "bsm.sql.collections.fastUpdate.allTemplates", false );
		
		synchronized ( templates ) {
			
			templates.clear();
			
			for ( String definition : CollectionUtils.getEntriesStartingWith( System.getProperties().keySet(), "bsm.sql.collections.fastUpdate." ) ) {
				templates.add( J.after( definition, "bsm.sql.collections.fastUpdate." ) );
			}
	
		}
		
	}

	
	@Override
	public String getUniqueId() {
		return "FastCollectionUpdateConfig";
	}

	
	/**
	 * Always last.
	 */
	@Override
	public int compareTo( ReloadHook o ) {
		return Integer.MAX_VALUE;
	}

	
	@Override
	public void reload() {
		active = null;
	}

}
