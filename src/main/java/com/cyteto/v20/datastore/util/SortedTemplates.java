/*
 * Caches document templates per datastore name, sorted by each type's localized "Document"
 * caption, with the type name breaking ties. getInstance keeps one instance per application in the
 * application's data under a fixed key; with no application it hands out a new, uncached instance
 * on each call. getSortedTemplates builds a datastore's set on first request and returns that same
 * set until clear drops it.
 */
package com.cyteto.v20.datastore.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.NullTranslator;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Cache of templates by datastore, sorted
 * by localized document type caption.
 *
 */
public class SortedTemplates {


    private static final String NAME = "SortedTemplates";

    private Map<String,SortedSet<DocumentTemplate>> datastores = Collections.synchronizedMap( new HashMap<String,SortedSet<DocumentTemplate>>() );
    private Application application;


    /**
     * @param application Optional application used for localized
     * document type name sorting.
     */
    public SortedTemplates( final Application application ) {
        this.application = application;
    }


    /**
     * With a null application nothing is shared, so each call's cache starts empty; otherwise the
     * first call creates the instance and stores it via putData, and later calls reuse it.
     */
    public static SortedTemplates getInstance( Application application ) {
        if( application == null ) {
            return new SortedTemplates( null );
        }
        SortedTemplates sortedTemplates
                = (SortedTemplates)application.getData( NAME );
        if( sortedTemplates == null ) {
            sortedTemplates = new SortedTemplates( application );
            application.putData( NAME, sortedTemplates );
        }
        return sortedTemplates;
    }


    /**
     * With an application, templates come from Templates.getTemplates and captions from the
     * application; without one, global templates are used and sorted by a NullTranslator. The
     * built set is stored, so callers share and see the same set object.
     */
    public SortedSet<DocumentTemplate> getSortedTemplates( final String datastoreName ) {
        SortedSet<DocumentTemplate> sortedTemplates
                = datastores.get( datastoreName );
        if( sortedTemplates == null ) {
            if( application != null ) {
                // A TreeSet treats comparator results of zero as duplicates, so templates whose
                // captions and type names compare equal keep only one entry.
                sortedTemplates = new TreeSet<DocumentTemplate>( new LocalizedDocumentTypeComparator( application ) );
                sortedTemplates.addAll( Templates.getTemplates( application, datastoreName ) );
            }
            else {
                sortedTemplates = new TreeSet<DocumentTemplate>( new LocalizedDocumentTypeComparator( new NullTranslator() ) );
                sortedTemplates.addAll( Templates.getGlobalTemplates( datastoreName ) );
            }
            datastores.put( datastoreName, sortedTemplates );
        }
        return sortedTemplates;
    }


    /**
     * Removes the cached set, so the next getSortedTemplates call rebuilds it from the current
     * templates.
     */
    public void clear( final String datastoreName ) {
        datastores.remove( datastoreName );
    }


    private static class LocalizedDocumentTypeComparator implements Comparator<DocumentTemplate>, Serializable {

        private static final long serialVersionUID = 1L;
        private transient Translator translator;

        public LocalizedDocumentTypeComparator( final Translator translator ) {
            this.translator = translator;
        }

        /**
         * Compares captions first and compares type names only when the captions tie, e.g. two
         * types with the same caption are then ordered by type name.
         */
        public int compare( final DocumentTemplate o1, final DocumentTemplate o2 ) {
            String type1 = o1.getType();
            String type2 = o2.getType();
            String caption1 = translator.getCaption( "Document", type1 );
            String caption2 = translator.getCaption( "Document", type2 );
            int compare = StringUtils.compare( caption1, caption2, true, false, false );
            if( compare == 0 ) {
                compare = StringUtils.compare( type1, type2, true, false, false );
            }
            return compare;
        }

    }

}
