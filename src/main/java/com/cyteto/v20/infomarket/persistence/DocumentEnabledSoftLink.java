package com.cyteto.v20.infomarket.persistence;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.infomarket.SoftLink;
import com.cyteto.v20.infomarket.base.SoftLinkImpl;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

public class DocumentEnabledSoftLink extends SoftLinkImpl implements DocumentEnabledEntity {

	Document docEntity;
	InfoMarketPersister persister;

	public DocumentEnabledSoftLink ( SoftLink original, InfoMarketPersister persister ) {
		super ( original );
		this.persister = persister;
	}

	/**
	 * Resolving either endpoint can throw AccessException or DataNotFoundException, which
	 * propagate to the caller; useAccessControl applies to both lookups.
	 */
	public DocumentEnabledSoftLink ( Document document, InfoMarketPersister persister, boolean useAccessControl ) throws AccessException, DataNotFoundException {

		this.persister = persister;
		docEntity = document;

		this.strength = new Float ( document.getValue ( "Strength" ).floatValue() );
		this.lastVisit = document.getValue ( "LastVisit" ).dateTimeValue().getTime();

		DocumentLink sLink = document.getValue ( "Source" ).documentLinkValue();
		sLink.setAccessControl ( useAccessControl );
		Document sourceDocument = document.getApplication().getDocument ( sLink );

		// Only Keyword-typed endpoints are wrapped; for any other type this constructor leaves
		// source unassigned, and the same holds for target below.
		if ( sourceDocument.getType().equals ( "Keyword" ) ) {
			this.source = new DocumentBasedKeyWord ( sourceDocument, persister, false );
		}

		DocumentLink tLink = document.getValue ( "Target" ).documentLinkValue();
		tLink.setAccessControl ( useAccessControl );
		Document targetDocument = document.getApplication().getDocument ( tLink );

		if ( targetDocument.getType().equals ( "Keyword" ) ) {
			this.target = new DocumentBasedKeyWord ( targetDocument, persister, false );
		}

		// Must run after both endpoints are resolved, because the hash is derived from them.
		this.hashCode = new SimpleCompoundKey ( source, target ).hashCode();

	}

	/**
	 * The createCollections flag is ignored, and each call returns a freshly created document.
	 */
	public Document toDocument ( boolean createCollections ) {

		Document sl = documentWithKeys();

		sl.setValue ( "Strength", strength );
		sl.setValue ( "LastVisit", new DateTime ( lastVisit ) );

		return sl;

	}

	private Document documentWithKeys() {

		Document document = persister.createDocument ( "SoftLink" );

		// Links are built from the endpoint ids, so source and target must be non-null here.
		document.setValue ( "Source", InfoMarketPersister.createKeyWordLink ( source.getId() ) );
		document.setValue ( "Target", InfoMarketPersister.createKeyWordLink ( target.getId() ) );

		return document;

	}

}
