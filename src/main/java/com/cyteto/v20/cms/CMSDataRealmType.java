/*
 * Type-safe enumeration of six CMS entity types: Site, Web, Page, TextBlock, TextSet and Layout.
 * It supports name lookup and ordering, and maps each type to its default implementation class.
 * The static counter assigns ordinals 0 to 5 in declaration order, and VALS lists the constants in
 * that same order. That makes VALS[ordinal] the constant itself, which readResolve depends on.
 */
package com.cyteto.v20.cms;

import com.cyteto.v20.cms.impl.LayoutImpl;
import com.cyteto.v20.cms.impl.PageImpl;
import com.cyteto.v20.cms.impl.SiteImpl;
import com.cyteto.v20.cms.impl.TextBlockImpl;
import com.cyteto.v20.cms.impl.TextSetImpl;
import com.cyteto.v20.cms.impl.WebImpl;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class CMSDataRealmType
	implements EntityType, EntityTypes, Comparable, Serializable {

	private final String name;
	private static int nextOrdinal = 0;
	/**
	 * SITE gets 0, WEB 1, PAGE 2, TEXT_BLOCK 3, TEXT_SET 4 and LAYOUT 5. A new constant must take
	 * the same position in VALS.
	 */
	private final int ordinal = CMSDataRealmType.nextOrdinal++;

	
	private CMSDataRealmType( String name ) {
		this.name = name;
	}
	

	public String getName() {
		return name;
	}
	

	public String toString() {
		return getName();
	}

	
	public int compareTo( Object object ) {
		// For example, PAGE compared with SITE gives 2 - 0 = 2, so PAGE sorts after SITE.
		return ordinal - ( ( CMSDataRealmType ) object ).ordinal;
	}

	public final static CMSDataRealmType
		SITE = new CMSDataRealmType( "Site" );
	public final static CMSDataRealmType
		WEB = new CMSDataRealmType( "Web" );
	public final static CMSDataRealmType
		PAGE = new CMSDataRealmType( "Page" );
	public final static CMSDataRealmType
		TEXT_BLOCK = new CMSDataRealmType( "TextBlock" );
	public final static CMSDataRealmType
		TEXT_SET = new CMSDataRealmType( "TextSet" );
	public final static CMSDataRealmType
		LAYOUT = new CMSDataRealmType( "Layout" );
		
	/**
	 * Has to follow the constants in the source and list them in declaration order. Otherwise it
	 * holds nulls or breaks the index used by readResolve.
	 */
	private static final CMSDataRealmType[] VALS = {
		CMSDataRealmType.SITE,
		CMSDataRealmType.WEB,
		CMSDataRealmType.PAGE,
		CMSDataRealmType.TEXT_BLOCK,
		CMSDataRealmType.TEXT_SET,
		CMSDataRealmType.LAYOUT,
		};

	/**
	 * Returns the shared constant in place of the deserialized copy, so == comparisons stay valid.
	 */
	private Object readResolve() throws ObjectStreamException {
		return VALS[ ordinal ];
	}

	/**
	 * Case-sensitive: "Page" returns PAGE, while "page" or null throws ClassNotFoundException.
	 */
	public static CMSDataRealmType forName( 
		String name ) 
		throws ClassNotFoundException {
		
		for ( int i = 0; i < VALS.length; ++i ) {
			if ( VALS[i].name.equals( name ) ) {
				return VALS[i];
			}
		}

		throw new ClassNotFoundException( 
			"Invalid CMSDataRealmType name: '" + name + "'" );
	}

	
	public EntityType get( String name ) throws ClassNotFoundException {
		return forName( name );
	}
	
	
	/**
	 * Uses identity checks to map each of the six constants to its implementation class. A new
	 * constant without its own branch would get null.
	 */
	public Class getDefaultImplementation() {
		
		if ( this == SITE ) {
			return SiteImpl.class;
		}
		if ( this == WEB ) {
			return WebImpl.class;
		}
		if ( this == PAGE ) {
			return PageImpl.class;
		}
		if ( this == TEXT_BLOCK ) {
			return TextBlockImpl.class;
		}
		if ( this == TEXT_SET ) {
			return TextSetImpl.class;
		}
		if ( this == LAYOUT ) {
			return LayoutImpl.class;
		}
		return null;
	}

	public List getAll() {
		return Arrays.asList( VALS );
	}
	

	public static CMSDataRealmType[] all() {
		return VALS;
	}
	
	
	/**
	 * Uses the same name test as forName, but returns false instead of throwing.
	 */
	public boolean has( String typeName ) {
		for ( int i = 0; i < VALS.length; ++i ) {
			if ( VALS[i].getName().equals( typeName ) ) {
				return true;
			}
		}
		return false;
	}
	
	
}
