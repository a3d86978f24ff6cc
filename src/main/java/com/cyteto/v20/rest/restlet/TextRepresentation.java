package com.cyteto.v20.rest.restlet;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import org.restlet.data.MediaType;
import org.restlet.representation.WriterRepresentation;

public class TextRepresentation extends WriterRepresentation {

    private String text;

    /**
     * Constructor.
     * 
     * @param text
     *            any text string.
     * @param expires
     *            Expiration date of the representation.
     * @param modified
     *            Modification date of the representation.
     */
    public TextRepresentation(String text, Date expires, Date modified) {
	super(MediaType.TEXT_PLAIN);
	this.text = text;
	setExpirationDate(expires);
	setModificationDate(modified);
    }

    @Override
    public void write(Writer writer) throws IOException {
	writer.write(this.text);
    }

}
