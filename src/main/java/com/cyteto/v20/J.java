/*
 * Provides static shortcuts that make common operations tolerant of null. They cover null tests
 * and defaults, iteration that turns a null source into an empty list, string slicing, and small
 * formatting, closing and boolean helpers. Most methods forward to ObjectUtils, PureStringUtils or
 * NumberUtils. The iterable and each overloads let a for-each loop run zero times on null instead
 * of throwing a NullPointerException.
 */
package com.cyteto.v20;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.DataTokenizer;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.PureStringUtils;
import com.cyteto.v20.util.collections.EnumerationIterable;
import com.cyteto.v20.util.collections.StringTokenizerIterable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Simplifies several frequently used operations.
 *
 */
public class J {
	
	
	public static boolean notNull( Object object ) {
		return ObjectUtils.isNotNull( object );
	}
	
	public static boolean isNull( Object object ) {
		return ObjectUtils.isNull( object );
	}
	
	public static boolean equal( Object a, Object b ) {
		return ObjectUtils.equal( a, b, true );
	}
	
	/**
	 * Only null is replaced; onNull("", "x") returns "", unlike onEmpty.
	 */
	public static <T> T onNull( T input, T onNull ) {
		return input == null ? onNull : input;
	}
	
	public static String onEmpty( String inputString, String onNull ) {
		// Uses isEmpty, so whitespace-only input counts as empty: onEmpty("  ", "x") returns "x".
		return isEmpty( inputString ) ? onNull : inputString; 
	}
	
	public static boolean notEmpty( String inputString ) {
		return !isEmpty( inputString ) ;
	}
	
	public static <T> boolean notEmpty( Collection<T> collection ) {
		return notNull( collection );
	}
	
	public static <K, V> boolean notEmpty( Map<K, V> collection ) {
		return notNull( collection );
	}
	
	public static <T> boolean isEmpty( Collection<T> collection ) {
		return isNull( collection );
	}
	
	public static boolean isEmpty( ValueList collection ) {
		return isNull( collection );
	}
	
	public static <K, V> boolean isEmpty( Map<K, V> collection ) {
		return isNull( collection );
	}
	
	public static boolean isEmpty( String inputString ) {
		// Null, "" and strings made only of whitespace such as " \t" all count as empty, because
		// trim removes them entirely.
		return inputString == null || inputString.trim().length() == 0;
	}

	public static boolean contains( Collection<?> collection, Object object ) {
		// A null collection yields false instead of a NullPointerException.
		return collection == null ? false : collection.contains( object );
	}

	public static int count( Collection<?> collection ) {
		// A null collection counts as size 0.
		return collection == null ? 0 : collection.size();
	}
	
	
	/**
	 * Safe implemenation of {@link Collection#iterator()}.
	 * <p>
	 * (&lt;T&gt;) Example:
	 * <pre>
	 * List&lt;String&gt; list = null;
	 * for( String s : each( list ) )     // in case list is null, this will not throw an NullPointerException
	 *   System.out.println( s );
	 * </pre>
	 */
	public static <T> Iterable<T> iterable( Iterable<T> iterable ) {
		// The empty list returned for null is immutable, so callers may only read from it.
		if( iterable == null )
			return Collections.emptyList();
		return iterable;
	}
		
	public static <T> Iterable<T> iterable( T[] array ) {
		if( array == null )
			return Collections.emptyList();
		// Arrays.asList wraps the array without copying it, so later changes to array elements
		// show through the returned iterable.
		return Arrays.asList( array );
	}
	
	public static <K, V> Iterable<Map.Entry<K, V>> iterable( Map<K, V> map ) {
		if( map == null )
			return Collections.emptyList();
		// Iterates the map's live entry view, so values set through an entry change the map.
		return map.entrySet();
	}

	
	/**
	 * Nicer wrapping of {@link #iterable(Iterable)}
	 */
	public static <T> Iterable<T> each( Iterable<T> iterable ) {
		return iterable( iterable );
	}
	
	public static Iterable<String> each( StringTokenizer tokenizer ) {
		if( tokenizer == null )
			return Collections.emptyList();
		return new StringTokenizerIterable( tokenizer );
	}
	
	public static <T> Iterable<T> each( Enumeration<T> enumeration ) {
		if( enumeration == null )
			return Collections.emptyList();
		return new EnumerationIterable<T>( enumeration );
	}
	
	/**
	 * An empty or blank string yields no tokens. StringTokenizer skips empty tokens, so
	 * tokenize("a,,b", ",") gives "a" and "b".
	 */
	public static Iterable<String> tokenize( String string, String separators ) {
		if( isEmpty( string ) )
			return Collections.emptyList();
		return each( new StringTokenizer( string, separators ) );
	}
	
	/**
	 * @param returnEmptyTokens
	 *        <code>true</code> indicates that empty tokens will be returned.
	 */
	public static Iterable<String> tokenize( String string, String separators, boolean returnEmptyTokens ) {
		if( isEmpty( string ) )
			return Collections.emptyList();
		// The flag only chooses the tokenizer; with false the result matches the two-argument
		// tokenize.
		return each( returnEmptyTokens ? new DataTokenizer( string, separators ) : new StringTokenizer( string, separators ) );
	}
	
