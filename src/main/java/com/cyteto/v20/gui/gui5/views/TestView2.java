/*
 * Builds a manual test form over an in-memory document. It lays out the toolbar, Description,
 * ExtraField and a GridData list whose four text columns show the fields of the collection's row
 * documents.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.SortOrder;

  /**
   * Regression Test View for manual, interactive tests of client side updates
   * and redraws.
   */

public class TestView2 extends Gui5StandardView {

	public static final Gui5Ref REF = new Gui5Ref( "Test" );

	public TestView2(Application application) {
		// createDocument must be static, since no instance method may run before the superclass
		// constructor.
		super( createDocument( application ) );

		setRef( REF );

		Geometry g = new Geometry();
		{
	    	add( TOOLBAR, g.scale( 2, 1), (String) null );
	    	g = g.newLine();
		}

		{
	    	addLabel( g, "Description");
	    	g = g.next();
	    	addField( g, "Description");
	    	g = g.newLine();
		}

		{
	    	addLabel( g, "ExtraField");
	    	g = g.next();
	    	addField( g, "ExtraField");
	    	g = g.newLine();
		}

		{
			addLabel( g, "GridData");
			g = g.newLine();

			FieldComponent c = addField( g.scale( 2, 1 ), "GridData");

			SimpleColumnConfig cc = new SimpleColumnConfig( application );
			ListColumn column;

			// Each column's name matches a field of the row documents; all four are unsorted value
			// columns edited as text.
			column = new ListColumn( "A", Loc.untranslated( "A" ),  SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, false, EditorType.Text, null );
			cc.add( column );
			column = new ListColumn( "B", Loc.untranslated( "B" ),  SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, false, EditorType.Text, null );
			cc.add( column );
			column = new ListColumn( "C", Loc.untranslated( "C" ),  SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, false, EditorType.Text, null );
			cc.add( column );
			column = new ListColumn( "D", Loc.untranslated( "D" ),  SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, false, EditorType.Text, null );
			cc.add( column );

			// The column config and list style are set on the component that addField returned for
			// GridData.
			c.setColumnConfig( cc );
			c.setListStyle( ListStyle.List );

	    	g = g.newLine();
		}

	}

	/**
	 * Fills GridData with 100 row documents. For i of 7, a row holds A7, B7 and C7 as strings and
	 * D as the int 7 rather than a string.
	 */
	private static Document createDocument( Application application ) {
		Document result = new Document( application );
		result.addValue( "ExtraField", new Value( Value.STRING ) );
		result.addValue( "GridData", new Value( Value.COLLECTION ) );
		for( int i = 0; i < 100; i++ ) {
			Document document = new Document( application );
			document.addValue( "A", new Value( "A" + i ) );
			document.addValue( "B", new Value( "B" + i ) );
			document.addValue( "C", new Value( "C" + i ) );
			document.addValue( "D", new Value( i ) );
			result.collectionValue( "GridData" ).add( document );
		}
		return result;
	}

	@Override
	public boolean hasTabs() {
		return false;
	}

}
