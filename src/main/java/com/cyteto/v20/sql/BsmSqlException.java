/*
 * BsmException for SQL failures that passes the message through Loc.untranslated together with the
 * root cause.
 */
package com.cyteto.v20.sql;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.Loc;

public class BsmSqlException extends BsmException {

    private static final long serialVersionUID = 1L;

    public BsmSqlException( Throwable rootCause, String message ) {
        super( rootCause, Loc.untranslated( message ) );
    }
}
