/*
 * Entity interface for a site. It holds an id, a name, a description, and references to a Web and
 * a Layout. Each property has a getter, a setter and a getNull_ and setNull_ pair, and every
 * DEFAULT_ constant is null.
 */
package com.cyteto.v20.cms;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

public interface Site
	extends Entity {

	public final static String DEFAULT_Id = null;
	
	public final static String DEFAULT_Name = null;
	
	public final static String DEFAULT_Description = null;
	
	public final static Web DEFAULT_Web = null;
	
	public final static Layout DEFAULT_Layout = null;
	

	public String getId();
	
	public void setId( String id );
	
	public boolean getNull_Id();
	
	public void setNull_Id();

	public String getName();
	
	public void setName( String name );
	
	public boolean getNull_Name();
	
	public void setNull_Name();

	public String getDescription();
	
	public void setDescription( String description );
	
	public boolean getNull_Description();
	
	public void setNull_Description();

	/**
	 * Both reference getters, this one and getLayout, declare DataNotFoundException, unlike the
	 * plain string getters.
	 */
	public Web getWeb() 
		throws DataNotFoundException;
	
	public void setWeb( Web web );
	
	public boolean getNull_Web();
	
	public void setNull_Web();

	public Layout getLayout() 
		throws DataNotFoundException;
	
	public void setLayout( Layout layout );
	
	public boolean getNull_Layout();
	
	public void setNull_Layout();

}
