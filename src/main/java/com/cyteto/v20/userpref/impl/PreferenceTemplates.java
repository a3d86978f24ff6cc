/*
 * Builds the two document templates registered under the UserPref datastore name. UserPref has the
 * fields of PreferenceDocumentFields and holds the pieces PreferenceDocument writes. DocUserPref
 * is a single-value record tied to a datastore, a document type and a document id. Each template
 * starts as a Document with no application, gets its typed fields with a flag each, then its Size
 * and EarlyLoad properties, and is wrapped in a DocumentBasedTemplate.
 */
package com.cyteto.v20.userpref.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Erzeugt Vorlagen, dies werden im Datastore benutzt.
 */

public class PreferenceTemplates
				extends
				TemplateFactory
				implements
				PreferenceDocumentFields {

	/**
	 * Equal to DOCUMENT_TYPE; both templates are registered under this name.
	 */
	public final static String DATASTORE_NAME = "UserPref";



	public PreferenceTemplates() {

		super ( DATASTORE_NAME );
	}



	@Override
	public Collection<DocumentTemplate> create() {

		Collection<DocumentTemplate> ct = new ArrayList<DocumentTemplate>();

		Document doc;

		/**
		 * Benutzervorlieben, diese werden getrennt gespeichert.
		 */

		doc = new Document( (Application) null );
		doc.setType( DOCUMENT_TYPE );

		// value types: 1 = integer, 0 = string
		doc.addValue( USERID_FIELD, new Value( Value.INTEGER ), true );
		// The boolean argument is true only for UserId, Name and Index; the Type and value fields
		// pass false.
		doc.addValue( NAME_FIELD, new Value( Value.STRING ), true );
		doc.addValue( INDEX_FIELD, new Value( Value.STRING ), true );
		doc.addValue( TYPE_FIELD, new Value( Value.INTEGER ), false );
		doc.addValue( VALUE_FIELD, new Value( Value.STRING ), false );
		doc.addValue( VALUE_EXT1_FIELD, new Value( Value.STRING ), false );
		doc.addValue( VALUE_EXT2_FIELD, new Value( Value.STRING ), false );
		doc.addValue( VALUE_EXT3_FIELD, new Value( Value.STRING ), false );
		doc.addValue( VALUE_EXT4_FIELD, new Value( Value.STRING ), false );
		doc.addValue( VALUE_EXT5_FIELD, new Value( Value.STRING ), false );
		doc.addValue( VALUE_EXT6_FIELD, new Value( Value.STRING ), false );
		doc.addValue( VALUE_EXT7_FIELD, new Value( Value.STRING ), false );
		doc.addValue( VALUE_EXT8_FIELD, new Value( Value.STRING ), false );
		doc.addValue( VALUE_EXT9_FIELD, new Value( Value.STRING ), false );
		doc.addValue( VALUE_EXT10_FIELD, new Value( Value.STRING ), false );

		// These sizes must stay in step with PreferenceDocument.split, which cuts 255 chars for
		// Value and pieces of up to 4000 for each extension field. UserId and Type get no Size.
		doc.setProperty( NAME_FIELD, "Size", 255 );
		doc.setProperty( INDEX_FIELD, "Size", 25 );
		doc.setProperty( VALUE_FIELD, "Size", 255 );
		doc.setProperty( VALUE_EXT1_FIELD, "Size", 4000 );
		doc.setProperty( VALUE_EXT2_FIELD, "Size", 4000 );
		doc.setProperty( VALUE_EXT3_FIELD, "Size", 4000 );
		doc.setProperty( VALUE_EXT4_FIELD, "Size", 4000 );
		doc.setProperty( VALUE_EXT5_FIELD, "Size", 4000 );
		doc.setProperty( VALUE_EXT6_FIELD, "Size", 4000 );
		doc.setProperty( VALUE_EXT7_FIELD, "Size", 4000 );
		doc.setProperty( VALUE_EXT8_FIELD, "Size", 4000 );
		doc.setProperty( VALUE_EXT9_FIELD, "Size", 4000 );
		doc.setProperty( VALUE_EXT10_FIELD, "Size", 4000 );

		// EarlyLoad is set on Type, Index and every value field, but not on UserId or Name.
		doc.setProperty( TYPE_FIELD, "EarlyLoad", true );
		doc.setProperty( INDEX_FIELD, "EarlyLoad", true );
		doc.setProperty( VALUE_FIELD, "EarlyLoad", true );
		doc.setProperty( VALUE_EXT1_FIELD, "EarlyLoad", true );
		doc.setProperty( VALUE_EXT2_FIELD, "EarlyLoad", true );
		doc.setProperty( VALUE_EXT3_FIELD, "EarlyLoad", true );
		doc.setProperty( VALUE_EXT4_FIELD, "EarlyLoad", true );
		doc.setProperty( VALUE_EXT5_FIELD, "EarlyLoad", true );
		doc.setProperty( VALUE_EXT6_FIELD, "EarlyLoad", true );
		doc.setProperty( VALUE_EXT7_FIELD, "EarlyLoad", true );
		doc.setProperty( VALUE_EXT8_FIELD, "EarlyLoad", true );
		doc.setProperty( VALUE_EXT9_FIELD, "EarlyLoad", true );
		doc.setProperty( VALUE_EXT10_FIELD, "EarlyLoad", true );

		ct.add(
				new DocumentBasedTemplate(
						doc,
						DATASTORE_NAME,
						true ) );

		/**
		 * Benutzervorlieben für Dokumente.
		 */

		Document docPrefDoc = new Document( (Application) null );
		// The field names here are literal strings; UserId and Name equal the constants of the
		// same name.
		docPrefDoc.setType( "DocUserPref" );

		docPrefDoc.addValue(
				"Datastore",
				new Value( Value.STRING ),
				true );

		docPrefDoc.addValue(
				"DocumentType",
				new Value( Value.STRING ),
				true );

		docPrefDoc.addValue(
				"DocumentId",
				new Value( Value.STRING ),
				true );

		docPrefDoc.addValue(
				"UserId",
				new Value( Value.INTEGER ),
				true );

		docPrefDoc.addValue(
				"Name",
				new Value( Value.STRING ),
				true );

		docPrefDoc.addValue(
				"Value",
				new Value( Value.STRING ),
				false );

		docPrefDoc.setProperty(
				"Datastore",
				"Size",
				50 );

		docPrefDoc.setProperty(
				"DocumentType",
				"Size",
				50 );

		docPrefDoc.setProperty(
				"DocumentId",
				"Size",
				255 );

		docPrefDoc.setProperty(
				"Name",
				"Size", 255 );

		docPrefDoc.setProperty(
				"Value",
				"Size", 4000 );

		// Value is the only EarlyLoad field in this template, and its size of 4000 leaves no
		// extension fields for overflow.
		docPrefDoc.setProperty(
				"Value",
				"EarlyLoad", true );

		ct.add(
				new DocumentBasedTemplate(
						docPrefDoc,
						DATASTORE_NAME,
						true ) );

		// Holds both templates, UserPref first.
		return ct;
	}

}
