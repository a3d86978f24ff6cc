/*
 * Reads a cell value back from a saved document by table name, opening the file anew for each call
 * and closing it afterward. Only the desktop is taken from the connection; connect is not called
 * here.
 */
package com.cyteto.v20.openoffice.editing;

import com.cyteto.v20.openoffice.OOConnection;
import com.cyteto.v20.openoffice.util.UnoUtils;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XComponent;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellRange;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextTablesSupplier;
import com.sun.star.uno.UnoRuntime;

import java.io.File;

public class DocTester {
	
	private File ooFile;
	private OOConnection connection;
	

	public DocTester( OOConnection connection, File ooFile ) {
		
		this.ooFile = ooFile;
		this.connection = connection;
		
	}
	
	
	public String getTableValue( String tablename, int row, int column ) throws Exception {
		
		DocHelper ooh = new DocHelper( ooFile );
		
		XDesktop xDesktop = connection.getDesktop();
		
		// Each call opens a separate component for the file, so values saved by DocCreator after
		// an earlier call are seen.
		XComponent xComponent = ooh.getOOComponent( xDesktop );
		
		// Closing in finally releases the component whether the lookup succeeds or throws, for
		// example when no table has that name.
		try {
		XTextDocument xTextDocument = ooh.getTextDocument( xComponent );
		
        XTextTablesSupplier xTablesSupplier = UnoRuntime.queryInterface( XTextTablesSupplier.class, xTextDocument);
		
		XNameAccess xNameAccess = xTablesSupplier.getTextTables();
		
		Object table1 = xNameAccess.getByName( tablename );
		XTextTable xTextTable = UnoRuntime.queryInterface( XTextTable.class, table1 );
		
		XCellRange xCellRange = UnoRuntime.queryInterface( XCellRange.class, xTextTable );
		
		// Column comes first, matching how DocCreator.setTableValue maps its row and column
		// arguments.
		XCell xCell = xCellRange.getCellByPosition( column, row );
		
		XText xCellText = UnoRuntime.queryInterface( XText.class, xCell );
		
		return xCellText.getString();
		} finally {
			UnoUtils.close( xComponent );
		}
		
	}
	

}
