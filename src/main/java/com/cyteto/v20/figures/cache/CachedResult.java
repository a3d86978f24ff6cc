/*
 * Entity shape for one persisted figure result: the figure type, source and document type names,
 * the document id, the formatted value, its timestamp and a flat flag. The persistent cache writes
 * these fields and reads them back.
 */
package com.cyteto.v20.figures.cache;

import com.cyteto.v20.entity.Entity;

import java.util.Date;

public interface CachedResult extends Entity {

	public String getFigureType();
	public void setFigureType( String figureType );

	public String getFigureSource();
	public void setFigureSource( String figureSource );

	public String getDocumentType();
	public void setDocumentType( String documentType );

	public String getDocumentId();
	public void setDocumentId( String documentId );

	public String getValue();
	public void setValue( String value );

	public Date getTimestamp();
	public void setTimestamp( Date timestamp );

	/**
	 * Holds "1" or "0" as written by the persistent cache, which reads it back with
	 * Value.toBoolean.
	 */
	public String getFlat();
	public void setFlat( String flat );
}
