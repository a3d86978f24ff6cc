/*
 * Keeps evaluation results by name in three scopes. These are a map in the current transaction, a
 * map in the application's data, and a synchronized map on the server keyed by client ID. put
 * writes to only the one scope chosen by the Lifetime. get searches transaction, then application,
 * then server, and returns the first non-null hit.
 */
package com.cyteto.v20.condition;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores condition results for a certain lifetime.
 * If a condition is encountered again during the lifetime,
 * it's evaluation result can simply be re-used.
 *
 * Condition results can be tied to the transaction
 * (Lifetime.Transaction), to a session (Lifetime.Session) or
 * to the runtime (Lifetime.Runtime).
 *
 */
public class ConditionResultCache 
implements ApplicationComponent {

    /**
     * One key names the map in every scope; on the server it is paired with the client ID, so
     * different clients do not share results.
     */
    private static String KEY = ConditionResultCache.class.getSimpleName();
    
    
    public static ConditionResultCache getInstance( Application application ) {
        return application.getComponentOfType( ConditionResultCache.class );
    }
    
    
    public EvaluationResult get( Application application, String name ) {
        
        // Empty names return null, matching put, which ignores them.
        if ( J.isEmpty( name ) )
            return null;
        
        EvaluationResult result = null;
        Map<String,EvaluationResult> results = null;
        
        // The cast is unchecked, so any other object stored under KEY in the transaction would
        // cause a ClassCastException here.
        results = (Map<String,EvaluationResult>) application.currentTransaction().get( KEY );
        if ( results != null ) {
            result = results.get( name );
            // Narrower scopes win: a transaction result hides a session or runtime result with the
            // same name.
            if ( result != null ) return result;
        }
        
        results = (Map<String,EvaluationResult>) application.getData( KEY );
        if ( results != null ) {
            result = results.get( name );
            if ( result != null ) return result;
        }
        
        results = (Map<String,EvaluationResult>) 
            Server.getServer().getData( new SimpleCompoundKey( application.getClientId(), KEY ) );
        
        if ( results != null ) {
            result = results.get( name );
            if ( result != null ) return result;
        }
        
        // A null value stored by put cannot be told apart from a miss.
        return null;
        
    }
    
    
    public void put(
            Application application,
            String name,
            EvaluationResult evaluationResult,
            Lifetime lifetime ) {
        
        if ( J.isEmpty( name ) ) {
            return;
        }
        
        Map<String,EvaluationResult> results = null;
        
        // Only one scope is written. A null lifetime, or any value other than these three, stores
        // nothing.
        if ( lifetime == Lifetime.Transaction ) {
            
            results = (Map<String,EvaluationResult>) application.currentTransaction().get( KEY );
            if ( results == null ) {
                results = new HashMap<>();
                application.currentTransaction().put( KEY, results );
            }
            results.put( name, evaluationResult );
            
        } else if ( lifetime == Lifetime.Session ) {
            
            results = (Map<String,EvaluationResult>) application.getData( KEY );
            if ( results == null ) {
                results = new HashMap<>();
                // The session map is a plain HashMap, unlike the synchronized runtime map below.
                application.putData( KEY, results );
            }
            results.put( name, evaluationResult );
            
        } else if ( lifetime == Lifetime.Runtime ) {
            
            SimpleCompoundKey multiClientKey = new SimpleCompoundKey( application.getClientId(), KEY );
            results = (Map<String,EvaluationResult>) Server.getServer().getData( multiClientKey );
            if ( results == null ) {
                // Shared by every session of the client, so access is synchronized.
                results = Collections.synchronizedMap( new HashMap<String,EvaluationResult>() );
                // Stored on the server, where get reads it under
                // the same key.
                Server.getServer().putData( multiClientKey, results );
            }
            // Replaces any earlier result for the same name in this scope.
            results.put( name, evaluationResult );
            
        }
        
    }
    
}
