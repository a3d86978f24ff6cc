package com.cyteto.v20.application.components;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.datastore.xml.SaxXMLDatabase;
import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.profiler.ProfilerSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Singleton datastore stored in BSM directory "config",
 * which contains configurations of various descriptions
 * which must be readable both in client and server basis
 * -- to find them easily, deploy them easily and share
 * them between in-server and remote Popsle clients.
 * 
 * The ConfigDatastore has localized and non-localized
 * configuration data.
 */
public class ConfigDatastore
	extends XMLDatastore
	implements ApplicationComponent
{
	
	private static final long serialVersionUID = 1L;

	
	/**
	 * Configured from the "Config" datastore configuration with a default document pool.
	 */
	public ConfigDatastore( Application application )
	{
		super( 
			application, 
			DatastoreConfigs.get( "Config" ), 
			new DocumentPoolConfig() );
	}
	
	
	/**
	 * Returns a configuration document by its classname
	 * and name.
	 *
	 * @param documentTypeName the classname of the document
	 * to be loaded;
	 * in most cases there is a configuration classname
	 * which is bound to a component classname.
	 * @param name the name (Documentname.value) of the document
	 * to be loaded
	 * @return the document, or null if it cannot be loaded
	 */
	public Document getConfigDocument(
			String documentTypeName, String name )
	{
		// Access control is switched off so configuration can be read without a user context.
		DocumentLink link = new DocumentLink( getName(),
			documentTypeName, new Value( name ) );
		link.setAccessControl( false );
		try
		{
			return load( "0", link ).getDocument();
		}
		catch ( Exception ex )
		{
			return null;
		}
	}
	
	
	/**
	 * Returns a list with all configuration documents of
	 * a given type.
	 * 
	 * @param documentTypeName the classname of the document
	 * to be loaded;
	 * in most cases there is a configuration classname
	 * which is bound to a component classname.
	 */
	public List<Document> getConfigDocuments( String documentTypeName )
	{
		List<Document> documents = new ArrayList<Document>();
		// listFiles() returns null if the configured path is not a directory, which makes the loop
		// throw.
		for ( File file : new File( 
				Fullname.fullname( getConfig().getPath() ) ).listFiles() )
		{
			String name = file.getName();
			if ( name.startsWith( documentTypeName + "_" ) )
			{
				name = J.after( name, documentTypeName + "_" );
				name = J.beforeFirst( name, "." );
				documents.add( getConfigDocument( 
					documentTypeName, name ) );
			}
		}
		return documents;
	}
	
	
	/**
	 * ConfigDatastore loads documents lazily, no need
	 * to reload them.
	 */
	public void reload()
	{
	}

	
	/**
	 * Reads straight from the file under "config" without a component instance, for example before
	 * an Application exists.
	 */
	public static Document readConfigDocument( String documentDtypeName,
			String name )
		throws IOException, SAXException, ParserConfigurationException
	{
		return readConfigDocument( documentDtypeName, name, null );
	}
	
	
	public static Document readConfigDocument(
			String documentDtypeName,
			String name, ProfilerSession profilerSession )
		throws IOException, SAXException, ParserConfigurationException
	{
		return XmlReader.read(
			createFile( documentDtypeName, name ), "0", profilerSession );
	}
	
	
	/**
	 * Builds the path "config/<filename for the Config link>.xml", resolved through Fullname.
	 */
	private static File createFile( String documentDtypeName, String name )
	{
		return new File( Fullname.fullname( "config/" +
			SaxXMLDatabase.createFilename(
				new DocumentLink( "Config", documentDtypeName, new Value( name ) ) ) + ".xml" ) );
	}
	
	
	/**
	 * Looks up the registered component; this does not create a new datastore.
	 */
	public static ConfigDatastore getInstance( Application application )
	{
		return application.getComponentOfType( ConfigDatastore.class );
	}
	
	
	/**
	 * Check if a configuration is present.
	 * 
	 * @param documentDtypeName
	 * @param name
	 */
	public static boolean has( String documentDtypeName, String name )
	{
		return createFile( documentDtypeName, name ).exists();
	}

	
	/**
	 * 
	 * @param documentDtypeName
	 * @return a list of names (excluding .xml)
	 */
	public static Collection<String> findAll( String documentDtypeName )
	{
		String prefix = documentDtypeName + "_";
		String suffix = ".xml";
		
		List<String> names = new ArrayList<String>();
		for ( File file : SaxXMLDatabase.listFiles(
				new File( Fullname.fullname( "config") ),
				Query.create( false, documentDtypeName ) ) )
		{
			String name = file.getName();
			name = J.after( name, prefix );
			name = J.before( name, suffix );
			names.add( name );
		}
		return names;
	}

}
