/*
 * Holds the outcome of a REST call: a status code, short and long messages, an optionally capped
 * list of entries with a running total, localized values and, for MetaReply instances, field
 * metadata. Constructors build success, plain-message, copy or exception replies, and add, addAll
 * and setEntity fill the entry list. createJSON and createXml serialize the same state into JSON
 * or a DOM element, and createXsd describes that XML shape, deriving the entry type from
 * entryClass by bean introspection.
 */
package com.cyteto.bsm.api.rest;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.impl.BsmExceptions;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.CanCreateXML;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.rest.restlet.JsonRepresentation;
import com.cyteto.v20.rest.restlet.XmlRepresentation;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;
import com.cyteto.v20.util.xml.Xml;
import com.cyteto.v20.util.xml.XmlNode;
import com.cyteto.v20.util.xsd.ComplexKind;
import com.cyteto.v20.util.xsd.ComplexType;
import com.cyteto.v20.util.xsd.SimpleType;
import com.cyteto.v20.util.xsd.Xsd;
import com.cyteto.v20.util.xsd.XsdElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.WrapDynaClass;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The result of a REST call to the BSM API.
 */
public class Reply<T> implements CanCreateJSON, CanCreateXML, Iterable<T> {


  @FieldName( "StatusCode" ) private StatusCode statusCode = StatusCode.OK;
  @FieldName( "Message" ) private String message;
  /**
   * Detail text; for exception replies this is the stack trace or an empty string, depending on
   * the bsm.rest.stackTraces property.
   */
  private String longMessage;

  /**
   * Holds only the entries kept under maxEntryCount; totalEntryCount also counts the ones add
   * dropped.
   */
  private List<T> list = new ArrayList<>();


  /**
   * Names the schema location in createXml and is introspected by createXsd to build EntryType;
   * null for replies built from a status or an exception.
   */
  private Class<?> entryClass;
  /**
   * Base for the schema location written by createXml; no location is written while this is null.
   */
  private String schemaBaseUrl;

  /**
   * The total number of entries, including the returned entries. Can be
   * larger than the number of entries in list.
   */
  private int totalEntryCount = 0;

  /**
   * Maximum number of entries
   */
  private int maxEntryCount = -1;


  /**
   * Starts as an OK reply without messages; a null limit becomes -1, which add treats as no limit.
   */
  public Reply( Class<?> entryClass, Integer maxEntryCount )
  {
    this( StatusCode.OK, null, null );
    this.entryClass = entryClass;
    this.maxEntryCount = ( maxEntryCount == null ? -1 : maxEntryCount );
  }


  public Reply( StatusCode statusCode, String message )
  {
    this( statusCode, message, null );
  }


  public Reply( StatusCode statusCode, String message, String longMessage )
  {
    this.statusCode = statusCode;
    this.message = message;
    this.longMessage = longMessage;
  }


  /**
   * Copies status, messages, entries, total and entry class into a new list, so adding to the copy
   * leaves the original's list untouched; maxEntryCount keeps its default -1, and schema URL,
   * localized values and metadata are not carried over.
   */
  public Reply( Reply<?> original )
  {
    this( original.statusCode, original.message, original.longMessage );
    // The cast assumes the original holds entries of type T; a mismatch only shows when an entry
    // is read as T.
    list = new ArrayList<T>( (List<T>) original.list );
    totalEntryCount = original.totalEntryCount;
    entryClass = original.entryClass;
  }


  /**
   * Picks the status from the type of the root cause: JSON_ERROR for a JSONException, XML_ERROR
   * for a SAXException, SYSTEM_ERROR otherwise. The entry list stays empty and entryClass null.
   */
  public Reply( Exception ex, Translator translator )
  {
    Throwable rootCause = ExceptionUtils.getRootCause( ex );
    if ( rootCause instanceof JSONException ) {
      statusCode = StatusCode.JSON_ERROR;
    }
    else if ( rootCause instanceof SAXException ) {
      statusCode = StatusCode.XML_ERROR;
    }
    else {
      statusCode = StatusCode.SYSTEM_ERROR;
    }
    message = getMessage( ex, translator );
    longMessage = getStackTrace( ex );
  }


