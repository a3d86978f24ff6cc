package com.cyteto.v20.bean;

/**
 * Converts data in both directions: internal to external and external to internal.
 * External and internal types might not be assignable to each other.
 */
public interface TwoWayConverter {
		/**
		 * The index and key variants convert a single element of an indexed or mapped property.
		 */
		public Object getExternalValue( Object value );
		public Object getExternalValue( Object value, int index );
		public Object getExternalValue( Object value, String key );
		public Object getInternalValue( Object value );
		public Object getInternalValue( Object value, int index );
		public Object getInternalValue( Object value, String key );
		/**
		 * Reported as the property type by RetypingDynaClass in place of the internal type.
		 */
		public Class<?> getExternalType();
		public Class<?> getExternalContentType();
	}
