/*
 * Exposes a half-yearly figure record as an entity tagged with the HALF_YEARLY realm type, keeping
 * no fields of its own. Each of its eight fields is read and written through the inherited data
 * store under a fixed string key. Each constructor decides where that store comes from: one passed
 * in, a wrapped document, a new simple store, or the store another entity returns. String fields
 * are read with stringValue, Timestamp with dateTimeValue and Date with dateValue. Each field also
 * has a null test and a null setter. The id is never stored; getId recomputes it from six of the
 * fields on every call.
 */
package com.cyteto.v20.figures.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.figures.FiguresCacheRealmType;
import com.cyteto.v20.figures.HalfYearly;

import java.util.Date;

public class HalfYearlyImpl
		extends AbstractEntityImpl
		implements HalfYearly {

	public HalfYearlyImpl( EntityRealm realm, NamedDataSupport data ) {

		super( realm, FiguresCacheRealmType.HALF_YEARLY, data, "" );

	}

	public HalfYearlyImpl( EntityRealm realm, Document document ) {

		// The realm is cast to AbstractEntityRealm for the document wrapper, so a realm of any
		// other class throws ClassCastException here.
		super( realm,
			   FiguresCacheRealmType.HALF_YEARLY,
			   new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
			   "" );

	}

	public HalfYearlyImpl( EntityRealm realm ) {

		super( realm, FiguresCacheRealmType.HALF_YEARLY, new SimpleNamedDataSupport(), "" );

	}

	public HalfYearlyImpl( EntityRealm realm, AbstractEntityImpl entity ) {

		// Builds over whatever store entity.getData() returns; no field values are copied one by
		// one here.
		super( realm, FiguresCacheRealmType.HALF_YEARLY, entity.getData(), "" );

	}

	@Override
	public String getFigureType() {
		return data.stringValue( "FigureType" );
	}

	@Override
	public void setFigureType( String value ) {
		data.setValue( "FigureType", value );
	}

	@Override
	public boolean getNull_FigureType() {
		return data.getNull( "FigureType" );
	}

	@Override
	public void setNull_FigureType() {
		data.setNull( "FigureType" );
	}

	@Override
	public String getFigureSource() {
		return data.stringValue( "FigureSource" );
	}

	@Override
	public void setFigureSource( String value ) {
		data.setValue( "FigureSource", value );
	}

	@Override
	public boolean getNull_FigureSource() {
		return data.getNull( "FigureSource" );
	}

	@Override
	public void setNull_FigureSource() {
		data.setNull( "FigureSource" );
	}

	@Override
	public String getDocumentType() {
		return data.stringValue( "DocumentType" );
	}

	@Override
	public void setDocumentType( String value ) {
		data.setValue( "DocumentType", value );
	}

	@Override
	public boolean getNull_DocumentType() {
		return data.getNull( "DocumentType" );
	}

	@Override
	public void setNull_DocumentType() {
		data.setNull( "DocumentType" );
	}

	@Override
	public String getDocumentId() {
		return data.stringValue( "DocumentId" );
	}

	@Override
	public void setDocumentId( String value ) {
		data.setValue( "DocumentId", value );
	}

	@Override
	public boolean getNull_DocumentId() {
		return data.getNull( "DocumentId" );
	}

	@Override
	public void setNull_DocumentId() {
		data.setNull( "DocumentId" );
	}

	@Override
	public String getFlat() {
		return data.stringValue( "Flat" );
	}

	@Override
	public void setFlat( String value ) {
		data.setValue( "Flat", value );
	}

	@Override
	public boolean getNull_Flat() {
		return data.getNull( "Flat" );
	}

	@Override
	public void setNull_Flat() {
		data.setNull( "Flat" );
	}

	@Override
	public String getValue() {
		return data.stringValue( "Value" );
	}

	@Override
	public void setValue( String value ) {
		data.setValue( "Value", value );
	}

	@Override
	public boolean getNull_Value() {
		return data.getNull( "Value" );
	}

	@Override
	public void setNull_Value() {
		data.setNull( "Value" );
	}

	/**
	 * Timestamp is read with dateTimeValue, while Date below uses dateValue, so the two Date
	 * fields go through different store accessors.
	 */
	@Override
	public Date getTimestamp() {
		return data.dateTimeValue( "Timestamp" );
	}

	@Override
	public void setTimestamp( Date value ) {
		data.setValue( "Timestamp", value );
	}

	@Override
	public boolean getNull_Timestamp() {
		return data.getNull( "Timestamp" );
	}

	@Override
	public void setNull_Timestamp() {
		data.setNull( "Timestamp" );
	}

	@Override
	public Date getDate() {
		return data.dateValue( "Date" );
	}

	@Override
	public void setDate( Date value ) {
		data.setValue( "Date", value );
	}

	@Override
	public boolean getNull_Date() {
		return data.getNull( "Date" );
	}

	@Override
	public void setNull_Date() {
		data.setNull( "Date" );
	}

	@Override
	public String getId() {
		// Builds the id from figure type, figure source, document type, document id, flat and
		// date. Value and Timestamp play no part, so changing them leaves the id the same. Any
		// exception from the getters or from EntityUtils.getId yields null instead of propagating.
		try {
			return EntityUtils.getId( getFigureType(), getFigureSource(), getDocumentType(), getDocumentId(), getFlat(), getDate() );
		} catch( Exception ex ) {
			return null;
		}
	}

	/**
	 * Does nothing. The id is derived in getId, so any value passed here is discarded.
	 */
	@Override
	public void setId( String value ) {
	}
}
