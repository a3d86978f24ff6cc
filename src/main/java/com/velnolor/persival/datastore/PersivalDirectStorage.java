/*
 * Translates framework documents to and from model objects that are loaded by reflection. Field
 * values are converted between Value and Wert in both directions. Each operation
 * (getDocument/fillDocument, insert, update, delete, query, check) derives a model class name from
 * the document or query type, then either takes a cached model from the models table or
 * instantiates and initialises a new one. It copies prepared field values into the model and calls
 * the model's read, write, delete, check or query method. Model error and hint text becomes
 * DocumentValidity entries on the document. Successfully read or written documents are put into
 * the document pool under key "0". A connection passed to startTransaction is handed to every
 * model write until endTransaction or rollbackTransaction clears it.
 */
package com.velnolor.persival.datastore;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessFormat;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.PersistenceAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentException;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.velnolor.persival.Peril;
import com.velnolor.persival.apps.PersivalApp;
import com.velnolor.persival.apps.PersivalBaseApp;
import com.velnolor.persival.data.FormatWertFor;
import com.velnolor.persival.data.Wert;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Direct access to the Persival data base.
 */

public class PersivalDirectStorage {

   /**
    * classBase is the package prefix for model class names: with classBase "p.q" and document type
    * "xadr", the model class is "p.q.Xadr".
    */
   protected String driverName,
                    dbURL,
		    classBase;
   protected int INITIAL_SIZE = 0;
   protected Application application;
   /**
    * readOnlyConnection comes from registering this instance in the constructor and is handed to
    * every model in initModel. transactionConnection stays null until startTransaction sets it.
    */
   private Connection readOnlyConnection,
                      transactionConnection;
   /**
    * Caches one model per class name and reuses it across calls, so a model keeps field values
    * from earlier calls unless they are overwritten or reset. For dbtriggertype 2 the key is the
    * document's aktivity value, and fillDocument uses the key "Xdbtrigger".
    */
   private Hashtable<String, PersivalApp> models;
   
   /**
    * documentPool is dereferenced without a null check in getDocument, insert, update, delete,
    * fillDocument and query, so setDocumentPool must be called first. datastore is passed along
    * with every pool access.
    */
   private DocumentPool documentPool = null;
   private Datastore datastore = null;
   /**
    * Every document that getDocument, fillDocument's caller or query hands out gets
    * IndividualAccessRights built from this format.
    */
   private AccessFormat bundrAccessFormat = new AccessFormat( 0, 0, 0, Access.FULL, Access.FULL, Access.READ, Access.EXISTENCE );
   
   /**
    * Delimiter used to mark a reference link.
    */
   private String refDelim = null;
   /**
    * In prepareForDB, only the text after the last occurrence of this delimiter in a link string
    * is kept.
    */
   private String doclinkDelim = null;   

   /**
    * Constructor.
    */

   public PersivalDirectStorage (
      Application application,
      String classBase,
      String dbURL,
      String driverName ) 
   {
      this.application = application;
      this.classBase = classBase;
      this.dbURL = dbURL;
      this.driverName = driverName;
      models = new Hashtable<String, PersivalApp>();
      // Registering yields the read-only connection that models use; finalize undoes the
      // registration.
      readOnlyConnection = Peril.register( this );
      documentPool = null;
      transactionConnection = null;
      // Both delimiters are read once at construction, so later changes to these system properties
      // do not reach this instance. A non-String property value fails the cast here.
      refDelim = (String) Peril.getSystemProperty( "refdelim" );
      doclinkDelim = (String) Peril.getSystemProperty( "doclinkdelim" );      
   }
   
    public void setDocumentPool(DocumentPool iDocumentPool) {
        documentPool = iDocumentPool;
    }   
    
    public void setDatastore(Datastore iDatastore) {
        datastore = iDatastore;
    }

   /**
    * Unregisters from Peril.
    */
   
   protected void finalize()
      throws Throwable
   {
      // Pairs with the Peril.register call in the constructor.
      Peril.deRegister( this );
      super.finalize();
   }



   public void setApplication( Application application ) {
      this.application = application;
   }






   /**
    * Builds a document from the link when the link carries none or carries one without a template,
    * copies the link keys into the key fields, and returns a pooled copy if one exists. Otherwise
    * it loads the field values through fillDocument. xdbtrigger links whose trigger has an
    * aktivity use the template named by that aktivity instead of the link's type.
    */
   public Document getDocument( DocumentLink documentLink )
      throws DatastoreException, DataNotFoundException
   {
      Document document = documentLink.getDocument();

      boolean isXdbtrigger2 = false;
      if( document == null || document.getTemplate() == null ) {
         // docType must not be null, because equalsIgnoreCase is called on it. The type "xcollk"
         // in any letter case maps to the "Collection" template.
         String docType = documentLink.getDocumentType();
         if( docType.equalsIgnoreCase( "xcollk" ) )
            docType = "Collection";
         
    	 if (docType.equals("xdbtrigger")) {
   	    // The link's first key is the trigger reference. A non-empty aktivity found for it is used
   	    // as the template name.
   	    String templateName = getDbtriggerAbrufName( documentLink.getKey( 0 ) );
            
   	    if (templateName != null && templateName.length() > 0) {
   	    	isXdbtrigger2 = true;
            DocumentTemplate template = application.getTemplate(
                        documentLink.getDatastore(), templateName);
            document = template.createQuietly(application, 
					application.getDatastore(documentLink.getDatastore()));
   		}
    	 }
        // Also covers an xdbtrigger link for which no aktivity was found: it falls back to the
        // template named "xdbtrigger".
        if( !isXdbtrigger2 ) {
            DocumentTemplate template = application.getTemplate(
						documentLink.getDatastore(),
						docType );
            
            document = template.createQuietly( 
						application, 
						application.getDatastore(documentLink.getDatastore()
							 ));
            // Only documents built from docType get their type set here; a trigger-derived
            // document keeps whatever type its template gives it.
            document.setType( docType );
        }
        document.setAccessRights( new IndividualAccessRights( bundrAccessFormat ) );
        
         documentLink.setDocument( document );            
         // Link keys are assigned in order to the key fields only. For fields [a(key), b, c(key)],
         // a gets getKey(0) and c gets getKey(1), and b is untouched.
         int keyIndex = 0;

		  for (int i = 0; i < document.size (); i++) {
				if (document.isKey (i)) {
	                  document.setValue( i, documentLink.getKey( keyIndex++ ) );
		  	}
         }
      }
      
      
    // Documents built from an aktivity template skip the pool lookup and are always read fresh.
    // For the others, a link built from the keyed document is the lookup key.
    if (!isXdbtrigger2) {
    	DocumentLink cachedDocumentLink = documentPool.get("0",
                        datastore, new DocumentLink(document), null);
    	if (cachedDocumentLink != null && cachedDocumentLink.getDocument() != null) {
    		return cachedDocumentLink.getDocument();
    	} 
    }
      
      try {
         // Notifications stay off while fillDocument overwrites field values. They are switched
         // back on in the success path and in the DocumentException path.
         document.setNotifyOn( false );
         fillDocument( document );
         // Access rights are applied again after filling, after the values have been set.
         document.setAccessRights( new IndividualAccessRights( bundrAccessFormat ) );
         document.setNotifyOn( true );
      }
      catch( DocumentException ex ) {
         document.setNotifyOn( true );
         Peril.log(ex, "PersivalDirectStorage.getDocument() Exception: "+ex.getMessage());
         throw new DatastoreException( ex );
      }      
      return document;
   }




