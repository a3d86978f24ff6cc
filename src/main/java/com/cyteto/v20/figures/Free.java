package com.cyteto.v20.figures;

/**
 * Entity stored as a cached periodic result; unlike the half-yearly and monthly types it carries
 * an optional period end in Date2.
 */
public interface Free extends com.cyteto.v20.entity.Entity,
	com.cyteto.v20.figures.cache.CachedResult,
	com.cyteto.v20.figures.cache.CachedPeriodicResult {

	public final static String DEFAULT_FigureType = null;
	public final static String DEFAULT_FigureSource = null;
	public final static String DEFAULT_DocumentType = null;
	public final static String DEFAULT_DocumentId = null;
	/**
	 * Flat defaults to the string 0, while every other attribute defaults to null.
	 */
	public final static String DEFAULT_Flat = "0";
	public final static String DEFAULT_Value = null;
	public final static java.util.Date DEFAULT_Timestamp = null;
	public final static java.util.Date DEFAULT_Date = null;
	public final static java.util.Date DEFAULT_Date2 = null;

	/** FigureType Attribute. */
	public String getFigureType();
	/** FigureType Attribute. */
	public void setFigureType(String v);
	/**
	 * The getNull and setNull pairs test and set a null state per attribute, apart from the typed
	 * getters and setters.
	 */
	public boolean getNull_FigureType();
	public void setNull_FigureType();
	/** FigureSource Attribute. */
	public String getFigureSource();
	/** FigureSource Attribute. */
	public void setFigureSource(String v);
	public boolean getNull_FigureSource();
	public void setNull_FigureSource();
	/** DocumentType Attribute. */
	public String getDocumentType();
	/** DocumentType Attribute. */
	public void setDocumentType(String v);
	public boolean getNull_DocumentType();
	public void setNull_DocumentType();
	/** DocumentId Attribute. */
	public String getDocumentId();
	/** DocumentId Attribute. */
	public void setDocumentId(String v);
	public boolean getNull_DocumentId();
	public void setNull_DocumentId();
	/** Flat Attribute. */
	public String getFlat();
	/** Flat Attribute. */
	public void setFlat(String v);
	public boolean getNull_Flat();
	public void setNull_Flat();
	/** Value Attribute. */
	public String getValue();
	/** Value Attribute. */
	public void setValue(String v);
	public boolean getNull_Value();
	public void setNull_Value();
	/** Timestamp. Creation timestamp. */
	public java.util.Date getTimestamp();
	/** Timestamp. Creation timestamp. */
	public void setTimestamp(java.util.Date v);
	public boolean getNull_Timestamp();
	public void setNull_Timestamp();
	/** Date. Defines the period of a period result. */
	public java.util.Date getDate();
	/** Date. Defines the period of a period result. */
	public void setDate(java.util.Date v);
	public boolean getNull_Date();
	public void setNull_Date();
	/** Optional end of specified period. */
	public java.util.Date getDate2();
	/** Optional end of specified period. */
	public void setDate2(java.util.Date v);
	public boolean getNull_Date2();
	public void setNull_Date2();

}
