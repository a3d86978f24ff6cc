/*
 * Describes one level of a hierarchic view: the document type shown there, the template used as
 * its layout, the caption of its list, an optional column setup for that list, and the field of
 * the level above whose entries make up this level's list. HierarchyView reads the list field of
 * level n from the document selected at level n-1, so level 0 never needs one. The owning config
 * sets the index when the level is added.
 */
package com.cyteto.v20.gui.layouts.hierarchic;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class HierarchyLevel {


    private String columnConfig;


    private String documentType;


    private String listField;


    private LocalizedString listCaption;


    private int index;


    private Document layout;


    public HierarchyLevel() {}


    /**
     * Leaves list field and column setup null, which is enough for the top level.
     */
    public HierarchyLevel(
            Document template,
            LocalizedString listCaption
    ) {
        this( template, listCaption, null, null );
    }


    /**
     * template must not be null, because its type becomes the document type and the template
     * itself becomes the layout.
     */
    public HierarchyLevel(
            Document template,
            LocalizedString listCaption,
            String listField,
            String listColumns
    ) {
        setDocumentType( template.getType() );
        setListCaption( listCaption );
        setLayout( template );
        setListField( listField );
        setColumnConfig( listColumns );
    }


    public String getColumnConfig() {
        return columnConfig;
    }


    public void setColumnConfig(
            String columnConfig
    ) {
        this.columnConfig = columnConfig;
    }


    public String getDocumentType() {
        return documentType;
    }


    public void setDocumentType( String documentType ) {
        this.documentType = documentType;
    }


    public String getListField() {
        return listField;
    }


    public void setListField( String listField ) {
        this.listField = listField;
    }


    public LocalizedString getListCaption() {
        return listCaption;
    }


    public void setListCaption( LocalizedString listCaption ) {
        this.listCaption = listCaption;
    }


    /**
     * Level index, starting at zero.
     */
    public int getIndex() {
        return index;
    }


    /**
     * Protected, so only classes in this package or subclasses can change it; HierarchyConfig.add
     * sets it to the level's position in the list.
     */
    protected void setIndex( int index ) {
        this.index = index;
    }


    public Document getLayout() {
        return layout;
    }


    public void setLayout( Document layout ) {
        this.layout = layout;
    }

}
