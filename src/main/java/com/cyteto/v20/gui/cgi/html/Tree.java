/*
 * Builds a Table from a list of indented panes and caches it until the next add. The add method
 * only records an entry and clears the cache; show builds the table through createTable when
 * needed and then renders it. The width setters take effect only when the table is next rebuilt.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;

import java.util.Vector;

import org.apache.velocity.VelocityContext;

/**
 * Lays out panes in a table, each one indented by its given level.
 */

public class Tree extends PaneImpl {

	private class Entry {
		int indent;
		Pane content;

		Entry( int indent, Pane content ) {
			this.indent = indent;
			this.content = content;
		}

	}

	private Vector entries;
	protected Table table;
	private int indentWidth = 20;
	private String tableWidth;


	public Tree() {
		entries = new Vector();
	}

	public void add( int indent, Pane content ) {
		entries.add( new Entry( indent, content ) );
		// Clearing the cached table makes the next show rebuild it with the new entry.
		table = null;
	}


	public void show(GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
			throws GuiRuntimeException {

		if ( table == null ) {
			createTable();
		}
		table.show(guiRuntime, parentContext, null, supportGui4 );
	}

	protected void createTable() {
		table = new Table();

		if ( tableWidth != null ) {
			table.setWSize( tableWidth );
		}

		// One cell instance is shared by every indent position in every row.
		Tablecell indentCell = new Tablecell( 1, 1 );
		indentCell.setSize( "" + indentWidth );

		int maxIndent = 0;
		for ( int i = 0; i < entries.size(); i++ ) {
			Entry entry = (Entry) entries.get( i );
			if ( entry.indent > maxIndent ) {
				maxIndent = entry.indent;
			}
		}
		// The grid has maxIndent + 1 columns. For indents 0, 2 and 1 that gives 3 columns; the row
		// with indent 1 gets one indent cell at x=0 and its content at x=1, spanning 2 columns.
		maxIndent++;

		for ( int y = 0; y < entries.size(); y++ ) {
			Entry entry = (Entry) entries.get( y );

			for ( int x = 0; x < entry.indent; x++ ) {
				table.addCell( x, y, indentCell );
			}

			table.addCell(
					entry.indent, y,
					new Tablecell( maxIndent - entry.indent, 1, entry.content ) );

		}
	}

	public int getIndentWidth() {
		return indentWidth;
	}

	public void setIndentWidth(int indentWidth) {
		this.indentWidth = indentWidth;
	}

	public String getTableWidth() {
		return tableWidth;
	}

	public void setTableWidth(String tableWidth) {
		this.tableWidth = tableWidth;
	}

} // Tree
