/*
 * Records the document links of recently performed queries in the user preference list
 * "queries.latest", oldest first. It hands them back newest first. wasPerformed appends a link
 * only if it is not already stored and trims the oldest entry once the list grows past fifteen.
 */
package com.cyteto.v20.datastore.idql;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.userpref.UserPreferences;

import java.util.ArrayList;
import java.util.Collection;

public class LatestQueries implements ApplicationComponent {
	
	private static final String USER_PREF_LATEST = "queries.latest";
	
	private UserPreferences userPreferences;
	
	public LatestQueries( UserPreferences userPreferences ) {
		this.userPreferences = userPreferences;
	}
	
	public void wasPerformed( DocumentLink link ) {
		
		Value value = new Value( link );
		
		// The count is taken before the add. When 15 entries already exist, the new one makes 16
		// and index 0 is dropped, leaving 15. With 14, the add makes 15 and nothing is removed.
		int count = userPreferences.count( USER_PREF_LATEST );
		
		boolean contains = false;
		for ( int i = 0; i < count; i++ ) {
			Value latest = userPreferences.get( USER_PREF_LATEST, i );
			if ( latest != null && latest.equals( value ) ) {
				contains = true;
				break;
			}
		}
		
		// A link that is already present is not moved to the newest position.
		if ( !contains ) {
			
			userPreferences.add( USER_PREF_LATEST, value );
			if ( count > 14 ) {
				userPreferences.remove( USER_PREF_LATEST, 0 );
			}
			
		}
	}
	
	public Collection<DocumentLink> getLatestQueries() {
		
		Collection<DocumentLink> latestQueries = new ArrayList<DocumentLink>();
		
		int count = userPreferences.count( USER_PREF_LATEST );
		
		// Walks from the last index down, so the most recently added link comes first. Entries
		// that are null or do not resolve to a link are skipped.
		for ( int i = count - 1; i >= 0; i-- ) {
			
			Value value = userPreferences.get( USER_PREF_LATEST, i );
			if ( value != null ) {
				
				DocumentLink link = value.documentLinkValue();
				if ( link != null ) {
					latestQueries.add( link );
				}
				
			}
			
		}
		
		return latestQueries;
		
	}
	
	public static LatestQueries getInstance( Application application ) {
		return application.getComponentOfType( LatestQueries.class );
	}
	
}
