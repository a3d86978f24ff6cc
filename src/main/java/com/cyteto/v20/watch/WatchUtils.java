package com.cyteto.v20.watch;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;

/**
 * Helpers for watches: the scale of a watch and the timed action that checks the watches.
 */
public class WatchUtils {

    public static final String TIMED_ACTION = "WatchChecker";


    /**
     * Widens [min, max] by a tenth of its span on each side, so the last range keeps a width; a
     * low end that is not negative stays at least 0. An empty span counts as |max|, or 1 for 0.
     */
    public static Range<Double> expandRange( double min, double max ) {
        double span = max - min;
        if ( span == 0 ) {
            span = max == 0 ? 1d : Math.abs( max );
        }
        double low = min - span / 10;
        if ( min >= 0 && low < 0 ) {
            low = 0;
        }
        return new SimpleRange<Double>( low, true, max + span / 10, true );
    }


    /**
     * Returns the timed action that checks the watches, creating it (active, daily from now) when
     * it is missing. Gives null when it can neither be found nor saved.
     */
    public static Document ensureTimedActionExists( Application app ) {
        Query q = new Query();
        q.setDocumentType( "TimedAction" );
        q.add( Query.exp( "TimedAction", "=", new Value( TIMED_ACTION ) ) );
        CollectionDocument documents = app.perform( q, "Default" );
        if ( documents.getDocumentCount() > 0 ) {
            return documents.getDocument( 0 );
        }
        try {
            Document doc = app.create( "Default", "TimedAction" );
            doc.setValue( "TimedAction", TIMED_ACTION );
            doc.setValue( "Description", TIMED_ACTION );
            doc.setValue( "Option", TIMED_ACTION );
            doc.setValue( "Period", "Daily" );
            doc.setValue( "Occurrence", new Value( 1 ) );
            doc.setValue( "FirstOccurrence", new Value( app.now() ) );
            doc.setValue( "Active", new Value( true ) );
            doc.save( true );
            return doc;
        } catch ( Exception ex ) {
            BsmLogger.log( ex );
            return null;
        }
    }

}
