/*
 * Holds the settings for one LDAP server as a bean: name, host, port, SSL flag, base DN,
 * authentication mechanism, principal, stored credentials and extra properties. LdapUtils.connect
 * reads these settings and decrypts the credentials before use. An instance is either built empty
 * and filled through setters, mapped from a configuration Document by Beans.document2bean, or
 * copied from another instance. LdapServers builds one instance per configuration document and
 * keys it by getName.
 */
package com.cyteto.v20.ldap;

import com.cyteto.v20.bean.BeanHelper;
import com.cyteto.v20.bean.Beans;
import com.cyteto.v20.bean.MappingExceptions;
import com.cyteto.v20.config.ConfigBean;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.Templates;

import java.util.Collection;

public class LdapServerConfig extends ConfigBean
{

	private String name;
	private boolean ssl;
	private String server;
	private int port;
	private String baseDN;
	private String authentication;
	private String principal;
	private String credentials;
	private Collection< String > extraProperties;
	
	/**
	 * A single static mapping table is shared by all instances. It is the only mapping-exception
	 * input given to document2bean, and it maps the SSL field to the SSL property.
	 */
	private static MappingExceptions mappingExceptions = new MappingExceptions();
	static {
		mappingExceptions.map( "SSL", "SSL" );
	}
	
	public LdapServerConfig()
	{
	}
	
	public LdapServerConfig( Document document )
	{
		// A document with no template is first given the global Config template for its type, and
		// only then mapped. This changes the caller's document.
		if( document.getTemplate() == null )
			document.setTemplate( Templates.getGlobalTemplate( "Config", document.getType() ));
		Beans.document2bean( document, this, null, mappingExceptions );
	}
	
	/**
	 * Copies the properties of bean into this new instance and skips null values, so those fields
	 * keep their defaults. Any failure from the copy is rethrown wrapped in a RuntimeException.
	 */
	public LdapServerConfig( LdapServerConfig bean )
	{
		try {
			BeanHelper bh = new BeanHelper();
			bh.setCopyNullValues( false );
			bh.copyProperties( this, bean );
		}
		catch( Exception ex ) {
			throw new RuntimeException( ex );
		}
	}
	
	public String getName()
	{
		return name;
	}

	public void setName( String value )
	{
		this.name = value;
	}

	/**
	 * Selects the ldaps scheme instead of ldap in LdapUtils.createUrl.
	 */
	public boolean getSSL()
	{
		return ssl;
	}

	public void setSSL( boolean ssl ) {
		this.ssl = ssl;
	}

	public String getServer()
	{
		return server;
	}

	public void setServer( String value )
	{
		this.server = value;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort( int value )
	{
		this.port = value;
	}

	public String getBaseDN()
	{
		return baseDN;
	}

	public void setBaseDN( String value )
	{
		this.baseDN = value;
	}

	public String getAuthentication()
	{
		return authentication;
	}

	public void setAuthentication( String authentication )
	{
		this.authentication = authentication;
	}

	public String getPrincipal()
	{
		return principal;
	}

	public void setPrincipal( String principal )
	{
		this.principal = principal;
	}

	public String getCredentials()
	{
		return credentials;
	}

	public void setCredentials( String credentials )
	{
		this.credentials = credentials;
	}

	/**
	 * LdapUtils.connect parses each entry with NameValuePair. Despite the String element type,
	 * connect also accepts Value elements here.
	 */
	public Collection< String > getExtraProperties()
	{
		return extraProperties;
	}

	public void setExtraProperties( Collection< String > value )
	{
		this.extraProperties = value;
	}

}
