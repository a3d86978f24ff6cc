package com.cyteto.v20.format.token;

import java.util.Date;

/**
 * The document: the outermost token, carrying the attributes of its first page and the meta data
 * a writer may put out; meta data left null is not written.
 *
 */
public class Document extends Page {

    private static final long serialVersionUID = 1L;

    private String title;
    private String author;
    private String keywords;
    private Date created;
    /**
     * When the document was formatted.
     */
    private Date formatted;

    public String getTitle () {
        return title;
    }


    public void setTitle ( String title ) {
        this.title = title;
    }


    public String getAuthor () {
        return author;
    }


    public void setAuthor ( String author ) {
        this.author = author;
    }


    public String getKeywords () {
        return keywords;
    }


    public void setKeywords ( String keywords ) {
        this.keywords = keywords;
    }


    public Date getCreated () {
        return created;
    }


    public void setCreated ( Date created ) {
        this.created = created;
    }


    public Date getFormatted () {
        return formatted;
    }


    public void setFormatted ( Date formatted ) {
        this.formatted = formatted;
    }


    @Override
    public String toString () {
        return "Document";
    }

}
