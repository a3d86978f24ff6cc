/*
 * Keeps rows in two lists filled in step. One holds the documents themselves. The other is a
 * ValueList that holds either each document or, when newLinks is set, a NewDocumentLink built from
 * the grid name, the row's index, the parent and the document. clear empties both, so indexes
 * start again at 0. getList and getDocuments return the live lists.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *   A list of document rows.
 *
 */
public class Rows implements Iterable<Document> {
	
	
	private Gui5Ref parent;
	private String grid;
	private boolean newLinks;
	private ValueList list;
	private List<Document> documents;
	
	

	
	public Rows ( Gui5Ref parent, String grid, boolean newLinks ) {
		this.parent = parent;
		this.grid = grid;
		this.newLinks = newLinks;
		this.list = new ValueList();
		this.documents = new ArrayList<Document>();
	}
	

	
	
	public void addRow ( Document document ) {
		documents.add( document );
		if ( newLinks ) {
			// list.size() taken before the add is the new row's 0-based index, so the third row
			// gets 2.
			list.add ( new NewDocumentLink( grid, list.size(), parent, document ) );
		} else {
			list.add( document );
		}
	}
		
	
	
	
	public void clear() {
		documents.clear();
		list.clear();
	}
	
	
	
	
	public ValueList getList() {
		return list;
	}
	
	

	
	public List<Document> getDocuments() {
		return documents;
	}

	
	
	
	public int size() {
		return documents.size();
	}
	
	
	
	
	public Document getDocument ( int index ) {
		return documents.get ( index );
	}
	
	

	
	@Override
	public Iterator<Document> iterator() {
		return documents.iterator();
	}
	
	
	
	
	@Override
	public String toString() {
		return list.toString();
	}
}
