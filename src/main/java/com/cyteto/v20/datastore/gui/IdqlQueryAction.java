/*
 * Query action for a stored IDQL query looked up by name. It always uses the all-rights access key
 * and the "find" icon, and without an area key it shows results standalone.
 */
package com.cyteto.v20.datastore.gui;

import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;

public class IdqlQueryAction extends AbstractQueryAction {
    
    private static final long serialVersionUID = 1L;
    
    private String queryName;
    private IdqlQueryManager idqlQueryManager;
    private DocumentFinder query;
    
    public IdqlQueryAction( IdqlQueryManager idqlQueryManager,
                            String queryName ) {
        this( idqlQueryManager, queryName, null );
    }
    
    public IdqlQueryAction( IdqlQueryManager idqlQueryManager,
                            String queryName,
                            BuildKey areaKey ) {
        super( areaKey, StaticAccessKey.ALL_RIGHTS_KEY, "find" );
        this.idqlQueryManager = idqlQueryManager;
        this.queryName = queryName;
    }
    
    /**
     * Loaded on first call and cached, so later runs reuse the same DocumentFinder. A failed
     * lookup throws and leaves the cache empty, so the next call tries again.
     */
    protected DocumentFinder getQuery() throws Exception {
        if ( query == null ) {
            query = idqlQueryManager.get( queryName );
        }
        return query;
    }
    
    protected String getQueryName() {
        return queryName;
    }

    @Override
    public String getName() {
        return queryName;
    }

}
