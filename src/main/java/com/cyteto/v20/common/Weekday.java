/*
 * Days of the week from Monday to Sunday, each with a short name, where prev() and next() wrap
 * around the week.
 */
package com.cyteto.v20.common;

public enum Weekday {
    Monday( "mon" ),
    Tuesday( "tue" ),
    Wednesday( "wed" ),
    Thursday( "thu" ),
    Friday( "fri" ),
    Saturday( "sat" ),
    Sunday( "sun" );

    private final String shortName;

    Weekday( String shortName ) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Monday has ordinal 0, so i becomes -1 and wraps to 6, giving Sunday.
     */
    public Weekday prev() {
        int i = ordinal() - 1;
        if ( i < 0 ) {
            i = 6;
        }
        return values()[ i ];
    }

    /**
     * Sunday has ordinal 6, so i becomes 7 and wraps to 0, giving Monday.
     */
    public Weekday next() {
        int i = ordinal() + 1;
        if ( i > 6 ) {
            i = 0;
        }
        return values()[ i ];
    }

}
