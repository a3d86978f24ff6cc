package com.cyteto.v20.intro.templates;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.ajax.json.JSONParser;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.datastore.CollectionFactory;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.intro.Tab;
import com.cyteto.v20.intro.base.IntroConfiguration;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.xml.XStreamFile;
import com.opensymphony.util.FileUtils;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Handles intro configuration templates.
 * <p>
 * Templates are stored in the Settings datastore directory.
 * <p>
 * Example file name: IntroTemplate_&lt;name&gt;.xml2
 *
 */

public class IntroTemplates implements ApplicationComponent, CollectionFactory {

	protected static final String PREFIX = "IntroTemplate_";
	protected static final String SUFFIX = ".xml2";
	protected static final String NEW_SUFFIX = ".json";

	private Application application;


	public static Collection<String> getNames( Application application ) {
		return getNames( application, false );
	}


	/**
	 * Internal class to filter intro template files.
	 *
	 */
	private static class TemplateFilter implements FilenameFilter {

		private boolean includeNewFormat;


		public TemplateFilter( boolean includeNewFormat ) {
			this.includeNewFormat = includeNewFormat;
		}


		@Override
		public boolean accept( File dir, String name ) {
			// Matches only the old XML format unless includeNewFormat is set, then also the JSON
			// format.
			if ( name.startsWith( "IntroTemplate_" ) &&
				( name.endsWith( SUFFIX ) ||
					( includeNewFormat && name.endsWith( NEW_SUFFIX ) ) ) ) {
				return true;
			}
			else {
				return false;
			}
		}


	}


	/**
	 * Returns a list of all template names, i.e. the names are extracted
	 * from the file names in the datastore directory.
	 * 
	 * @param application Required for finding the datastore directory
	 * @param includeNewFormat True to include new format template files,
	 *   otherwise false
	 * @return List of template names
	 */
	public static Collection<String> getNames( Application application,
			boolean includeNewFormat ) {
		// A template stored in both formats yields one name, because duplicates are skipped below.
		List<String> names = new ArrayList<String>();
		File dir = getDir( application );
		if ( dir.exists() && dir.isDirectory() ) {
			// May be null if the directory cannot be read, even after the exists check.
			String[] files = dir.list( new TemplateFilter( includeNewFormat ) );
			if ( files == null ) {
				files = new String[ 0 ];
			}
			for ( String name : files ) {
				// Strips the prefix, e.g. "IntroTemplate_Sales.xml2" becomes "Sales.xml2" and then
				// "Sales".
				name = J.after( name, PREFIX );
				if ( name.endsWith( SUFFIX ) ) {
					name = J.before( name, SUFFIX );
				}
				if ( name.endsWith( NEW_SUFFIX ) ) {
					name = J.before( name, NEW_SUFFIX );
				}
				if ( ! names.contains( name ) ) {
					names.add( name );
				}
			}
		}
		
		// Sorted by the application's locale so names order as users expect in their language.
		Collections.sort( names, Collator.getInstance(
				application.getLocale() ) );
		return names;
	}


	/**
	 * Templates are kept per client inside the Settings datastore directory.
	 */
	private static File getDir( Application application ) {
		XMLDatastore settings = (XMLDatastore)
				application.getDatastore( "Settings" );
		return settings.getDataDir( application.getClientId() );
	}


	public static void save( Application application,
			UserPreferences userPref, IntroConfiguration config, String name )
					throws IOException {
		XStreamFile xFile = getXFile( application, name );
		IntroConfigurationXml introConfigXml = new IntroConfigurationXml(
				config, userPref );
		xFile.toXml( introConfigXml );
	}


	/**
	 * Loads an intro config template.
	 * 
	 * @param application Required for reading the user preferences
	 * @param name The name of the template to load
	 * @return The loaded intro configuration, which references the
	 *   user preferences of the application's current user
	 */
	public static IntroConfiguration load( Application application,
			String name ) throws IOException {
		XStreamFile xFile = getXFile( application, name );
		IntroConfigurationXml introConfigXml = (IntroConfigurationXml)
				xFile.fromXml();
		UserPreferences userPreferences = application.getComponentOfType(
				UserPreferences.class );
		return introConfigXml.createConfig( application, userPreferences );
	}


	/**
	 * Registers the XStream annotations of all three classes so their aliases are used when
	 * reading and writing.
	 */
	public static XStreamFile getXFile( Application application,
			String name ) throws FileNotFoundException {
		File file = getFile( application, name );
		XStreamFile xFile = new XStreamFile( file );
		XStream parser = xFile.getXStream();
		parser.processAnnotations( IntroConfigurationXml.class );
		parser.processAnnotations( PortletTabConfigXml.class );
		parser.processAnnotations( PortletConfigXml.class );
		return xFile;
	}


