/*
 * Defines the fifteen cache realm types as fixed constants of a type-safe enumeration: eight plain
 * realms followed by seven Acc realms. Each constant takes the next ordinal in declaration order,
 * and VALS lists them in the same order so VALS[ordinal] is always the constant with that ordinal.
 * readResolve relies on this to return the shared instance after deserialization, which keeps the
 * == tests in getDefaultImplementation valid. forName and has look constants up by exact name.
 */
package com.cyteto.v20.figures;

import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;
import com.cyteto.v20.figures.impl.DailyAccImpl;
import com.cyteto.v20.figures.impl.DailyImpl;
import com.cyteto.v20.figures.impl.FreeAccImpl;
import com.cyteto.v20.figures.impl.FreeImpl;
import com.cyteto.v20.figures.impl.HalfYearlyAccImpl;
import com.cyteto.v20.figures.impl.HalfYearlyImpl;
import com.cyteto.v20.figures.impl.MonthlyAccImpl;
import com.cyteto.v20.figures.impl.MonthlyImpl;
import com.cyteto.v20.figures.impl.QuarterlyAccImpl;
import com.cyteto.v20.figures.impl.QuarterlyImpl;
import com.cyteto.v20.figures.impl.TotalImpl;
import com.cyteto.v20.figures.impl.WeeklyAccImpl;
import com.cyteto.v20.figures.impl.WeeklyImpl;
import com.cyteto.v20.figures.impl.YearlyAccImpl;
import com.cyteto.v20.figures.impl.YearlyImpl;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class FiguresCacheRealmType implements EntityType, EntityTypes, Comparable, Serializable {

    private final String name;

    /**
     * Static initializers run in textual order, so the counter starts at 0 before the constants
     * are created, giving TOTAL 0 through FREE 7, YEARLY_ACC 8 and FREE_ACC 14.
     */
    private static int nextOrdinal = 0;
    /**
     * ordinal is an ordinary instance field, so it is serialized with each instance and is the
     * only thing readResolve needs.
     */
    private final int ordinal = nextOrdinal++;

    /**
     * With the constructor private, only the fifteen constants below can exist.
     */
    private FiguresCacheRealmType( String name ) {

        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    /**
     * Orders by declaration position by subtracting ordinals; for example MONTHLY (4) against
     * TOTAL (0) gives 4. An argument of any other class throws ClassCastException.
     */
    public int compareTo( Object object ) {
        return ordinal - ( (FiguresCacheRealmType)object ).ordinal;
    }


    public static final FiguresCacheRealmType TOTAL =
            new FiguresCacheRealmType( "Total" );
    public static final FiguresCacheRealmType YEARLY =
            new FiguresCacheRealmType( "Yearly" );
    public static final FiguresCacheRealmType HALF_YEARLY =
            new FiguresCacheRealmType( "HalfYearly" );
    public static final FiguresCacheRealmType QUARTERLY =
            new FiguresCacheRealmType( "Quarterly" );
    public static final FiguresCacheRealmType MONTHLY =
            new FiguresCacheRealmType( "Monthly" );
    public static final FiguresCacheRealmType WEEKLY =
            new FiguresCacheRealmType( "Weekly" );
    public static final FiguresCacheRealmType DAILY =
            new FiguresCacheRealmType( "Daily" );
    public static final FiguresCacheRealmType FREE =
            new FiguresCacheRealmType( "Free" );

    public static final FiguresCacheRealmType YEARLY_ACC =
            new FiguresCacheRealmType( "YearlyAcc" );
    public static final FiguresCacheRealmType HALF_YEARLY_ACC =
            new FiguresCacheRealmType( "HalfYearlyAcc" );
    public static final FiguresCacheRealmType QUARTERLY_ACC =
            new FiguresCacheRealmType( "QuarterlyAcc" );
    public static final FiguresCacheRealmType MONTHLY_ACC =
            new FiguresCacheRealmType( "MonthlyAcc" );
    public static final FiguresCacheRealmType WEEKLY_ACC =
            new FiguresCacheRealmType( "WeeklyAcc" );
    public static final FiguresCacheRealmType DAILY_ACC =
            new FiguresCacheRealmType( "DailyAcc" );

    public static final FiguresCacheRealmType FREE_ACC =
            new FiguresCacheRealmType( "FreeAcc" );

    /**
     * Must list the constants in declaration order and stay declared after them. Declared earlier,
     * it would hold nulls, and in any other order readResolve would return the wrong constant.
     */
    private static final FiguresCacheRealmType[] VALS={
            TOTAL,
            YEARLY,
            HALF_YEARLY,
            QUARTERLY,
            MONTHLY,
            WEEKLY,
            
            DAILY,

            FREE,

            YEARLY_ACC,
            HALF_YEARLY_ACC,
            QUARTERLY_ACC,
            MONTHLY_ACC,
            WEEKLY_ACC,

            DAILY_ACC,

            FREE_ACC
    };

    /**
     * Replaces a deserialized copy with the shared constant of the same ordinal.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }

    /**
     * Matching is exact and case-sensitive: "MonthlyAcc" gives MONTHLY_ACC, while "monthlyacc" or
     * null throws ClassNotFoundException with the name in the message.
     */
    public static FiguresCacheRealmType forName( String name ) throws ClassNotFoundException {

        for( int i = 0; i < VALS.length; i++ ) {

            if( VALS[i].name.equals( name ) ) {

                return VALS[i];
            }
        }

        throw new ClassNotFoundException( "Invalid FiguresCacheRealmType name: '" + name + "'" );
    }

    /**
     * Instance form of forName for the EntityTypes interface; it ignores which constant it is
     * called on.
     */
    public EntityType get( String name ) throws ClassNotFoundException {

        return forName( name );
    }

    /**
     * Uses identity comparison, with one branch for each of the fifteen constants.
     */
    public Class getDefaultImplementation() {

        if ( this == TOTAL ) {
            return TotalImpl.class;
        } else if ( this == YEARLY ) {
            return YearlyImpl.class;
        } else if ( this == HALF_YEARLY ) {
            return HalfYearlyImpl.class;
        } else if ( this == QUARTERLY ) {
            return QuarterlyImpl.class;
        } else if ( this == MONTHLY ) {
            return MonthlyImpl.class;
        } else if ( this == WEEKLY ) {
            return WeeklyImpl.class;
        } else if ( this == DAILY ) {
            return DailyImpl.class;
        } else if ( this == FREE ) {
            return FreeImpl.class;
        } else if ( this == YEARLY_ACC ) {
            return YearlyAccImpl.class;
        } else if ( this == HALF_YEARLY_ACC ) {
            return HalfYearlyAccImpl.class;
        } else if ( this == QUARTERLY_ACC ) {
            return QuarterlyAccImpl.class;
        } else if ( this == MONTHLY_ACC ) {
            return MonthlyAccImpl.class;
        } else if ( this == WEEKLY_ACC ) {
            return WeeklyAccImpl.class;
        } else if ( this == DAILY_ACC ) {
            return DailyAccImpl.class;
        } else if ( this == FREE_ACC ) {
            return FreeAccImpl.class;
        } else {
            return null;
        }
    }

    /**
     * Arrays.asList gives a fixed-size list backed by VALS, so setting an element through it
     * writes into VALS.
     */
    public List getAll() {
        return Arrays.asList( VALS );
    }
    
    /**
     * Returns the VALS array itself, not a copy, so any element a caller writes changes what
     * forName, has and readResolve see.
     */
    public static FiguresCacheRealmType[] all() {
        return VALS;
    }

    /**
     * Uses the same exact match as forName but returns false instead of throwing; a null name
     * gives false.
     */
    public boolean has( String typeName ) {

        for( int i = 0; i < VALS.length; i++ ) {

            if( VALS[i].getName().equals( typeName ) ) {

                return true;
            }
        }

        return false;
    }
}
