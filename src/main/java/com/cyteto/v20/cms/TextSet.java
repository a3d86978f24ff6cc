/*
 * Entity interface for a named text set holding raw collections of nested text sets and of texts.
 * It follows the same getter, setter and null-flag pattern, with null defaults.
 */
package com.cyteto.v20.cms;

import com.cyteto.v20.entity.Entity;

import java.util.Collection;

public interface TextSet
	extends Entity {

	public final static String DEFAULT_Id = null;
	
	public final static String DEFAULT_Name = null;
	
	public final static Collection DEFAULT_TextSets = null;
	
	public final static Collection DEFAULT_Texts = null;
	

	public String getId();
	
	public void setId( String id );
	
	public boolean getNull_Id();
	
	public void setNull_Id();

	public String getName();
	
	public void setName( String name );
	
	public boolean getNull_Name();
	
	public void setNull_Name();

	public Collection getTextSets();
	
	public void setTextSets( Collection textSets );
	
	public boolean getNull_TextSets();
	
	public void setNull_TextSets();

	public Collection getTexts();
	
	public void setTexts( Collection texts );
	
	public boolean getNull_Texts();
	
	public void setNull_Texts();

}
