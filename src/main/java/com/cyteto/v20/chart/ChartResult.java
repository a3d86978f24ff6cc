package com.cyteto.v20.chart;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.format.writer.view.CsvWriter;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.SimpleFastIdGenerator;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

/**
	A chart result document.
 */
public class ChartResult {

	private String title;
	public boolean createImage;
	private boolean valid = true;
	private LocalizeableObject errorMessage;
	private byte type;
	private byte format;
	private View view;
	private Fileset files = new Fileset( false );
	private Document document;
	private ChartParameters parameters;
	private DateTime created;
	private String fileDirectory;

	private static SimpleFastIdGenerator idGenerator = new SimpleFastIdGenerator();


	private ChartResult() {
	}


	/**
		Create a chart result.
		@param parameters parameters of the chart.
	 */
	public static ChartResult create( ChartParameters parameters ) {
		return new ChartResult( parameters );
	}


	public static ChartResult create( Document parameters ) {
		return new ChartResult( new DocumentBasedChartParameters( parameters ) );
	}


	/**
	 * Each result gets its own directory below the chart directory, named from the creation time
	 * plus milliseconds.
	 */
	public ChartResult( ChartParameters parameters ) {

		setParameters( parameters );

		// The milliseconds are added to the directory name because the date-time string alone may
		// not tell apart two results of the same chart created close together.
		long now = System.currentTimeMillis();
		int msecs = (int)(now % 1000);
		setCreated( new DateTime( now ) );

		setFileDirectory(
			getChartDirectory( parameters ) + "/" +
			FileUtils.purifyFileNameNoUmlauts(
				getCreated().getDateTimeString().replace( ' ', '_' ) + "-" + msecs
			)
		);

	}


	/**
	 * One directory per chart caption, with spaces turned into underscores. Charts whose captions
	 * clean to the same name share a directory.
	 */
	public static String getChartDirectory( ChartParameters parameters ) {
		return getChartsRoot() + "/" +
			FileUtils.cleanFileName( parameters.getCaption() ).replace( ' ', '_' );
	}


	public static String getChartsRoot() {
		// The system property bsm.chart.rootDir overrides the relative default.
		String rootDir = System.getProperty( "bsm.chart.rootDir" );
		if( rootDir == null )
			rootDir = "charts/results";
		return rootDir;
	}



	/**
	 * Rebuilds a result from a stored ChartResult document. Title, type, format and view are not
	 * restored.
	 */
	public static ChartResult load( Document document ) {

		ChartResult result = new ChartResult();
		result.document = document;
		try {
			// A missing or inaccessible chart link is ignored, which leaves the parameters null.
			result.setParameters( new DocumentBasedChartParameters( document.followLink( "Chart", false ) ) );
		} catch( AccessException | DataNotFoundException e ) {}
		result.created = document.dateTimeValue( "Created" );
		result.fileDirectory = document.stringValue( "FileDirectory" );

		// It depends on the types of files whether they are dependent or not.
		// An HTML page with back references must be located in the same
		// directory as the images.
		// A CSV result can have images in another directory since it can't
		// refer to picture files in its content

		ValueList filesCollection = document.collectionValue( "Files" );
		// One HTML file anywhere in the list marks the images as dependent, so the whole list is
		// scanned before any file is added.
		boolean imagesAreDependant = false;

		// Look for any html results
		for( int i = 0; i < filesCollection.size(); i++ ) {
			String name = filesCollection.get( i ).stringValue().toLowerCase();
			if( name.endsWith( "htm" ) || name.endsWith( "html" ) ) {
				imagesAreDependant = true;
				break;
			}
		}

		// File names are taken relative to the stored FileDirectory.
		for( int i = 0; i < filesCollection.size(); i++ ) {
			String name = filesCollection.get( i ).stringValue();
			// Names ending in "jpg", "jpeg", "png" or "gif" count as images; other files are added
			// as independent files.
			String lowerName = name.toLowerCase();
			boolean isImage = lowerName.endsWith( "jpg" ) || lowerName.endsWith( "jpeg" ) ||
				lowerName.endsWith( "png" ) || lowerName.endsWith( "gif" );
			File file = new File( Fullname.fullname( result.fileDirectory + "/" + name ) );
			result.addFile( file, isImage && imagesAreDependant );
		}

		return result;

	}


	/*
		*** Properties
	 */


	public boolean getValid() {
		return valid;
	}


	public void setValid( boolean valid ) {
		this.valid = valid;
	}


	public LocalizeableObject getErrorMessage() {
		return errorMessage;
	}


