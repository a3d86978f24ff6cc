/*
 * Static helpers that read a Restlet request body sent as a form, JSON, XML or plain text and
 * return it either as a map of string values (getValues, getValues2) or as a DynaBean (getData,
 * getData2). Further helpers set cache and CORS response headers and pull tokens or an encoding
 * from cookies and raw headers. The variants ending in 2 take an encoding argument and use UTF-8
 * in its place when J.isNull holds for it; the others always use UTF-8. The three getString
 * overloads supply the per-field lookup shared by the map readers, and those readers store only
 * the values that come back non-null.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.bean.JsonBean;
import com.cyteto.v20.bean.XmlBean;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.xml.Xml;
import com.cyteto.v20.util.xml.XmlNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.LazyDynaBean;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CacheDirective;
import org.restlet.data.Cookie;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Header;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;
import org.restlet.util.Series;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RestletUtils {

   /**
    * Returns what the Form holds under fieldName as a single string, whereas createFormBean keeps
    * only the first value per name.
    */
   public static String getString( Form data,
         String fieldName ) {
      return data.getValues( fieldName );
   }

   /**
    * A JSONException from the lookup becomes null, so a field that cannot be read as a string is
    * left out of the map instead of failing the whole request.
    */
   public static String getString( JSONObject data,
         String fieldName ) {

      try {
         return data.getString( fieldName );
      }
      catch( JSONException ex ) {
         return null;
      }
   }

   /**
    * Takes the text of the first node that the root's findChildren returns for fieldName, or null
    * when it returns none.
    */
   public static String getString( Xml data,
         String fieldName ) {
      List< XmlNode > children = data.getRoot().findChildren( fieldName );

      if( J.notEmpty( children ) ) {
         return children.get( 0 ).getText();
      }
      else {
         return null;
      }

   }

   /**
    * Reads field values from the request entity into a map keyed by field name, parsing the body
    * according to its media type. The request must carry an entity, since its media type is read
    * without a check; an entity with no media type gives an empty map. When J.isNull holds for
    * fieldnames, every field in the body is collected; otherwise only the named ones are. Fields
    * whose lookup returns null are left out.
    */
   public static Map< String, String > getValues2( Request request,
         String encoding, String... fieldnames ) throws UnsupportedEncodingException,
         IOException,
         JSONException, SAXException, ParserConfigurationException {

      Representation representation = request.getEntity();
      Map< String, String > result = new HashMap<>();

      // Only the JSON, XML and fallback branches use the encoding; the Form constructor reads the
      // representation on its own.
      if( J.isNull( encoding ) ) {
         encoding = "UTF-8";
      }

      MediaType mt = representation.getMediaType();

      if( mt != null ) {

         // Media types are compared with parameters ignored (the true flag), so
         // application/json;charset=UTF-8 still takes the JSON branch.
         if( mt.equals( MediaType.APPLICATION_WWW_FORM, true ) ) {
            Form form = new Form( representation );

            Iterable< String > it = null;

            if( J.isNull( fieldnames ) ) {
               it = form.getNames();
            }
            else {
               it = J.iterable( fieldnames );
            }

            for( String fieldname : it ) {
               String v = getString( form, fieldname );

               if( v != null ) {
                  result.put( fieldname, v );
               }
            }

         }
         else if( mt.equals( MediaType.APPLICATION_JSON, true ) ) {
            // The whole body is read into a buffer with the chosen encoding and then parsed as one
            // JSON object.
            InputStreamReader reader = new InputStreamReader(
                  representation.getStream(), encoding );
            StringBuffer sbuffer = FileUtils.readFile( reader );
            JSONObject object = new JSONObject( sbuffer.toString() );
            Iterable< String > it = null;

            if( J.isNull( fieldnames ) ) {
               // With no field names given, the object's own keys become the candidates; for
               // {"a":"1","b":"2"} the map ends up with a=1 and b=2.
               JSONArray items = object.names();

               it = new ArrayList< String >();

               for( int i = 0; i < items.length(); i++ ) {
                  ( (ArrayList< String >)it ).add( items.getString( i ) );
               }
            }
            else {
               it = J.iterable( fieldnames );
            }

            for( String fieldname : it ) {
               String v = getString( object, fieldname );

               if( v != null ) {
                  result.put( fieldname, v );
               }
            }
         }
         else if( mt.equals( MediaType.APPLICATION_XML, true ) ) {
            InputStreamReader reader = new InputStreamReader(
                  representation.getStream(), encoding );
            StringBuffer sbuffer = FileUtils.readFile( reader );
            Xml xml = Xml.parse( new InputSource( new StringReader(
                  sbuffer.toString() ) ) );
            Iterable< String > it = null;

            // Here the candidates are the names of the root's children in getChild order. A name
            // repeated among the children is looked up again, but getString returns the text of
            // its first match each time, so a later duplicate's text never reaches the map.
            if( J.isNull( fieldnames ) ) {

               it = new ArrayList< String >();
               XmlNode root = xml.getRoot();

               for( int i = 0; i < root.size(); i++ ) {
                  XmlNode child = root.getChild( i );
                  ( (ArrayList< String >)it ).add( child.getName() );
               }
            }
            else {
               it = J.iterable( fieldnames );
            }

            for( String fieldname : it ) {
               String v = getString( xml, fieldname );

               if( v != null ) {
                  result.put( fieldname, v );
               }
            }
         }
         else {
            // Any other media type yields an empty map; the raw body, or a note that there is
            // none, is written to the log at fatal level.
            InputStream istream = representation.getStream();

            if( istream != null ) {
               InputStreamReader reader = new InputStreamReader( istream,
                     encoding );
               StringBuffer sbuffer = FileUtils.readFile( reader );
               BsmLogger.logger.fatal( "source =" + sbuffer );

            }
            else {
               BsmLogger.logger.fatal( "no body data" );
            }
         }
      }

      return result;
   }

   /**
    * Same lookup as getValues2, but the JSON, XML and logged bodies are always decoded as UTF-8
    * and no request encoding is consulted.
    */
   public static Map< String, String > getValues( Request request,
         String... fieldnames ) throws UnsupportedEncodingException, IOException,
         JSONException, SAXException, ParserConfigurationException {

      Representation representation = request.getEntity();
      Map< String, String > result = new HashMap<>();

      String encoding = "UTF-8";

      MediaType mt = representation.getMediaType();

      if( mt != null ) {

         if( mt.equals( MediaType.APPLICATION_WWW_FORM, true ) ) {
            Form form = new Form( representation );

            Iterable< String > it = null;

            if( J.isNull( fieldnames ) ) {
               it = form.getNames();
            }
            else {
               it = J.iterable( fieldnames );
            }

            for( String fieldname : it ) {
               String v = getString( form, fieldname );

               if( v != null ) {
                  result.put( fieldname, v );
               }
            }

         }
         else if( mt.equals( MediaType.APPLICATION_JSON, true ) ) {
            InputStreamReader reader = new InputStreamReader(
                  representation.getStream(), encoding );
            StringBuffer sbuffer = FileUtils.readFile( reader );
            JSONObject object = new JSONObject( sbuffer.toString() );
            Iterable< String > it = null;

            if( J.isNull( fieldnames ) ) {
               JSONArray items = object.names();

               it = new ArrayList< String >();

               for( int i = 0; i < items.length(); i++ ) {
                  ( (ArrayList< String >)it ).add( items.getString( i ) );
               }
            }
            else {
               it = J.iterable( fieldnames );
            }

            for( String fieldname : it ) {
               String v = getString( object, fieldname );

               if( v != null ) {
                  result.put( fieldname, v );
               }
            }
         }
         else if( mt.equals( MediaType.APPLICATION_XML, true ) ) {
            InputStreamReader reader = new InputStreamReader(
                  representation.getStream(), encoding );
            StringBuffer sbuffer = FileUtils.readFile( reader );
            Xml xml = Xml.parse( new InputSource( new StringReader(
                  sbuffer.toString() ) ) );
            Iterable< String > it = null;

            if( J.isNull( fieldnames ) ) {

               it = new ArrayList< String >();
               XmlNode root = xml.getRoot();

               for( int i = 0; i < root.size(); i++ ) {
                  XmlNode child = root.getChild( i );
                  ( (ArrayList< String >)it ).add( child.getName() );
               }
            }
            else {
               it = J.iterable( fieldnames );
            }

            for( String fieldname : it ) {
               String v = getString( xml, fieldname );

               if( v != null ) {
                  result.put( fieldname, v );
               }
            }
         }
         else {
            InputStream istream = representation.getStream();

            if( istream != null ) {
               InputStreamReader reader = new InputStreamReader( istream,
                     encoding );
               StringBuffer sbuffer = FileUtils.readFile( reader );
               BsmLogger.logger.fatal( "source =" + sbuffer );

            }
            else {
               BsmLogger.logger.fatal( "no body data" );
            }
         }
      }

      return result;
   }

   /**
    * Turns the request body into a DynaBean chosen by media type. A form becomes a LazyDynaBean of
    * first values, JSON becomes a JsonBean over the parsed object, XML becomes an XmlBean over the
    * root element, and text/plain becomes a LazyDynaBean whose single property data holds the
    * body. Any other type returns null. The representation must have a media type, since it is
    * compared without a null check.
    */
   public static DynaBean getData2( Representation representation,
         String encoding ) throws FileNotFoundException,
         IOException, JSONException, SAXException, ParserConfigurationException {

      MediaType mt = representation.getMediaType();

      if( J.isNull( encoding ) ) {
         encoding = "UTF-8";
      }

      if( mt.equals( MediaType.APPLICATION_WWW_FORM, true ) ) {
         Form form = new Form( representation );

         return createFormBean( form );
      }
      else if( mt.equals( MediaType.APPLICATION_JSON, true ) ) {
         InputStreamReader reader = new InputStreamReader( representation
               .getStream(), encoding );
         StringBuffer sbuffer = FileUtils.readFile( reader );
         JSONObject json = new JSONObject( sbuffer.toString() );

         return createJsonBean( json );
      }
      else if( mt.equals( MediaType.APPLICATION_XML, true ) ) {
         InputStreamReader reader = new InputStreamReader( representation
               .getStream(), encoding );
         StringBuffer sbuffer = FileUtils.readFile( reader );
         Xml xml = Xml.parse( new InputSource( new StringReader( sbuffer
               .toString() ) ) );

         return createXmlBean( xml );
      }
      else if( mt.equals( MediaType.TEXT_PLAIN, true ) ) {
         InputStreamReader reader = new InputStreamReader( representation
               .getStream(), encoding );
         StringBuffer sbuffer = FileUtils.readFile( reader );
         LazyDynaBean data = new LazyDynaBean();
         // The StringBuffer itself is stored, not a String, so code reading the data property
         // receives a StringBuffer.
         data.set( "data", sbuffer );

         return data;
      }
      else {
         return null;
      }
   }

   /**
    * Same dispatch as getData2, with the encoding fixed at UTF-8.
    */
   public static DynaBean getData( Representation representation )
         throws FileNotFoundException,
         IOException, JSONException, SAXException, ParserConfigurationException {

      MediaType mt = representation.getMediaType();
      String encoding = "UTF-8";

      if( mt.equals( MediaType.APPLICATION_WWW_FORM, true ) ) {
         Form form = new Form( representation );

         return createFormBean( form );
      }
      else if( mt.equals( MediaType.APPLICATION_JSON, true ) ) {
         InputStreamReader reader = new InputStreamReader( representation
               .getStream(), encoding );
         StringBuffer sbuffer = FileUtils.readFile( reader );
         JSONObject json = new JSONObject( sbuffer.toString() );

         return createJsonBean( json );
      }
      else if( mt.equals( MediaType.APPLICATION_XML, true ) ) {
         InputStreamReader reader = new InputStreamReader( representation
               .getStream(), encoding );
         StringBuffer sbuffer = FileUtils.readFile( reader );
         Xml xml = Xml.parse( new InputSource( new StringReader( sbuffer
               .toString() ) ) );

         return createXmlBean( xml );
      }
      else if( mt.equals( MediaType.TEXT_PLAIN, true ) ) {
         InputStreamReader reader = new InputStreamReader( representation
               .getStream(), encoding );
         StringBuffer sbuffer = FileUtils.readFile( reader );
         LazyDynaBean data = new LazyDynaBean();
         data.set( "data", sbuffer );

         return data;
      }
      else {
         return null;
      }
   }

   public static DynaBean createJsonBean( JSONObject json ) {
      return new JsonBean( json, null );
   }

   public static DynaBean createXmlBean( Xml xml ) {
      return new XmlBean( xml.getRoot(), null );
   }

   /**
    * Each form name maps to its first value only, so a body of a=1&a=2 gives a=1.
    */
   public static DynaBean createFormBean( Form form ) {
      LazyDynaBean bean = new LazyDynaBean();

      for( String name : form.getNames() ) {
         bean.set( name, form.getFirstValue( name ) );
      }

      return bean;
   }

   /**
    * Applies the same headers to the resource's current response.
    */
   public static void makeResponseHeaders( ServerResource resource ) {
      makeResponseHeaders( resource.getResponse() );
   }

   /**
    * Appends no-cache, no-store and max-age=0 to the response's cache directives so the response
    * is not stored or reused from a cache. Calling it twice on one response appends the directives
    * a second time.
    */
   public static void makeResponseHeaders( Response response ) {

      List< CacheDirective > cacheDirectives = response.getCacheDirectives();
      cacheDirectives.add( CacheDirective.noCache() );
      cacheDirectives.add( CacheDirective.noStore() );
      cacheDirectives.add( CacheDirective.maxAge( 0 ) );

      // Restlet ignores standard headers set in the raw header series, so the CORS headers are
      // set through the response. The wildcard allows requests from any origin.
      response.setAccessControlAllowOrigin( "*" );
      response.setAccessControlAllowHeaders( new HashSet<>( Arrays.asList(
            "Origin", "X-Requested-With", "Content-Type", "Accept" ) ) );
   }

   /**
    * Scans cookies in the request's order and returns the value of the first whose name passes
    * J.equal against tokenName; null when none do.
    */
   public static String getTokenFromCookie( Request request,
         String tokenName ) {
      for( Cookie cookie : request.getCookies() ) {
         if( J.equal( tokenName, cookie.getName() ) ) {
            return cookie.getValue();
         }
      }

      return null;
   }

   public static String getTokenFromHeaders( Request request,
         String tokenName ) {
      // The raw HTTP headers are kept in the request attribute org.restlet.http.headers; when that
      // attribute is absent the method returns null.
      @SuppressWarnings("unchecked")
      Series< Header > headers = (Series< Header >)request.getAttributes().get(
            "org.restlet.http.headers" );

      if( headers != null ) {
         // The token name is lowercased before the lookup, so the header is searched under its
         // lowercase spelling.
         return headers.getValues( tokenName.toLowerCase() );
      }
      else {
         return null;
      }
   }

   /**
    * Reads the first value of a header literally named encoding from the raw header series. Any
    * exception is logged and turned into null, including the one raised when the header attribute
    * is absent. EntityResource passes this result straight on as the encoding argument of
    * getData2.
    */
   public static String getEncodingFromHeader( Request request ) {
      try {
         @SuppressWarnings("unchecked")
         Series< Header > headers = (Series< Header >)request.getAttributes()
               .get( "org.restlet.http.headers" );
         return headers.getFirstValue( "encoding" );
      }
      catch( Exception ex ) {
         BsmLogger.log( ex );
         return null;
      }

   }

}
