/*
 * After a chart result document is deleted, removes the link to it from its chart's "Results"
 * collection and saves the chart, then deletes the result's file directory. Failures in the first
 * step are logged or ignored, so the file cleanup still runs.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentAction;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.io.IOException;

public class ChartResult_AfterDelete extends DocumentAction {


	@Override
	public void perform() {

		// Remove reference from chart
		try {
			Document chart = document.followLink( "Chart", false );
			if( chart != null ) {
				chart.collectionValue( "Results" ).remove( new Value( new DocumentLink( document ) ) );
				chart.save( true );
			}
		} catch( DataNotFoundException dnfex ) {

		} catch( DatastoreException ex ) {
			document.getApplication().log( ex );
		} catch( AccessException aex ) {

		} catch( ApplicationException ex ) {
			document.getApplication().log( ex );
		}

		// Remove file directory and all files
		try {
			// load reads the directory from the deleted document's "FileDirectory" value, so the
			// files are found without the chart.
			ChartResult.load( document ).removeFiles();
		} catch( IOException ex ) {
			document.getApplication().log( ex );
		}

	}

}
