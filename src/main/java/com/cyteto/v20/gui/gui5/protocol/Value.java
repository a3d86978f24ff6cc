/*
 * Carries one named value and its display attributes, each under a short key, and combines or
 * compares two such values of the same name. A shared list of public fields, filled once per class
 * load, drives both merging into this object and building a diff object. Only fields declared
 * public on this class are handled, and name is left out, since it is the key that must match.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.pojo.FieldOrder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Value {


    @FieldName( value = "n" )
    @FieldOrder( value = 100 )
    public String name;


    @FieldName( value = "v" )
    @FieldOrder( value = 200 )
    public Object value;


    @FieldName( value = "d" )
    public Boolean dirty;


    @FieldName( value = "e" )
    public Boolean editable;


    @FieldName( value = "ro" )
    public Boolean readOnlyList;


    @FieldName( value = "c" )
    public String caption;


    @FieldName( value = "a" )
    public Byte access;


    @FieldName( value = "b" )
    public Boolean brokenLink;


    @FieldName( value = "options" )
    public String hasOptions;


    @FieldName( value = "rq" )
    public Boolean required;


    @FieldName( value = "bulkLoad" )
    public Boolean bulkLoad;


    @FieldName( value = "bc" )
    public String backgroundColor;


    @FieldName( value = "fc" )
    public String foregroundColor;


    @FieldName( value = "ts" )
    public Long timestamp;


    /**
     * Holds every public field of this class except name. Subclass fields are not included, since
     * the list comes from this class alone.
     */
    private static final List<Field> fields;

    static {

        fields = new ArrayList<Field>();
        for ( Field f : Value.class.getFields() ) {
            if ( "name".equals( f.getName() ) ) continue;
            f.setAccessible( true );
            fields.add( f );
        }

    }


    public Value merge( Value value ) {
        return merge( value, true );
    }


    /**
     * Changes and returns this object. this.name must be non-null, and a null or differently named
     * other leaves it unchanged. With overwrite, each non-null field of other replaces ours: ours
     * caption "A" and theirs "B" gives "B". Without it, only our null fields are filled: ours "A"
     * stays "A".
     */
    public Value merge( Value other, boolean overwrite ) {

        if ( other == null ) return this;

        if ( !name.equals( other.name ) ) return this;

        for ( Field f : fields ) {
            try {
                if ( overwrite ) {
                    Object value = f.get( other );
                    if ( value != null ) f.set( this, value );
                } else {
                    Object old = f.get( this );
                    if ( old == null ) f.set( this, f.get( other ) );
                }
            } catch ( IllegalArgumentException e ) {
                // ignore
            } catch ( IllegalAccessException e ) {
                // ignore
            }
        }

        return this;

    }


    /**
     * Returns a new Value named like other, holding other's value only in the fields that differ
     * from ours. For example, ours caption "A" and required true, theirs caption "B" and required
     * true, gives caption "B" with required left null. Returns null when other is null, the names
     * differ, or nothing differs.
     */
    public Value diff( Value other ) {

        if ( other == null ) return null;

        Value diff = new Value();

        // The diff takes other's name before the comparison, so the result carries the shared
        // name.
        if ( name.equals( diff.name = other.name ) ) {
            Boolean changed = false;
            for ( Field f : fields ) {
                try {
                    Object old = f.get( this );
                    Object value = f.get( other );
                    // The identity check covers both-null and same-object cases first, and the
                    // null test keeps equals from running on a null.
                    if ( old != value && ( old == null || !old.equals( value ) ) ) {
                        f.set( diff, value );
                        changed = true;
                    }
                } catch ( IllegalArgumentException e ) {
                    // ignore
                } catch ( IllegalAccessException e ) {
                    // ignore
                }
            }
            return changed ? diff : null;
        } else {
            return null;
        }


    }


}
