/*
 * Supplies conditions by client ID and name for ConditionManager's final lookup step.
 */
package com.cyteto.v20.condition;

public interface ConditionProvider {
	
	Condition get( String clientId, String name );

}