	private static File getFile( Application application, String name ) {
		return getTemplateFile( getDir( application ),
				PREFIX + name + SUFFIX );
	}


	private static File getNewFile( Application application, String name ) {
		return getTemplateFile( getDir( application ),
				PREFIX + name + NEW_SUFFIX );
	}


	/**
	 * Rejects names that contain path separators or that the file system would change, so a
	 * template name can only address a file directly inside the template directory.
	 */
	private static File getTemplateFile( File dir, String fileName ) {
		if ( fileName.indexOf( '/' ) >= 0 || fileName.indexOf( '\\' ) >= 0 ||
				fileName.indexOf( File.separatorChar ) >= 0 ) {
			throw new IllegalArgumentException(
					"Invalid template file name: " + fileName );
		}
		File file = new File( dir, fileName );
		// Catches names the separator check lets through but File normalizes, such as a bare "..".
		if ( ! file.getName().equals( fileName ) ) {
			throw new IllegalArgumentException(
					"Invalid template file name: " + fileName );
		}
		return file;
	}


	public IntroTemplates( Application application ) {
		this.application = application;
	}


	public IntroTemplates getInstance( Application application ) {
		return application.getComponentOfType( IntroTemplates.class );
	}


	/**
	 * In gui5 mode the list also offers JSON templates.
	 */
	@Override
	public ValueList createCollection( Document context, View view ) {
		ValueList collection = new ValueList();
		for ( String name : IntroTemplates.getNames(
				application, application.gui5() ) ) {
			collection.add( name );
		}
		return collection;
	}


	@Override
	public Lifetime getLifetime() {
		return Lifetime.Transaction;
	}


	public static void delete( Application application, String name ) {
		File file = getFile( application, name );
		// The result of delete is ignored, so a failed delete passes silently.
		if ( file.exists() ) {
			file.delete();
		}
	}


	public static void deleteNew( Application application, String name ) {
		File file = getNewFile( application, name );
		if ( file.exists() ) {
			file.delete();
		}
	}


	/**
	 * Saves a list of tabs in a new JSON based intro configuration template.
	 * <p>
	 * The configuration file is stored in the datastore directory of the
	 * Settings datastore.
	 * <p>
	 * Example file name: IntroTemplate_&lt;name&gt;.json
	 * 
	 * @param application
	 * @param tabs
	 * @param name
	 * @throws IOException
	 */
	public static void saveNew( Application application, List<Tab> tabs,
			String name ) throws IOException {
		// JSON errors are wrapped because the signature declares only IOException.
		try {
			File file = getNewFile( application, name );
			JSONEntity json = Pojos.createJson( tabs );
			JSONObject tabsJson = new JSONObject(); 
			tabsJson.put( "tabs", json );
			// Overwrites an existing template of the same name.
			FileWriter out = new FileWriter( file );
			try {
				out.write( tabsJson.toString( 2 ) );
			}
			finally {
				out.close();
			}
		}
		catch ( JSONException ex ) {
			throw new RuntimeException( ex );
		}
	}


	/**
	 * Holder whose field name must match the "tabs" key written by saveNew, so Pojos.readJson can
	 * fill it.
	 */
	public static class LoadObject {
		public List<Tab> tabs = new ArrayList<Tab>();
	}


	public static List<Tab> loadNew( Application application, String name )
			throws IOException, JSONException, SecurityException,
			IllegalArgumentException, UnsupportedValueTypeException,
			NoSuchFieldException, IllegalAccessException,
			InstantiationException, InvocationTargetException {
		File newFile = getNewFile( application, name );
		String source = FileUtils.readFile( newFile );
		JSONObject json = JSONParser.parse( source );
		LoadObject loadObject = new LoadObject();
		Pojos.readJson( json, loadObject, null );
		return loadObject.tabs;
	}


	/**
	 * Checks whether an intro config template exists.
	 *
	 * @param application
	 * @param name
	 * @param newTemplate True for a new format template,
	 *   false for an old format template
	 * @return True if an intro config template for the specified
	 *   name in the specified format exists
	 */
	public static boolean templateExists( Application application,
			String name, boolean newTemplate ) {
		// Only the file's presence is checked, not whether it can be parsed.
		File file = newTemplate ?
				getNewFile( application, name ) :
				getFile( application, name );
		return file.exists();
	}


}
