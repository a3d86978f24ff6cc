/*
 * Quota exception for files that passes the quota, the remaining amount and a localized message
 * straight to QuotaExceededException.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.locale.LocalizedString;

public class FileQuotaExceededException extends QuotaExceededException {

    private static final long serialVersionUID = 1L;
    
    
    public FileQuotaExceededException( Quota quota, Quota remaining, LocalizedString localizedMessage ) {
        super( quota, remaining, localizedMessage );
    }

}