	public void setErrorMessage( LocalizeableObject errorMessage ) {
		this.errorMessage = errorMessage;
	}


	public byte getType() {
		return type;
	}


	public void setType( byte type ) {
		this.type = type;
	}


	public byte getFormat() {
		return format;
	}


	public void setFormat( byte format ) {
		this.format = format;
	}


	public String getTitle() {
		return title;
	}


	public void setTitle( String title ) {
		this.title = title;
	}


	public View getView() {
		return view;
	}


	public void setView( View view ) {
		this.view = view;
	}


	public int getFileCount() {
		return files.size();
	}


	public File getFile( int index ) {
		return files.get( index );
	}


	/**
	 * Add a file that is part of the chart result
	 * @param file The file
	 * @param dependentFile if true, then the file is a in a format that refers to
	 *                      other files that need to be in the same directory to work.
	 *                      For example, an html file with images.
	 */
	public void addFile( File file, boolean dependentFile ) {
		files.add( file, dependentFile );
	}


	public void addFiles( Fileset fileset ) {
		for( int i = 0; i < fileset.size(); i++ ) {
			File file = fileset.get( i );
			addFile( file, fileset.isDependentFile( file ) );
		}
	}


	/**
	 * The document is created on the first call and the same one is returned afterwards. Files
	 * added after that are not reflected in its Files list.
	 */
	public Document getDocument( Application application ) {
		if( document == null )
			createDocument( application );
		return document;
	}


	public void setDocument( Document document ) {
		this.document = document;
	}


	/**
	 * Requires parameters to be set and to have a document. Only file names are stored, not paths,
	 * so load resolves them against FileDirectory.
	 */
	private void createDocument( Application application ) {
		document = application.create( "Default", "ChartResult" );

		String description = parameters.getDescription();

		document.setValue( "Id", idGenerator.newId() );
		document.setValue( "Chart", new DocumentLink( parameters.getDocument() ) );
		document.setValue( "Type", parameters.getDocument().getLocalizedValue( "ChartAction" ) + " " + description );
		document.setValue( "Created", created );
		document.setValue( "FileDirectory", fileDirectory );
		ValueList filesCollection = document.collectionValue( "Files" );
		for( int i = 0; i < files.size(); i++ ) {
			File file = files.get( i );
			filesCollection.add( new Value( file.getName() ) );
		}

		// A failure to format the parameter info is logged and the document is kept without a
		// Parameters value.
		try {
			StringWriter parameterInfo = new StringWriter();
			CsvWriter writer = new CsvWriter( parameterInfo );
			writer.setColSep( "\t" );
			// Parameter info is written as tab-separated text into a string.
			ChartUtils.createDefaultParameterInfo( parameters ).format( application, writer );
			document.setValue( "Parameters", parameterInfo.toString() );
		} catch( BaseException ex ) {
			application.log( ex );
		}

	}


	public ChartParameters getParameters() {
		return parameters;
	}


	public void setParameters( ChartParameters parameters ) {
		this.parameters = parameters;
	}


	public DateTime getCreated() {
		return created;
	}


	public void setCreated( DateTime created ) {
		this.created = created;
	}


	/**
		Copy the files to the result directory, save the document and,
		if a path is given, copy the files there as well
	 */
	public void store( Application application, String path ) throws IOException, DatastoreException {
		// Files are copied into the result directory before the document is saved, so a saved
		// document refers to files already in place.
		try {
			File targetDir = new File( Fullname.fullname( fileDirectory ) );
			targetDir.mkdirs();
			for( int i = 0; i < files.size(); i++ ) {
				File file = files.get( i );
				FileUtils.copy( file, targetDir );
			}
			getDocument( application );
			document.save( true );
			// The extra copy to path only happens after a successful save.
			if( path != null ) {
				targetDir = new File( Fullname.fullname( path ) );
				targetDir.mkdirs();
				for( int i = 0; i < files.size(); i++ ) {
					File file = files.get( i );
					FileUtils.copy( file, targetDir );
				}
			}
		} catch( ApplicationException ex ) {
			// Uses the application argument, since the document may not have been created.
			application.log( ex );
			throw new IOException( ex );
		}
	}


	/**
	 * Deletes the whole result directory, including files that the Files list does not name.
	 */
	public void removeFiles() throws IOException {
		FileUtils.rmdir( Fullname.fullname( fileDirectory ) );
	}


	public String getFileDirectory() {
		return fileDirectory;
	}


	public void setFileDirectory( String fileDirectory ) {
		this.fileDirectory = fileDirectory;
	}


	public Fileset getFiles() {
		return files;
	}

}