  /**
   * The translator is used only for BsmExceptions; with a null translator, as in the createXml
   * fallback, or any other exception, the plain exception message is returned, which may be null.
   */
  private static String getMessage( Exception ex, Translator translator ) {
    if ( translator != null && ex instanceof BsmExceptions ) {
      return ( (BsmExceptions) ex ).toString( translator );
    }
    else {
      return ex.getMessage();
    }
  }


  /**
   * When bsm.rest.stackTraces is off (true is passed as its default), the long message is an empty
   * string rather than null, so createJSON still writes a LongMessage key.
   */
  private static String getStackTrace( Exception ex ) {
    if ( BSM.getProperty( "bsm.rest.stackTraces", true ) ) {
      return ExceptionUtils.getStackTrace( ex );
    }
    else {
      return "";
    }
  }


  public StatusCode getStatusCode()
  {
    return statusCode;
  }


  public void setStatusCode( StatusCode statusCode )
  {
    this.statusCode = statusCode;
  }


  public String getMessage()
  {
    return message;
  }


  public void setMessage( String message )
  {
    this.message = message;
  }


  /**
   * These delegate to the status code, so they follow whatever status was set last, including
   * through setStatusCode.
   */
  public boolean isOk()
  {
    return statusCode.isOk();
  }


  public boolean isWarning()
  {
    return statusCode.isWarning();
  }


  public boolean isError()
  {
    return statusCode.isError();
  }


  @Override
  public JSONEntity createJSON()
  {
    // Any failure while building the object is rethrown unchecked, so callers never get a partial
    // result.
    JSONObject json = new JSONObject();
    try {
      json.put( "StatusCode", statusCode.createJSON() );
      json.put( "Message", message );
      if ( longMessage != null ) {
        json.put( "LongMessage", longMessage );
      }
      // The total check lets a reply whose cap kept no entries still report counts: with
      // maxEntryCount 0, three adds write TotalEntryCount 3 and EntryCount 0.
      if ( J.notEmpty( list ) || totalEntryCount > 0 ) {
        json.put( "TotalEntryCount", totalEntryCount );
        json.put( "EntryCount", list.size() );
        json.put( "Entries", JsonRepresentation.createJson( list ) );
      }
      if ( J.notNull( localizedValues ) ) {
        JSONObject localized = new JSONObject();
        json.put( "LocalizedValues", localized );
        for ( Map.Entry<String, String> entry : localizedValues.entrySet() ) {
          localized.put( entry.getKey(), entry.getValue() );
        }
      }
      // Metadata is written only for MetaReply instances; other reply types ignore any metadata
      // set on them.
      if ( this instanceof MetaReply ) {
        JSONObject metaInfo = new JSONObject();
        json.put( "MetaInfo", metaInfo );
        if ( type != null ) {
          metaInfo.put( "Type", type.name() );
        }
        metaInfo.put( "Caption", caption );
        metaInfo.put( "AccessLevel", accessLevel );
        metaInfo.put( "Readable", readable );
        metaInfo.put( "Writeable", writeable );
        metaInfo.put( "Creatable", creatable );
        metaInfo.put( "MaxLength", maxLength );
        if ( J.notEmpty( availableValues ) ) {
          JSONObject values = new JSONObject();
          metaInfo.put( "AvailableValues", values );
          for ( Map.Entry<String, String> entry : availableValues.entrySet() ) {
            values.put( entry.getKey(), entry.getValue() );
          }
        }
        if ( J.notEmpty( fields ) ) {
          JSONArray values = new JSONArray();
          metaInfo.put( "Fields", values );
          for ( String field : fields ) {
            // Each field is put at the current length, which appends it and keeps list order.
            values.put( values.length(), field );
          }
        }
        if ( J.notEmpty( extraFields ) ) {
          JSONArray values = new JSONArray();
          metaInfo.put( "BsmExtraFields", values );
          for ( String field : extraFields ) {
            values.put( values.length(), field );
          }
        }
      }
      return json;
    }
    catch ( Exception ex ) {
      throw new RuntimeException( ex );
    }
  }