   /**
    * Inserts a document.
    */

   public void insert( Document document )
      throws DuplicateKeyException, DatastoreException
   {
      // Every exception in the body reaches the catch at the end. A DatastoreException is rethrown
      // there as is, and anything else is wrapped in one.
      try {
	      // Get a model
	  String className;
      // The first character of the type is upper-cased and appended to classBase: type "xart"
      // becomes classBase + ".Xart". An empty type makes substring throw, which ends up wrapped in
      // a DatastoreException.
      className = classBase + "." + document.getType().substring( 0,1 ).toUpperCase() 
		 + document.getType().substring( 1 );
      
      boolean isXdbtrigger2 = false;
      // For trigger documents with dbtriggertype 2, the aktivity value becomes the cache key, but
      // the model instantiated is always classBase.Xdbtrigger. Each distinct aktivity therefore
      // gets its own Xdbtrigger instance.
      if( document.has( "dbtriggertype" ) && document.intValue( "dbtriggertype" ) == 2 ) {
         isXdbtrigger2 = true;
         className = document.stringValue( "aktivity" );
      }      
	  // A reused model is reset with setToDefault so values from a previous document do not leak
	  // in; a new model is reset inside initModel.
	  PersivalApp model = getModel( className );

      if( model == null ) {

         if( isXdbtrigger2 )
            model = (PersivalApp)Class.forName( classBase + ".Xdbtrigger" ).newInstance();
         else
            model = (PersivalApp)Class.forName( className ).newInstance();            
         initModel( model );
         models.put( className, model );
      }
      else
         model.setToDefault();
      
            // Set properties
	   for( int i = 0; i < document.size (); i++ ) {
		   // Every field is copied, not only the keys. Each value is converted by prepareForDB
		   // according to the field's Value type.
		   model.setValue( document.getName( i ), prepareForDB( document.getValue( i ), document, i ) );
	   }

      // Write to data store
      ((PersivalBaseApp)model).setTransaction( transactionConnection );
      // The write counts as successful only when it returns a positive number. Zero or less leads
      // to the rollback below and to the exception further down.
      int result = model.write();

      // Without a transaction, a failed write is rolled back on the model's own write connection,
      // and errors from the rollback are ignored. That connection is closed after both success and
      // failure. Inside a transaction, committing or rolling back is left to endTransaction or
      // rollbackTransaction.
      if( transactionConnection == null ) {
         try {
            if( result < 1 )
               model.getWriteConnection().rollback();
         }
         catch( Exception ex ) {
        	 
         }
         
         ((PersivalBaseApp)model).closeWriteConnection();
      }
         
      // Now save the model stuff in the document.
      
      DocumentValidity err = null;
      // Errors become INVALID entries and hints become WARNINGS entries. All of them go into a
      // single DocumentValidity, and an accumulator that is still empty is replaced by the next
      // entry instead of being added to.
      if( result <= 0 ) {

         // Each element is a two-string array of field name and message, produced by
         // getMessageLines.
         ArrayList errorMessages = getMessageLines( model.getErrors() );
         for( int i = 0; i < errorMessages.size (); i++ ) {
            String[] line = (String[]) errorMessages.get( i );
            DocumentValidity dv = new DocumentValidity( document );
            dv.invalidateField( line[0], DocumentValidityTypes.INVALID, line[1] );

            if( err == null || err.size() == 0 )
               err = dv;
            else if( dv != null ) // sollte nie sein
               err.add( dv );
         }

         errorMessages = getMessageLines( model.getHints() );
         for( int i = 0; i < errorMessages.size (); i++ ) {
            String[] line = (String[]) errorMessages.get( i );
            DocumentValidity dv = new DocumentValidity( document );
            dv.invalidateField( line[0], DocumentValidityTypes.WARNINGS, line[1] );

            if( err == null || err.size() == 0 )
               err = dv;
            else if( dv != null ) // sollte nie sein
               err.add( dv );
         }
         // Logs the document and the raw error and hint texts when none of their lines had the
         // field#message form.
         if( err == null ) {
            Peril.log( 0, "PersivalDirectStorage.insert() err==null falsches Feld in Persival addError... Document=" + document.debug() + "\nerrors=" + model.getErrors() + "\nhints=" + model.getHints() );
         }
         document.setValidity( err );
         throw new DatastoreException( new LocalizedString(
			"Persival", "Neuanlage fehlgeschlagen: $0", err.toString() ) );
			
      }
            
      
      // After a successful write, the model's values are copied back into the document, each
      // converted to the field's current Value type. Values that the model set during the write
      // therefore reach the caller.
      for( int i = 0; i < document.size (); i++ ) {
         document.setValue(
            i,
            createValue( model.getValue( document.getName( i ) ), document, i ) );
      }

      document.setState( Document.SAVED );
      // The pool entry is recorded with the Insert action, which makes the new document available
      // to later getDocument lookups.
      documentPool.put( "0", new DocumentLink(document), datastore, PersistenceAction.Insert );
      
      // Hints are reported even after a successful write. err is still null at this point, so the
      // first hint starts the accumulator. With no hints, the validity is set to null.
      ArrayList errorMessages = getMessageLines( model.getHints() );
      for( int i = 0; i < errorMessages.size (); i++ ) {
         String[] line = (String[]) errorMessages.get( i );
         DocumentValidity dv = new DocumentValidity( document );
         dv.invalidateField( line[0], DocumentValidityTypes.WARNINGS, line[1] );

         if( err == null || err.size() == 0 )
            err = dv;
         else if( dv != null ) // sollte nie sein
            err.add( dv );
      }
      document.setValidity( err );      
      }
      catch( Exception e ) {
    	  Peril.log(e, "PersivalDirectStorage.insert() Exception: "+e.getMessage());
    	  // A DatastoreException keeps its identity, and any other exception, including reflection
    	  // failures, is wrapped in one.
    	  throw e instanceof DatastoreException ? (DatastoreException)e : new DatastoreException( e );
      }
   }






