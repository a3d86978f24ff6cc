/*
 * Describes one compound document type built from source documents that share a compound id field
 * value. It finds those sources either through a parent document's link list or through a
 * datastore query. It copies same-named field values from a source into the compound and from the
 * compound back to every source, skipping the link collection field and any field the data view
 * service reports as calculated. The compound keeps its source links in the source collection
 * field.
 */
package com.cyteto.v20.datastore.views;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CompoundSpec
		implements
			Serializable {






	private static final long serialVersionUID = 1L;






	private String documentType;
	private String sourceDocumentType;
	private String compoundIdField;
	private String sourceCollectionField;
	private DocumentTemplate template;
	
	private DataViewService dataViewService;




	/**
	 * Optional. When set together with parentSourceLinksField, sources are looked up among the
	 * parent's links and no query is run.
	 */
	private String parentField;

	private String parentSourceLinksField;










	public CompoundSpec(
		DataViewService dataViewService,
		DocumentTemplate template,
		String sourceDocumentType,
		String compoundIdField,
		String sourceCollectionField ) {
		this(
			dataViewService,
			template,
			sourceDocumentType,
			compoundIdField,
			sourceCollectionField,
			null,
			null );
	}








	public CompoundSpec(
		DataViewService dataViewService,
		DocumentTemplate template,
		String sourceDocumentType,
		String compoundIdField,
		String sourceCollectionField,
		String parentField,
		String parentSourceLinksField ) {
		this.dataViewService = dataViewService;
		this.template = template;
		this.sourceDocumentType = sourceDocumentType;
		this.compoundIdField = compoundIdField;
		this.sourceCollectionField = sourceCollectionField;
		this.parentField = parentField;
		this.parentSourceLinksField = parentSourceLinksField;
		this.documentType = template.getType();
	}



	public Query getSourceQuery(
		Document compoundDocument,
		DocumentTemplate sourceTemplate,
		DocumentTemplate compDocumentTemplate ) {
		// The compound's own id field value selects the sources.
		return getSourceQueryImpl(
			compoundDocument.getValue(
				compoundIdField ),
			sourceTemplate,
			compDocumentTemplate );
	}








	public Query getSourceQuery(
		DocumentLink compoundDocumentLink,
		DocumentTemplate sourceTemplate,
		DocumentTemplate compDocumentTemplate ) {
		// Here the id is the link's first key, so no compound document has to be loaded.
		return getSourceQueryImpl(
			Value.create(
				compoundDocumentLink.getKey(
					0 ) ),
			sourceTemplate,
			compDocumentTemplate );
	}







	private Query getSourceQueryImpl(
		Value id,
		DocumentTemplate sourceTemplate,
		DocumentTemplate compoundTemplate ) {

		Query query = Query.create(
			false,
			sourceDocumentType );
		query.add(
			Query.exp(
				compoundIdField,
				"=",
				id ) );

		// Each non-collection field found by name in both templates is early-loaded, so the copy
		// into the compound can use the rows the query returns. Without both templates, the query
		// only filters on the id.
		if ( compoundTemplate != null && sourceTemplate != null ) {

			for ( DocumentField field : compoundTemplate ) {
				DocumentField sourceField = sourceTemplate.getField(
					field.getName() );
				if ( sourceField != null
					&& sourceField.getType() != Value.COLLECTION ) {
					SQLDatastore.earlyLoad(
						query,
						sourceField.getName() );
				}
			}

		}

		return query;
	}










	/**
	 * Values come from the first source document only, so the collection must not be empty. The
	 * full collection is then stored as the source link list.
	 */
	public void updateFromSource(
		Document compoundDocument,
		CollectionDocument sourceDocuments ) {
		copyValuesToCompound(
			compoundDocument,
			sourceDocuments
				.getDocument(
					0 ) );
		compoundDocument.setValue(
			sourceCollectionField,
			new ValueList(
				sourceDocuments.getCollection() ) );
	}



	public void updateSources(
		Document compoundDocument,
		List<Document> sourceDocuments,
		Set<String> updateHints )
			throws DataNotFoundException {
		copyValuesToSources(
			compoundDocument,
			sourceDocuments,
			updateHints );
	}







	/**
	 * Builds the compound in the first source's datastore and then fills it in the same way as
	 * updateFromSource.
	 */
	public Document createFromSource(
		CollectionDocument sourceDocuments ) {
		Application application = sourceDocuments.getApplication();
		Document compoundDocument = template.createQuietly(
			application,
			sourceDocuments.getDocument( 0 ).getDatastore() );
		copyValuesToCompound(
			compoundDocument,
			sourceDocuments
				.getDocument(
					0 ) );
		compoundDocument.setValue(
			sourceCollectionField,
			new ValueList(
				sourceDocuments.getCollection() ) );
		return compoundDocument;
	}



	private void copyValuesToCompound(
		Document compoundDocument,
		Document sourceDocument ) {

		// Notification is turned off for the copy and the caller's setting is put back afterwards.
		boolean isNotifyOn = compoundDocument.isNotifyOn();
		compoundDocument.setNotifyOn( false );

		for ( int i = 0; i < compoundDocument.size(); i++ ) {
			String field = compoundDocument.getName( i );
			if ( !field.equals( sourceCollectionField )
				&& sourceDocument.has( field ) ) {
				if ( !dataViewService.isCalculatedField(
					compoundDocument,
					field ) ) {
					compoundDocument.setValue(
						i,
						sourceDocument.getValue( field ) );
				}
			}
		}

		// The compound gets a new IndividualAccessRights built from the source's rights as its
		// initial rights. A source without rights leaves the compound's rights as they were.
		IndividualAccessRights accessRights = sourceDocument
			.getAccessRights();
		if ( accessRights != null ) {
			IndividualAccessRights compoundAccessRights = new IndividualAccessRights(
				accessRights );
			compoundDocument.setInitialAccessRights( compoundAccessRights );
		}

		compoundDocument.setNotifyOn( isNotifyOn );
	}






	private void copyValuesToSources(
		Document compoundDocument,
		List<Document> sourceDocuments,
		Set<String> changedFields ) {

		for ( int i = 0; i < compoundDocument.size(); i++ ) {
			String field = compoundDocument.getName( i );

			if ( compoundDocument.getTemplate().hasValue( field ) ) {
				Value fieldValue = compoundDocument.getValue( field );

				// With no changedFields set, every field that passes the other checks is copied.
				// With a set, a field is copied only when it is listed and its value is not null.
				// For example, {price} with a null price copies nothing, so a null never
				// overwrites a source through a hint.
				if ( !field.equals( sourceCollectionField )
					&& !dataViewService.isCalculatedField( compoundDocument, field ) && ( changedFields == null || !J.isNull( fieldValue ) && changedFields.contains( field ) ) ) {

					Iterator<Document> s = sourceDocuments.iterator();
					while ( s.hasNext() ) {
						Document sourceDocument = s.next();
						boolean isNotifyOn = sourceDocument.isNotifyOn();
						sourceDocument.setNotifyOn( false );
						sourceDocument.setValue(
							field,
							fieldValue );
						sourceDocument.setNotifyOn( isNotifyOn );
					}	
				
				}
			}
		}
	}


	
	
	
	
	
	
	/**
	 * The link points at the compound whose key is this source's compound id value, in the
	 * source's own datastore.
	 */
	public DocumentLink createCompoundLink(
		Document sourceDocument ) {
		return new DocumentLink(
			sourceDocument.getDatastore().getName(),
			documentType,
			sourceDocument
				.getValue(
					compoundIdField ) );
	}
	
	
	
	
	
	
	public Document createCompound(
		Document sourceDocument ) {
		Application application = sourceDocument.getApplication();
		// Presumably createEarly loads early-load fields at once. That check only blocks an
		// early-load source collection; it guarantees nothing about what createEarly does.
		if ( template.getField( sourceCollectionField ).isEarlyLoad() ) {
			throw new RuntimeException( "Source collection field must not be declared 'Early load'" );
		}
		Document compoundDocument = template.createEarly(
			application,
			sourceDocument.getDatastore() );
		copyValuesToCompound(
			compoundDocument,
			sourceDocument );
		return compoundDocument;
	}
	
	
	
	
	
	
	
	public CollectionDocument findSourceDocuments(
		Document compoundDocument ) {

		Application application = compoundDocument.getApplication();
		
		Document parent = null;
		if ( parentField != null ) {
			if ( !compoundDocument.getValue( parentField ).isNull() ) {
				try {
					// A parent that cannot be accessed is ignored without a log entry, and a
					// missing parent is logged. In both cases parent stays null and the query path
					// below is used.
					parent = compoundDocument.followLink(
						parentField,
						false );
				} catch ( AccessException ex ) {
					// User cannot access parent document.
				} catch ( DataNotFoundException ex ) {
					application.log( ex );
				}
			}
		}
		if ( parent != null ) {
			CollectionDocument result = new CollectionDocument( application );
			
			ValueList sourceLinks = parent.collectionValue( parentSourceLinksField );
			Value compoundId = compoundDocument.getValue( compoundIdField );
			for ( int i = 0; i < sourceLinks.size(); i++ ) {
				try {
					DocumentLink sourceLink = sourceLinks.get( i ).documentLinkValue();
					if ( sourceLink != null ) {
						// Unlike the source lookups in the field specs, this one keeps access
						// control on. Sources the user cannot read are left out without logging,
						// and missing ones are logged and skipped.
						sourceLink.setAccessControl( true );
						Document sourceDocument = application.getDocument( sourceLink );
						// The parent's list can link sources of several compounds, so only those
						// carrying this compound's id are kept.
						if ( sourceDocument.getValue( compoundIdField ).equals( compoundId ) ) {
							result.addDocument( sourceDocument );
						}
					}
				} catch ( AccessException ex ) {
					// User cannot access the document.
				} catch ( DataNotFoundException ex ) {
					application.log( ex );
				}
			}
			
			return result;
		} else {
			Query query = getSourceQuery(
				compoundDocument,
				application.getTemplate(
					compoundDocument.getDatastore(),
					sourceDocumentType ), compoundDocument.getTemplate() );
			return compoundDocument.getDatastore().query( query );
		}
	}
	
	
	
	
	
	/**
	 * Returns the link list already stored on the compound, with no lookup.
	 */
	public ValueList getSourceDocuments(
		Document compoundDocument ) {
		return compoundDocument.collectionValue(
				sourceCollectionField );	
	}
	
	
	
	
	
	public String getSourceDocumentType() {
		return sourceDocumentType;
	}
	
	
	
	
	public String getParentField() {
		return parentField;
	}


	
	
	
	public void setParentField( String parentField ) {
		this.parentField = parentField;
	}


	
	
	
	public String getParentSourceLinksField() {
		return parentSourceLinksField;
	}


	
	
	
	public void setParentSourceLinksField( String parentSourceLinksField ) {
		this.parentSourceLinksField = parentSourceLinksField;
	}


}
