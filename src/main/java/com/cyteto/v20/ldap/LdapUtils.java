/*
 * Connects to configured LDAP servers through JNDI and runs searches. connect turns an
 * LdapServerConfig into an environment table and opens an InitialDirContext. The table holds the
 * URL from createUrl, the decrypted credentials, the authentication settings and any extra
 * properties. simpleFilter searches a context and wraps the hits in a FilterResult. createValue
 * converts the values of one attribute into a document Value.
 */
package com.cyteto.v20.ldap;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.util.NameValuePair;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

public class LdapUtils {

	/**
	 * DecimalFormat is not thread-safe, which is why createUrl, the only user of this shared
	 * instance, is synchronized. The pattern adds no grouping separators, so port 10389 is written
	 * as "10389".
	 */
	private static NumberFormat portNumberFormat = new DecimalFormat( "####" );

	public static synchronized String createUrl( LdapServerConfig ldapServerConfig ) {

		return (ldapServerConfig.getSSL()? "ldaps://" : "ldap://")
			+ ldapServerConfig.getServer()
			+ ":" + portNumberFormat.format( ldapServerConfig.getPort() ) + "/";

	}

	public static DirContext connect( LdapServerConfig ldapServerConfig )
		throws NamingException
	{

		Hashtable env = new Hashtable( 11 );

		// Uses the JDK's built-in LDAP context factory. The keys are the standard JNDI names for
		// the initial context factory and the provider URL.
		put( env, "java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory" );

		put( env, "java.naming.provider.url",
			createUrl( ldapServerConfig )
		);

		EncryptionManager encryptionManager = Server.getServer().getComponentOfType(
			EncryptionManager.class );

		String credentials;
		try {
			credentials = encryptionManager.decrypt(
				ldapServerConfig.getCredentials() );
		}
		catch( EncryptionException ex ) {
			// If decryption fails, the error is logged and the stored value is passed on unchanged
			// as the credentials.
			BsmLogger.logger.fatal( "Error while decrypting LDAP credentials", ex );
			credentials = ldapServerConfig.getCredentials();
		}

		// A null authentication, principal or credentials value is dropped by put instead of being
		// stored.
		put( env, "java.naming.security.authentication",
			ldapServerConfig.getAuthentication() );
		put( env, "java.naming.security.principal",
			ldapServerConfig.getPrincipal() );
		put( env, "java.naming.security.credentials",
			credentials );

		// Extra entries are added after the fixed keys, so an extra property with the same key
		// overrides them. An element that is neither a Value nor a String reaches
		// NameValuePair.parse as null. Only pairs that parse reports as valid are added.
		if( ldapServerConfig.getExtraProperties() != null ) {
			for( Object value : ldapServerConfig.getExtraProperties() ) {
				String definition = null;
				if( value instanceof Value ) {
					definition = ((Value)value).stringValue();
				}
				else if( value instanceof String ) {
					definition = (String)value;
				}
				NameValuePair nameValue = NameValuePair.parse( definition );
				if( nameValue.isValid() )
					put( env, nameValue.getName(), nameValue.getValue() );
			}
		}

		return new InitialDirContext( env );

	}

	/**
	 * Hashtable rejects null keys and values with NullPointerException, so this helper skips any
	 * pair with a null part.
	 */
	private static void put( Hashtable hashtable, String key, String value ) {
		if( key != null && value != null ) {
			hashtable.put( key, value );
		}
	}

	public static FilterResult simpleFilter(
		DirContext context,
		String baseDN,
		String filterExpression,
		int searchScope
	)   throws NamingException
	{

		// searchScope is passed straight to SearchControls, which expects OBJECT_SCOPE,
		// ONELEVEL_SCOPE or SUBTREE_SCOPE.
		SearchControls searchControls = new SearchControls(
			searchScope,
			0, // All search results
			0, // no time limit
			null, // return all attributes
			false, // no object
			false // don't deref links
		);

		// FilterResult drains the whole enumeration here, so every hit is held in memory before
		// this method returns.
		return new FilterResult( context.search( baseDN, filterExpression, searchControls ));

	}

	public static Value createValue( Attribute attribute )
		throws NamingException, UnsupportedValueTypeException
	{
		List< Value > list = new ArrayList< Value >();
		NamingEnumeration enumeration = attribute.getAll();
		while( enumeration.hasMore() ) {
			// ValueUtils may throw UnsupportedValueTypeException for an attribute value it cannot
			// convert, which aborts the whole attribute.
			Value value = ValueUtils.fromObject( enumeration.next() );
			list.add( value );
		}
		// No values gives an empty string-typed Value, and one value is returned as it is. Two or
		// more values, for example an attribute with two mail addresses, are wrapped in a
		// ValueList.
		if( list.size() == 0 ) {
			return new Value( Value.STRING );
		}
		else if( list.size() == 1 ) {
			return list.get( 0 );
		}
		else {
			return new Value( new ValueList( list ));
		}
	}
}
