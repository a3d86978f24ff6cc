/*
 * Builds a CompoundSpec from the DataViewType property of a document type's template.
 */
package com.cyteto.v20.datastore.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.io.Serializable;
import java.util.StringTokenizer;

public class CompoundSpecFactory
		implements
			Serializable {


	private static final long serialVersionUID = 1L;


	
	
	/**
	 * Transient, so it is not serialized and is null in a deserialized factory.
	 */
	private transient Application application;
	private String datastoreName;




	public CompoundSpecFactory( Application application ) {
		this.application = application;
	}
	

	
	
	
	public CompoundSpecFactory(
		Application application,
		String datastoreName ) {
		this.application = application;
		this.datastoreName = datastoreName;
	}
	
	
	
	
	
	
	/**
	 * The named datastore's template is tried first, then the application-wide one. A missing
	 * template or property gives null.
	 */
	public CompoundSpec createCompoundSpec(
		String documentType,
		DataViewService dataViewService  ) {
		
		CompoundSpec compoundSpec = null;

		DocumentTemplate template = null;
		if ( datastoreName != null ) {
			template = application.getTemplate(
				datastoreName,
				documentType );
		}
		if ( template == null ) {
			template = application.getTemplate(
				documentType );
		}

		if ( template != null ) {

			Value dataViewType = template
				.getProperty( "DataViewType" );

			if ( dataViewType != null
				&& dataViewType.stringValue() != null ) {

				String specificationText = dataViewType.stringValue();
				if ( !specificationText.startsWith( "Compound:" ) ) {
					throw new RuntimeException( "Invalid specification of compound document: " + specificationText );
				}

				try {
					// Splits on ':', '.' and ','. For example, "Compound:Order.orderId,lines"
					// gives source type Order, id field orderId and collection field lines. Two
					// more tokens add parentField and parentSourceLinksField.
					StringTokenizer tokens = new StringTokenizer(
						specificationText,
						":.," );
					tokens.nextToken();	// Compound
					String sourceDocumentType = tokens.nextToken();
					String compoundIdField = tokens.nextToken();
					String sourceCollectionField = tokens.nextToken();

					// A fifth token with no sixth fails on nextToken. Like every other parse
					// failure, it is rethrown as a RuntimeException that carries the specification
					// text.
					if ( tokens.hasMoreTokens() ) {
						String parentField = tokens.nextToken();
						String parentSourceLinksField = tokens.nextToken();

						compoundSpec = new CompoundSpec(
							dataViewService,
							template,
							sourceDocumentType,
							compoundIdField,
							sourceCollectionField,
							parentField,
							parentSourceLinksField );

					} else {
						compoundSpec = new CompoundSpec(
							dataViewService,
							template,
							sourceDocumentType,
							compoundIdField,
							sourceCollectionField );
					}

				} catch ( Exception ex ) {
					throw new RuntimeException( "Invalid specification of compound document: " + specificationText );
				}
			}
		}
		return compoundSpec;		
	}
	
	

}
