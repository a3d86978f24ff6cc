/*
 * Lays out a view that clear rebuilds as a north table over a center table, each tagged with a
 * region.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;

public class SimpleBorderView extends View {

	private TableComponent northTable;
	private TableComponent centerTable;


	public SimpleBorderView( Application application ) {
		super( application );
		// Enables new tabs before clear builds the tables.
		setSupportNewTabs( true );
		clear();
	}


	@Override
	public void clear() {
		super.clear();
		Geometry g = new Geometry();
		northTable = addTable( "NorthTable", g );
		northTable.setRegion( Region.NORTH );
		northTable.setWidth( "100%" );
		// The center table goes on the line below the north table; its region is its own tab table
		// name for index 0.
		g = g.newLine();
		String centerTableName = BorderView.tabTableName( 0 );
		centerTable = addTable( centerTableName, g );
		centerTable.setRegion( centerTableName );
	}


	public TableComponent getNorthTable() {
		return this.northTable;
	}


	public TableComponent getCenterTable() {
		return this.centerTable;
	}
}
