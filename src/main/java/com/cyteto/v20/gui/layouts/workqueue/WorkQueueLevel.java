/*
 * Describes one level of a work queue: the document type, the template used as its layout, and the
 * name of its list field. WorkQueueConfig.add assigns the index from the level's position.
 */
package com.cyteto.v20.gui.layouts.workqueue;

import com.cyteto.v20.document.Document;

public class WorkQueueLevel {


    private String documentType;


    private String listField;


    private int index;


    private Document layout;


    public WorkQueueLevel() {}

    /**
     * template must not be null, because its type becomes the document type and the template
     * itself becomes the layout.
     */
    public WorkQueueLevel( Document template, String listField ) {
        setDocumentType( template.getType() );
        setLayout( template );
        setListField( listField );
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


    /**
     * Level index, starting at zero.
     */
    public int getIndex() {
        return index;
    }


    /**
     * Protected, so only package classes or subclasses set it, normally through
     * WorkQueueConfig.add.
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
