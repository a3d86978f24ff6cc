/*
 * Copies values both ways between a Document and an object whose class carries @PersistentObject,
 * using reflection over the class's public methods. fromPojo treats each method annotated with
 * @PersistentField as a getter. It calls the method, converts the result with the field's
 * ValueAdapter and stores it in the document, adding the field first if the document lacks it.
 * fromDocument walks the same annotated methods, skips read-only ones, and passes each document
 * value back through the adapter into the matching set method. If the class lacks
 * @PersistentObject, both methods return without touching anything.
 */
package com.cyteto.v20.document.pojo;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;

public class PojoDocument {

  /**
   * Maps Java classes to Value type codes. Primitive and boxed forms share a code, and byte,
   * short, int and long all map to INTEGER.
   */
  private static Map<Class,Byte> typeMap = new HashMap<Class, Byte>();
  static {
    typeMap.put( String.class, Value.STRING );
    typeMap.put( boolean.class, Value.BOOLEAN );
    typeMap.put( Boolean.class, Value.BOOLEAN );
    typeMap.put( int.class, Value.INTEGER );
    typeMap.put( Integer.class, Value.INTEGER );
    typeMap.put( long.class, Value.INTEGER );
    typeMap.put( Long.class, Value.INTEGER );
    typeMap.put( short.class, Value.INTEGER );
    typeMap.put( Short.class, Value.INTEGER );
    typeMap.put( byte.class, Value.INTEGER );
    typeMap.put( Byte.class, Value.INTEGER );
    typeMap.put( float.class, Value.FLOAT );
    typeMap.put( Float.class, Value.FLOAT );
    typeMap.put( double.class, Value.FLOAT );
    typeMap.put( Double.class, Value.FLOAT );
    typeMap.put( Collection.class, Value.COLLECTION );
    typeMap.put( List.class, Value.COLLECTION );
    typeMap.put( Set.class, Value.COLLECTION );
  }
  
  /**
   * The pojo must be non-null because its class is read first. Fields the document already holds
   * keep their existing type.
   */
  public static void fromPojo( Object pojo, Document document ) {

    Class pojoClass = pojo.getClass();
    PersistentObject persistentObject = ( PersistentObject ) pojoClass.getAnnotation( PersistentObject.class );

    if( persistentObject != null ) {
      
      // getMethods includes inherited public methods in no defined order, so fields missing from
      // the document are added in that order.
      for( Method getter: pojoClass.getMethods() ) {
        PersistentField persistentField = getter.getAnnotation( PersistentField.class );
        if( persistentField != null ) {
          String fieldName = persistentField.name();
          // An empty name in the annotation means the field name comes from the method name, via
          // fieldName().
          if( StringUtils.isEmpty( fieldName ) ) {
            fieldName = fieldName( getter.getName() );
          }
          
          ValueAdapter valueAdapter = null;
          try {
            // A fresh adapter is created for each annotated method on each call, so the adapter
            // class needs an accessible no-argument constructor; if it has none, the whole copy
            // stops.
            valueAdapter = persistentField.valueAdapter().newInstance();
          } catch( Exception ex ) {
            throw new RuntimeException( "Cannot instantiate value adapter for field '" + fieldName + "'" );
          }
          
          if( !document.has( fieldName ) ) {
            byte type = persistentField.type();
            // A type of -1 means the annotation gives none, so it is derived from the adapter and
            // the getter's return type.
            if( type == -1 ) {
              type = getType( valueAdapter, getter.getReturnType() );
            }
            document.addValue( fieldName, type );
          }

          // Invoking getter and retrieving value
          Object object;
          try {
            object = getter.invoke( pojo );
          } catch( Exception ex ) {
            throw new RuntimeException( "Error invoking getter '" + getter.getName() + "' on object '" + pojo + "'" );
          }

          // The type is read back from the document, so for a field that already existed it
          // overrides both the annotation and the derived type.
          byte targetType = document.getType( fieldName );
          Value value = new Value( targetType );
          
          // 7 = collection type
          if( targetType == Value.COLLECTION ) {
            // A null getter result leaves the collection value empty rather than null.
            if( object != null ) {
              ValueList valueList = value.collectionValue();
              if( object instanceof Collection ) {
                for( Object entry: ( Collection ) object ) {
                  // The adapter types each entry by that entry's own runtime class, so entries of
                  // one collection can end up with different types.
                  valueList.add( new Value( valueAdapter.valueOf( entry, valueAdapter.getType( entry.getClass() ) ) ) );  
                }
              }
              else {
                // A non-collection object stored in a collection field becomes a one-element list.
                valueList.add( new Value( valueAdapter.valueOf( object, valueAdapter.getType( object.getClass() ) ) ) );
              }
            }
          }
          else {
            value = valueAdapter.valueOf( object, targetType );
          }
          
          document.set( fieldName, value );
        }
      }
    }
  }


