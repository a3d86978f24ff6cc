/*
 * Cached figure result entity that also carries one date, the first date of the figure's period.
 */
package com.cyteto.v20.figures.cache;

import java.util.Date;

public interface CachedPeriodicResult extends CachedResult {

	public Date getDate();
	public void setDate( Date date );
}