  @Override
  public Collection<Element> createXml( Document document )
  {
    try {
      Xml xml = new Xml( document );
      // Children are added as StatusCode, Message, LongMessage, LocalizedValues, MetaInfo, then
      // EntryCount, TotalEntryCount and Entries, the sequence createXsd declares for ReplyType;
      // reordering them would break that match.
      XmlNode reply = xml.create( "Reply" );
      if ( schemaBaseUrl != null ) {
        if ( entryClass != null ) {
          // The entry class name is joined to the base through Html.url; replies without an entry
          // class point at noentity instead.
          reply.setSchemaLocation( Html.url( schemaBaseUrl, entryClass.getName() ) );
        }
        else {
          reply.setSchemaLocation( Html.url( schemaBaseUrl, "noentity" ) );
        }
      }
      reply.addAll( statusCode.createXml( document ) );
      if ( J.notEmpty( message ) ) {
        reply.addSimple( "Message", message );
      }
      if ( J.notEmpty( longMessage ) ) {
        reply.addSimple( "LongMessage", longMessage );
      }

      if ( J.notEmpty( localizedValues ) ) {
        XmlNode localized = reply.add( "LocalizedValues" );
        for ( Map.Entry<String, String> entry : localizedValues.entrySet() ) {
          XmlNode localizedValue = localized.add( "LocalizedValue" );
          // Each value becomes a LocalizedValue element with the key in its Name attribute and the
          // value as text, the shape LocalizedValueType describes; HashMap iteration leaves
          // element order unspecified.
          localizedValue.setAttribute( "Name", entry.getKey() );
          localizedValue.setText( entry.getValue() );
        }
      }

      if ( this instanceof MetaReply ) {
        XmlNode metaInfo = reply.add( "MetaInfo" );
        if ( type != null ) {
          metaInfo.addSimple( "Type", type.name() );
        }
        metaInfo.addSimple( "Caption", caption );
        // Unset (null) metadata is left out of the XML, whereas createJSON puts each of these
        // values regardless.
        if ( readable != null ) {
          metaInfo.addSimple( "Readable", "" + readable );
        }
        if ( writeable != null ) {
          metaInfo.addSimple( "Writeable", "" + writeable );
        }
        if ( creatable != null ) {
          metaInfo.addSimple( "Creatable", "" + creatable );
        }
        if ( accessLevel != null ) {
          metaInfo.addSimple( "AccessLevel", "" + accessLevel );
        }
        if ( maxLength != null ) {
          metaInfo.addSimple( "MaxLength", "" + maxLength );
        }
        // A non-null map writes an AvailableValues element even when it holds no entries.
        if ( availableValues != null ) {
          XmlNode availableValuesNode = metaInfo.add( "AvailableValues" );
          for ( Map.Entry<String, String> entry : availableValues.entrySet() ) {
            XmlNode localizedValue = availableValuesNode.add( "AvailableValue" );
            localizedValue.setAttribute( "Name", entry.getKey() );
            localizedValue.setText( entry.getValue() );
          }
        }
        if ( J.notEmpty( fields ) ) {
          XmlNode fieldsNode = metaInfo.add( "Fields" );
          for ( String field : fields ) {
            XmlNode fieldNode = fieldsNode.add( "Field" );
            fieldNode.setText( field );
          }
        }
        if ( J.notEmpty( extraFields ) ) {
          XmlNode extraFieldsNode = metaInfo.add( "BsmExtraFields" );
          for ( String field : extraFields ) {
            XmlNode fieldNode = extraFieldsNode.add( "Field" );
            fieldNode.setText( field );
          }
        }
      }

      // EntryCount is the stored list size and TotalEntryCount every entry ever added; a cap of 2
      // after five adds gives 2 and 5.
      int total = getTotalEntryCount();
      if ( J.notEmpty( list ) || total > 0 ) {
        reply.addSimple( "EntryCount", "" + list.size() );
        reply.addSimple( "TotalEntryCount", "" + total );
        XmlNode entries = reply.add( "Entries" );
        entries.addAll( XmlRepresentation.createXml( xml, list ) );
      }

      return Collections.singleton( reply.getElement() );

    }
    catch ( Exception ex ) {
      // On failure, serializes an exception reply into the same document instead, with no
      // translator and status from the root cause; if that fails too, the first exception is
      // rethrown unchecked.
      try {
        return new Reply<T>( ex, null ).createXml( document );
      }
      catch ( Exception ex1 ) {
        throw new RuntimeException( ex );
      }
    }
  }


