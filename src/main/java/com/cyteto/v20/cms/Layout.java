/*
 * Entity interface for a layout. It holds an id, a name, a templates directory, a static content
 * directory, a default template name and a collection of template mappings. Each property has a
 * getter and a setter, plus getNull_ to test for null and setNull_ to set it. Every DEFAULT_
 * constant is null.
 */
package com.cyteto.v20.cms;

import com.cyteto.v20.entity.Entity;

import java.util.Collection;

public interface Layout
	extends Entity {

	public final static String DEFAULT_Id = null;
	
	public final static String DEFAULT_Name = null;
	
	public final static String DEFAULT_TemplatesDir = null;
	
	public final static String DEFAULT_StaticContentDir = null;
	
	public final static String DEFAULT_DefaultTemplateName = null;
	
	/**
	 * A raw Collection, so this interface does not fix the element type of the template mappings.
	 */
	public final static Collection DEFAULT_TemplateMappings = null;
	

	public String getId();
	
	public void setId( String id );
	
	public boolean getNull_Id();
	
	public void setNull_Id();

	public String getName();
	
	public void setName( String name );
	
	public boolean getNull_Name();
	
	public void setNull_Name();

	public String getTemplatesDir();
	
	public void setTemplatesDir( String templatesDir );
	
	public boolean getNull_TemplatesDir();
	
	public void setNull_TemplatesDir();

	public String getStaticContentDir();
	
	public void setStaticContentDir( String staticContentDir );
	
	public boolean getNull_StaticContentDir();
	
	public void setNull_StaticContentDir();

	public String getDefaultTemplateName();
	
	public void setDefaultTemplateName( String defaultTemplateName );
	
	public boolean getNull_DefaultTemplateName();
	
	public void setNull_DefaultTemplateName();

	/**
	 * The declared type does not constrain the elements, so callers must know what the stored
	 * mappings are.
	 */
	public Collection getTemplateMappings();
	
	public void setTemplateMappings( Collection templateMappings );
	
	public boolean getNull_TemplateMappings();
	
	public void setNull_TemplateMappings();

}
