/*
 * Searches sticky notes for the words of a text pattern. perform takes the SearchRequest from the
 * context under "searchRequest" and runs an unfiltered StickyNote query on the default datastore.
 * Each document it returns is pushed through MyQueryIterator. The iterator adds matching notes to
 * a CollectionDocument, which is put back into the context as "result". Matching is case-sensitive
 * substring search over Title and Text: mode One needs any word and mode All needs every word.
 */
package com.cyteto.v20.stickynotes;

import com.cyteto.v20.J;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.search.MatchMode;
import com.cyteto.v20.search.SearchEngine;
import com.cyteto.v20.search.SearchRequest;

import java.util.List;

public class SearchStickyNotes extends GeneralAction {

    @Override
    public void perform( Object source ) {

        SearchRequest searchRequest = (SearchRequest)context.get( "searchRequest" );

        // The query carries no conditions; all filtering happens in the iterator.
        Query query = Query.create( "StickyNote" );
        MyQueryIterator iterator = new MyQueryIterator( searchRequest, new CollectionDocument( application ) );
        application.getDefaultDatastore().query(query , iterator) ;

        context.put( "result", iterator.getResult() );

    }


    /**
     * Parses the pattern into words once, in the constructor, and then tests each document the
     * datastore hands it.
     */
    class MyQueryIterator implements QueryIterator {

        private CollectionDocument result;
        private List<String> words;
        private MatchMode mode;

        public MyQueryIterator( SearchRequest searchRequest, CollectionDocument result ) {
            this.result = result;
            words = SearchEngine.parsePatterns( searchRequest.getPattern() );
            mode = searchRequest.getMatchMode();
        }


        public CollectionDocument getResult() {
            return result;
        }

        @Override
        public boolean iterate(Document document, boolean useAccessControl) {

            boolean match = false;

            // With no words, every note matches.
            if ( !J.isEmpty( words ) ) {

                // One starts false and turns true at the first hit. All starts true and turns
                // false at the first miss. Any other mode also starts true and the loop never
                // changes it. Example: words ["red","blue"] under All, with only "red" in the
                // title, gives false.
                match = mode != MatchMode.One;

                for ( String word : words ) {

                    boolean contains = contains( document, word );

                    if ( mode == MatchMode.One ) {
                        if ( contains ) {
                            match = true;
                            break;
                        }
                    } else if ( mode == MatchMode.All ) {
                        if ( !contains ) {
                            match = false;
                            break;
                        }
                    }
                }
            } else {
                match = true;
            }

            if ( match ) {
                result.addDocument( document );
            }
            
            // Returns true for every document, matched or not.
            return true;
        }


        /**
         * Uses case-sensitive indexOf on Title first and checks Text only when the title is null
         * or lacks the word; null fields never match.
         */
        private boolean contains( Document document, String word ) {


            String title = document.stringValue( "Title" );
            if ( title != null ) {
                if ( title.indexOf( word ) != -1 ) {
                    return true;
                }
            }

            String text = document.stringValue( "Text" );
            if ( text != null ) {
                if ( text.indexOf( word ) != -1 ) {
                    return true;
                }
            }

            return false;
        }

    }

}