  /**
   * A getter whose return type passes the Collection check gets COLLECTION at once; the adapter's
   * getType is used only for other return types.
   */
  private static byte getType( ValueAdapter valueAdapter, Class returnType ) {
    
    if( ClassUtils.isAssignable( Collection.class, returnType ) ) {
      return Value.COLLECTION;
    }
    else {
      return valueAdapter.getType( returnType );
    }

  }


  public static void fromDocument( Document document, Object pojo ) {

    Class pojoClass = ( Class ) pojo.getClass();
    PersistentObject persistentObject = ( PersistentObject ) pojoClass.getAnnotation( PersistentObject.class );

    if( persistentObject != null ) {
      
      for( Method getter: pojoClass.getMethods() ) {
        PersistentField persistentField = getter.getAnnotation( PersistentField.class );
        
        // Read-only fields are written by fromPojo but never restored here.
        if( persistentField != null && !persistentField.readonly() ) {
          
          String fieldName = persistentField.name();
          if( StringUtils.isEmpty( fieldName ) ) {
            fieldName = fieldName( getter.getName() );
          }
          // Fields absent from the document leave the object's property unchanged.
          if( document.has( fieldName ) ) {
            Value value = document.getValue( fieldName );
            // The setter is "set" plus the field name with its first character upper-cased, and
            // must take exactly the getter's return type.
            String setterName = "set" + Character.toUpperCase( fieldName.charAt( 0 ) ) + fieldName.substring( 1 );
            
            try {
              // getMethod needs an exact parameter match, so a getter returning List needs
              // setX(List); a setX(ArrayList) is not found and the copy fails.
              Method setter = pojoClass.getMethod( setterName, new Class[] { getter.getReturnType() } );
              Object[] args = new Object[1]; 
              
              ValueAdapter valueAdapter = ( ValueAdapter ) persistentField.valueAdapter().newInstance();
              
              // Collection values are rebuilt as an ArrayList, and each entry is converted to the
              // annotation's entryType, not to the declared element type.
              if( ClassUtils.isAssignable( Collection.class, getter.getReturnType() ) ) {
                List result = new ArrayList();
                for( Value entryValue: value.collectionValue() ) {
                  result.add( valueAdapter.objectOf( entryValue, persistentField.entryType() ) );
                }
                args[0] = result;
              }
              else if( value.isNull() && getter.getReturnType().isPrimitive() ) {
                args[0] = PojoUtils.nullPrimitive( getter.getReturnType() );
              }
              else {
                args[0] = valueAdapter.objectOf( value, getter.getReturnType() );  
              }
              
              setter.invoke( pojo, args );
              
            }
            catch( Exception ex ) {
              // Any failure, from a missing setter to a bad conversion, ends up here with the
              // original exception kept as the cause.
              throw new RuntimeException( "Cannot call setter '" + setterName + "' in class '" + pojoClass.getName() + "', Reason: " + ex.getMessage(), ex );
            }
          }
        }
      }
    }
  }


  /**
   * The prefix is checked in the order get, is, set, and only one is removed. The first remaining
   * character is then upper-cased; a one-character name is upper-cased whole, which gives the same
   * result.
   */
  private static String fieldName( String fieldName ) {
    fieldName = fieldName.trim();
    if( fieldName.startsWith( "get" ) ) {
      fieldName = StringUtils.after( fieldName, "get" );
    }
    else if( fieldName.startsWith( "is" ) ) {
      fieldName = StringUtils.after( fieldName, "is" );
    }
    else if( fieldName.startsWith( "set" ) ) {
      fieldName = StringUtils.after( fieldName, "set" );
    }
    if( fieldName.length() == 1 ) {
      fieldName = fieldName.toUpperCase();
    }
    else {
      fieldName = Character.toUpperCase( fieldName.charAt( 0 ) ) + fieldName.substring( 1 ); 
    }
    return fieldName;
  }
  
}
