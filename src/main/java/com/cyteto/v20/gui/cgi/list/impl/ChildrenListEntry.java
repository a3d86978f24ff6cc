/*
 * A grouping row in a list, holding a caption value and a ready-made list of child entries; it
 * stands for no document, so each document query gets a fixed answer. A single ListCell is built
 * once from the caption and returned for every column. That cell uses this entry as its
 * ValueFormat, so it shows the caption's string value, and user input is parsed back into a plain
 * Value. Equality and hash depend only on the caption, so two groups with equal captions count as
 * equal.
 */
package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.gui.cgi.list.ListCell;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.locale.Translator;

import java.awt.Color;
import java.util.Collection;
import java.util.List;

public class ChildrenListEntry extends ListEntry implements ValueFormat{

	private List<ListEntry> children;
	private ListCell listCell;
	private Value caption;

	public ChildrenListEntry(
			ListModel model, Value caption, int originalIndex,
			List<ListEntry> children) {
		super(model, caption, originalIndex);
		this.children = children;
		this.caption = caption;
		// This entry is passed as the cell's format, so rendering goes through format below.
		this.listCell = new ListCell(
				caption,
				this,
				null);
	}

	@Override
	public boolean isDocument() {
		return false;
	}

	@Override
	public boolean isResolved() {
		return true;
	}

	/**
	 * There is nothing to load, since isResolved already reports true.
	 */
	@Override
	public void resolve(
			boolean force) {
	}

	@Override
	public Document getDocument() {
		return null;
	}

	@Override
	public ListCell getListCell(
			ListColumn column) {
		// The column is ignored, so every column shows the same caption cell.
		return listCell;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean isExistenceOnly() {
		return false;
	}

	@Override
	public boolean isAccessDenied() {
		return false;
	}

	@Override
	public Collection<ListEntry> getChildren() {
		return children;
	}

	@Override
	public String format(
			Translator translator,
			Value value) {
		return value.stringValue();
	}

	@Override
	public boolean equals(
			Object object) {
		if(object instanceof ChildrenListEntry) {
			// Only captions are compared; children and originalIndex play no part, which keeps
			// this consistent with hashCode.
			return caption.equals(((ChildrenListEntry)object).caption);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return caption.hashCode();
	}

	public boolean isSubHeader() {
		return true;
	}

	@Override
	public String toString() {
		return caption + "";
	}

	@Override
	public String getIcon() {
		return null;
	}

	@Override
	public String getCaption(
			boolean withDocumentType) {
		return caption + "";
	}

	@Override
	public boolean isBrokenLink() {
		return false;
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public String createHtmlPreview() {
		return getCaption(true);
	}

	@Override
	public Value parse(
			Translator translator,
			String userInput,
			int gridRow) {
		// The translator and grid row are ignored and the raw input is wrapped unchanged.
		Value value = new Value(userInput);
		return value;
	}

	@Override
	public String getSumInfo() {
		return null;
	}

	@Override
	public int getIndent() {
		return 0;
	}

	@Override
	public Color getColor() {
		return null;
	}

	@Override
	public boolean showDocumentTypes() {
		return false;
	}

	@Override
	public void clearCache() {
	}

}
