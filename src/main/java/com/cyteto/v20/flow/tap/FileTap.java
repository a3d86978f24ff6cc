/*
 * Lists the files in a directory whose names match a wildcard pattern. The subclass's readFile
 * turns each file into items, and these are collected into one list that is then served one by one
 * to the storage-based tap loop. Every matching file is read in full during read, before any item
 * is pushed.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.base.SimpleLogMessage;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for taps that access the local file system.
 */
public abstract class FileTap extends AbstractStorageBasedTap {


	private File dir;
	private String fileNamePattern;
	private Iterator items;


	public FileTap( Target target, Actor onSuccessActor, Actor onFailureActor,
			File dir, String fileNamePattern ) {

		super( target, onSuccessActor, onFailureActor );
		this.dir = dir;
		this.fileNamePattern = fileNamePattern;

	}


	@Override
	protected void read( FlowContext context ) {

		List itemList = new ArrayList();

		// listFiles returns null when dir is not a readable directory. Both that case and no
		// matches lead to one info log and no new iterator.
		File[] files =
			dir.listFiles( FileUtils.wildcardFilter( fileNamePattern ) );

		if( files == null || files.length == 0 ) {
			context.getLog().log( new SimpleLogMessage( LogLevel.INFO,
				new LocalizedString( "Flow", "No files found: $0",
				fileNamePattern ) ) );
		} else {
			for( int i=0; i < files.length; i++ ) {
				// A failing file is logged with its exception message and skipped, while the
				// others still count. With three files where the second throws, the items of the
				// first and third are pushed.
				try {
					context.getLog().log( new SimpleLogMessage( LogLevel.INFO,
						new LocalizedString( "Flow", "Processing file $0",
						files[ i ].getName() ) ) );
					itemList.addAll( readFile( files[ i ] ) );
				} catch( Exception ex ) {
					context.getLog().log( new SimpleLogMessage( LogLevel.ERROR,
						new LocalizedString( "Flow",
						"Error while reading items from file $0: $1",
						files[ i ].getName(), ex.getMessage() ), ex ) );
				}
			}
			// The iterator is made only after all files are read, so the loop sees the complete
			// list.
			items = itemList.iterator();
		}

	}


	/**
	 * Nothing is open here, since files are read completely within readFile.
	 */
	@Override
	protected void close( FlowContext context ) {

	}


	/**
	 * Each element returned must be a DataItem, because next casts it.
	 */
	protected abstract Collection readFile( File file )
		throws FileNotFoundException, IOException;


	@Override
	protected boolean hasMore( FlowContext context ) {

		return items != null && items.hasNext();

	}


	@Override
	protected DataItem next( FlowContext context ) {

		return (DataItem) items.next();

	}


}
