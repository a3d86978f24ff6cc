/*
 * A subtype that carries the same quota data, so handlers can catch it apart from other quota
 * failures.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.locale.LocalizedString;

public class SpaceQuotaExceededException extends QuotaExceededException {

	private static final long serialVersionUID = 1L;
	
	
	public SpaceQuotaExceededException( Quota quota, Quota remaining, LocalizedString localizedMessage ) {
		
		super( quota, remaining, localizedMessage );
		
	}
	
} // SpaceQuotaExceededException
