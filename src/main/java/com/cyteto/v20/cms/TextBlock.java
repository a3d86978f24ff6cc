/*
 * Entity interface for a text block. It holds six string properties: id, name, type, text, query
 * and media file. Each has a getter, a setter and a getNull_ and setNull_ pair, and every DEFAULT_
 * constant is null.
 */
package com.cyteto.v20.cms;

import com.cyteto.v20.entity.Entity;

public interface TextBlock
	extends Entity {

	public final static String DEFAULT_Id = null;
	
	public final static String DEFAULT_Name = null;
	
	public final static String DEFAULT_Type = null;
	
	public final static String DEFAULT_Text = null;
	
	public final static String DEFAULT_Query = null;
	
	public final static String DEFAULT_Mediafile = null;
	

	public String getId();
	
	public void setId( String id );
	
	public boolean getNull_Id();
	
	public void setNull_Id();

	public String getName();
	
	public void setName( String name );
	
	public boolean getNull_Name();
	
	public void setNull_Name();

	public String getType();
	
	public void setType( String type );
	
	public boolean getNull_Type();
	
	public void setNull_Type();

	public String getText();
	
	public void setText( String text );
	
	public boolean getNull_Text();
	
	public void setNull_Text();

	/**
	 * Stored as a plain string; this interface gives it no structure.
	 */
	public String getQuery();
	
	public void setQuery( String query );
	
	public boolean getNull_Query();
	
	public void setNull_Query();

	public String getMediafile();
	
	public void setMediafile( String mediafile );
	
	public boolean getNull_Mediafile();
	
	public void setNull_Mediafile();

}
