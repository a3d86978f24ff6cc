package com.cyteto.v20.util;

import com.cyteto.v20.util.lang.Nullable;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Null checks and comparisons for any object.
 */
public class ObjectUtils {

    /**
     * True for null, a {@link Nullable} that stands for null, an empty string, and an empty
     * collection, map or array.
     */
    public static boolean isNull( Object object ) {
        if( object == null )
            return true;
        if( object instanceof Nullable )
            return ( (Nullable) object ).isNull();
        if( object instanceof String )
            return ( (String) object ).length() == 0;
        if( object instanceof Collection )
            return ( (Collection<?>) object ).isEmpty();
        if( object instanceof Map )
            return ( (Map<?,?>) object ).isEmpty();
        if( object.getClass().isArray() )
            return Array.getLength( object ) == 0;
        return false;
    }


    public static boolean isNotNull( Object object ) {
        return !isNull( object );
    }


    /**
     * Null safe equals; two nulls are equal when nullsEqual is set.
     */
    public static boolean equal( Object a, Object b, boolean nullsEqual ) {
        if( a == null || b == null )
            return a == null && b == null && nullsEqual;
        return a.equals( b );
    }


    /**
     * Lists the class and every field of the object, one per line.
     */
    public static String debug( Object object ) {
        return ToStringBuilder.reflectionToString( object, ToStringStyle.MULTI_LINE_STYLE );
    }

}
