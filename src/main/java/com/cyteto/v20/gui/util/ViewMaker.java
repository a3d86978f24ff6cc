/*
 * Lays out a View like a cursor: each add call places a component at the current geometry inside
 * the current table, then applies the given moves to advance the cursor. Two parallel stacks of
 * table names and geometries track nested tables. addTable or indent pushes a new level starting
 * at 0,0, and endTable or unindent pops back to the parent. Every endTable must match an earlier
 * addTable or indent; otherwise the constructor's root entry is popped and the next peek throws
 * EmptyStackException.
 */
package com.cyteto.v20.gui.util;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.Geometry.Move;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.image.ImageUtils;

import java.util.Stack;

public class ViewMaker {


	private View view;

	/**
	 * This stack always has the same depth as geometries, and its top entry names the table that
	 * new components go into.
	 */
	private Stack<String> tables = new Stack<String>();

	private Stack<Geometry> geometries = new Stack<Geometry>();

	/**
	 * Holds the next nested table name: the first addTable creates table "1" and the next one "2",
	 * regardless of the parent table name.
	 */
	private int tableIndex = 1;

	public Move NONE = Move.NONE;

	public Move NEXT = Move.NEXT;

	public Move NEWLINE = Move.NEWLINE;

	private int defaultWidth;

	private int defaultHeight;


	public ViewMaker( View view ) {
		this( view, 1, 1 );
	}

	public ViewMaker( View view, int defaultWidth, int defaultHeight ) {
		this( view, defaultWidth, defaultHeight, "0" );
	}

	public ViewMaker( View view, int defaultWidth, int defaultHeight, String parentTable ) {

		this.view = view;
		this.defaultWidth = defaultWidth;
		this.defaultHeight = defaultHeight;

		this.tables.push( parentTable );
		this.geometries.push( new Geometry( defaultWidth, defaultHeight, 0, 0 ) );

	}

	private Geometry g() {
		return geometries.peek();
	}

	public void move( int x, int y ) {
		// Replaces the top geometry instead of pushing a new one, so moves never change the
		// nesting depth.
		geometries.push( geometries.pop().move(  x, y ) );
	}

	public void move( Move... moves ) {
		geometries.push( geometries.pop().move( moves ) );
	}

	public void move( Move move ) {
		geometries.push( geometries.pop().move( move ) );
	}

	private String table() {
		return tables.peek();
	}

	public LabelComponent addLabel( LocalizeableObject caption, Move... move ) {

		LabelComponent label = view.addLabel( g(), caption, table() );
		move( move );
		return label;

	}

	public LabelComponent addLabel( String caption, Move... move ) {

		LabelComponent label = view.addLabel( g(), caption, table() );
		move( move );
		return label;

	}

	public LabelComponent addIcon( String icon, Move... move ) {

		LabelComponent label = view.addLabel( g(), (String)null,
				ImageUtils.imageFromIcon( icon ), table() );
		move( move );
		return label;

	}

	public ButtonComponent addIconButton( String image, LocalizeableObject caption, String action, Move... move ) {
		ButtonComponent button = view.addButton( g(), null, image, caption.toString( view.getApplication() ),
				action, table() );
		move( move );
		return button;
	}

	public ButtonComponent addButton( LocalizeableObject caption, String action, Move... move ) {

		ButtonComponent button = view.addButton( g(), caption.toString( view.getApplication() ),
				null, null, action, table() );
		move( move );
		return button;

	}

	public ButtonComponent addTextButton( LocalizeableObject caption, String action, Move... move ) {

		ButtonComponent button = view.addButton( g(), caption.toString( view.getApplication() ),
				null, null, action, table() );
		button.setShowButtonAsText( true );
		move( move );
		return button;

	}

	public TableComponent addTable( Move... move ) {
		return addTable( defaultWidth, defaultHeight, move );
	}

	public TableComponent addTable( int width, int height, Move... move ) {

		String tableName = "" + tableIndex++;

		// The table takes width by height cells at the parent cursor, while its contents get a
		// fresh cursor of the default size at 0,0.
		TableComponent table = view.addTable( tableName, g().resize( width, height ), table() );

		tables.push( tableName );
		geometries.push( new Geometry( defaultWidth, defaultHeight, 0, 0 ) );

		// These moves act on the new table's cursor, not the parent's. The parent cursor only
		// advances past the table through the moves given to endTable.
		move( move );

		return table;
	}

	public void endTable( Move... moves ) {

		tables.pop();
		geometries.pop();
		move( moves );

	}

	public FieldComponent addField( String fieldName, Move... move ) {

		FieldComponent field = view.addField( g(), fieldName, table() );
		move( move );
		return field;

	}

	public void indent() {
		indent( 1 );
	}

	public void indent( int tableWidth ) {

		// A one-cell spacer label goes first, then the cursor steps past it, so the nested table
		// starts one column further right.
		view.addLabel( g().resize(1, 1), " &nbsp; &nbsp; ", table() );
		move( NEXT );

		addTable( tableWidth, 1, new Move[ 0 ] );

	}

	public void unindent() {
		endTable( NEWLINE );
	}


}
