/*
 * Entity interface for a web: an id, a name, and references to a start page and an error page. It
 * follows the usual getter, setter and null-flag pattern, and both page getters declare
 * DataNotFoundException.
 */
package com.cyteto.v20.cms;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

public interface Web
	extends Entity {

	public final static String DEFAULT_Id = null;
	
	public final static String DEFAULT_Name = null;
	
	public final static Page DEFAULT_StartPage = null;
	
	public final static Page DEFAULT_ErrorPage = null;
	

	public String getId();
	
	public void setId( String id );
	
	public boolean getNull_Id();
	
	public void setNull_Id();

	public String getName();
	
	public void setName( String name );
	
	public boolean getNull_Name();
	
	public void setNull_Name();

	public Page getStartPage() 
		throws DataNotFoundException;
	
	public void setStartPage( Page startPage );
	
	public boolean getNull_StartPage();
	
	public void setNull_StartPage();

	public Page getErrorPage() 
		throws DataNotFoundException;
	
	public void setErrorPage( Page errorPage );
	
	public boolean getNull_ErrorPage();
	
	public void setNull_ErrorPage();

}
