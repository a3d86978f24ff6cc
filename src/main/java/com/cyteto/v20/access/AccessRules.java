package com.cyteto.v20.access;

import com.cyteto.v20.document.Document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Set of access rules. Evaluating the set returns
 * the highest access right granted by any of the rules.
 */

public class AccessRules implements Access, Serializable {

	private static final long serialVersionUID = 1L;

	private List<AccessRule> rules = new ArrayList<AccessRule>();


	public void add( AccessRule accessRule ) {
		rules.add( accessRule );
	}
	
		
	public byte evaluate( Document document ) {

		// An empty rule set also ends as ACCESS_DENIED, since the loop then never raises the start
		// value.
		if ( rules == null ) {
			return ACCESS_DENIED;
		}
		byte maxRight = ACCESS_DENIED;
		
		for ( int i = 0; i < rules.size(); i++ ) {
			AccessRule rule = rules.get( i );
			byte right = rule.evaluate( document );
			// The highest level wins, e.g. rules giving READ and WRITE yield WRITE.
			maxRight = right > maxRight ? right : maxRight;
			// ALL_RIGHTS is the top level, so no later rule can raise it and the loop stops early.
			if ( maxRight == ALL_RIGHTS ) {
				return ALL_RIGHTS;
			}
		}
		return maxRight;          
		
	}

}
