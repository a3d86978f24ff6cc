/*
 * Represents a list row for a plain, non-document value. It wraps the value in one ListCell
 * formatted with the given ValueFormat and returns that cell for every column. It has no document,
 * counts as resolved, has no children and indent 0. Its caption is the cell text converted by the
 * EncodingManager for the browser.
 */
package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.gui.cgi.list.ListCell;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.locale.encoding.EncodingManager;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;

public class ValueListEntry extends ListEntry {

    /**
     * The one cell shown in every column; also used for equality and the caption.
     */
    private ListCell valueListCell;

    public ValueListEntry( ListModel model, Value value, int originalIndex, ValueFormat valueFormat ) {
        super( model, value, originalIndex );
        valueListCell = new ListCell( value, valueFormat, null );
    }

    public String toString() {
        return getCaption( false );
    }

    public boolean isDocument() {
        return false;
    }

    public boolean isResolved() {
        return true;
    }

    public Document getDocument() {
        return null;
    }

    public void resolve( boolean force ) {
        // NOOP
    }

    /**
     * The column is ignored because one cell stands for the whole row.
     */
    public ListCell getListCell( ListColumn column ) {
        return valueListCell;
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isExistenceOnly() {
        return false;
    }

    public boolean isAccessDenied() {
        return false;
    }

    public Collection<ListEntry> getChildren() {
        return Collections.emptyList();
    }

    /**
     * Entries are equal when their formatted text is equal, so two different values that format
     * alike are treated as the same entry.
     */
    public boolean equals( Object object ) {
        if ( object instanceof ValueListEntry ) {
            return valueListCell.format( null ).equals( ((ValueListEntry) object).valueListCell.format( null ) );
        }
        return false;
    }

    /**
     * Hashes the same formatted text that equals compares, so equal entries hash alike.
     */
    public int hashCode() {
        return valueListCell.format( null ).hashCode();
    }

    public boolean isSubHeader() {
        return false;
    }

    public String getIcon() {
        return "field";
    }

    /**
     * withDocumentType is ignored, since a plain value has no document type.
     */
    public String getCaption( boolean withDocumentType ) {
        return EncodingManager.getInstance().unicode2browser( valueListCell.toString() );
    }

    public boolean isBrokenLink() {
        return false;
    }

    public String getType() {
        return null;
    }

    public String createHtmlPreview() {
        return getCaption( true );
    }

    public String getSumInfo() {
        return null;
    }

    public int getIndent() {
        return 0;
    }

    public Color getColor() {
        return null;
    }



    public void clearCache() {
        // NOOP
    }


}