  public static <T> Reply<T> ok( String message )
  {
    return new Reply<T>( StatusCode.OK, message );
  }


  public static <T> Reply<T> unsupported()
  {
    return new Reply<T>( StatusCode.UNSUPPORTED, null );
  }


  /**
   * Texts come from Phrase without a translator; these replies have no entries and no entry class.
   */
  public static <T> EntityReply<T> notFound( String what )
  {
    return new EntityReply<T>( StatusCode.DATA_NOT_FOUND, Phrase.notFound( what ).toString() );
  }


  public static <T> EntityReply<T> accessDenied( String toWhat )
  {
    return new EntityReply<T>( StatusCode.ACCESS_DENIED, Phrase.noAccessTo( toWhat ).toString() );
  }


  public void setLongMessage( String longMessage )
  {
    this.longMessage = longMessage;
  }


  public String getLongMessage()
  {
    return longMessage;
  }


  @Override
  public Iterator<T> iterator()
  {
    return list.iterator();
  }


  @ApiNote( "Iterator which returns alle entities found" )
  public Iterator<T> getIterator()
  {
    return iterator();
  }


  public int size()
  {
    return list.size();
  }


  @ApiNote( "Number of entries in reply" )
  public int getSize()
  {
    return list.size();
  }


  @ApiNote( "Total number of entries" )
  public int getTotalEntryCount()
  {
    return totalEntryCount;
  }


  /**
   * Indexes only stored entries, so valid indexes run to size() - 1 even when totalEntryCount is
   * larger; others throw IndexOutOfBoundsException.
   */
  public T get( int index )
  {
    return list.get( index );
  }


  /**
   * Every call raises totalEntryCount, but the entry is stored only when the limit is -1 or the
   * list is still below maxEntryCount; with a limit of 2, adding a, b, c keeps [a, b] and counts
   * 3. Null entries are stored like any other.
   */
  public void add( T entry )
  {
    if ( maxEntryCount == -1 || list.size() < maxEntryCount ) {
      list.add( entry );
    }
    totalEntryCount++;
  }


  /**
   * Applies the cap to each element in turn, so the first entries up to the limit are kept while
   * all are counted.
   */
  public void addAll( Iterable<T> entries )
  {
    for ( T t : entries ) {
      add( t );
    }
  }


  /**
   * A null result does not tell an empty reply from one whose first stored entry is null.
   */
  public T getEntity()
  {
    return ( list.isEmpty() ? null : list.get( 0 ) );
  }


  /**
   * Resetting the count before adding leaves totalEntryCount at 1; with maxEntryCount 0 the entity
   * is counted but not stored.
   */
  public void setEntity( T entity )
  {
    list.clear();
    totalEntryCount = 0;
    add( entity );
  }


  /**
   * Shows only the entries, not status or messages.
   */
  @Override
  public String toString()
  {
    return list.toString();
  }


