package com.cyteto.v20.sql.query;

import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * A SQL statement chunk.
 */
public class Sql {
    /**
     * Shared constants; append and prepend return new instances, so these are never changed by
     * concatenation, but setSpace on them would change every later use.
     */
    public static final Sql OPEN = new SimpleSql("(");
    public static final Sql CLOSE = new SimpleSql(")");
    public static final Sql AND = new SimpleSql("AND");
    public static final Sql OR = new SimpleSql("OR");
    public static final Sql NOT = new SimpleSql("NOT");
    public static final Sql EMPTY = new SimpleSql("");
    public static final Sql WHERE = new SimpleSql("WHERE");
    public static final Sql SELECT = new SimpleSql("SELECT");
    public static final Sql DELETE = new SimpleSql("DELETE");
    /**
     * Created without the space flag so a list renders as "a, b" rather than "a , b".
     */
    public static final Sql COMMA = new SimpleSql(",", false);
    public static final Sql AS = new SimpleSql("AS");
    public static final Sql FROM = new SimpleSql("FROM");
    /**
     * Without the space flag, a qualified name renders as "T.COL" with no blanks around the dot.
     */
    public static final Sql DOT = new SimpleSql(".", false);
    public static final Sql DISTINCT = new SimpleSql("DISTINCT");
    public static final Sql LEFT_OUTER_JOIN = new SimpleSql("LEFT OUTER JOIN");
    public static final Sql ON = new SimpleSql("ON");
    public static final Sql EXISTS = new SimpleSql("EXISTS");
    public static final Sql IS = new SimpleSql("IS");
    public static final Sql IS_NOT = new SimpleSql("IS NOT");
    public static final Sql NULL = new SimpleSql("NULL");
    public static final Sql DESC = new SimpleSql("DESC");
    public static final Sql ORDER_BY = new SimpleSql("ORDER BY");

    private String code;
    /**
     * Bind values in the order their ? markers appear in the code; append and prepend keep that
     * order.
     */
    private List<Value> values = new ArrayList<>();

    private boolean space = true;

    /**
     * Constructor
     */
    public Sql() {
        this("");
    }

    /**
     * Constructor
     *
     * @param code the Sql code, may contain bind variables ?
     */
    public Sql( String code ) {
        this( code, (Value)null );
    }

    /**
     * Copy constructor
     *
     * @param other Other Sql statement
     */
    public Sql( Sql other ) {
        // The values list is copied into a new list, but the space flag is not taken over and
        // resets to true.
        this( other.code, other.values );
    }

    /**
     * Constructor
     *
     * @param code the Sql code, may contain at most one bind variable ?
     * @param value the value for the bind variable
     */
    public Sql( String code, Value value ) {
        // A null code is stored as an empty string, so length checks in append and prepend never
        // see null.
        if( code == null ) {
            code = "";
        }
        this.code = code;
        if( value != null ) {
            values.add( value );
        }
    }

    /**
     * Constructor
     *
     * @param code the Sql code, may contain as many bind variables ? as there are values
     */
    public Sql( String code, List<Value> values ) {
        this( code );
        if( values != null ) {
            this.values.addAll( values );
        }
    }

    /**
     * Returns the code
     *
     * @return the code, may contain bind variables ?
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the code
     *
     * @return the code
     */
    public String toString() {
        return getCode();
    }

    /**
     * Append a Sql block
     *
     * @param sql The Sql to append
     * @return a new Sql with the block appended
     */
    public Sql append( Sql sql ) {

        String space = "";
        // The space is decided by the appended block's flag and skipped when this code is empty,
        // so "" plus "AND" gives "AND", not " AND".
        if( code.length() > 0 && sql.hasSpace() ) {
            space = " ";
        }

        List<Value> resultValues = new ArrayList( values );
        resultValues.addAll( sql.values );

        // The result always has the space flag true, whatever the flags of the two parts were.
        return new Sql( code + space + sql.getCode(), resultValues );
    }

    /**
     * Prepend a Sql block
     *
     * @param sql The Sql to prepend
     */
    public Sql prepend(Sql sql) {

        String space = "";
        // The space is skipped when the prepended code is empty, so an empty prefix yields no
        // leading blank.
        if( sql.getCode().length() > 0 && sql.hasSpace() ) {
            space = " ";
        }

        List<Value> resultValues = new ArrayList( values );
        // The prepended block's values go in front so they line up with its ? markers, which now
        // come first in the code.
        resultValues.addAll( 0, sql.values );

        return new Sql( sql.getCode() + space + code, resultValues );
    }


    /**
     * Returns whether Sql elements automatically have a space delimiter when concatenated
     *
     * @return whether Sql elements automatically have a space delimiter when concatenated
     */
    private boolean hasSpace() {
        return space;
    }

    /**
     * Sets whether Sql elements automatically have a space delimiter when concatenated
     *
     * @param b whether Sql elements automatically have a space delimiter when concatenated
     */
    public void setSpace(boolean b) {
        this.space = b;
    }

    /**
     * Returns the values
     *
     * @return the values
     */
    public List<Value> getValues() { return values; }

    /**
     * Append a Sql string
     *
     * @param column The Sql string
     * @return a new Sql with the string appended
     */
    public Sql append(String column) {
        // The string is wrapped as a block with the default spacing and no bind values.
        return append( new SimpleSql(column ) );
    }
}