   /**
    * Updates a document.
    */

   public void update( Document document )
      throws DataNotFoundException, DatastoreException
   {
	  // Same model selection and error handling as insert. Differences: a reused model is not
	  // passed through setToDefault, and after the write the model's values are not copied back
	  // into the document.
	  try {

	      // Get a model
	      String className;
	      className = classBase + "." + document.getType().substring( 0,1 ).toUpperCase() 
			 + document.getType().substring( 1 );
	      boolean isXdbtrigger2 = false;
	      // dbtriggertype 2 again selects an Xdbtrigger model cached under the aktivity value.
	      if( document.has( "dbtriggertype" ) && document.intValue( "dbtriggertype" ) == 2 ) {
	         isXdbtrigger2 = true;
	         className = document.stringValue( "aktivity" );
	      }      
		  PersivalApp model = getModel( className );

	      if( model == null ) {
	         if( isXdbtrigger2 )
	            model = (PersivalApp)Class.forName( classBase + ".Xdbtrigger" ).newInstance();
	         else
	            model = (PersivalApp)Class.forName( className ).newInstance();            
	         initModel( model );
	         models.put( className, model );
	      }
	            // Set properties
		   for( int i = 0; i < document.size (); i++ ) {
			   // Every document field is written into the model. Fields that the model has but the
			   // document lacks keep their earlier values, because no reset happens here.
			   model.setValue( document.getName( i ), prepareForDB( document.getValue( i ), document, i ) );
		   }

	      // Write to data store
	      ((PersivalBaseApp)model).setTransaction( transactionConnection );
	      int result = model.write();

	      // Without a transaction, a failed write is rolled back and the connection closed.
	      // Rollback errors are logged through the application rather than ignored.
	      if( transactionConnection == null ) {
	         try {
	           if( result < 1 ) {
	              model.getWriteConnection().rollback();
	           }
	         }
	         catch( Exception ex ) {
	        	 application.log(ex, "PersivalDirectStorage.update() Exception: "+ex.getMessage());
	         }
	            
	            ((PersivalBaseApp)model).closeWriteConnection();
	        
	         }
	      
	      // Now save the model stuff in the document.
	      
	      DocumentValidity err = null;
	      // Zero or a negative result counts as failure, as in insert.
	      if( result <= 0 ) {
	
	         ArrayList errorMessages = getMessageLines( model.getErrors() );
	         for( int i = 0; i < errorMessages.size (); i++ ) {
	            String[] line = (String[]) errorMessages.get( i );
	            DocumentValidity dv = new DocumentValidity( document );
	            dv.invalidateField( line[0], DocumentValidityTypes.INVALID, line[1] );
	
	            if( err == null || err.size() == 0 )
	               err = dv;
	            else if( dv != null ) // sollte nie sein
	               err.add( dv );
	         }
	
	         errorMessages = getMessageLines( model.getHints() );
	         for( int i = 0; i < errorMessages.size (); i++ ) {
	            String[] line = (String[]) errorMessages.get( i );
	            DocumentValidity dv = new DocumentValidity( document );
	            dv.invalidateField( line[0], DocumentValidityTypes.WARNINGS, line[1] );
	
	            if( err == null || err.size() == 0 )
	               err = dv;
	            else if( dv != null ) // sollte nie sein
	               err.add( dv );
	         }
	         if( err == null ) {
	            // Logs the document and raw texts when no error or hint line could be parsed into
	            // a field#message pair.
	            Peril.log( 0, "PersivalDirectStorage.update() err==null falsches Feld in Persival addError... Document=" + document.debug() + "\nerrors=" + model.getErrors() + "\nhints=" + model.getHints() );
	         }
	         document.setValidity( err );
	         throw new DatastoreException( new LocalizedString(
				"Persival", "Änderung fehlgeschlagen: $0", err.toString() ) );
				
	      }
	
	      // The document keeps the values it was sent with. It is marked SAVED and pooled with the
	      // Update action.
	      document.setState( Document.SAVED );
	      documentPool.put( "0", new DocumentLink(document), datastore, PersistenceAction.Update );
	      
	      // Hints from a successful update still reach the document as warnings; with none, the
	      // validity is set to null.
	      ArrayList errorMessages = getMessageLines( model.getHints() );
	      for( int i = 0; i < errorMessages.size (); i++ ) {
	         String[] line = (String[]) errorMessages.get( i );
	         DocumentValidity dv = new DocumentValidity( document );
	         dv.invalidateField( line[0], DocumentValidityTypes.WARNINGS, line[1] );
	
	         if( err == null || err.size() == 0 )
	            err = dv;
	         else if( dv != null ) // sollte nie sein
	            err.add( dv );
	      }
	      document.setValidity( err );      
      }
      catch( DatastoreException dse ) {
    	  // A DatastoreException from the failure branch is logged and rethrown unchanged. Other
    	  // exceptions are wrapped below.
    	  Peril.log(dse, "PersivalDirectStorage.update() Exception: "+dse.getMessage());
    	  throw dse;
      }          
      catch( Exception e ) {
    	  Peril.log(e, "PersivalDirectStorage.update() Exception: "+e.getMessage());
    	  throw new DatastoreException( e );
      }
   }






   /**
    * Deletes a document.
    */