  /**
   * With downstream true, describes the whole Reply envelope as createXml writes it; with false,
   * only a top-level Entry element of EntryType.
   */
  public Xsd createXsd( boolean downstream )
  {

    Xsd xsd = new Xsd();

    if ( downstream ) {

      xsd.addElement( "Reply", "ReplyType" );

      ComplexType reply = xsd.addComplexType( "ReplyType", ComplexKind.SEQUENCE );

      XsdElement statusCode = reply.getElements().addElement( "StatusCode", "StatusCodeType" );
      statusCode.setMaxOccurrence( 1 );

      ComplexType statusCodeType = xsd.addComplexType( "StatusCodeType", ComplexKind.SEQUENCE );
      statusCodeType.getElements().addElement( "CodeNumber", "xsd:integer" );
      statusCodeType.getElements().addElement( "Name", "xsd:string" );
      statusCodeType.getElements().addElement( "IsError", "xsd:boolean" );
      statusCodeType.getElements().addElement( "IsWarning", "xsd:boolean" );
      statusCodeType.getElements().addElement( "Message", "xsd:string" );

      XsdElement messageElement = reply.getElements().addElement( "Message", "xsd:string" );
      messageElement.setMinOccurrence( 0 );
      messageElement.setMaxOccurrence( 1 );

      XsdElement longMessageElement = reply.getElements().addElement( "LongMessage", "xsd:string" );
      longMessageElement.setMinOccurrence( 0 );
      longMessageElement.setMaxOccurrence( 1 );

      XsdElement localizedValues = reply.getElements().addElement( "LocalizedValues", "LocalizedValuesType" );
      localizedValues.setMinOccurrence( 0 );
      localizedValues.setMaxOccurrence( 1 );

      ComplexType localizedValuesType = xsd.addComplexType( "LocalizedValuesType", ComplexKind.SEQUENCE );

      XsdElement localizedValue = localizedValuesType.getElements().addElement( "LocalizedValue", "LocalizedValueType" );
      localizedValue.setMinOccurrence( 0 );
      localizedValue.setMaxOccurrence( -1 );

      // A SIMPLE type extending xsd:string with a Name attribute matches the LocalizedValue nodes
      // createXml builds: key as attribute, value as text.
      ComplexType localizedValueType = xsd.addComplexType( "LocalizedValueType", ComplexKind.SIMPLE );
      localizedValueType.getSimpleContent().extension.base = "xsd:string";
      localizedValueType.getSimpleContent().extension.addAttribute( "Name", "xsd:string" );

      XsdElement metaInfo = reply.getElements().addElement( "MetaInfo", "MetaInfoType" );
      metaInfo.setMinOccurrence( 0 );
      metaInfo.setMaxOccurrence( 1 );

      ComplexType metaInfoType = xsd.addComplexType( "MetaInfoType", ComplexKind.SEQUENCE );
      metaInfoType.getElements().addElement( "Type", "xsd:string" );
      metaInfoType.getElements().addElement( "Caption", "xsd:string" );
      metaInfoType.getElements().addElement( "Readable", "xsd:boolean" );
      metaInfoType.getElements().addElement( "Writeable", "xsd:boolean" );
      metaInfoType.getElements().addElement( "Creatable", "xsd:boolean" );
      metaInfoType.getElements().addElement( "AccessLevel", "xsd:integer" );
      metaInfoType.getElements().addElement( "AvailableValues", "AvailableValuesType" );

      ComplexType availableValuesType = xsd.addComplexType( "AvailableValuesType", ComplexKind.SEQUENCE );

      XsdElement availableValue = availableValuesType.getElements().addElement( "AvailableValue", "AvailableValueType" );
      availableValue.setMinOccurrence( 0 );
      availableValue.setMaxOccurrence( -1 );

      // Same shape as LocalizedValueType, matching the AvailableValue nodes createXml writes.
      ComplexType availableValueType = xsd.addComplexType( "AvailableValueType", ComplexKind.SIMPLE );
      availableValueType.getSimpleContent().extension.base = "xsd:string";
      availableValueType.getSimpleContent().extension.addAttribute( "Name", "xsd:string" );

      // Entry counts and Entries are declared only when an entry class is known, because
      // createEntryType derives EntryType from it.
      if ( entryClass != null ) {

        XsdElement entryCount = reply.getElements().addElement( "EntryCount", "xsd:integer" );
        entryCount.setMinOccurrence( 1 );
        entryCount.setMaxOccurrence( 1 );

        XsdElement totalEntryCountElement = reply.getElements().addElement( "TotalEntryCount", "xsd:integer" );
        totalEntryCountElement.setMinOccurrence( 1 );
        totalEntryCountElement.setMaxOccurrence( 1 );

        reply.getElements().addElement( "Entries", "EntriesType" );

        ComplexType entriesType = xsd.addComplexType( "EntriesType", ComplexKind.SEQUENCE );
        XsdElement entry = entriesType.getElements().addElement( "Entry", "EntryType" );
        entry.setMinOccurrence( 0 );
        entry.setMaxOccurrence( -1 );

        createEntryType( xsd );

      }

    }
    else {
      // Only entity type:

      xsd.addElement( "Entry", "EntryType" );
      createEntryType( xsd );

    }

    return xsd;
  }


