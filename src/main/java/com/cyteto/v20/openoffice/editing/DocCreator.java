/*
 * Builds a text document through an office connection by appending content at the document end and
 * then storing it back to the same file. The constructor connects, creates the file empty if it
 * does not exist and opens it, keeping the text document that every other method edits.
 * createTable keeps the new table in a field, so setTableValue and newRow work on the most
 * recently created table and need createTable to have run first. Nothing is written to disk until
 * save is called.
 */
package com.cyteto.v20.openoffice.editing;

import com.cyteto.v20.openoffice.OOConnection;
import com.cyteto.v20.openoffice.OpenOffice;
import com.cyteto.v20.openoffice.util.UnoUtils;
import com.cyteto.v20.util.image.ImageUtils;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XNameContainer;
import com.sun.star.container.XNamed;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellRange;
import com.sun.star.table.XTableRows;
import com.sun.star.text.ControlCharacter;
import com.sun.star.text.TextContentAnchorType;
import com.sun.star.text.XText;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextTable;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.UnoRuntime;

import java.awt.Dimension;
import java.io.File;

public class DocCreator {
	
	/**
	 * Document opened by the constructor; every content method takes its text or service factory
	 * from it.
	 */
	private XTextDocument xTextDocument;
	/**
	 * Table made by the last createTable call; null until createTable has run.
	 */
	XTextTable xTable;
	/**
	 * Both opened by the constructor and overwritten by save.
	 */
	private File officeFile;
	private OOConnection connection;
	
	public DocCreator( OOConnection connection, File officeFile ) throws Exception {
		
		this.officeFile = officeFile;
		this.connection = connection;
		
		connection.connect();
		
		XDesktop		xDesktop		 = connection.getDesktop();
		
		// The file is created empty first so the connection has an existing file to open.
		if ( ! officeFile.exists() ) {
			
			officeFile.createNewFile();
			
		}
		
		XComponent	xComponent = connection.openFile( xDesktop, officeFile );
		
		xTextDocument = connection.getTextDocument( xComponent );
		
	}
	
	
	/**
	 * Creates a table with one row and the given number of columns, appends it after all existing
	 * content and names it, so it can be found again by that name, as DocTester.getTableValue
	 * does.
	 */
	public void createTable( int columns, String tablename ) throws com.sun.star.uno.Exception {
		
		XText xText = xTextDocument.getText();

		XMultiServiceFactory mxDocFactory = UnoRuntime.queryInterface( XMultiServiceFactory.class, xTextDocument );
		Object table = mxDocFactory.createInstance( "com.sun.star.text.TextTable" );

        xTable = UnoRuntime.queryInterface( XTextTable.class, table );
		// Rows beyond this first one are added by newRow.
		xTable.initialize( 1, columns );

        XTextCursor curText = xText.createTextCursor();
		curText.gotoEnd( false );
		xText.insertTextContent( curText, xTable, false );
		
		XNamed xNamed = UnoRuntime.queryInterface(  XNamed.class, xTable );
		
		xNamed.setName( tablename );
		
	}
	
	
	/**
	 * Writes text into a cell of the last created table; the cell lookup takes the column first,
	 * so setTableValue(2, 0, "x") fills the first column of the third row.
	 */
	public void setTableValue( int row, int column, String value ) throws com.sun.star.uno.Exception {
		
        XCellRange xCellRange = UnoRuntime.queryInterface( XCellRange.class, xTable );
        
        XCell xCell = xCellRange.getCellByPosition( column, row );
        XText xCellText = UnoRuntime.queryInterface( XText.class, xCell );
        
        xCellText.setString( value );
		
	}

	
	public void closeTable() throws com.sun.star.uno.Exception {
		
		// Not implemented
		
	} 
	
	
	/**
	 * Gives the last paragraph the Standard style and appends the text to it; no paragraph break
	 * follows, so two addText calls in a row end up in the same paragraph.
	 */
	public void addText( String text ) throws com.sun.star.uno.Exception {
		
		XText xText = xTextDocument.getText();
		
        XTextCursor cursor = xText.createTextCursor();
        cursor.gotoEnd( false );

        XPropertySet xPropertySet = UnoRuntime.queryInterface( XPropertySet.class, cursor );
        OpenOffice.setParaStyle( xPropertySet, OpenOffice.Style.Standard );
        
		xText.insertString( cursor, text, false );
		
	}

	
	/**
	 * Appends text in the heading style that OpenOffice.getHeaderClass gives for headerClass.
	 */
	public void addHeader( String text, int headerClass ) throws com.sun.star.uno.Exception {
		
		XText xText									 = xTextDocument.getText();
        XTextCursor cursor								 = xText.createTextCursor();
        cursor.gotoEnd( false );
        XPropertySet xPropertySet	 = UnoRuntime.queryInterface( XPropertySet.class, cursor );
        OpenOffice.setParaStyle( xPropertySet, OpenOffice.getHeaderClass( headerClass ) );
		xText.insertString( cursor, text, false );
		
		// The break ends the heading paragraph, so content added afterwards starts a paragraph of
		// its own.
		xText.insertControlCharacter( cursor, ControlCharacter.PARAGRAPH_BREAK, false );
		
	}
	
	
	/**
	 * Stores the document back to the file it was opened from, replacing its contents.
	 */
	public void save() throws com.sun.star.uno.Exception {
		
		XStorable xStorable = UnoRuntime.queryInterface( XStorable.class, xTextDocument );
        PropertyValue[] lProperties = new PropertyValue[ 1 ];
        lProperties[ 0 ] = new PropertyValue();
        lProperties[ 0 ].Name = "FilterName";
        lProperties[ 0 ].Value = "";

        // The file URL is built through the office connection, so the path is properly encoded.
        String loadUrl = UnoUtils.createUNOFileURL( connection.getComponentContext(), officeFile );
        
        xStorable.storeAsURL( loadUrl, lProperties );

	}


