/*
 * Enumerates report output formats as a fixed set of singleton constants with names and ordinals.
 * Ordinals give compareTo its declaration order and survive serialization, where readResolve swaps
 * each deserialized copy for the constant with the same ordinal, so identity comparisons keep
 * working. forName finds a format by name, and fromLegacy and toLegacy translate to and from
 * single-byte codes for the ten formats that have one.
 */
package com.cyteto.v20.report;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class OutputFormat implements Comparable<OutputFormat>, Serializable, Reporting {

    private static final long serialVersionUID = 1L;

    private final String name;

    private static int nextOrdinal = 0;

    /**
     * Each constant takes the counter's next value as it is created, so HTML is 0 and WATCH is 13,
     * matching its position in VALS.
     */
    private final int ordinal = nextOrdinal++;

    private OutputFormat( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int compareTo( OutputFormat object ) {
        // With ordinals from 0 to 13, the subtraction cannot overflow.
        return ordinal - object.ordinal;
    }

    public static final OutputFormat HTML       = new OutputFormat( "HTML" );
    public static final OutputFormat XML        = new OutputFormat( "XML" );
    public static final OutputFormat CSV        = new OutputFormat( "CSV" );
    public static final OutputFormat PDF        = new OutputFormat( "PDF" );
    public static final OutputFormat RTF        = new OutputFormat( "RTF" );
    public static final OutputFormat VIEW       = new OutputFormat( "VIEW" );
    public static final OutputFormat EDIT       = new OutputFormat( "EDIT" );
    public static final OutputFormat XLS        = new OutputFormat( "XLS" );
    public static final OutputFormat CHART      = new OutputFormat( "CHART" );
    public static final OutputFormat OPENOFFICE = new OutputFormat( "OPENOFFICE" );
    public static final OutputFormat LIST       = new OutputFormat( "LIST" );
    public static final OutputFormat XLSX       = new OutputFormat( "XLSX" );
    public static final OutputFormat DASHBOARD  = new OutputFormat( "DASHBOARD" );
    public static final OutputFormat WATCH      = new OutputFormat( "WATCH" );

    /**
     * An alias of VIEW rather than a new instance, so it takes no ordinal and has no place in
     * VALS.
     */
    public static final OutputFormat DEFAULT    = VIEW;

    // indexed by ordinal, so the order must match the declaration order above
    private static final OutputFormat[] VALS = {
            HTML, XML, CSV, PDF, RTF, VIEW, EDIT,
            XLS, CHART, OPENOFFICE, LIST, XLSX, DASHBOARD, WATCH
    };

    /**
     * Example: a deserialized PDF carries ordinal 3 and is replaced by VALS[3], the PDF constant.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALS[ ordinal ];
    }

    /**
     * The name is upper-cased first, so "pdf" gives PDF; "DEFAULT" is not a name and, like null or
     * any unknown name, throws ClassNotFoundException.
     */
    public static OutputFormat forName( String name ) throws ClassNotFoundException {
        if ( name != null ) {
            name = name.toUpperCase();
            for ( int i = 0; i < VALS.length; i++ ) {
                if ( VALS[ i ].name.equals( name ) ) {
                    return ( VALS[ i ] );
                }
            }
        }
        throw new ClassNotFoundException( "Invalid output format: '" + name + "'" );
    }


    /**
     * Legacy codes 0 to 9; CHART is 8 and XLSX is 9. Any other code, and OPENOFFICE, LIST,
     * DASHBOARD and WATCH which have none, map to DEFAULT (VIEW, code 5).
     */
    public static OutputFormat fromLegacy( byte outputFormat ) {
        if ( outputFormat == 0 ) {
            return HTML;
        }
        if ( outputFormat == 1 ) {
            return XML;
        }
        if ( outputFormat == 2 ) {
            return CSV;
        }
        if ( outputFormat == 3 ) {
            return PDF;
        }
        if ( outputFormat == 4 ) {
            return RTF;
        }
        if ( outputFormat == 5 ) {
            return VIEW;
        }
        if ( outputFormat == 6 ) {
            return EDIT;
        }
        if ( outputFormat == 7 ) {
            return XLS;
        }
        if ( outputFormat == 9 ) {
            return XLSX;
        }
        if ( outputFormat == 8 ) {
            return CHART;
        }
        return DEFAULT;
    }

    /**
     * Inverse of fromLegacy for the ten coded formats. Any other format, and null, reaches the
     * final recursive call, which returns 5 because DEFAULT is VIEW; LIST thus maps to 5 and reads
     * back as VIEW.
     */
    public static byte toLegacy( OutputFormat f ) {
        if ( f == HTML ) {
            return 0;
        }
        if ( f == XML ) {
            return 1;
        }
        if ( f == CSV ) {
            return 2;
        }
        if ( f == PDF ) {
            return 3;
        }
        if ( f == RTF ) {
            return 4;
        }
        if ( f == VIEW ) {
            return 5;
        }
        if ( f == EDIT ) {
            return 6;
        }
        if ( f == XLS ) {
            return 7;
        }
        if ( f == XLSX ) {
            return 9;
        }
        if ( f == CHART ) {
            return 8;
        }
        return toLegacy( DEFAULT );
    }

}
