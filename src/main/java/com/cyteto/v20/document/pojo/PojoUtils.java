/*
 * Copies values between any object and a Document by method-name convention; no annotations are
 * needed. fromPojo treats every public no-argument method as a getter, except toString and
 * hashCode, and drops methods whose return type the adapter rejects. It strips an is/get/has
 * prefix and writes the converted result under that name. fromDocument strips get/is from each
 * method name and routes matching document fields through setValueInPojo, which finds a setter
 * taking the getter's return type. A @PersistentField annotation only chooses the adapter;
 * otherwise DefaultValueAdapter is used.
 */
package com.cyteto.v20.document.pojo;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.ClassUtils;

/**
 * See also: PojoDocument
 */
public class PojoUtils {
  
  /**
   * When addFields is false, only fields the document already has are filled; other getters are
   * skipped. When it is true, missing fields are created with the adapter's type.
   */
  public static void fromPojo( Object pojo, Document document, boolean addFields ) {

    ValueAdapter valueAdapter = new DefaultValueAdapter();
    Class<?> pojoClass = pojo.getClass();

    for( Method getter: pojoClass.getMethods() ) {
      String fieldName = getter.getName();
      if( getter.getReturnType() != Void.class ) {
        if( getter.getParameterTypes().length <= 0 ) {
          if( !fieldName.equals( "toString" ) && !fieldName.equals( "hashCode" ) ) {
            // An annotated method gets its own adapter; all others share the single default
            // adapter made for this call.
            ValueAdapter currentAdapter = getValueAdapter(getter, valueAdapter);
            Byte fieldType = null;
            // A RuntimeException from getType marks the return type as unsupported, and the method
            // is skipped instead of failing the whole copy.
            try {
              fieldType = currentAdapter.getType( getter.getReturnType() );
              if (fieldType == null) {
                // Unsupported type
                continue; 
              }
            } catch(RuntimeException ex) {
              continue;
            }
            
            // Creating field name
            if( fieldName.startsWith( "is" ) && J.notEmpty( J.after( fieldName, "is" ) ) ) {
              fieldName = J.after( fieldName, "is" );
            }
            if( fieldName.startsWith( "get" ) && J.notEmpty( J.after( fieldName, "get" ) ) ) {
              fieldName = J.after( fieldName, "get" );
            }
            if( fieldName.startsWith( "has" ) && J.notEmpty( J.after( fieldName, "has" ) ) ) {
              fieldName = J.after( fieldName, "has" );
            }
            
            if( !document.has( fieldName ) ) {
              if (addFields) {
                document.addValue(fieldName, fieldType.byteValue());
              } else {
                continue;
              }
            }
            
            Object object = null;
            try {
              // A failing getter is logged and the field is still written, with a null object.
              object = getter.invoke( pojo );
            } catch( Exception ex ) {
              BsmLogger.logger.fatal( "Error invoking getter '" + getter.getName() + "' on object '" + pojo + "'" );
            }
  
            byte targetType = document.getType( fieldName );
            Value value = new Value( targetType );
            
            // 7 = collection type
            if( targetType == Value.COLLECTION ) {
              if( object != null ) {
                ValueList valueList = value.collectionValue();
                if( object instanceof Collection ) {
                  for( Object entry: ( Collection ) object ) {
                    valueList.add( new Value( currentAdapter.valueOf( entry, currentAdapter.getType( entry.getClass() ) ) ) );  
                  }
                }
                else {
                  valueList.add( new Value( currentAdapter.valueOf( object, currentAdapter.getType( object.getClass() ) ) ) );
                }
              }
            }
            else {
              value = currentAdapter.valueOf( object, targetType );
            }
            
            document.set( fieldName, value );            
          }
        }
      }
    }
  }


  public static void fromDocument( Document document, Object pojo ) {

    ValueAdapter valueAdapter = new DefaultValueAdapter();
    Class<?> pojoClass = ( Class<?> ) pojo.getClass();

    // Every public method is tried, setters included; only names that match a document field after
    // stripping get, then is, are copied. The has prefix is not stripped here.
    for( Method getter: pojoClass.getMethods() ) {

      String fieldName = getter.getName();
      if (fieldName.startsWith("get"))
        fieldName = J.after(fieldName, "get");
      if (fieldName.startsWith("is"))
        fieldName = J.after(fieldName, "is");

      if (document.has(fieldName)) {
        Value value = document.getValue(fieldName);
        ValueAdapter currentAdapter = getValueAdapter(getter, valueAdapter);
        // If a matched field has no setter of the getter's type, setValueInPojo throws, and that
        // stops the rest of the copy.
        setValueInPojo(fieldName, value, pojo, pojoClass, getter, currentAdapter);
      }

    }
  }