   public void delete( Document document )
      throws DataNotFoundException
   {
      // The pool entry is removed before the delete is attempted, so it is gone even if the delete
      // fails.
      DocumentLink documentLink = new DocumentLink(document);
      documentPool.uncache( "0", documentLink );
      LocalizedString localizedMessage = null;
      try {
         // Get a model
		  String className;
	      // Unlike insert and update, there is no dbtriggertype case here: the model class always
	      // follows from the document type.
	      className = classBase + "." + document.getType().substring( 0,1 ).toUpperCase() 
			 + document.getType().substring( 1 );
		  PersivalApp model = getModel( className );

		  if( model == null ) {
		     model = (PersivalApp)Class.forName( className ).newInstance();
		     initModel( model );
		     models.put( className, model );
		  }

		  if( model != null ) {
        
			// Prepare document, i. e. transfer entries.
            Value val = null;
            Wert iWert = null;
            int retVal = 0;
			// Every field is copied so the model can locate the row by whatever fields it needs.
			for (int j = 0; j < document.size(); j++) {
				val = document.getValue(j);
				iWert = prepareForDB(val,
										document, j);
				model.setValue( document.getName(j), iWert );
			}

            // Write to data store
		    ((PersivalBaseApp)model).setTransaction( transactionConnection );
            // Only a negative result counts as failure here, so zero is accepted. insert and
            // update treat zero as failure.
            retVal = model.delete();
                        
            // Without a transaction, a failed delete is rolled back, errors from the rollback are
            // ignored, and the write connection is closed.
            if( transactionConnection == null ) {
		         try {
		            if( retVal < 0 )
		               model.getWriteConnection().rollback();
		         }
		         catch( Exception ex ) {
		        	 
		         }            	
             
		         ((PersivalBaseApp)model).closeWriteConnection();                 
            }                
                    
            DocumentValidity err = null;
            if (retVal < 0) {
        
						// Now save the model stuff in the document.

               ArrayList errorMessages = getMessageLines( model.getErrors() );
               for( int i = 0; i < errorMessages.size (); i++ ) {
                  String[] line = (String[]) errorMessages.get( i );
                  DocumentValidity dv = new DocumentValidity( document );
                  dv.invalidateField( line[0], DocumentValidityTypes.INVALID, line[1] );

                  // The accumulator is replaced only while it is null. This differs from insert
                  // and update, which also replace an empty one.
                  if( err == null )
                     err = dv;
                  else if( dv != null )
                     err.add( dv );
               }

               errorMessages = getMessageLines( model.getHints() );
               for( int i = 0; i < errorMessages.size (); i++ ) {
                  String[] line = (String[]) errorMessages.get( i );
                  DocumentValidity dv = new DocumentValidity( document );
                  dv.invalidateField( line[0], DocumentValidityTypes.WARNINGS, line[1] );

                  if( err == null )
                     err = dv;
                  else if( dv != null )
                     err.add( dv );
               }

               // The validity is set before the log check, so the document receives null when no
               // message line parsed.
               document.setValidity( err );
               if( err == null ) {
                  Peril.log( 0, "PersivalDirectStorage.delete() err==null falsches Feld in Persival addError... Document=" + document.debug() + "\nerrors=" + model.getErrors() + "\nhints=" + model.getHints() );
               }               
		       // The localized message is kept in the outer variable so the catch block below can
		       // reuse it.
		       localizedMessage = new LocalizedString( "Persival", "Persival",
			                  "Löschen fehlgeschlagen: $0", err.toString() );

		       // Thrown inside the try, so the catch below turns it into a DataNotFoundException
		       // that carries localizedMessage.
		       throw new DatastoreException( localizedMessage );
            }
	     }
      }
      catch (Exception e) {
      // Debug output of the document is logged, and any failure while building it is ignored so it
      // cannot hide the original exception.
      try {
    	 Peril.log( -2, "PersivalDirectStorage.delete() Document: " + document.debug() );
      }
      catch (Exception f) {
      }
    	  
      // A DatastoreException carries only localizedMessage, which is set only by the failure
      // branch above. Every other exception becomes a generic message built from its string form.
      if (e instanceof DatastoreException)
        throw new DataNotFoundException( localizedMessage );
      else {
		  Peril.log(e, "PersivalDirectStorage.delete() Exception: "+e.getMessage());
        throw new DataNotFoundException( new LocalizedString( "Error", "" + e ) );
      }
      }
   }





   /**
    * Fills document.
    */

   protected void fillDocument( Document document )
      throws DatastoreException, DocumentException, DataNotFoundException
   {
      // Loads a document's field values through its model. Only key fields are sent to the model.
      // A key value of "new" in any letter case skips the read entirely.
      try {
         // Get a model
		  String className;
		  boolean isXdbtrigger2 = false;

		  className = classBase + "." + document.getType().substring( 0,1 ).toUpperCase() 
			 + document.getType().substring( 1 );
		  // Any type beginning with "d" uses the Xdbtrigger model, cached under the bare key
		  // "Xdbtrigger" rather than under a classBase-prefixed name.
		  if( document.getType().startsWith( "d" ) ) {
			  isXdbtrigger2 = true;
			  className = "Xdbtrigger";
		  }      
	      
		  PersivalApp model = getModel( className );

		  if( model == null ) {
			  if( isXdbtrigger2 )
		         model = (PersivalApp)Class.forName( classBase + ".Xdbtrigger" ).newInstance();
			  else
				  model = (PersivalApp)Class.forName( className ).newInstance();			  
	         initModel( model );
	         models.put( className, model );
		  }

		  
         // Prepare document, i. e. transfer entries.
         Value val = null;
         Wert iWert = null;
        
		 boolean isNew = false;
		 // Only key fields are copied before the read. Each key whose string value equals "new"
		 // ignoring case marks the document as new.
		 for( int i = 0; i < document.size(); i++ ) {
			 if( document.isKey( i ) ) {
				val = document.getValue( i );
				iWert = prepareForDB( val, document, i );
				model.setValue( document.getName( i ), iWert ) ;
				// A null key value is skipped before stringValue is called, so it never marks the
				// document as new.
				if( !(val.isNull()) ) {
					if( val.stringValue().equalsIgnoreCase( "new" ) ) {
						isNew = true;
					}
				}
			 }
		 }
         
		 // For a new document, all fields are copied into the model. Nothing is read, the
		 // document's own values are left unchanged, and nothing is pooled.
		 if( isNew ) {
			 for( int i = 0; i < document.size(); i++ ) {
				 val = document.getValue( i );
				 iWert = prepareForDB( val, document, i );
				 model.setValue( document.getName( i ), iWert ) ;					 
			 }
		 }
		 else {
		     // read from store
		     int resultInt = model.read();
			// A read returning less than 1 means no row was found for the keys.
			if( resultInt < 1 ) {
		        throw new DataNotFoundException( document );
			}
		    // Each model value is converted to the field's current Value type through createValue.
		    for( int i = 0; i < document.size (); i++ ) {
		    	document.setValue(
		        	i,
		            createValue( model.getValue( document.getName( i ) ), document, i ) );
		    }		
		   // A successfully read document is pooled with the Update action, so later getDocument
		   // calls with the same keys return it from the pool.
		   documentPool.put( "0", new DocumentLink(document), datastore, PersistenceAction.Update );

		 }
		    
      }
      catch( InstantiationException e ) {
         // Reflection failures while creating the model become DatastoreExceptions. Document and
         // data errors from the body pass through unchanged.
         throw new DatastoreException( e );
      }
      catch( ClassNotFoundException e ) {
         throw new DatastoreException( e );
      }
      catch( IllegalAccessException e ) {
         throw new DatastoreException( e );
      }
   }






