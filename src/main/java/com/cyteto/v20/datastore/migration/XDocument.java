/*
 * Holds a flat, XStream-annotated copy of a Document: link, client, type and access rights become
 * attributes of a "Document" element. Each field whose value is not null becomes an XField in the
 * fields list. Everything is captured in the constructor as strings, and toString returns the link
 * string.
 */
package com.cyteto.v20.datastore.migration;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "Document" )
public class XDocument {

    @XStreamAlias( "Link" )
    @XStreamAsAttribute
    protected String link;

    @XStreamAlias( "Client" )
    @XStreamAsAttribute
    protected String clientId;

    @XStreamAlias( "Type" )
    @XStreamAsAttribute
    protected String type;


    @XStreamAlias( "Access" )
    @XStreamAsAttribute
    protected String access;


    protected List<XField> fields = new ArrayList<XField>();


    public XDocument ( Document document ) {

        link = new DocumentLink(document).toString();
        clientId = document.getClientId();
        type = document.getType();

        // Missing access rights are stored as an empty string rather than null.
        access = document.getAccessRights() == null ? "" : document.getAccessRights().toString();

        for ( int i = 0; i < document.size(); i++ ) {

            Value value = document.getValue(i);

            // Fields with a null value are left out entirely, so the fields list can be shorter
            // than document.size().
            if ( value.isNull() ) {
                continue;
            }
            
            fields.add( new XField(document, i) );

        }

    }


    @Override
    public String toString () {
        return link;
    }

}
