/*
 * Pairs a Value with a timestamp and a validity flag.
 */
package com.cyteto.v20.document;

import java.util.Date;

public interface DatedValue {

	public Value getValue();
	public Date getTimestamp();
	public boolean isValid();
	
}