  /**
   * Returns the annotated adapter when one can be built. If instantiation fails, the error is
   * logged and the default is returned, so conversion continues with the default adapter.
   */
  private static ValueAdapter getValueAdapter( Method getter, ValueAdapter defaultAdapter ) {

    ValueAdapter valueAdapter = defaultAdapter;
    PersistentField persistentField = getter.getAnnotation( PersistentField.class );
    if (persistentField != null) {
      Class<? extends ValueAdapter> adapterClass = persistentField.valueAdapter();
      if (adapterClass != null) {
        try {
          valueAdapter = adapterClass.newInstance();
        }
        catch( Exception ex ) {
          BsmLogger.logger.fatal( "Cannot instantiate: " + persistentField.valueAdapter(), ex );
        }
      }
    }

    return valueAdapter;
  }
  
  
  
  public static void setValueInPojo( String fieldName, Value value, Object pojo ) {

    ValueAdapter valueAdapter = new DefaultValueAdapter();
    Class<?> pojoClass = ( Class<?> ) pojo.getClass();
    
    Method getter = getGetter( fieldName, pojoClass );
    if( getter == null ) {
      throw new RuntimeException( "Need method get/has/is" + fieldName + "() to derive type" );
    }

    setValueInPojo( fieldName, value, pojo, pojoClass, getter, valueAdapter );

  }
  
  
  public static Method getGetter( String fieldName, Object pojo ) {

    return getGetter( fieldName, pojo.getClass() );
    
  }
  

  /**
   * fieldName is used as given, so "Name" finds getName, isName or hasName, tried in that order;
   * null means none exists.
   */
  public static Method getGetter( String fieldName, Class<?> pojoClass ) {
    
    Method getter = null;
    
    try {
      getter = pojoClass.getMethod( "get" + fieldName, new Class[] {} );
    }
    catch( NoSuchMethodException ex ) {
    }

    if( getter == null ) {
      try {
        getter = pojoClass.getMethod( "is" + fieldName, new Class[] {} );
      }
      catch( NoSuchMethodException ex ) {
        if( getter == null ) {
          try {
            getter = pojoClass.getMethod( "has" + fieldName, new Class[] {} );
          }
          catch( NoSuchMethodException ex2 ) {
          }
        }
      }
    }
    
    return getter;
    
  }


  /**
   * A null value cannot be unboxed into a primitive, so boolean gets false and other primitives
   * get 0 of their own type.
   */
  static Object nullPrimitive( Class<?> type ) {
    if (type == boolean.class) {
      return false;
    } else if (type == short.class) {
      return (short) 0;
    } else if (type == byte.class) {
      return (byte) 0;
    } else if (type == char.class) {
      return (char) 0;
    } else {
      // This branch returns an Integer 0; Method.invoke widens it for long, float and double
      // parameters.
      return 0;
    }
  }


  public static void setValueInPojo( String fieldName, Value value, Object pojo, Class<?> pojoClass, Method getter, ValueAdapter valueAdapter ) {

    
    // The setter is "set" plus fieldName unchanged, so fieldName must already carry the setter's
    // capitalisation.
    String setterName = "set" + fieldName;
    
    try {
      Method setter = pojoClass.getMethod( setterName, new Class[] { getter.getReturnType() } );
      
      Object[] args = new Object[1]; 
      
      // Every collection entry is converted to String, whatever the collection's element type.
      if( ClassUtils.isAssignable( Collection.class, getter.getReturnType() ) ) {
        List<Object> result = new ArrayList<Object>();
        for( Value entryValue: value.collectionValue() ) {
          result.add( valueAdapter.objectOf( entryValue, String.class ) );
        }
        args[0] = result;
      }
      else {
        Object object = null;
        Class<?> returnType = getter.getReturnType();
        if (value.isNull() && returnType.isPrimitive()) {
          object = nullPrimitive(returnType);
        } else {
          object = valueAdapter.objectOf( value, getter.getReturnType() );  
        }
        args[0] = object;
      }
      
      setter.invoke( pojo, args );
      
    }
    catch( Exception ex ) {
      throw new RuntimeException( "Cannot call setter '" + setterName + "' in class '" + pojoClass.getName() + "', Reason: " + ex.getMessage(), ex );
    }

  }

}
