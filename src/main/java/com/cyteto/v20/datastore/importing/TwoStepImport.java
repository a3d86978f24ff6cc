/*
 * Copies documents from a source into an SQL datastore in two passes. Pass one walks every
 * document type of the source and imports a copy of each document that leaves out link and
 * collection values. The modifyer may adjust each copy first, and the old and new keys are
 * recorded in one KeyMapping. Pass two queries the source again, loads each new document by its
 * mapped key and rewrites its link and collection fields, translating links through the mapping.
 * Step 2 needs the finished mapping, so links to documents that were imported later in pass one
 * still resolve.
 */
package com.cyteto.v20.datastore.importing;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SqlDatastore2;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;

/**
 * Two-step import: first step imports document scalar values only. The
 * return value of step 1 is a user-managed map of old keys to new keys.
 * This is needed in step 2 relating the relations within the data set.
 */
public class TwoStepImport {
	
	private TwoStepImportSource source;
	private TwoStepImportModifyer modifyer;
	private SqlDatastore2 datastore;
	private Application application;
	

	public TwoStepImport( SqlDatastore2 datastore, TwoStepImportSource source ) {
		this( datastore, source, null );
	}


	/**
	 * Constructor
	 */
	public TwoStepImport( 
			SqlDatastore2 datastore,
			TwoStepImportSource source, 
			TwoStepImportModifyer modifyer ) {
		
		this.source = source;
		this.modifyer = modifyer;
		this.datastore = datastore;
		this.application = datastore.getApplication();
	}
	
	
	/**
	 * Perform step 1 and step 2.
	 */
	public void performAllSteps( MemoryLog log ) {
		
		KeyMapping keyMapping = performStep1( log );
		performStep2( keyMapping, log );
	}
	
	
	/**
	 * Step 1 callback for the documents of one template; it always returns true.
	 */
	class Step1Iterator implements QueryIterator {
		
		private DocumentTemplate template;
		private KeyMapping keyMapping;


		/**
		 * Constructor
		 */
		public Step1Iterator( 
				DocumentTemplate template, 
				KeyMapping keyMapping ) {
			
			this.template = template;
			this.keyMapping = keyMapping;
		}


		@Override
		public boolean iterate( Document document, boolean useAccessControl ) {
			
			// The old key is taken from the source document. The new key is read from the copy
			// only after importStep1, so the mapping records whatever key the copy carries at that
			// point.
			Key key = new Key( document );
			Document copy = scalarCopy( template, document );
			// The modifyer runs after copying, so it can override the client ID or access rights
			// taken from the original. ClientModifyer, for example, replaces the client ID, which
			// then becomes part of the new key.
			if( modifyer != null ) {
				modifyer.modify( copy );
			}
			
			DocumentLink oldDocumentLink = new DocumentLink( document );
			datastore.importStep1( copy, oldDocumentLink, "import" );
			
			Key newKey = new Key( copy );
			keyMapping.map( key, newKey );
			
			return true;
		}
	}
	
	
	/**
	 * Perform step 1: get map of old to new key 
	 */
	public KeyMapping performStep1( MemoryLog log ) {
		
		KeyMapping keyMapping = new KeyMapping();
		
		// Each template gets a fresh Step1Iterator, but all of them share one KeyMapping.
		for( DocumentTemplate template : source.getDocumentTypes() ) {
			
			String documentType = template.getType();
			source.getDocuments( 
					documentType, 
					new Step1Iterator( template, keyMapping ) 
					);
		}
		
		return keyMapping;
	}
	
	
	/**
	 * Step 2 callback: the old document supplies the relation values and the document loaded by
	 * its new key is the target.
	 */
	class Step2Iterator implements QueryIterator {
		
		private KeyMapping keyMapping;
		private MemoryLog log;
		
		
		/**
		 * Constructor
		 */
		public Step2Iterator( KeyMapping keyMapping, MemoryLog log ) {
			this.keyMapping = keyMapping;
			this.log = log;
		}


		@Override
		public boolean iterate( Document oldDocument, boolean useAccessControl ) {
			
			Key key = new Key( oldDocument );
			// If the old key has no mapping, newKey is null. In that case load throws, and both
			// the exception and a not-found entry are logged.
			Key newKey = keyMapping.getNewKey( key );
			Document newDocument = null;
			try {
				// Load errors are logged instead of thrown, and iterate still returns true, so the
				// pass goes on with the remaining documents.
				newDocument = TwoStepImport.this.load( newKey );
			} catch( Exception ex ) {
				log.log( LogLevel.ERROR, ex );
			}
			
			if( newDocument == null ) {
				
				log.log( LogLevel.ERROR, Phrase.notFound( newKey ) );

			} else {
				
				importRelations(
						oldDocument,
						newDocument, 
						keyMapping,
						log
						);
			} 
			
			return true;
		}
	}
	

