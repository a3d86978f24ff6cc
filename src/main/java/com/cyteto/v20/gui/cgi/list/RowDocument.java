package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

/**
 * If writing a GridBox was required, instead of using a Table property, then each of these rows is modeled as
 * an ordinary document.
 */
public class RowDocument extends Document {

    /**
     * Rows start writable and with every field enabled.
     */
    public RowDocument(Application application) {
        super(application);
    }

    private String icon;

    private boolean readOnly = false;

    /**
     * Holds the names of disabled fields. An empty set means every field keeps the access level
     * from the document.
     */
    private Set<String> disabled = new HashSet<>();

    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Only ever lowers the access level that the document gives, never raises it.
     */
    @Override
    public byte getAccess() {
        byte access = super.getAccess();
        if (readOnly) {
            // read-only rows get at most access level 2
            access = (byte) Math.min(access, 2);
        }
        return access;
    }

    /**
     * Enabling a field that was never disabled, or disabling one twice, has no effect because a
     * set is used.
     */
    public void setEnabled(String field, boolean editable) {
        if (editable) {
            disabled.remove(field);
        } else {
            disabled.add(field);
        }
    }

    public boolean getEnabled(String field) {
        return !disabled.contains(field);
    }

    /**
     * A disabled field is forced to 2 even when the document would give a lower level. This check
     * is independent of readOnly.
     */
    @Override
    public byte getAccess(int index) {
        byte access = super.getAccess(index);
        if (!getEnabled(getName(index))) {
            access = READ;
        }
        return access;
    }

    private String sumInfo;

    /**
     * Each row may contain sum column corresponding to values in the parent table.
     * The format is: <sumCol>=<value>&<summCol1>=<value1> ...
     * E.g. "revenue=1000&tax=200"
     */
    public String getSumInfo() {
        return sumInfo;
    }

    public void setSumInfo(String sumInfo) {
        this.sumInfo = sumInfo;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Tree depth of the row used for display; 0 is the top level.
     */
    private int indent = 0;

    public int getIndent() {
        return indent;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    private Color color;

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }
}
