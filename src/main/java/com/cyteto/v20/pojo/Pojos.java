/*
 * Copies values between plain objects and Document values or JSON, using reflection. Every path
 * starts from a map of exposed value name to Field, which getFields builds from the FieldName,
 * Exclude and FieldOrder annotations and caches under the class and format. A format picks other
 * names for the same fields. pojo2document and createJson read members through getMemberValue,
 * which also serves Map instances by key. document2pojo and readJson write fields back, and
 * readJson recurses into nested objects, maps and collections.
 */
package com.cyteto.v20.pojo;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.JsonUtils;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class Pojos {
  
  
  
  /**
   * Pairs a class with a format, so that each format of one class has its own cached field map.
   */
  static class CacheKey
        extends SimpleCompoundKey  {

    private static final long serialVersionUID = 1L;

    public CacheKey(
        Class<?> type,
        String format) {
      super(
          type,
          format);
    }

  }


  /**
   * The cached maps are only read. getFields(Object) copies them before merging superclass fields,
   * and a missing entry is simply rebuilt in getFields(Class).
   */
  private static MemorySensitiveCache<CacheKey,Map<String,Field>> cache =
                      new MemorySensitiveCache<>();

  
  /**
   * Converts each exposed member, and for Map pojos each key, to a Value and writes it into
   * document.
   */
  public static void pojo2document(
      final Object pojo,
      Document document,
      String format )
        throws
        SecurityException,
        IllegalArgumentException,
        IllegalAccessException, UnsupportedValueTypeException,
        InvocationTargetException
  {
    for ( String fieldName : getFieldNames( pojo, format  )) {
      Value value = getValue( pojo, fieldName, format );
      // New names are added and existing ones replaced, so document entries the pojo does not
      // expose are left as they were.
      if ( !document.has(fieldName))
        document.addValue( fieldName, value );
      else document.set( fieldName, value );
    }
  }

  
  /**
   * Convert <strong>document</strong> to an existing <strong>pojo</strong>, changing its attributes.
   * @param document source
   * @param pojo destination
   * @throws SecurityException
   * @throws IllegalArgumentException
   * @throws UnsupportedValueTypeException
   * @throws IllegalAccessException
   * @throws InvocationTargetException 
   */
  public static void document2pojo(
      final Document document,
      Object pojo,
      String format )
        throws 
        SecurityException,
        IllegalArgumentException,
        UnsupportedValueTypeException, 
        IllegalAccessException, InvocationTargetException
  {
    for ( String fieldName : getFieldNames( pojo, format  )) {
      String documentFieldName = fieldName;
      boolean hasField = document.has( documentFieldName );
      // When the exact name is missing, a second lookup uses J.capital of the name. The pojo field
      // is still addressed by its original name.
      if ( !hasField ) {
        documentFieldName = J.capital( documentFieldName );
        hasField = document.has(documentFieldName);
      }
      // For Map pojos getFieldNames also lists map keys, so this check limits writes to reflected
      // fields and skips keys with no field.
      if ( hasField && getFields( pojo, format ).containsKey( fieldName ) ) {
        Value value = document.get( documentFieldName );
        setMemberValue( pojo, fieldName, value, format );
      }
    }
  }  
  
  
  /**
   * fieldName must be an exposed name, since an unknown name leaves field null. The Value is
   * converted to the field's declared type, and assignment relies on the trySetAccessible call
   * made when the cached map was built.
   */
  public static void setMemberValue(
      Object pojo,
      String fieldName,
      Value value,
      String format)
        throws
        UnsupportedValueTypeException, 
        IllegalArgumentException, 
        IllegalAccessException {
    Field field = getFields( pojo, format ).get( fieldName );
    Object valueObject = ValueUtils.toObject( value, field.getType(), true );
    field.set( pojo, valueObject );
  }

  
  /**
   * Returns value of pojo.fieldName as Value
   * @param pojo bean instance
   * @param fieldName name of member field of <strong>pojo</strong>
   * @return value of member, converted to value
   * @throws SecurityException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws UnsupportedValueTypeException
   * @throws InvocationTargetException 
   */
  public static Value getValue(
      Object pojo,
      String fieldName,
      String format)
        throws
        SecurityException, 
        IllegalArgumentException, 
        IllegalAccessException,
        UnsupportedValueTypeException, InvocationTargetException {

    Object member = getMemberValue( pojo, fieldName, format );
    return createValue( member );
  }

  
  /**
   * returns pojo.fieldName, respectively pojo.get(fieldName) in case of maps.
   * @param pojo object or map, from which a member field is requested
   * @param fieldName field name
   * @return value of field
   * @throws IllegalArgumentException 
   * @throws IllegalAccessException 
   * @throws InvocationTargetException 
   */
  public static Object getMemberValue(Object pojo, String fieldName, String format)
              throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

    // For maps an exact key wins, then a key whose string form matches, so an Integer key 5 is
    // found by "5". If neither exists, lookup falls through to the reflected fields of the map's
    // own class.
    if ( pojo instanceof Map ) {
      if ( ((Map<?,?>)pojo).containsKey( fieldName ) ) {
        return ((Map<?,?>)pojo).get(fieldName);
      }
      else {
        StringKeyedMap<?> helper = new StringKeyedMap<>( (Map<?,?>)pojo );
        if ( helper.containsKey(fieldName)) {
          return helper.get(fieldName);
        }
      }
    }

    Field field = getFields( pojo, format ).get( fieldName );
    Object value = null;
    if ( field != null ) {
      // Needed to read non-public declared fields exposed through FieldName.
      field.setAccessible( true );
      value = field.get( pojo );
      // SubmitNulls turns a null into JSONObject.NULL, which createJson writes as an explicit null
      // instead of skipping the name.
      if ( ( value == null ) && ( field.getAnnotation( SubmitNulls.class ) != null )) {
        value = JSONObject.NULL;
      }
      return value;
    }
    
    // Unknown names give null, the same result as a null field without SubmitNulls.
    return null;
  }
  
  
  /**
   * Superclass fields are added only with InheritFields, and only from the direct superclass.
   * putAll lets a superclass entry replace a subclass entry with the same exposed name.
   */
  private static Map<String,Field> getFields( Object pojo, String format ) {
    Map<String,Field> fields = new LinkedHashMap<>();
    fields.putAll( getFields( pojo.getClass(), format ));
    
    if ( pojo.getClass().getAnnotation( InheritFields.class) != null) {
      fields.putAll( getFields( pojo.getClass().getSuperclass(), format ));
    }
    
    return fields;
  }
  
  
  /**
   * Builds the map in two passes. getFields() covers public fields, including inherited ones, and
   * unannotated fields are accepted. getDeclaredFields() covers all fields of this class, but only
   * those with FieldName. FieldOrder fields come first, by order value, then the others in
   * discovery order. For example, public a with FieldOrder 2, b unannotated and c with FieldOrder
   * 1 give c, a, b.
   */
  private static Map<String,Field> getFields( Class<?> pojoClass, String format ) {
    CacheKey cacheKey = new CacheKey( pojoClass, format );
    Map<String,Field> fields = cache.get( cacheKey );
    
    if ( fields == null ) {
      
      // Keeps each field with its exposed name until the final ordering is known.
      class FieldData {
        Field field;
        String valueName;
        public FieldData(
            Field field,
            String valueName ) {
          this.field = field;
          this.valueName = valueName;  
        }
      }
      
      SortedMap<SimpleCompoundComparable,FieldData> sorted = new TreeMap<>();
      List<FieldData> unsorted = new ArrayList<>();

      for ( Field field : pojoClass.getFields() ) {
        // The outcome is ignored: a field that stays inaccessible only fails later, when it is
        // read or set.
        field.trySetAccessible();
        String valueName = getValueName( field, format, true );
        if ( valueName != null ) {
          FieldData fieldData = new FieldData( field, valueName );
          FieldOrder fieldOrder = field.getAnnotation( FieldOrder.class );
          if ( fieldOrder != null ) {
            // sorted.size() breaks ties, so two fields with order 1 get keys (1,0) and (1,1) and
            // neither replaces the other in the TreeMap.
            SimpleCompoundComparable sortKey = new SimpleCompoundComparable(
                                        fieldOrder.value(),
                                        sorted.size());
                                
            sorted.put( sortKey, fieldData );
          }
          else {
            unsorted.add( fieldData );
          }
        }
      }
      
      // A public field with FieldName is found by both passes. It is put twice under the same
      // name, so the map keeps one entry at its first position.
      for ( Field field : pojoClass.getDeclaredFields() ) {
        field.trySetAccessible();
        String valueName = getValueName( field, format, false );
        if ( valueName != null ) {
          FieldData fieldData = new FieldData( field, valueName );
          FieldOrder fieldOrder = field.getAnnotation( FieldOrder.class );
          if ( fieldOrder != null ) {
            SimpleCompoundComparable sortKey = new SimpleCompoundComparable(
                                        fieldOrder.value(),
                                        sorted.size());
                                
            sorted.put( sortKey, fieldData );
          }
          else {
            unsorted.add( fieldData );
          }
        }
      }
      
      fields = new LinkedHashMap<>();

      for ( FieldData fieldData : sorted.values() ) {
        fields.put( fieldData.valueName, fieldData.field);
      }
      for ( FieldData fieldData : unsorted ) {
        fields.put( fieldData.valueName, fieldData.field);
      }
      
      cache.put( cacheKey, fields);
      
    }
    
    return fields;
  }


  public static Value createValue(Object member)
        throws UnsupportedValueTypeException {
    return ValueUtils.fromObject( member );
  }
  
  
  /**
   * Reflected names come first, then map keys as strings. The LinkedHashSet drops a key equal to a
   * field name, keeping the first position.
   */
  public static Collection<String> getFieldNames(
      Object pojo,
      String format) {
    
    Set<String> fieldNames = new LinkedHashSet<>();
    fieldNames.addAll( getFields( pojo, format ).keySet());
    
    if ( pojo instanceof Map ) {
      for ( Object key : ((Map<?,?>)pojo).keySet()) {
        fieldNames.add( ""+key ); // accept also non-string keys
      }
    }

    return fieldNames;

  }

  
  private static String getValueName(
      Field field,
      String format,
      boolean includeFieldsWithoutAnnotation) {
    
    // Names containing '$' are never exposed.
    if ( field.getName().indexOf( "$" ) != -1 ) return null;
    
    Exclude excludeAnnotation = field.getAnnotation( Exclude.class );
    if ( excludeAnnotation == null ) {
      FieldName fieldNameAnnotation = field.getAnnotation( FieldName.class );
      // Entries that contain a colon are split by J.beforeFirst and J.afterFirst into a format and
      // a name, and apply when they equal the requested format. A plain entry is compared with a
      // null format and also becomes the default. For example, with FieldName {"id", "xml:ID"} and
      // format "xml", the second entry returns "ID"; when no entry matches, "id" is returned.
      if ( fieldNameAnnotation != null ) {
        String defaultName = null;
        String[] fieldNames = fieldNameAnnotation.value();
        for ( String fieldName : fieldNames ) {
          String currentFormat = null;
          if ( fieldName.indexOf( ':' ) != -1 ) {
            currentFormat = J.beforeFirst(fieldName, ":");
            fieldName = J.afterFirst(fieldName, ":");
          }
          else {
            defaultName = fieldName;
          }
          if ( StringUtils.equal( format, currentFormat, true, true, false)) {
            return fieldName;
          }
        }
        // If every entry carries a format and none matches, the Java field name is used.
        return defaultName != null ? defaultName : field.getName();
      }
      else {
        if ( includeFieldsWithoutAnnotation ) {
          return field.getName();
        }
      }
    }
    
    return null;
  }
  
  
  public static JSONEntity createJson( Object pojo ) {
    return createJson( pojo, null );
  }
  
  
  /**
   * JSONEntity instances are returned unchanged and CanCreateJSON objects build their own JSON.
   * Otherwise each exposed member becomes a JSONObject entry, with plain nulls omitted.
   */
  public static JSONEntity createJson(
      Object pojo,
      String format) {
    
    if ( pojo instanceof JSONEntity ) {
      return (JSONEntity)pojo;
    }
    
    if ( pojo instanceof CanCreateJSON ) {
      return ((CanCreateJSON)pojo).createJSON();
    }

    JSONObject json = new JSONObject();
    
    
    for ( String fieldName : getFieldNames( pojo, format )) { 
        
      try {
        
        Object member = getMemberValue( pojo, fieldName, format );
        if ( member == JSONObject.NULL ) {
          json.put(fieldName, member);
        }
        else if ( member != null ) {

          // Types that ValueUtils can convert go through a Value. Its
          // UnsupportedValueTypeException selects the recursive branch for collections and other
          // objects, and a Map member lands in the object branch, keyed by its entries.
          try {
            Value value = createValue( member );
            json.put( fieldName, JSONMaker.value2json( value ));
          } catch (UnsupportedValueTypeException e) {
            // not a basic type member, but maybe a collections
            if ( member instanceof Collection ) {
              // The cast selects the Iterable overload, so the member becomes a JSONArray.
              JSONEntity array = createJson( (Collection<?>) member, format );
              json.put( fieldName, array );
            }
            else {
              JSONEntity memberJson = createJson( member, format );
              json.put( fieldName, memberJson);
            }  
          }
        }
      } catch (SecurityException e) {
        // The checked reflection and JSON exceptions are rethrown unchecked, so the public
        // createJson methods declare none of them.
        throw new RuntimeException(e);
      } catch (IllegalArgumentException e) {
        throw new RuntimeException(e);
      } catch (JSONException e) {
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
      catch (InvocationTargetException e) {
        throw new RuntimeException(e);
      }
    }
    
    return json;
  }  
  
  
  public static JSONEntity createJson(
      Iterable<?> pojos ) {
    return createJson( pojos, null );
  }
  
  
  /**
   * Elements that JsonUtils counts as basic are stored as they are; every other element is
   * converted with the same format.
   */
  public static JSONEntity createJson(
      Iterable<?> pojos,
      String format ) {
    if ( pojos instanceof CanCreateJSON ) {
      return ((CanCreateJSON)pojos).createJSON();
    }
    else {
      JSONArray array = new JSONArray();
      for ( Object pojo : pojos ) {
        if ( JsonUtils.isBasicType( pojo )) {
          array.put( pojo );
        }
        else {
          array.put( createJson( pojo, format ));
        }        
      }
      return array;
    }
  }
  
  
  /**
   * Only exposed fields whose name is present in json are touched; others keep their values.
   */
  public static void readJson(
      JSONObject json,
      Object pojo,
      String format)
        throws JSONException,
        SecurityException,
        NoSuchFieldException,
        IllegalArgumentException,
        IllegalAccessException,
        InstantiationException, InvocationTargetException, UnsupportedValueTypeException {
    
    for ( Map.Entry<String,Field> entry : getFields( pojo, format ).entrySet()) {
      String fieldName = entry.getKey();
      if ( json.has( fieldName )) {
        Field field = entry.getValue();
        Object fieldValue = json.get( fieldName );
        
        // A null CanParseJSON member is first created through its no-argument constructor, then
        // fills itself from the raw JSON value.
        if ( CanParseJSON.class.isAssignableFrom( field.getType() )) {
          // field class implements CanParseJSON. Its loadFromJSON() is invoked directly on the field
          Object memberValue = getMemberValue( pojo, fieldName, format );
          if ( memberValue == null ) {
            memberValue = field.getType().newInstance();
            field.set( pojo, memberValue);
          }
            
          ((CanParseJSON)memberValue).loadFromJSON( 
            json.get(fieldName));
          
        }
        else if ( Map.class.isAssignableFrom( field.getType() ) && 
                  ( field.getGenericType() != null ) && 
                  ( field.getGenericType() instanceof ParameterizedType )) {
          // The second type argument must be a plain class, so Map<String,Item> gives Item. The
          // map field must already hold an instance, since it is cleared and refilled rather than
          // replaced.
          Class<?> valueType = (Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[1];
          Map<?,?> map = (Map<?, ?>) field.get(pojo);
          map.clear();
          readJsonObjectIntoMap(
              (JSONObject)fieldValue,
              map,
              valueType,
              format
              );
        }
        else if ( Collection.class.isAssignableFrom( field.getType() ) && 
            ( field.getGenericType() != null ) && 
            ( field.getGenericType() instanceof ParameterizedType )) {
          // Same as for maps, using the first type argument: Collection<Item> gives Item.
          Class<?> valueType = (Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];
          Collection<?> collection = (Collection<?>) field.get(pojo);
          collection.clear();
          readJsonArrayIntoCollection((JSONArray)fieldValue, collection, valueType, format);
        }
        else {
          // field type doesn't implement CanParseJSON
          if ( fieldValue instanceof JSONObject ) {
            // A nested object is read into the member object the field already holds, so that
            // member must not be null.
            readJson( (JSONObject)fieldValue, field.get( pojo ), format );
          }
          else {
            // Other values are assigned as they come, so their JSON type must fit the field. A
            // JSON string into an int field makes Field.set throw IllegalArgumentException.
            if ( fieldValue == JSONObject.NULL ) fieldValue = null;
            field.set( pojo, fieldValue );
          }
        }
      }
    }
    
  }
  
  
  /**
   * Only entries whose value is a JSONObject are added, each read into a new valueType instance;
   * all other entries are skipped.
   */
  static public void readJsonObjectIntoMap(
      JSONObject json,
      Map map,
      Class<?> valueType,
      String format )
    throws JSONException, InstantiationException, IllegalAccessException, SecurityException, IllegalArgumentException, NoSuchFieldException, InvocationTargetException, UnsupportedValueTypeException {
    for ( String field : J.iterable( JSONObject.getNames( json ))) {
      Object object = json.get( field );
      if ( object instanceof JSONObject ) {
        Object pojo = valueType.newInstance();
        readJson((JSONObject)object, pojo, format );
        map.put( field, pojo);
      }
    }
  }
  
  
  /**
   * JSONObject elements become new valueType instances. Every other element, including
   * JSONObject.NULL and nested arrays, is added unchanged.
   */
  static public void readJsonArrayIntoCollection(
      JSONArray json,
      Collection collection,
      Class<?> valueType,
      String format)
        throws JSONException, InstantiationException, IllegalAccessException, SecurityException, IllegalArgumentException, NoSuchFieldException, InvocationTargetException, UnsupportedValueTypeException {
    for ( int i=0; i < json.length(); i++ ) {
      Object object = json.get(i);
      if ( object instanceof JSONObject) {
        Object pojo = valueType.newInstance();
        readJson((JSONObject)object, pojo, format );
        collection.add( pojo );
      }
      else {
        collection.add( object );
      }
        
    }
  }
  


}
