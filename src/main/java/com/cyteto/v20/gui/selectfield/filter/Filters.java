/*
 * Maps a Filters.Type to the factory of the matching filter class and passes application and
 * typeParams through unchanged.
 */
package com.cyteto.v20.gui.selectfield.filter;

import com.cyteto.v20.application.Application;

/**
 * Filter helper class.
 */
public class Filters {
	
	static public enum Type {
		Equal,
		FirstChars,
		Interval
	}
	
	public static FilterFactory createFactory( Application application, Type type, String typeParams ) {
		if( type == Type.Equal ) {
			return EqualFilter.createFactory( application, typeParams );
		} else if( type == Type.FirstChars ) {
			return FirstCharsFilter.createFactory( application, typeParams );
		} else if( type == Type.Interval ) {
			return IntervalFilter.createFactory( application, typeParams );
		} else {
			// Every Type constant has a branch above, so only a null type reaches this throw.
			throw new RuntimeException( "Unsupported type " + type );
		}
	}

}
