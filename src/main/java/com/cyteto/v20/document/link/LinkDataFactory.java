/*
 * Builds a specialised LinkData from a parse result, or returns null when it does not apply.
 */
package com.cyteto.v20.document.link;

public interface LinkDataFactory {


	public LinkData create( ParseResult parseResult );


}