	/**
	 * Inserts one row at index 1, directly below the first row, so rows r0 and r1 become r0, new
	 * row, r1.
	 */
	public void newRow() {
		
		XTableRows xTableRows = xTable.getRows();
		
		xTableRows.insertByIndex( 1, 1 );
		
	}

	
    /**
     * Appends an image at the document end, sized from the image's dimensions when they can be
     * read.
     */
    public void addImage( File imageFile ) throws com.sun.star.uno.Exception {
        
    	XText xText = xTextDocument.getText();
        XTextCursor cursor = xText.createTextCursor();

		XMultiServiceFactory multiServiceFactory = UnoRuntime.queryInterface( XMultiServiceFactory.class, xTextDocument );

		String imageUrl = UnoUtils.createUNOFileURL( connection.getComponentContext(), imageFile );

		cursor.gotoEnd( false );
		
		Integer width = null;
		Integer height = null;
		
		try {
			
			Dimension d = ImageUtils.getImageDimension( imageFile );
			
			// Each dimension is multiplied by 25, so a 40 by 30 image gets 1000 by 750; if reading
			// the dimensions fails, both stay null and embedGraphic sets no size.
			width = d.width * 25;
			height = d.height * 25;
			
		} catch ( Exception ex ) {
			
			// Ignore
			
		}

		embedGraphic( imageUrl, width, height, imageFile.getName(), multiServiceFactory, cursor );
		
    }
	
	
	/**
	 * Embeds the image into the document at the cursor position, anchored as character.
	 * 
	 * @param imageUrl
	 * @param multiServiceFactory
	 * @param cursor
	 * @throws com.sun.star.uno.Exception
	 */
	private void embedGraphic( String imageUrl, Integer width, Integer height, String name, XMultiServiceFactory multiServiceFactory, XTextCursor cursor ) throws com.sun.star.uno.Exception {
		
		XNameContainer	xBitmapContainer	 = null;
		XText		xText				 = cursor.getText();
		XTextContent	xImage			 = null;
		String		internalURL	 = null;

		xBitmapContainer = UnoRuntime.queryInterface( XNameContainer.class, multiServiceFactory.createInstance( "com.sun.star.drawing.BitmapTable" ) );

		xImage = UnoRuntime.queryInterface( XTextContent.class, multiServiceFactory.createInstance( "com.sun.star.text.TextGraphicObject" ) );
		XPropertySet xProps = UnoRuntime.queryInterface( XPropertySet.class, xImage );

		// The file URL is registered under the file name in the document's bitmap table, and the
		// value read back under that name becomes the graphic URL.
		xBitmapContainer.insertByName( name, imageUrl );
		internalURL = AnyConverter.toString( xBitmapContainer.getByName( name ) );

		xProps.setPropertyValue( "AnchorType", TextContentAnchorType.AS_CHARACTER );
		xProps.setPropertyValue( "GraphicURL", internalURL );
		// Width and Height are set only when addImage could read the image's dimensions.
		if ( width != null ) {
			xProps.setPropertyValue( "Width", width );
		}
		if ( height != null ) {
			xProps.setPropertyValue( "Height", height );
		}
		
		xText.insertTextContent( cursor, xImage, false );
		// Removing the entry after insertion lets a later image with the same file name be
		// registered again without a name clash.
		xBitmapContainer.removeByName( name );
		
	}


}
