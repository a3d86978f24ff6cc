/*
 * Reports an exceeded quota: the constructor builds a localized message from the quota type, the
 * measured number and the allowed limit, and keeps all three for getters.
 */
package com.cyteto.v20.flyer2;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

/**
 * Thrown when the provided quota does not meet a certain
 * quota.
 */
public class QuotaException extends BaseException {


    private static final long serialVersionUID = -3381073816045549081L;


    private Quota.Type type;
    private Number number;
    private Number allowed;


    public QuotaException( Quota.Type type, Number number, Number allowed, Throwable t ) {
        // type, number and allowed must be non-null, as name() and toString() are called on them;
        // e.g. FILECOUNT, 12 and 10 fill "$0 … $1 > $2" as the localized type name, "12" and "10".
        super( t, new LocalizedString(
                "Flyer",
                "Quota $0 exceeded: $1 > $2",
                new LocalizedString( "Flyer", type.name() ),
                number.toString(),
                allowed.toString()
        ));
        this.type = type;
        this.number = number;
        this.allowed = allowed;
    }


    public QuotaException( Quota.Type type, Number number, Number allowed ) {
        // Same as the four-argument form with no cause.
        this( type, number, allowed, null );
    }


    public Quota.Type getType() {
        return type;
    }


    public Number getNumber() {
        return number;
    }


    public Number getAllowed() {
        return allowed;
    }


}
