package com.cyteto.v20.datastore.filter;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Value;

/**
 * A filter execution contains the specific parameters of executing a filter with 
 * a number of ranges, equalities, etc.
 * @see com.cyteto.v20.datastore.filter
 * @see FilterDefinition
 */
public interface FilterExecution {

	public Query getQuery();
	
	/**
	 * Sets both bounds of a range filter on the given component.
	 */
	public void setRange( FilterComponent comp, Value lo, Value hi );
	public void setLike( FilterComponent comp, Value v );
	public void setSelection( FilterComponent comp, Value v );
	public void setEqual( FilterComponent comp, Value v );
	
}
