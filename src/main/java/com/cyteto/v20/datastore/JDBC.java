package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.xml.SaxXMLDatabase;
import com.cyteto.v20.datastore.xml.XmlWriter;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * JDBC connection configuration.
 */
public class JDBC
	extends AbstractEntityImpl
	implements Serializable
{

	private static final long serialVersionUID = 1L;
	

	/** Default constructor. */
	protected JDBC() {
	}


	/**
	 * Constructor.
	 */
	public JDBC( EntityRealm realm, NamedDataSupport data ) {
		// Configuration entity whose values are stored under fixed field names, with "Name"
		// serving as the identifying field.
		super( realm, DatastoreConfigRealmType.JDBC, data, "Name" );
	}


	/**
	 * Constructor.
	 */
	public JDBC( EntityRealm realm, Document document ) {
		super( realm, DatastoreConfigRealmType.JDBC, new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
				"Name" );
	}


	public JDBC( EntityRealm realm ) {
		super( realm, DatastoreConfigRealmType.JDBC, new SimpleNamedDataSupport(), "Name" );
	}


	/**
	 * Constructor.
	 */
	public JDBC( EntityRealm realm, AbstractEntityImpl entity ) {
		super( realm, DatastoreConfigRealmType.JDBC, entity.getData(), "Name" );
	}


	/**
	 * Get the name of the JDBC connection.
	 *
	 * @return The name.
	 */
	public String getName()
	{
		return data.stringValue( "Name" );
	}


	/**
	 * Set the name of the JDBC connection.
	 *
	 * @param value The name of the JDBC connection.
	 */
	public void setName( String value )
	{
		data.setValue( "Name", value );
	}


	/**
	 * Get wether the name is null.
	 *
	 * @return True if the name is null.
	 */
	public boolean getNull_Name()
	{
		return data.getNull( "Name" );
	}


	/**
	 * Set the name to null.
	 */
	public void setNull_Name()
	{
		data.setNull( "Name" );
	}


	/**
	 * Get the driver class.
	 *
	 * @return The full name of the driver class.
	 */
	public String getDriver()
	{
		return data.stringValue( "Driver" );
	}


	/**
	 * Set the driver class.
	 *
	 * @param value The full name of the driver class.
	 */
	public void setDriver( String value )
	{
		data.setValue( "Driver", value );
	}


	/**
	 * Get wether the driver class is null.
	 *
	 * @return True if the driver class is null.
	 */
	public boolean getNull_Driver()
	{
		return data.getNull( "Driver" );
	}


	/**
	 * Set the driver class to null.
	 */
	public void setNull_Driver()
	{
		data.setNull( "Driver" );
	}


	/**
	 * Get the URL for the JDBC connection.
	 *
	 * @return The URL.
	 */
	public String getURL()
	{
		return data.stringValue( "URL" );
	}


	/**
	 * Set the URL for the JDBC connection.
	 *
	 * @param value The URL.
	 */
	public void setURL( String value )
	{
		data.setValue( "URL", value );
	}


	/**
	 * Get wether the URL for the JDBC connection is null.
	 *
	 * @return True if the URL is null.
	 */
	public boolean getNull_URL()
	{
		return data.getNull( "URL" );
	}


	/**
	 * Set the URL for the JDBC connection to null.
	 */
	public void setNull_URL()
	{
		data.setNull( "URL" );
	}


	/**
	 * Get the user ID for login into the JDBC connection.
	 *
	 * @return The user ID.
	 */
	public String getUser()
	{
		return data.stringValue( "User" );
	}


	/**
	 * Set the user ID for login into the JDBC connection.
	 *
	 * @param value The user ID.
	 */
	public void setUser( String value )
	{
		data.setValue( "User", value );
	}


	/**
	 * Get wether the user ID for login into the JDBC connection is null.
	 *
	 * @return True if the user ID is null.
	 */
	public boolean getNull_User()
	{
		return data.getNull( "User" );
	}


	/**
	 * Set the user ID for login into the JDBC connection to null.
	 */
	public void setNull_User()
	{
		data.setNull( "User" );
	}


	/**
	 * Get the password for login into the JDBC connection.
	 *
	 * @return The password.
	 */
	public String getPassword()
	{
		return data.stringValue( "Password" );
	}


	/**
	 * Set the password for login into the JDBC connection.
	 *
	 * @param value The password.
	 */
	public void setPassword( String value )
	{
		data.setValue( "Password", value );
	}


	/**
	 * Get wether the password for login into the JDBC connection is null.
	 *
	 * @return True if the password is null.
	 */
	public boolean getNull_Password()
	{
		return data.getNull( "Password" );
	}


	/**
	 * Set the password for login into the JDBC connection to null.
	 */
	public void setNull_Password()
	{
		data.setNull( "Password" );
	}


	/**
	 * Get the database management system.
	 * 
	 * @return The DBMS.
	 */
	public String getDBMS()
	{
		return data.stringValue( "DBMS" );
	}


	/**
	 * Set the database management system.
	 * 
	 * @param value The DBMS.
	 */
	public void setDBMS( String value )
	{
		data.setValue( "DBMS", value );
	}


	/**
	 * Determines wether the database management system is null.
	 * 
	 * @return True if the DBMS is null.
	 */
	public boolean getNull_DBMS()
	{
		return data.getNull( "DBMS" );
	}


	/**
	 * Set the database management system to null.
	 */
	public void setNull_DBMS()
	{
		data.setNull( "DBMS" );
	}


	/**
	 * Get wether the table names are in lower case.
	 * 
	 * @return the setting.
	 */
	public boolean getTableNamesLowerCase()
	{
		return data.booleanValue( "TableNamesLowerCase" );
	}


	/**
	 * Determines wether the table names are in lower case.
	 * 
	 * @param value The setting.
	 */
	public void setTableNamesLowerCase( boolean value )
	{
		data.setValue( "TableNamesLowerCase", value );
	}


	/**
	 * Determines wether the table names are in lower case is null.
	 * 
	 * @return true if the setting is null.
	 */
	public boolean getNull_TableNamesLowerCase()
	{
		return data.getNull( "TableNamesLowerCase" );
	}


	/**
	 * Set wether the table names are in lower case to null.
	 */
	public void setNull_TableNamesLowerCase()
	{
		data.setNull( "TableNamesLowerCase" );
	}


	/**
	 * Get the ID of the JDBC connection.
	 *
	 * @return The ID (= name of the connection).
	 */
	@Override
	public String getId()
	{
		// The ID is the connection name itself, so setting the ID renames the connection.
		return getName();
	}


	/**
	 * Determines the ID of the JDBC connection.
	 *
	 * @param value The ID (= name of the connection).
	 */
	@Override
	public void setId( String value )
	{
		setName( value );
	}


	/**
	 * Save the document to a file.
	 * 
	 * @param dir Directory to save the file to.
	 * 
	 * @throws IOException when writing the file fails.
	 */
	public void save( File dir ) throws IOException {
		
		// A document without an application, used only to write out the values.
		Document document = new Document( (Application) null );
		document.setType( "JDBC" );
		// Name is added with the extra true flag, which the other fields do not get.
		document.addValue( "Name", getName(), true );
		document.addValue( "DBMS", getDBMS() );
		document.addValue( "Driver", getDriver() );
		document.addValue( "URL", getURL() );
		document.addValue( "User", getUser() );
		document.addValue( "Password", getPassword() );
		document.addValue( "TableNamesLowerCase", new Value( getTableNamesLowerCase() ) );
		
		// The file name is derived from the document and gets an .xml suffix.
		File file = new File( dir, SaxXMLDatabase.createFilename( document ) + ".xml" );
		new XmlWriter( document ).write( file, true );
	}


}