	/**
	 * Perform step 2: Re-run all import on every document to set relations. 
	 */
	private void performStep2( KeyMapping keyMapping, MemoryLog log ) {

		for( DocumentTemplate template : source.getDocumentTypes() ) {
			
			String documentType = template.getType();
			source.getDocuments( 
					documentType, 
					new Step2Iterator( keyMapping, log )
					);
		}
	}

	
	/**
	 * Builds a link into this datastore from the key and loads it with access control off. Returns
	 * null when no loaded document comes back.
	 */
	private Document load( Key key ) 
			throws DataNotFoundException, AccessException {
		
		String clientId = key.getClientId();
		DocumentLink documentLink = new DocumentLink( 
				datastore.getName(),
				key.getDocumentType(), 
				key.getPrimaryKey().longValue() );
		documentLink.setAccessControl( false );
		LoadedDocument loaded = datastore.load( clientId, documentLink );
		if( loaded == null ) {
			return null;
		} else {
			return loaded.getDocument();
		}
	}
	
	
	/**
	 * Creates an empty document from the template and copies over the client ID, the access rights
	 * and every value except links and collections, matched by field name. Step 2 fills in the
	 * links and collections once the new keys exist.
	 */
	private Document scalarCopy( DocumentTemplate template, Document original ) {
		
		Document copy = template.createQuietly( application, datastore );
		copy.setNotifyOn( false );
		
		copy.setClientId( original.getClientId() );
		copy.setAccessRights( original.getAccessRights() );
		
		for( int i=0; i<original.size(); i++ ) {
			
			byte type = original.getType( i );

			// skip document links (8) and collections (7)
			if( type == Value.DOCUMENT_LINK || type == Value.COLLECTION ) { 
				continue;
			}
			
			String fieldName = original.getName( i );
			Value value = original.getValue( i );
			copy.set( fieldName, value );
		}
		
		return copy;
	}
	
	
	/**
	 * @param newDocument same document as {@code oldDocument} loaded from the new datastore.
	 */
	private void importRelations( 
			Document oldDocument, 
			Document newDocument, 
			KeyMapping keyMapping,
			MemoryLog log ) {
		
		// Walks the new document's fields and reads the same field name from the old document, so
		// old fields missing from the new template are ignored. Null old values leave the field
		// untouched.
		newDocument.setNotifyOn( false );
		
		String oldClientId = oldDocument.getClientId();
		String datastoreName = datastore.getName();
		
		boolean storeDocument = false;
		boolean storeCollections = false;
		
		for( int i=0; i<newDocument.size(); i++ ) {
			
			String fieldName = newDocument.getName( i );
			Value value = oldDocument.get( fieldName );
			if( J.isNull( value ) ) {
				continue;
			}
			
			byte type = value.getType();
			// 8 = document link
			if( type == Value.DOCUMENT_LINK ) {
				
				DocumentLink link = value.documentLinkValue();
				DocumentLink newLink = keyMapping.getNewLink( oldClientId, link, datastoreName );
				
				// TODO Here should always be a new link, except if the linked document has not been in import set!!!
				if( newLink == null ) {
					newLink = link;
				} else {
					// A mapped link marks the document for a changed-fields update at the end. An
					// unmapped link leaves the field as it is.
					newDocument.setValue( fieldName, newLink );
					storeDocument = true;
				}
				
			// 7 = collection
			} else if( type == Value.COLLECTION ) {
				
				// Whether entries are treated as links depends on the new field's default type,
				// not on the entries themselves.
				DocumentField field = newDocument.getField( i );
				boolean documentLinks = field.getDefaultType() == Value.DOCUMENT_LINK;
				
				ValueList newCollection = new ValueList();
				
				ValueList oldCollection = value.collectionValue();
				for( Value entry : oldCollection ) {
					
					if( documentLinks ) {
						
						DocumentLink link = entry.documentLinkValue();
						
						if( J.notNull( link ) ) {
							
							// Link entries whose type has no template in this datastore are logged
							// and dropped, and null links are dropped silently. Links without a
							// mapping are kept unchanged.
							if( Templates.getTemplate( application, datastore.getName(), link.getType() ) == null ) {
								
								log.log( LogLevel.ERROR, Loc.untranslated( "Step 2 - Found Link without a template in field " + fieldName + " of " + newDocument + ". Link is: " + link ) );
								
							} else {
								
								Key oldKey = new Key( oldClientId, link );
								Key newKey = keyMapping.getNewKey( oldKey );
								DocumentLink newLink = link;
								if( newKey != null ) {
									newLink = newKey.createDocumentLink( datastoreName );
								}
								newCollection.add( newLink );
							}							
						}
						
					} else {
						
						newCollection.add( entry );
						
					}
				}
				
				// Every non-null collection field is rewritten and stored, even when no entry
				// changed.
				newDocument.setValue( fieldName, newCollection );
				storeCollections = true;
			}
		}
		
		// Collections are stored before the changed-fields update. Failures in either write are
		// rethrown unchecked and leave the step 2 callback, which does not catch them.
		if( storeCollections ) {
			try { 
				datastore.storeCollectionsAfterImport( newDocument );
			} catch( Exception ex ) {
				throw new RuntimeException( ex );
			}
		}
		
		if( storeDocument ) {
			try { 
				datastore.update( newDocument, UpdateHints.CHANGED_ONLY );
			} catch( Exception ex ) {
				throw new RuntimeException( ex );
			}
		}
	}
}