   /**
    * Queries.
    */

   public synchronized void query( Datastore datastore, Query query, QueryIterator iterator )
      throws DatastoreException
   {
      // Runs a query through the model for the query's type. Each result row becomes a new
      // document, which is pooled and handed to the iterator. The method is synchronized on this
      // instance, so queries through the same storage run one at a time; no other method here is
      // synchronized.
      ResultSet resultSet = null;
	  PersivalApp model = null;

      try {
                
         // Get a model
		   
		   String className;
	   	   // The model class name comes from the query type, capitalised the same way as for
	   	   // documents.
	   	   className = classBase + "." + query.getType().substring( 0,1 ).toUpperCase() 
			 + query.getType().substring( 1 );
		   
		   model = getModel( className );

		   if( model == null ) {	   
			 model = (PersivalApp)Class.forName( className ).newInstance();
		     initModel( model );
		     models.put( className, model );
		   }
         
		   // Prepare query, i. e. build where clause from query criteria.
           DocumentTemplate currentTemplate = application.getTemplate( query.getType() );
		   // Filled by the model's whereClause call and passed to whichever query method runs.
		   Hashtable<String, String> tablesUsed = new Hashtable<String, String>();
           
           String whereClause = model.whereClause( query, currentTemplate, tablesUsed );
           Vector<String> vOrderByColumns = new Vector<String>();
           String orderBy = model.orderByClause( currentTemplate, query, vOrderByColumns, true );
           // Presets for specific model names are applied before the special properties are read,
           // so a kontozvera or transporttyp special property can override them.
           if( model.getModelName().equalsIgnoreCase( "xkonto" ) )
               model.setValue( "kontozvera", new Wert( "K" ) );
		   else if( model.getModelName().equalsIgnoreCase( "xkontos" ) )
			   model.setValue( "kontozvera", new Wert( "K" ) );
		   else if( model.getModelName().equalsIgnoreCase( "xkontovs" ) )
		       model.setValue( "kontozvera", new Wert( "K" ) );
		   else if( model.getModelName().equalsIgnoreCase( "xart" ) )
			   model.setValue( "kontozvera", new Wert( "A" ) );
		   else if( model.getModelName().equalsIgnoreCase( "xartf" ) )
			   model.setValue( "kontozvera", new Wert( "A" ) );
		   else if( model.getModelName().equalsIgnoreCase( "xartgr" ) )
			   model.setValue( "kontozvera", new Wert( "A" ) );
		   else if( model.getModelName().equalsIgnoreCase( "xartfpr" ) )
			   model.setValue( "kontozvera", new Wert( "A" ) );
		   else if( model.getModelName().equalsIgnoreCase( "xtransp" ) )
			   model.setValue( "transporttyp", new Wert( 1 ) );
			   
           
			// Stays empty unless a querymethode special property is present. An empty name makes
			// the reflective lookup fail, which leads to normalQuery.
			String kommando = "";
			Object obj = null;
			Iterator<String> enumer = query.getSpecialPropertyNames();
			while( enumer.hasNext() ) {
				// Property names are matched case-insensitively. A null kontozvera or artzvera
				// value becomes "?".
				obj = enumer.next();
				if( obj instanceof String && ((String)obj).equalsIgnoreCase( "querymethode" ) ) {
			   	   kommando = query.getSpecialProperty( "querymethode" ).stringValue();
				}
				else if( obj instanceof String && ((String)obj).equalsIgnoreCase( "kontozvera" ) ) {
					String kontozVera = query.getSpecialProperty( "kontozvera" ).stringValue();
					if( kontozVera == null )
						kontozVera = "?";
					model.setValue( "kontozvera", new Wert( kontozVera ) );
				}
				else if( obj instanceof String && ((String)obj).equalsIgnoreCase( "artzvera" ) ) {
					String artzVera = query.getSpecialProperty( "artzvera" ).stringValue();
					if( artzVera == null )
						artzVera = "?";
					model.setValue( "artzvera", new Wert( artzVera ) );
				}
				else if( obj instanceof String && ((String)obj).equalsIgnoreCase( "transporttyp" ) ) {
					int transportTyp = query.getSpecialProperty( "transporttyp" ).intValue();
					model.setValue( "transporttyp", new Wert( transportTyp ) );
				}
				else if( obj instanceof String && ((String)obj).equalsIgnoreCase( "lagpl" )
					&& model.getModelName().equalsIgnoreCase( "xlagpl" ) && whereClause != null
					&& whereClause.lastIndexOf( ")" ) > 0 ) {
                 // For the xlagpl model, the lagpl condition is inserted before the last ")". With
                 // where clause "(a = 1)" and lagpl "B'7", the result is "(a = 1 OR xlagpl.lagpl
                 // LIKE 'B''7')". A null lagpl is appended as the text null.
                 int index = whereClause.lastIndexOf( ")" );
                 String lagpl = query.getSpecialProperty( "lagpl" ).stringValue();
                 // escape quotes so the value stays a string literal
                 if( lagpl != null )
                    lagpl = lagpl.replace( "'", "''" );
                 whereClause = whereClause.substring(0, index) +  " OR xlagpl.lagpl LIKE '" + lagpl + "'" + whereClause.substring( index );
                 
				}

			}

			// The custom query method must be declared on the model's own class, because
			// getDeclaredMethod does not search superclasses. It must take (String, String,
			// Hashtable) and return a ResultSet.
			Class modClass = model.getClass();
			Class[] paramsc = new Class[3];
			paramsc[0] = String.class;
			paramsc[1] = String.class;
			paramsc[2] = Hashtable.class;

			Method queryMethod = null;
			try {
			   queryMethod = modClass.getDeclaredMethod( kommando, paramsc );
			   Object params[] = new Object[3];
               params[0] = whereClause;
			   params[1] = orderBy;
			   params[2] = tablesUsed;
       		   resultSet = (ResultSet) queryMethod.invoke( model, params );
		       
			}
			catch( Exception cme ) {
               // Any failure falls back to normalQuery with the same arguments: a missing method,
               // an exception thrown by the invoked method, or a failed cast.
               resultSet = model.normalQuery( whereClause, orderBy, tablesUsed );
			}
			
		   
         // Iterate result set.
            while( resultSet != null && resultSet.next() ) {

               // Each row gets a fresh document from the template. loadValues moves the current
               // row into the model, and its values are then converted field by field.
               Document document = currentTemplate.createQuietly( application, datastore );

            	// Notifications are off while the row's values are set, and they are switched back
            	// on before the document is pooled and handed out.
            	document.setNotifyOn( false );

            model.loadValues( resultSet );
            
            for (int i = 0; i < document.size (); i++) {
                  document.setValue(
                     i,
                     createValue( model.getValue( document.getName( i ) ), document, i ) );
            }
            document.setState( Document.SAVED );
            
            document.setAccessRights( new IndividualAccessRights( bundrAccessFormat ) );
            document.setNotifyOn( true );

            // Each row document is pooled before the iterator sees it, so later getDocument calls
            // with the same keys can return it from the pool.
            documentPool.put( "0", new DocumentLink(document), datastore, PersistenceAction.Update );
            
            iterator.iterate( document, query.getAccessControl() );
         }

         // Clean Up.
	     model.closeQueryStatement();
            Peril.closeResultSet( resultSet );
      }
      catch( InstantiationException e ) {
	     if( model != null )
	      model.closeQueryStatement();
            Peril.closeResultSet( resultSet );
         throw new DatastoreException( e );
      }
      catch( ClassNotFoundException e ) {
            Peril.closeResultSet( resultSet );
         throw new DatastoreException( e );
      }
      catch( IllegalAccessException e ) {
            Peril.closeResultSet( resultSet );
         throw new DatastoreException( e );
      }
      catch( SQLException e ) {
	     if( model != null )
	      model.closeQueryStatement();
            Peril.closeResultSet( resultSet );
         throw new DatastoreException( e );
      }
      catch( RuntimeException e ) {
	     // Runtime exceptions, including those thrown from the iterator, are rethrown unchanged
	     // after the statement and result set are closed.
	     if( model != null )
	      model.closeQueryStatement();
            Peril.closeResultSet( resultSet );
         throw e;
      }
   }






