/*
 * Builds a SearchRequest from a search request object, copying the pattern, query name, areas and
 * document type and converting the match mode and category names.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.JsonUtils;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.search.MatchMode;
import com.cyteto.v20.search.SearchRequest;
import com.cyteto.v20.search.SearchableCategory;

public class JSONSearchRequest extends JSONRequest {

    public JSONSearchRequest(JSONObject json) {
        super(json);
    }

    public SearchRequest getSearchRequest() throws JSONException {

        SearchRequest searchRequest = new SearchRequest();

        // A missing "Pattern" or "Query" is passed on as null.
        searchRequest.setPattern( getString( "Pattern" ) );
        searchRequest.setQueryName( getString( "Query" ) );

        // Match mode defaults to All; only "one", in any case such as "ONE", selects One, and any
        // other text keeps All.
        MatchMode matchMode = MatchMode.All;
        String smatch = getString( "Match" );
        if( smatch != null ) {
            smatch = smatch.toLowerCase();
            if( smatch.equals( "one" ) ) {
                matchMode = MatchMode.One;
            }
        }
        searchRequest.setMatchMode( matchMode );

        SearchableCategory[] categories;

        // Each category string is parsed in order into the same position of the array.
        String[] scats = JsonUtils.toStringArray( (JSONArray) get("Categories") );
        categories = new SearchableCategory[scats.length];
        for( int i = 0; i < scats.length; i++ ) {
            categories[i] = SearchableCategory.parse( scats[i] );
        }
        searchRequest.setCategories( categories );

        searchRequest.setAreas( JsonUtils.toStringArray( (JSONArray) get("Areas") ) );
        searchRequest.setDocumentType( getString( "DocumentType" ) );

        return searchRequest;

    }

}
