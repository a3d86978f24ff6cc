/*
 * Holds the outcome of one condition evaluation. That is the ConditionResult type, an optional
 * description, a map of involved field names to localizable texts, and an optional Lifetime.
 * Result, description and fields can be changed through setters; the lifetime is fixed at
 * construction.
 */
package com.cyteto.v20.condition;

import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.StringList;

import java.util.Map;

public class EvaluationResult {
	
	private ConditionResult.Type result;
	private LocalizeableObject description;
	private Map<String,LocalizeableObject> fieldsInvolved;
	private Lifetime lifetime;
	
	
	public EvaluationResult(
			ConditionResult.Type result,
			LocalizeableObject description,
			Map<String,LocalizeableObject> fieldsInvolved ) {
	    
		// Leaves the lifetime null, so getLifetime returns null for results built this way.
		this( result, description, fieldsInvolved, null );
		
	}
	
	
	public EvaluationResult(
            ConditionResult.Type result,
            LocalizeableObject description,
            Map<String,LocalizeableObject> fieldsInvolved,
            Lifetime lifetime ) {
        
        this.result = result;
        this.description = description;
        this.fieldsInvolved = fieldsInvolved;
        this.lifetime = lifetime;
        
    }

	
	public ConditionResult.Type getResult() {
		return result;
	}
	
	
	public void setResult( ConditionResult.Type result ) {
		this.result = result;
	}
	
	
	public LocalizeableObject getDescription() {
		return description;
	}
	
	
	public void setDescription( LocalizeableObject description ) {
		this.description = description;
	}
	
	
	public Map<String,LocalizeableObject> getFieldsInvolved() {
		return fieldsInvolved;
	}
	
	
	public void setFieldsInvolved( Map<String,LocalizeableObject> fieldsInvolved ) {
		this.fieldsInvolved = fieldsInvolved;
	}
	
	
	@Override
	public String toString() {
		
		StringList string = new StringList( ", " );
		
		// result must be non-null, or toString throws NullPointerException.
		string.add( result.toString() );
		
		// A null description or field map is skipped rather than printed.
		if ( description != null ) {
			
			string.add( description.toString() );
			
		}
		
		if ( fieldsInvolved != null ) {
			
			// Only the field names are printed, not their localizable texts.
			string.add( "fields involved: " + fieldsInvolved.keySet() );
			
		}
		
		return string.toString();
	}
	
	/**
	 * For result caching. May be null.
	 */
	public Lifetime getLifetime() {
	    return lifetime;
	}

}