   /**
    * Transfers entries from <b>Persival</b> into the document.
    */
   
   private Value createValue( Wert valueFromDB, Document document, int index ) {
      // The type -1 tells the main overload to use the field's current Value type.
      return createValue( valueFromDB, document, index, (byte) -1 );
   }






   /**
    * Transfers entries from <b>Persival</b> into a document.
    */
   
   private Value createValue( String valueFromDB, Document document, int index, byte type ) {
      // The string is concatenated onto "", so a null string becomes the text "null".
      return createValue( new Wert( "" + valueFromDB ), document, index, type );
   }






   /**
    * Transfers entries from <b>Persival</b> into a document.
    */
   
   private Value createValue( Wert valueFromDB, Document document, int index, byte type ) {
      // Converts a model value into a Value for one field, driven by the target type. For
      // COLLECTION it refills the field's own ValueList. For DOCUMENT_LINK it builds a link from
      // the stored text. For every other type it follows the Wert's own type.
      byte innerType;
      
      // The type -1 means the field's current Value type decides the conversion.
      if (type == -1) {
         type = document.getValue (index).getType ();
      }
      // Element conversion uses the DefaultType property named on the field, or STRING when the
      // field has none.
      if (type == Value.COLLECTION) {
         Value defaultType =
            document.getProperty (index, "DefaultType");
         if (defaultType != null) {
            innerType = Value.type (defaultType.stringValue ());
         }
         else {
            innerType = Value.STRING;
         }

         ValueList collection = document.collectionValue (index);
         // The field's own list is cleared and refilled in place, so the returned Value wraps the
         // document's existing collection.
         collection.clear ();
         if (valueFromDB != null) {
            if (valueFromDB.getObject() instanceof ArrayList) {
               ArrayList v =
                  (ArrayList) valueFromDB.getObject();
               String element = null;
               for (int i = 0; i < v.size (); i++) {
                  // Null and empty elements are skipped. Elements with the "^.|" prefix are kept
                  // whole as link values. A "collection:" prefix in any letter case becomes a link
                  // to a Collection keyed by the rest of the text, so "Collection:abc" gets key
                  // "abc". All other elements are converted recursively with the element type.
                  element = (String) v.get(i);
                  if (element != null && element.length() != 0) {
                  if( element.startsWith( "^.|" ) )  {
                     // Wenn DB-Wert refDelim enthält wird es ab dem letzten refDelim kopiert, daher:
                     collection.add (new Value ((String)v.get(i), Value.DOCUMENT_LINK));
                  }
                  else if( element.toLowerCase().startsWith( "collection:" ) ) {
                     collection.add (new Value (new DocumentLink( ".", "Default", "Collection", Value.create( element.substring( 11 ) ) ), Value.DOCUMENT_LINK ));
                  }
                  else {
                     collection.add (createValue( element, document, index, innerType ));
                  }
                  }
               }
            }
            else {
               // A value that is not a list is split on newlines, one element per line. A null
               // character value becomes the single element "null".
               StringTokenizer values =
                  new StringTokenizer ("" + valueFromDB.getCharacter(), "\n");
               while (values.hasMoreTokens ()) {
                  collection.add (createValue (values.nextToken (), document, index, innerType ));
               }
            }
         }

         return Value.create (collection);
      }
      else if (type == Value.DOCUMENT_LINK) {
         // A null, empty or blank value yields an empty link Value.
         if (valueFromDB == null || valueFromDB.getCharacter() == null || 
         valueFromDB.getCharacter().trim().length() == 0) {
                return Value.create (Value.DOCUMENT_LINK);
            }
            else {
                Value allowedDocumentType =
                document.getProperty (index, "AllowedDocumentType");
            if( allowedDocumentType == null ) {
               
               // Wrapping the type in "#" makes only whole names match. "xdoc" finds "#xdoc#", but
               // "xdo" does not. This applies only to the parentref field.
               if( "#xadr#xartsetzuo#xdbtrigger#xdoc#xprop#xprov#xtabeext#xtabv#xtrans#".
                  indexOf( "#" + document.getType() + "#" ) > -1 && document.getName( index ).equals( "parentref" ) ) {
                  if( valueFromDB != null ) {
                     String tmpString = valueFromDB.getCharacter();
                     
                     // When the stored text contains "^", the part before the first refDelim
                     // becomes the link's type; otherwise the type is "xuser".
                     if( tmpString.indexOf( "^" ) > -1 )
                        allowedDocumentType = new Value( tmpString.substring( 0, tmpString.indexOf( refDelim ) ), Value.STRING );
                     else
                        allowedDocumentType = new Value( "xuser", Value.STRING );
                  }
               }
            }
            if (allowedDocumentType != null) {
               // The link points at datastore "Default" of the allowed type, with the whole stored
               // text as its key.
               return new Value (new DocumentLink( ".", "Default",
                  allowedDocumentType.stringValue (),
                  Value.create (valueFromDB == null ? "" : valueFromDB.getCharacter() )));
                }
                else {
                // Without an allowed type, the text becomes a plain Value. AdditionalInformation
                // documents instead fall through to the generic conversion below.
                if (!(document.getType ().equals ("AdditionalInformation"))) {
                       return Value.create (valueFromDB.getCharacter());
                    }
                }
                }
      }

      // A null model value yields an empty Value of the requested type.
      if (valueFromDB == null) {
         return new Value (type);
      }
   
      Value echt = new Value( type );
      // The Wert's own type decides the result here; the requested type is used only when the
      // Wert's type matches none of the cases.
      switch( valueFromDB.getType() ) {
         case Wert.TYPE_CHARACTER: echt = new Value( valueFromDB.getCharacter() );
                 break;
         case Wert.TYPE_INTEGER: echt = new Value( valueFromDB.getInteger() );
                 break;
         case Wert.TYPE_DECIMAL: echt = new Value( valueFromDB.getDecimal() );
                 break;
         case Wert.TYPE_LOGICAL: echt = new Value( valueFromDB.getLogical() );
                 break;
         // Dates are wrapped in DateTime before they become a Value.
         case Wert.TYPE_DATE: echt = new Value( new DateTime( valueFromDB.getDate() ) );
                 break;
      }
      return echt;
   }






