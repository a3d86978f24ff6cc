/*
 * Maps each HTTP verb onto abstract entity operations that subclasses implement against a
 * BsmBackend. Every handler first reads the route attributes it needs, such as format and id,
 * decoding them with the encoding named in the request headers. It then renders the operation's
 * Reply through createRepresentation using that same format. POST and PUT turn the body into a
 * DynaBean with RestletUtils.getData2, copy it into a fresh bean from createBean through the JSON
 * or XML helper chosen by format, and pass that bean to create or update. GET picks meta, local,
 * get or list from which attributes are present, and DELETE passes only the id.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.J;
import com.cyteto.v20.rest.backend.BsmBackend;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.LazyDynaBean;
import org.restlet.Request;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;

/**
 * T is the entity type returned by get, list, create and update, while meta, local and delete may
 * answer with a reply of any type.
 */
public abstract class EntityResource< T > extends BsmApiResource {

   @Override
   protected Representation doGet( BsmBackend backend,
         Representation entity ) {
      Request request = getRequest();
      String encoding = RestletUtils.getEncodingFromHeader( request );
      String format = J.safe( decode( (String)request.getAttributes().get(
            "format" ), encoding ) );
      String id = J.safe( decode( (String)request.getAttributes().get( "id" ),
            encoding ) );
      String metaField = J.safe( decode( (String)request.getAttributes().get(
            "metaField" ), encoding ) );
      String localizedField = J.safe( decode( (String)request.getAttributes()
            .get( "localizedField" ), encoding ) );

      // The checks run in this order, so a request carrying an id together with both metaField and
      // localizedField is served by meta. A request whose id fails the J.notEmpty check falls
      // through to list, whatever other attributes it has.
      if( J.notEmpty( id ) && J.notEmpty( metaField ) ) {
         Reply< ? > reply = meta( backend, id, metaField );
         return createRepresentation( format, reply );
         
      }
      else if( J.notEmpty( id ) && J.notEmpty( localizedField ) ) {
         Reply< ? > reply = local( backend, id, localizedField );
         return createRepresentation( format, reply );
      }
      else if( J.notEmpty( id ) ) {

         Reply< T > reply = get( backend, id );
         return createRepresentation( format, reply );
      }
      else {

         Reply< T > reply = list( backend );
         return createRepresentation( format, reply );
      }
   }

   protected abstract Reply< T > list( BsmBackend backend );

   protected abstract Reply<?> meta( BsmBackend backend, String id, String metaField );

   protected abstract Reply<?> local( BsmBackend backend, String id, String localizedField );

   protected abstract Reply< T > get( BsmBackend backend, String id );

   
   @Override
   protected Representation doPost( BsmBackend backend,
         Representation entity ) {
      Request request = getRequest();
      String encoding = RestletUtils.getEncodingFromHeader( request );
      String format = J.safe( decode( (String)request.getAttributes().get(
            "format" ), encoding ) );

      // With no request entity an empty LazyDynaBean is used, so the copy step below still runs
      // and create receives the bean from createBean with nothing copied into it.
      DynaBean requestData = null;

      if( entity == null ) {
         requestData = new LazyDynaBean();

      }
      else {
         try {
            requestData = RestletUtils.getData2( entity, encoding );
         }
         catch( Exception e ) {
            // Read and parse failures from the body (IO, JSON, XML) are rethrown as an unchecked
            // RuntimeException wrapping the cause, because doPost declares no checked exceptions.
            throw new RuntimeException( e );
         }
      }

      Object bean = createBean();

      // The helper is picked by the first letter of the format with case ignored: "json" or "JSON"
      // use fromJsonHelper, while "xml" and any other value use fromXmlHelper.
      if( format.toLowerCase().startsWith( "j" ) ) {
         try {
            fromJsonHelper.copyProperties( bean, requestData );
         }
         catch( Exception e ) {
            throw new RuntimeException( e );
         }
      }
      else {
         try {
            fromXmlHelper.copyProperties( bean, requestData );
         }
         catch( Exception e ) {
            throw new RuntimeException( e );
         }
      }

      Reply< T > reply = create( backend, bean );
      return createRepresentation( format, reply );
   }

   /**
    * Called once per POST or PUT; the returned object is filled from the request body and then
    * handed to create or update.
    */
   protected abstract Object createBean();

   protected abstract Reply< T > create( BsmBackend backend,
         Object bean );

   @Override
   protected Representation doPut( BsmBackend backend,
         Representation entity ) {
      Request request = getRequest();
      String encoding = RestletUtils.getEncodingFromHeader( request );
      String format = J.safe( decode( (String)request.getAttributes().get(
            "format" ), encoding ) );

      DynaBean requestData = null;

      if( entity == null ) {
         requestData = new LazyDynaBean();
      }
      else {
         try {
            requestData = RestletUtils.getData2( entity, encoding );
         }
         catch( Exception e ) {
            throw new RuntimeException( e );
         }
      }

      // The target id is taken from the route attributes rather than from the body, and is passed
      // to update alongside the filled bean.
      String id = J.safe( decode( (String)getRequest().getAttributes().get(
            "id" ), encoding ) );

      Object bean = createBean();

      if( format.toLowerCase().startsWith( "j" ) ) {
         try {
            fromJsonHelper.copyProperties( bean, requestData );
         }
         catch( Exception e ) {
            throw new RuntimeException( e );
         }

      }
      else {
         try {
            fromXmlHelper.copyProperties( bean, requestData );
         }
         catch( Exception e ) {
            throw new RuntimeException( e );
         }
      }

      Reply< T > reply = update( backend, id, bean );
      return createRepresentation( format, reply );
   }

   protected abstract Reply< T > update( BsmBackend backend,
         String id, Object bean );

   @Override
   protected Representation doDelete( BsmBackend backend,
         Representation entity ) {
      Request request = getRequest();
      String encoding = RestletUtils.getEncodingFromHeader( request );
      String format = J.safe( decode( (String)request.getAttributes().get(
            "format" ), encoding ) );
      String id = J.safe( decode( (String)request.getAttributes().get( "id" ),
            encoding ) );

      // delete is called with the decoded route id only; the request body is never read for
      // DELETE.
      Reply< ? > reply = delete( backend, id );
      return createRepresentation( format, reply );
   }

   protected abstract Reply< ? > delete( BsmBackend backend,
         String id );

   /**
    * Reads the bsmExtraFields query parameter of the resource passed in, which need not be this
    * one. It adds each token that J.tokenize yields for a comma separator, trimmed of surrounding
    * whitespace. When the J.notNull check on the parameter fails, the list comes back empty.
    */
   public List< String > getBsmExtraFields( ServerResource resource ) {
      List< String > result = new ArrayList<>();
      String parameter = resource.getQueryValue( "bsmExtraFields" );

      if( J.notNull( parameter ) ) {
         for( String field : J.tokenize( parameter, "," ) ) {
            result.add( field.trim() );
         }
      }

      return result;
   }

}
