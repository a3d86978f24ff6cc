/*
 * Converts between framework Value objects and plain Java objects for persistent POJO fields.
 * objectOf turns a Value into an object of the requested Java type, and document links become
 * their key form. valueOf and makeValue build a Value from an object. makeType maps a Java class
 * to a Value type code through a static table filled once when the class loads. Unsupported
 * classes in either direction throw RuntimeException.
 */
package com.cyteto.v20.document.pojo;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.PrimaryKeyFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;

public class DefaultValueAdapter implements ValueAdapter {

	/**
	 * Lookup is by exact class, so a subclass of a listed class is not found. long, short and byte
	 * all share the INTEGER code, and float and double share FLOAT.
	 */
	private static Map<Class<?>, Byte> typeMap = new HashMap<>();

	 
	static {
		typeMap.put(String.class, Value.STRING);
		typeMap.put(boolean.class, Value.BOOLEAN);
		typeMap.put(Boolean.class, Value.BOOLEAN);
		typeMap.put(int.class, Value.INTEGER);
		typeMap.put(java.lang.Integer.class, Value.INTEGER);
		typeMap.put(long.class, Value.INTEGER);
		typeMap.put(java.lang.Long.class, Value.INTEGER);
		typeMap.put(short.class, Value.INTEGER);
		typeMap.put(java.lang.Short.class, Value.INTEGER);
		typeMap.put(byte.class, Value.INTEGER);
		typeMap.put(java.lang.Byte.class, Value.INTEGER);
		typeMap.put(float.class, Value.FLOAT);
		typeMap.put(java.lang.Float.class, Value.FLOAT);
		typeMap.put(double.class, Value.FLOAT);
		typeMap.put(java.lang.Double.class, Value.FLOAT);
		typeMap.put(Date.class, Value.DATETIME);
		typeMap.put(java.sql.Time.class, Value.TIME);
		typeMap.put(java.sql.Timestamp.class, Value.DATETIME);
		typeMap.put(java.lang.Enum.class, Value.STRING);
	}

	
	@Override
	public Object objectOf(Value value, Class<?> returnType) {

		if (value.isNull()) {
			return null;
		}
		
		// document link
		if (value.getType() == Value.DOCUMENT_LINK) {
			DocumentLink documentLink = value.documentLinkValue();
			if(Links.sql2()) {
				return documentLink.getPrimaryKey();
			} else {
				if (documentLink.getKeyCount() == 1) {
					return documentLink.getKey(0);
				} else {
					return new PrimaryKeyFormat(documentLink);
				}
			}
		}


			if (returnType == long.class || returnType == Long.class) {

				return value.longValue();

			} else if (returnType == int.class || returnType == Integer.class
					|| returnType == short.class || returnType == Short.class
					|| returnType == byte.class || returnType == Byte.class) {

				// Integral targets other than long get intValue, so the exact target type is not
				// preserved.
				return value.intValue();

			} else if ((returnType == double.class
					|| returnType == Double.class || returnType == float.class || returnType == Float.class)) {

				return value.doubleValue();

			} else if (returnType == boolean.class
					|| returnType == Boolean.class) {
				return value.booleanValue();

			} else if (returnType == String.class) {
				return value.stringValue();
			} else if ((returnType == java.util.Date.class)||(returnType == java.sql.Timestamp.class)) {
				return value.dateTimeValue().getTime();

			} else if (returnType == java.sql.Time.class) {
				return new java.sql.Time(value.timeValue().getTime().getTime());
			} else if (ClassUtils.isAssignable(returnType, Enum.class)) {
				return value.enumValue((Class)returnType);
			} else {
				throw new RuntimeException("Don't know how to convert value into '" + returnType.getName() + "'");
			}
		
		
	}

	
	@Override
	public Value valueOf(Object object, byte targetType) {
		return makeValue(object, targetType);
	}
	
	
	@Override
	public byte getType(Class<?> c) {
		return makeType(c);
	}
	/**
	 * A null object maps to STRING, a Value keeps its own type, and any other object is looked up
	 * by its runtime class.
	 */
	public static byte makeType(Object object) {
		if (object == null) {
			return Value.STRING;
		}
		else if (object instanceof Value) {
			return ((Value)object).getType();
		}
		else {
			return makeType(object.getClass());
		}
	}

	
	public static byte makeType(Class<?> c) {
		if (c == null) {
			return Value.STRING;
		}
		// Reads take the map's lock; the map is written only in the static initializer.
		synchronized (typeMap) {
			if (!typeMap.containsKey(c)) {
				throw new RuntimeException("Cannot find value type for class " + c.getName());
			}
			return typeMap.get(c);
		}
	}


	public static Value makeValue(Object object) {
				
		return makeValue(object, makeType(object));
	}

	/**
	 * A Value input is copied with targetType, and a null object leaves a Value created from
	 * targetType with nothing set. Enums and Dates return new Values built from the name or the
	 * date, ignoring targetType. Any other object that is not a number or boolean is stored as its
	 * toString() text.
	 */
	public static Value makeValue(Object object, byte targetType) {

		if ((object != null) && (object instanceof Value)) {			
			return new Value ((Value)object, targetType);
		}
		
		Value value = new Value(targetType);
		if (object != null) {

			Class<?> objectClass = object.getClass();
			if (ClassUtils.isAssignable(objectClass, Number.class)) {

				Number number = (Number) object;
				// Numbers pass through double before convertTo. For example, Integer 5 becomes 5.0
				// and is then converted to the target type, and a long above 2^53, such as
				// 9007199254740993, becomes 9007199254740992.0.
				value.setValue(number.doubleValue());
				value.convertTo(targetType);

			} else if ((objectClass == Boolean.class || objectClass == boolean.class)) {

				value.setValue(((Boolean) object).booleanValue());

			} else if (object instanceof java.lang.Enum) {
							 return new Value(((java.lang.Enum)object).name());
				
			} else if (object instanceof java.util.Date) {

				return new Value((java.util.Date) object);

			} else {

				value.setValue(object.toString());
			}
		}
		return value;
	}

}