   /**
    * Prepares an entry of a document to be stored in a data store.
    */

   private Wert prepareForDB( Value value, Document document, int index ) {
      // Converts one document field into a Wert for the model, based on the field's Value type.
      if( value.isNull() ) {
         // Null string and link values become empty strings rather than null. Null dates and
         // timestamps become typed null dates; the true flag marks the timestamp variant. Any
         // other null becomes a no-argument Wert.
         if( (value.getType() == Value.STRING) || (value.getType() == Value.DOCUMENT_LINK)  ) {
            return new Wert( "" );
         }
         else if( value.getType() == Value.DATE ) {
		        return new Wert( (java.sql.Date)null );
	       }
	      else if( value.getType() == Value.DATETIME ) {
		        return new Wert( (java.util.Date)null, true );
	      }
         else {
            return new Wert();
         }
      }

      switch( value.getType() ) {
         case Value.STRING:
            return new Wert( value.stringValue() );
         case Value.INTEGER:
            // Integers are passed as long, and dates as milliseconds with the true flag
            // distinguishing timestamps.
            return new Wert( value.longValue() );
         case Value.FLOAT:
            return new Wert( value.floatValue() );
         case Value.BOOLEAN:
            return new Wert( value.booleanValue() );
         case Value.DATE: // Datum
            return new Wert( value.dateValue().getTime() );
	     case Value.DATETIME: // Zeitstempel
			return new Wert( value.dateValue().getTime(), true );
         case Value.COLLECTION:
			// A collection becomes a list of strings. In documents of type collection (any case),
			// link elements keep their full string form. Elsewhere a link element is reduced to
			// its first key.
			ValueList c = value.collectionValue();
			ArrayList<String> v = new ArrayList<String>();
			for( int i = 0; i < c.size (); i++ ) {
               if( c.get( i ).getType() == Value.DOCUMENT_LINK && ( document.getType().equalsIgnoreCase( "collection" ) ) ) {
                  v.add( c.get( i ).stringValue() );
               }
               else if( c.get( i ).getType() == Value.DOCUMENT_LINK ) {
                  v.add( c.get( i ).documentLinkValue().getKey( 0 ) );
               }
               else
                  v.add( c.get( i ).stringValue() );
			}         
            return new Wert( v );
         case Value.DOCUMENT_LINK: {
        	 // Only link text that starts with refDelim is converted. Everything else is stored as
        	 // an empty string.
        	 String link = value.stringValue();
        	 
           if (link != null && link.startsWith( refDelim ) ) {
              // Keeps the text after the last doclinkDelim. If doclinkDelim does not occur,
              // lastIndexOf gives -1 and the whole string is kept. If the kept text ends in
              // "k1=5ek2", the result is "k1" + refDelim + "k2".
              link = link.substring( link.lastIndexOf( doclinkDelim ) + 1 );
              
              if( link != null && link.indexOf( "=5e" ) > -1 ) {
            	   int ind;
            	   // Every "=5e" sequence is replaced by refDelim, one at a time, until none
            	   // remain.
            	   while( link.indexOf( "=5e" ) > -1 ) {
            		   ind = link.indexOf( "=5e" );
            		   link = link.substring(0,ind) + refDelim + link.substring( ind+3 );
            	   }
              }
           }
           else 
        	   link = "";
           
           return new Wert( link );
           }
         default:
            // Any other type is stored as the Value's string form.
            return new Wert( "" + value );
      }
   }






   /**
    * Inits model.
    */

   private void initModel( PersivalApp model ) {
	   // The company comes from the current user's properties, and the language settings come from
	   // system properties keyed by company and by login.
	   String login = application.getUser().getLogin();
	   String company = (String)Peril.getUserProperty( login, "company" );
	   String companyLanguage = (String) Peril.getSystemProperty( "company_language_" + company );
	   String userLanguage = (String) Peril.getSystemProperty( "user_language_" + login );
	   // The model receives the transaction connection current at init time. Later operations
	   // refresh it through setTransaction before each write.
	   model.init( readOnlyConnection, transactionConnection, company, userLanguage, login, application );
	   model.setCompanyLanguage( companyLanguage );
	   // Resetting after init gives a new model the same starting state that insert's reset gives
	   // a reused one.
	   model.setToDefault();
	}






   /** 
    * Retrieves a cached model by class name.
    */

   private PersivalApp getModel( String className ) {
  	  // Returns null for a class name not cached yet, which makes the caller instantiate and cache
  	  // the model.
  	  return models.get( className );
   }




   /**
    * Extracts model error or hint messages into a list of pairs (field name/message).
    */

