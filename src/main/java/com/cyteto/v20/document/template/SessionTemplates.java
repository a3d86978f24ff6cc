/*
 * Caches document templates per application session, grouped by datastore name and keyed within
 * each datastore by the template's type. getInstance keeps one instance in the session's data
 * under the class name, so later calls with the same session share the same cache.
 */
package com.cyteto.v20.document.template;

import com.cyteto.v20.application.Application;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SessionTemplates {

    private static final String KEY = SessionTemplates.class.getName();

    private Map< String, Map< String, DocumentTemplate > > allTemplates =
            new HashMap< >();

    public void addTemplate( final String datastoreName, final DocumentTemplate template ) {
        Map< String, DocumentTemplate > templates = this.allTemplates.get( datastoreName );
        if( templates == null ) {
            templates = new HashMap<>();
            this.allTemplates.put( datastoreName, templates );
        }
        // A second template with the same type in the same datastore replaces the first.
        templates.put( template.getType(), template );
    }

    public DocumentTemplate getTemplate( final String datastoreName, final String documentType ) {
        final Map< String, DocumentTemplate > templates = this.allTemplates.get( datastoreName );
        if( templates != null ) {
            return templates.get( documentType );
        }
        return null;
    }

    /**
     * Returns the instance stored under KEY, creating and storing it on first use.
     */
    public static SessionTemplates getInstance( Application bsmSession ) {
        SessionTemplates result =
                ( SessionTemplates )bsmSession.getData( KEY );
        if( result == null ) {
            result = new SessionTemplates();
            bsmSession.putData( KEY, result );
        }
        return result;
    }

    public Collection< ? extends DocumentTemplate > getTemplates(
            final String datastoreName ) {
        final Map< String, DocumentTemplate > templates = this.allTemplates.get( datastoreName );
        if( templates == null ) {
            // An unknown datastore yields an empty, immutable list rather than null.
            return Collections.emptyList();
        }
        return templates.values();
    }
}
