/*
 * Declares no fields or methods, so it builds nothing on its own.
 */
package com.cyteto.v20.document.link;

public class DocumentLinkFactory {

}
