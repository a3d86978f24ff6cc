package com.cyteto.v20.flow.tap;

import com.cyteto.v20.datastore.csv.CommonsCsv;
import com.cyteto.v20.datastore.csv.CsvConfig;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.csv.CSVParser;

/**
 * Taps into CSV files and returns their content.
 */
public class CsvTap extends FileTap {

	
	private CsvConfig csvConfig;
	private boolean addEndOfFile;
	
	public static final String END_OF_FILE = "End_Of_File";
	private Charset charset;
	
	
	/**
	 * Create CSV tap. This tap does not add an end of file item after a
	 * file has been processed.
	 */
	public CsvTap( Target target,
			Actor onSuccessActor, Actor onFailureActor, File dir,
			String fileNamePattern, CsvConfig csvConfig ) {
		
		this( target, onSuccessActor, onFailureActor, dir, fileNamePattern,
			csvConfig, false );
		
	}
	
	
	public CsvTap( Target target,
			Actor onSuccessActor, Actor onFailureActor, File dir,
			String fileNamePattern, CsvConfig csvConfig,
			boolean addEndOfFile ) {
		
		super(target, onSuccessActor, onFailureActor, dir, fileNamePattern);
		this.csvConfig = csvConfig;
		this.addEndOfFile = addEndOfFile;
		
	}
	
	
	/**
	 * Constructor. If the <code>addEndOfFile</code> flag is set, then an
	 * item with the field <code>End_Of_File</code> set to <code>true</code>
	 * will be added at the end of each file that is read in.
	 */
	public CsvTap( Target target,
			Actor onSuccessActor, Actor onFailureActor, File dir,
			String fileNamePattern, CsvConfig csvConfig,
			boolean addEndOfFile, Charset charset ) {
		
		super(target, onSuccessActor, onFailureActor, dir, fileNamePattern);
		this.csvConfig = csvConfig;
		this.addEndOfFile = addEndOfFile;
		this.charset = charset;
		
	}	
	
	
	@Override
	protected Collection readFile( File file ) throws FileNotFoundException,
			IOException {
		
		// The whole file is read into memory before any item is pushed.
		List<DataItem> result = new ArrayList<DataItem>();
		
		// When no charset was given, the platform default is fixed here on first use and then kept
		// for later files.
		if( charset == null ) {
			charset = Charset.defaultCharset();
		}
		
		InputStreamReader in = new InputStreamReader(
			new FileInputStream( file ), charset);
		try {
		
			CSVParser parser = CommonsCsv.createParser( in, csvConfig );
		
			List<String> titles = new ArrayList<String>();

			boolean eof = false;
		
			// Blank title cells keep their place as null, so for titles "a", "", "b" column 1 is
			// named "c1" and column 2 "b".
			if( csvConfig.getTitlesInFirstLine() ) {
				String[] parsed = parser.getLine();
			
				if( parsed == null ) {
					eof = true;
				
				} else {
					for( String title : parsed ) {
						titles.add( title.trim().length() > 0 ? title : null );
					}
				}
			}
		
			while( ! eof ) {

				String[] parsed = parser.getLine();
			
				if( parsed == null ) {
					eof = true;
				
				} else {
					// The file name is used for both arguments of every item.
					DataItem item = new SimpleItem(
						file.getName(), file.getName() );
				
					// Columns beyond the titles are named c plus the column index, so with two titles
					// the third column becomes "c2".
					for( int c=0; c < parsed.length; c++ ) {
						String name = null;
					
						if( c < titles.size() ) {
							name = titles.get( c );
						}
					
						if( name == null ) {
							name = "c" + c;
						}
					
						item.set( name, new Value( parsed[ c ] ) );
					}
				
					result.add( item );
				}
			}
		
		} finally {
			// The reader is closed even if parsing throws.
			in.close();
		}
		
		// The end-of-file marker is a separate item holding only End_Of_File set to true, added
		// after the data rows even for an empty file.
		if( addEndOfFile ) {
			DataItem item = new SimpleItem(
				file.getName(), file.getName() );
			item.set( END_OF_FILE, new Value( true ) );
			result.add( item );
		}
		
		return result;

	}


}
