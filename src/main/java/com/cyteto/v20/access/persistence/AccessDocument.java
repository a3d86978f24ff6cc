/*
 * Base for mapping an access object to and from a Document, with insert, update and delete run
 * against that document. A subclass is built either around a loaded Document or around a
 * Datastore. In the latter case getDocument creates the document on first use through
 * createDocument, and all three operations go through getDocument.
 */
package com.cyteto.v20.access.persistence;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

import org.apache.log4j.Logger;

public abstract class AccessDocument {

   /**
    * Shared by all subclasses; each failure below is logged under this category before it is
    * rethrown.
    */
   protected static Logger logger = Logger.getLogger( "bsm.access" );
   protected Document document;
   protected Datastore datastore;

   public AccessDocument( Document document ){

      this.document = document;

   }

   public AccessDocument( Datastore datastore ){

      this.datastore = datastore;

   }

   /**
    * Save and delete failures are logged and rethrown as a DatastoreException.
    */
   public void delete()
      throws DatastoreException{

      // For a Datastore-built instance this is where the document is first created, just to be
      // deleted.
      Document document = getDocument();
      document.setState( Document.SAVED );

      try{

         document.delete( true, true, ArchiveManagerContainer.DEFAULT );

      }
      catch( AccessException ex ){

         logger.error( "Cannot delete user document", ex );
         throw new DatastoreException( ex );

      }
      catch( ApplicationException ex ){

         logger.error( "Cannot delete user document", ex );
         throw new DatastoreException( ex );

      }

   }

   public void insert()
      throws DatastoreException{

      Document document = getDocument();
      // Insert and update differ only in this state, since both then call save(true).
      document.setState( Document.NEW );

      try{

         document.save( true );

      }
      catch( ApplicationException ex ){

         logger.error( "Cannot insert user document", ex );
         throw new DatastoreException( ex );

      }

   }

   public void update()
      throws DatastoreException{

      Document document = getDocument();
      document.setState( Document.SAVED );

      try{

         document.save( true );

      }
      catch( ApplicationException ex ){

         logger.error( "Cannot update user document", ex );
         throw new DatastoreException( ex );

      }

   }

   /**
    * Built lazily once; for a Document-built instance the field is already set and createDocument
    * is not called.
    */
   public Document getDocument(){

      if ( document == null ) {

         document = createDocument();

      }

      return document;

   }

   /**
    * Called at most once per instance, while document is still null; implementations build it from
    * the datastore field.
    */
   protected abstract Document createDocument();

}
