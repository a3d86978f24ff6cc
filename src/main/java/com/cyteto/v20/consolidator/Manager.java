package com.cyteto.v20.consolidator;

import com.cyteto.v20.consolidator.optimizer.OptimizedIterator;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.TimeoutException;

import java.util.ArrayList;
import java.util.List;

public class Manager {

    public Manager() {

    }

    public void reload() {

    }


    /**
     * Performs the request and returns its result. The given maxAxge and timeout are not used yet.
     */
    public static Result waitForResult( Request request, long maxAxge, long timeout ) throws TimeoutException {
        // TODO: use maxage and timeout
        return perform( request );
    }


    /**
     * Order matters: init before any query, finish before complete, result read last.
     */
    private static Result perform( Request request ) {


        request.getConsolidator().init();

        List<Query> queries = null;

        // Use optimized iterations and queries...
        OptimizedIterator optimization = request.getOptimization();
        if ( optimization != null ) {

            // One query per range combination; every query feeds the same consolidator, so results
            // accumulate.
            queries = optimization.createQueries();

        }

        // Use simple iteration and query...
        else {

            queries = new ArrayList<>();
            // Without an optimization, a single empty query covers all documents of the run's
            // type.
            queries.add( new Query() );

        }


        for ( Query query : queries ) {

            Run run = request.getConsolidator().getRun();
            Datastore datastore = run.getDatastore();

            // TODO: make somehow sure that the right queries are done on the right document type (we now have possibly mixed up data here)
            query.setType( run.getDocumentType() );
            // Access control is off at query level; the consolidator's iterate receives the flag
            // instead.
            query.setAccessControl( false );
            if ( run.getDocumentOrder() != null ) {

                query.setSorting( new Sorting( run.getDocumentOrder(), request.getApplication() ) );

            }

            if ( run.getLoadedFields() != null ) {

                int index = 0;
                for ( String field : run.getLoadedFields() ) {

                    // Field keys are numbered from 0 in the set's iteration order, e.g.
                    // SQL_FieldRequired_0, SQL_FieldRequired_1.
                    query.setSpecialProperty( "SQL_FieldRequired_" + index, new Value( field ) );
                    index++;

                }

            }

            datastore.query( query, request.getConsolidator() );

        }

        request.getConsolidator().finish();
        request.complete();
        return request.getConsolidator().getResult();

    }

}