	public static String safe( String string ) {
		// Null becomes ""; any other string, including a blank one, is returned unchanged.
		return string == null ? "" : string;
	}
	
	public static String after( String string, String search ) {
		return PureStringUtils.after( string, search );
	}
	
	public static String before( String string, String search ) {
		return PureStringUtils.before( string, search );
	}
	
	/**
	 * Returns the string after the first occurence of {@code search} in {@code string}
	 */
	public static String afterFirst( String string, String search ) {
		return PureStringUtils.afterFirst( string, search );
	}
	
	public static String beforeFirst( String string, String search ) {
		return PureStringUtils.beforeFirst( string, search );
	}
	
	public static String afterLast( String string, String search ) {
		return PureStringUtils.afterLast( string, search );
	}
	
	public static String beforeLast( String string, String search ) {
		return PureStringUtils.beforeLast( string, search );
	}

	/**
	 * Adds all elements from <code>iterable</code> to <code>collection</code>.
	 * <p>
	 * Example:
	 * <pre>
	 * String[] s = new String[] { "A", "B", null, "C" };
	 * List&lt;String&gt; list = new ArrayList&lt;String&gt;();
	 * addAll( list, iterable( s ) );
	 * </pre>
	 * 
	 */
	public static <T> void addAll( Collection<T> collection, Iterable<T> iterable ) {
		// The iterable itself must not be null; wrap it with iterable() first. Elements, null
		// included, go through collection.add, so a Set drops duplicates.
		addAll( collection, iterable.iterator() );
	}
	
	public static <T> void addAll( Collection<T> collection, Iterator<T> iterator ) {
		while( iterator.hasNext() )
			collection.add( iterator.next() );
	}
	
	public static <T> void addAll( Collection<T> collection, Enumeration<T> enumeration ) {
		while( enumeration.hasMoreElements() )
			collection.add( enumeration.nextElement() );
	}
	

	/**
	 * Trims <code>stringValue</code>; returns <code>null</code> for <code>null</code>.
	 */
	public static String trim( String stringValue ) {
		return stringValue == null ? null : stringValue.trim();
	}
	
	public static int roundInt( int number, int roundTo ) {
		return NumberUtils.roundInt( number, roundTo );
	}

	public static String replace( String string, String search, String replace ) {
		return PureStringUtils.replace( string, search, replace );
	}
	
	/**
	 * Same as <code>{@link ToStringBuilder#reflectionToString(Object, ToStringStyle)}</code> with {@link ToStringStyle#SHORT_PREFIX_STYLE}.
	 * <p>
	 * Returns <code>null</code> when <code>object</code> is <code>null</code>. 
	 */
	public static String toString( Object object ) {
		if( object == null )
			return null;
		// A String is returned as it is rather than dumped field by field through reflection;
		// String is final, so this comparison catches every string.
		if( object.getClass() == String.class )
			return (String)object;
		return ToStringBuilder.reflectionToString( object, ToStringStyle.SHORT_PREFIX_STYLE );
	}
	
	public static String debug( Object object ) {
		// Null short-circuits to null without calling ObjectUtils.
		return object == null ? null : ObjectUtils.debug( object );
	}
	
	
	public static String formatInt( int i ) {
		return NumberUtils.formatInt( i );
	}
	
	/**
	 * Ignores <code>null</code> streams and {@link IOException}  
	 */
	public static void close( Closeable stream ) {
		// Lets a finally block close a possibly null stream without its own try; only IOException
		// is swallowed, and runtime exceptions still propagate.
		if( stream != null ) {
			try {
				stream.close();
			} catch( IOException ex ) { }
		}
	}
	
	public static String capital( String input ) {
		// Only null passes through unchanged; the first character is upper-cased with the default
		// locale, e.g. "name" becomes "Name".
		if( isNull( input ) )
			return input;
		return input.substring( 0, 1 ).toUpperCase() + input.substring( 1 );
	}
	
	public static String uncapital( String input ) {
		if( isNull( input ) )
			return input;
		// Mirrors capital: "Name" becomes "name".
		return input.substring( 0, 1 ).toLowerCase() + input.substring( 1 );
	}

	public static boolean isTrue( Boolean value ) {
		// Null is neither true nor false here: isTrue(null) and isFalse(null) both return false.
		return value != null && value;
	}

	public static boolean isTrue( Value value ) {
		return value != null && value.booleanValue();
	}

	public static boolean isFalse( Boolean value ) {
		return value != null && !value;
	}

	public static boolean isFalse( Value value ) {
		return value != null && !value.booleanValue();
	}
	
	public static String local( Translator translator, LocalizeableObject object ) {
		// A null object gives null; otherwise the object renders itself with the translator.
		if( object == null )
			return null;
		return object.toString( translator );
	}
	
	public static String local( String language, LocalizeableObject object ) {
		if( object == null )
			return null;
		// Same as the Translator overload, but the object renders itself for a language string.
		return object.toString( language );
	}

}
