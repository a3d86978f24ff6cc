/*
 * Entity interface for a CMS configuration record holding an id, a content base directory and a
 * publishing base directory. Each property has a getter and a setter, plus a getNull_ and setNull_
 * pair to test for or set an explicit null. Every DEFAULT_ constant is null.
 */
package com.cyteto.v20.cms;

import com.cyteto.v20.entity.Entity;

public interface CMSConfig
	extends Entity {

	public final static String DEFAULT_Id = null;
	public final static String DEFAULT_ContentBaseDir = null;
	public final static String DEFAULT_PublishingBaseDir = null;
	

	public String getId();
	
	public void setId( String id );
	
	public boolean getNull_Id();
	
	public void setNull_Id();

	public String getContentBaseDir();
	
	public void setContentBaseDir( String contentBaseDir );
	
	public boolean getNull_ContentBaseDir();
	
	public void setNull_ContentBaseDir();

	public String getPublishingBaseDir();
	
	public void setPublishingBaseDir( String publishingBaseDir );
	
	public boolean getNull_PublishingBaseDir();
	
	public void setNull_PublishingBaseDir();

}
