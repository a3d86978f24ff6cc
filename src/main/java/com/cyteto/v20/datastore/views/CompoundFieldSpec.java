/*
 * Keeps a collection of links to compound documents in step with a collection of links to source
 * documents. Each source document is mapped to the compound it belongs to through a CompoundSpec,
 * which is resolved once from the data view service when the spec is parsed.
 */
package com.cyteto.v20.datastore.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class CompoundFieldSpec
		extends
			AbstractFieldSpec {






	private static final long serialVersionUID = 1L;
	
	
	
	
	private String sourceField;
	private CompoundSpec compoundSpec;







	/**
	 * Parses "type:sourceField,compoundType". The compound type is looked up right away; a failed
	 * lookup or a missing token becomes a ParseException.
	 */
	public CompoundFieldSpec(
		String specificationText,
		String fieldName,
		Document template,
		DataViewService dataViewService )
			throws ParseException {

		super( fieldName );

		try {
			StringTokenizer tokens = new StringTokenizer(
				specificationText,
				":," );
			tokens.nextToken();	// specification type
			sourceField = tokens.nextToken();
			String compoundDocumentType = tokens.nextToken();
			compoundSpec = dataViewService.getCompoundSpec(
				compoundDocumentType );
		} catch ( Exception ex ) {
			throw new ParseException(
				specificationText,
				0 );
		}
	}







	/**
	 * Returns true only when the target field was rewritten.
	 */
	public boolean calculate( Document document ) {

		boolean changed = false;

		// Read before any write, because setValue would change the field state this test depends
		// on.
		boolean sourceFieldStateChanged = document
			.get( sourceField )
			.hasChanged();

		ValueList sourceLinks = document.collectionValue( sourceField );
		ValueList oldCompoundLinks = document.collectionValue( fieldName );

		if ( sourceLinks.size() > 0 ) {
			ValueList compoundLinks = new ValueList();
			Application application = document.getApplication();

			Set<String> duplicateSet = new HashSet<>();

			for ( int i = 0; i < sourceLinks.size(); i++ ) {
				try {
					DocumentLink sourceLink = sourceLinks.get(
						i ).documentLinkValue();
					if ( sourceLink != null ) {
						sourceLink.setAccessControl( false );
						Document sourceDocument = application.getDocument(
							sourceLink );
						DocumentLink compoundLink = compoundSpec
							.createCompoundLink(
								sourceDocument );
						// Sources that share a compound id map to the same compound. Keying on the
						// link's first key keeps one link per compound, in the order each compound
						// is first reached.
						String key = compoundLink.getKey( 0 );
						if ( !duplicateSet.contains( key ) ) {
							compoundLinks.add( Value.create( compoundLink ) );
							duplicateSet.add( key );
						}
					}
				} catch ( DataNotFoundException ex ) {
					application.log( ex );
					// Any failed lookup aborts with false and leaves the target field unchanged,
					// not partly rebuilt.
					return false;
				} catch ( BsmException ex ) {
					application.log( ex );
					return false;
				}
			}

			// The field is written only when the list differs. When the source field was edited,
			// the target is marked changed so the edit spreads. Otherwise the write is silent and
			// the document's earlier change state comes back.
			if ( !oldCompoundLinks.equals( compoundLinks ) ) {
				ChangeState oldState = document.getChangeState();
				document.setValue( fieldName, compoundLinks );
				if ( sourceFieldStateChanged ) {
					document.get( fieldName ).setChanged();
				} else {
					document.get( fieldName ).setUnchanged();
					document.setChangeState( oldState );
				}
				changed = true;
			}
		} else if ( oldCompoundLinks.size() > 0 ) {
						
			// With no source links left, a non-empty target is reset to an empty collection under
			// the same change-state rule.
			ChangeState oldState = document.getChangeState();
			document.setValue(
				fieldName,
				Value.create(
					Value.COLLECTION ) );
			if ( sourceFieldStateChanged ) {
				document.get( fieldName ).setChanged();
			} else {
				document.get( fieldName ).setUnchanged();
				document.setChangeState( oldState );
			}
			changed = true;
		}

		return changed;
	}


	
	
	

	@Override
	public Integer getCalculationPriority() {
		return PRIORITY_EARLY;
	}
	
	
	
	
	
	@Override
	public Set<String> getSourceFields() {
		return Collections.singleton( sourceField );
	}

	
	
	
	

}