  /**
   * Builds EntryType from the bean properties of entryClass; helper types are registered once
   * after the loop, driven by flags set while scanning, however many properties use them.
   */
  private void createEntryType( Xsd xsd )
  {

    ComplexType entryType = xsd.addComplexType( "EntryType", ComplexKind.ALL );

    boolean addExtraFields = false;
    boolean needItemsType = false;
    boolean needDateOrNull = false;
    boolean needDateTimeOrNull = false;
    boolean needTimeOrNull = false;
    boolean needBooleanOrNull = false;

    // Commons BeanUtils lists the properties found by JavaBeans introspection of entryClass.
    WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( entryClass );

    for ( DynaProperty property : dynaClass.getDynaProperties() ) {

      String propertyName = property.getName();
      Class<?> propertyType = property.getType();

      // bsmExtraFields is not mapped as a plain element; it is added after the loop as an
      // ExtraFieldsType element.
      if ( propertyName.equals( "bsmExtraFields" ) ) {

        addExtraFields = true;

      }
      else {

        // The test asks whether the property type accepts a List, so List, Collection and Object
        // properties map to ItemsType, while an ArrayList property does not and falls through to
        // the scalar checks.
        if ( propertyType.isAssignableFrom( List.class ) ) {

          XsdElement field = entryType.getElements().addElement( propertyName, "ItemsType" );
          field.setMaxOccurrence( 1 );
          needItemsType = true;

        }
        else {

          // Types matching no test stay xsd:string. Each test asks whether the property type
          // accepts the wrapper class, so primitive int or boolean properties end as xsd:string,
          // and the first match wins: a Number property accepts Integer and becomes xsd:integer.
          String xsdType = "xsd:string";
          if ( propertyType.isAssignableFrom( Boolean.class ) ) {
            xsdType = "BooleanOrEmptyType";
            needBooleanOrNull = true;
          }
          else if ( propertyType.isAssignableFrom( Integer.class ) ) {
            xsdType = "xsd:integer";
          }
          else if ( propertyType.isAssignableFrom( Float.class ) ) {
            xsdType = "xsd:float";
          }
          else if ( propertyType.isAssignableFrom( Date.class ) ) {
            xsdType = "DateTimeOrEmptyType";
            needDateTimeOrNull = true;
          }
          else if ( propertyType.isAssignableFrom( PureDate.class ) ) {
            xsdType = "DateOrEmptyType";
            needDateOrNull = true;
          }
          else if ( propertyType.isAssignableFrom( Time.class ) ) {
            xsdType = "TimeOrEmptyType";
            needTimeOrNull = true;
          }

          XsdElement field = entryType.getElements().addElement( propertyName, xsdType );
          field.setMaxOccurrence( 1 );

        }


      }

    }

    if ( needItemsType ) {
      ComplexType itemsType = xsd.addComplexType( "ItemsType", ComplexKind.SEQUENCE );
      XsdElement itemType = itemsType.getElements().addElement( "Item", "xsd:string" );
      itemType.setMinOccurrence( 0 );
      itemType.setMaxOccurrence( -1 );
    }

    // Every EntryType gets a fields element of FieldsType, whatever the entry class declares.
    XsdElement fields = entryType.getElements().addElement( "fields", "FieldsType" );
    fields.setMaxOccurrence( 1 );

    ComplexType fieldsType = xsd.addComplexType( "FieldsType", ComplexKind.SEQUENCE );
    fieldsType.addAttribute( "Mapped", "xsd:boolean" );
    XsdElement field = fieldsType.getElements().addElement( "Field", "FieldType" );
    field.setMinOccurrence( 0 );

    ComplexType fieldType = xsd.addComplexType( "FieldType", ComplexKind.ALL );
    fieldType.getElements().addElement( "Name", "xsd:string" );
    fieldType.getElements().addElement( "Value", "xsd:string" );

    if ( addExtraFields ) {

      XsdElement bsmExtraFields = entryType.getElements().addElement( "bsmExtraFields", "ExtraFieldsType" );
      bsmExtraFields.setMaxOccurrence( 1 );

      ComplexType extraFieldsType = xsd.addComplexType( "ExtraFieldsType", ComplexKind.SEQUENCE );
      extraFieldsType.addAttribute( "Mapped", "xsd:boolean" );
      XsdElement extraField = extraFieldsType.getElements().addElement( "ExtraField", "ExtraFieldType" );
      extraField.setMinOccurrence( 0 );

      ComplexType extraFieldType = xsd.addComplexType( "ExtraFieldType", ComplexKind.ALL );
      extraFieldType.getElements().addElement( "Name", "xsd:string" );
      extraFieldType.getElements().addElement( "Value", "xsd:string" );

    }

    // The shared empty-string simple type is added once, after the OrEmpty types, when at least
    // one of them was needed.
    boolean needEmptyString = false;

    if ( needDateOrNull ) {
      xsd.addSimpleType( SimpleType.createTypeOrEmptyString( "DateOrEmptyType", "xsd:date" ) );
      needEmptyString = true;
    }

    if ( needDateTimeOrNull ) {
      xsd.addSimpleType( SimpleType.createTypeOrEmptyString( "DateTimeOrEmptyType", "xsd:dateTime" ) );
      needEmptyString = true;
    }

    if ( needTimeOrNull ) {
      xsd.addSimpleType( SimpleType.createTypeOrEmptyString( "TimeOrEmptyType", "xsd:time" ) );
      needEmptyString = true;
    }

    if ( needBooleanOrNull ) {
      xsd.addSimpleType( SimpleType.createTypeOrEmptyString( "BooleanOrEmptyType", "xsd:boolean" ) );
      needEmptyString = true;
    }

    if ( needEmptyString ) {
      xsd.addSimpleType( SimpleType.createEmptyStringType() );
    }

  }