   private static ArrayList getMessageLines( String errorMessages ) {
      // Splits the text into lines and each line on "#". Only lines with exactly two tokens become
      // pairs: "menge#zu gross" gives {"menge", "zu gross"}, while "a#b#c" and "#msg" are dropped.
      // The tokenizer merges adjacent delimiters, so "a##b" is kept as {"a", "b"}. Null or empty
      // input gives an empty list.
      ArrayList<String[]> retVal = new ArrayList<String[]>();

      if( (errorMessages != null) && (errorMessages.length() > 0) ) {
         StringTokenizer errorLines =
            new StringTokenizer (errorMessages, "\n" );

		 while (errorLines.hasMoreTokens ()) {	
         	String errorMess = errorLines.nextToken();
         	if (errorMess != null && errorMess.length() > 0) {	
            	StringTokenizer t = 
               		new StringTokenizer (errorMess, "#");
				if (t.countTokens () == 2) {
					String[] line = new String[2]; 
					line[0] = t.nextToken ();
					line[1] = t.nextToken ();
	                retVal.add( line );
				}
			}
         }
	  }

      return retVal;
   }





   /**
    * Starts transaction.
    */

   public void startTransaction( Connection iCon ) {
      // Replaces any current transaction connection without committing or closing it.
      transactionConnection = iCon;
   }


   /**
    * Returns current transaction connection. Returns null if no
    * transaction was started.
    * @returns transaction connection maybe null.
    */
   
   public Connection getTransaction() {
      return transactionConnection;

   }


   /**
    * Ends transaction.
    */

   public void endTransaction() {
      // Does nothing when no transaction is open. The connection is closed even when the commit
      // fails, close errors are ignored, and the field is cleared before a commit failure is
      // rethrown as a RuntimeException.
      if( transactionConnection != null ) {
         RuntimeException commitError = null;
         try {
	 		transactionConnection.commit();
         }
         catch( Exception ex ) {
            commitError = new RuntimeException( ex );
         }
         try {
	 		transactionConnection.close();
         }
         catch( Exception ex ) {}
         transactionConnection = null;
         if( commitError != null )
            throw commitError;
      }
   }


   /**
    * Rollback transaction.
    */

   public void rollbackTransaction() {
       // With no open transaction, the calls fail inside their try blocks and the errors are
       // ignored. The field is cleared in every case.
       try {
   			transactionConnection.rollback();
       }
       catch( Exception ex ) {}
       try {
       			transactionConnection.close();
      }
      catch( Exception ex ) {}
      transactionConnection = null;      
   }




   /*******************/
   /* Constraint Checking */
   /*******************/
   
   public void check( Document document )
      throws DataNotFoundException, DatastoreException, Exception {
    	  
        // Get a model
      Peril.log( 2, "PersivalDirectStorage.check() document=" + document 
        + " Type=" + document.getType());
      
      // Model selection matches insert, including the aktivity key for dbtriggertype 2, but a
      // reused model is not reset.
      String className;
      className = classBase + "." + document.getType().substring( 0,1 ).toUpperCase() 
		 + document.getType().substring( 1 );
      boolean isXdbtrigger2 = false;
      if( document.has( "dbtriggertype" ) && document.intValue( "dbtriggertype" ) == 2 ) {
         isXdbtrigger2 = true;
         className = document.stringValue( "aktivity" );
      }      
	  PersivalApp model = getModel( className );

      if( model == null ) {
         if( isXdbtrigger2 )
            model = (PersivalApp)Class.forName( classBase + ".Xdbtrigger" ).newInstance();
         else
            model = (PersivalApp)Class.forName( className ).newInstance();            
         initModel( model );
         models.put( className, model );
      }

      for( int i = 0; i < document.size (); i++ ) {
         model.setValue( document.getName( i ), prepareForDB( document.getValue( i ), document, i ) );
      }
      
      // Validity is set only when the check returns a negative code and there is error or hint
      // text. Otherwise any validity already on the document is left as it was.
      int errCode = model.check();
      if( errCode < 0 && (model.getHints().length() > 0 || model.getErrors().length() > 0) ) {
         // Now save the model stuff in the document.
      
      
         DocumentValidity err = null;
         ArrayList errorMessages = getMessageLines( model.getErrors() );
         for( int i = 0; i < errorMessages.size (); i++ ) {
            String[] line = (String[]) errorMessages.get( i );
            DocumentValidity dv = new DocumentValidity( document );
            dv.invalidateField( line[0], DocumentValidityTypes.INVALID, line[1] );

            if( err == null )
               err = dv;
            else if( dv != null ) 
               err.add( dv );
         }

         errorMessages = getMessageLines( model.getHints() );
         for( int i = 0; i < errorMessages.size (); i++ ) {
            String[] line = (String[]) errorMessages.get( i );
            DocumentValidity dv = new DocumentValidity( document );
            dv.invalidateField( line[0], DocumentValidityTypes.WARNINGS, line[1] );

            if( err == null )
               err = dv;
            else if( dv != null )
               err.add( dv );
         }

         document.setValidity( err );
      }  
   }


   
   /**
    * Looks up the aktivity of the trigger row with the given reference and dbtriggertype 2. It
    * returns "" when the reference is null or empty, when no row matches, when the column is null,
    * or when the query fails.
    */
   private String getDbtriggerAbrufName( String xdbtriggerRef ) {
	   String retVal = "";
	   
	   if( xdbtriggerRef != null && xdbtriggerRef.length() > 0 ) {

		   // A separate registration supplies the read connection; it is deregistered after the
		   // statement and result set are closed.
		   Connection readCon = Peril.register( this );
		   FormatWertFor formatter = Peril.getFormatter( readCon );
		   Statement readStmt = null;
		   ResultSet readRs = null;
		   String query = "";
		   
		   try {
			   readStmt = readCon.createStatement();
		   	   // Both values are rendered by the connection's formatter before they are
		   	   // concatenated into the SQL text.
		   	   query = "SELECT aktivity FROM xdbtrigger WHERE xdbtrigger.xdbtriggerref = "+ formatter.formatString( xdbtriggerRef ) + " AND " +
		   	   "xdbtrigger.dbtriggertype = "+ formatter.formatInt( 2 );
			   Peril.log( 2, "PersivalDirectStorage.getDbtriggerAbrufName() query=" + query );
		   	   readRs = readStmt.executeQuery( query );
			   
		   	   // Only the first matching row is used.
		   	   if( readRs.next() )
			   		   retVal = readRs.getString( "aktivity" );
		   }
		   catch( Exception ex ) {
			   Peril.log( ex, "PersivalDirectStorage.getDbtriggerAbrufName() query=" + query );
		   }
		   
		   
		   Peril.closeResultSet( readRs );
		   Peril.closeStatement( readStmt );
		   Peril.deRegister( this );
	   }
	   if( retVal == null )
		   retVal = "";

	   return retVal;	   
   }
   
	
   
}

/* ***** ***** ***** ***** ***** EOF ***** ***** ***** ***** ***** */
