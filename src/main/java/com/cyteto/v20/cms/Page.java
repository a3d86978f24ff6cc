/*
 * Entity interface for a CMS page. It holds an id, a name, a title, a page type, a reference to a
 * parent page, and collections of texts and sub-pages. Each property has a getter, a setter and a
 * getNull_ and setNull_ pair, and every DEFAULT_ constant is null.
 */
package com.cyteto.v20.cms;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;

public interface Page
	extends Entity {

	public final static String DEFAULT_Id = null;
	
	public final static String DEFAULT_Name = null;
	
	public final static String DEFAULT_Title = null;
	
	public final static Page DEFAULT_ParentPage = null;
	
	public final static String DEFAULT_PageType = null;
	
	public final static Collection DEFAULT_Texts = null;
	
	public final static Collection DEFAULT_SubPages = null;
	

	public String getId();
	
	public void setId( String id );
	
	public boolean getNull_Id();
	
	public void setNull_Id();

	public String getName();
	
	public void setName( String name );
	
	public boolean getNull_Name();
	
	public void setNull_Name();

	public String getTitle();
	
	public void setTitle( String title );
	
	public boolean getNull_Title();
	
	public void setNull_Title();

	/**
	 * The only getter here declared to throw DataNotFoundException, so callers that follow parent
	 * references must handle that exception.
	 */
	public Page getParentPage() 
		throws DataNotFoundException;
	
	public void setParentPage( Page parentPage );
	
	public boolean getNull_ParentPage();
	
	public void setNull_ParentPage();

	public String getPageType();
	
	public void setPageType( String pageType );
	
	public boolean getNull_PageType();
	
	public void setNull_PageType();

	/**
	 * Texts and sub-pages are raw collections, so their element types are not declared here.
	 */
	public Collection getTexts();
	
	public void setTexts( Collection texts );
	
	public boolean getNull_Texts();
	
	public void setNull_Texts();

	public Collection getSubPages();
	
	public void setSubPages( Collection subPages );
	
	public boolean getNull_SubPages();
	
	public void setNull_SubPages();

}