  /**
   * Only createXml reads this; the copy constructor does not carry it over.
   */
  public void setSchemaBaseUrl( String schemaBaseUrl )
  {
    this.schemaBaseUrl = schemaBaseUrl;
  }


  /**
   * Localized texts by field name, serialized for every reply type; starts empty, and setLocal
   * overwrites a key already present.
   */
  private Map<String,String> localizedValues = new HashMap<>();
  /**
   * These fields are metadata the serializers write only when this reply is a MetaReply; all start
   * as null.
   */
  private ValueType type;
  private Boolean readable;
  private Boolean writeable;
  private String caption;
  private Map<String, String> availableValues;
  private Integer accessLevel;
  private Boolean creatable;
  private List<String> fields;
  private List<String> extraFields;
  private Integer maxLength;


  public void setLocal( String field, String value )
  {
    localizedValues.put( field, value );
  }


  public ValueType getType()
  {
    return type;
  }


  public void setType( ValueType type )
  {
    this.type = type;
  }


  public Boolean getReadable()
  {
    return readable;
  }


  public void setReadable( Boolean readable )
  {
    this.readable = readable;
  }


  public Boolean getWriteable()
  {
    return writeable;
  }


  public void setWriteable( Boolean writeable )
  {
    this.writeable = writeable;
  }


  public String getCaption()
  {
    return caption;
  }


  public void setCaption( String caption )
  {
    this.caption = caption;
  }


  public Map<String, String> getAvailableValues()
  {
    return availableValues;
  }


  /**
   * Stores the caller's map itself, so later changes to it show in the output.
   */
  public void setAvailableValues( Map<String, String> availableValues )
  {
    this.availableValues = availableValues;
  }


  public Integer getAccessLevel()
  {
    return accessLevel;
  }


  public void setAccessLevel( Integer accessLevel )
  {
    this.accessLevel = accessLevel;
  }


  public Boolean getCreatable()
  {
    return creatable;
  }


  public void setCreatable( Boolean creatable )
  {
    this.creatable = creatable;
  }


  /**
   * Returns the live map, so changes made through it appear in later serialization.
   */
  public Map<String, String> getLocalizedValues()
  {
    return localizedValues;
  }


  /**
   * Stores the caller's list itself, so later changes to it show in the output.
   */
  public void setBsmExtraFields( List<String> extraFields )
  {
    this.extraFields = extraFields;
  }


  public List<String> getBsmExtraFields()
  {
    return extraFields;
  }


  public Integer getMaxLength()
  {
    return maxLength;
  }


  public void setMaxLength( Integer maxLength )
  {
    this.maxLength = maxLength;
  }


  public List<String> getFields()
  {
    return fields;
  }


  /**
   * Stores the caller's list itself, so later changes to it show in the output.
   */
  public void setFields( List<String> fields )
  {
    this.fields = fields;
  }

}
