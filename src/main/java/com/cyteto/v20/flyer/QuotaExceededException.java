/*
 * Signals that a quota was exceeded, carrying the quota and the remaining amount, both as Quota
 * objects, along with a localized message passed to BaseException.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

public class QuotaExceededException extends BaseException {
	
	
	private static final long serialVersionUID = 1L;
	
	
	private Quota quota, remaining;
	
	
	public QuotaExceededException( Quota quota, Quota remaining, LocalizedString localizedMessage ) {

		super( null, localizedMessage );
		this.quota = quota;
		this.remaining = remaining;
		
	}
	

	public Quota getQuota() {
		return quota;
	}
	
	
	public Quota getRemaining() {
		return remaining;
	}

}
