/*
 * Textual link syntax: it tests a string, parses it into a ParseResult, and formats a DocumentLink
 * back to text.
 */
package com.cyteto.v20.document.link;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;

public interface DocumentLinkFormat {

	boolean isDocumentLink( String s );

	ParseResult parse( String s ) throws MalformedDocumentLinkException;

	String format( DocumentLink link );

}
