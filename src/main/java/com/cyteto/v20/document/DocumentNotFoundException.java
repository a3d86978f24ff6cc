/*
 * A DocumentException subtype adding no state; both constructors only delegate to the superclass.
 */
package com.cyteto.v20.document;

public class DocumentNotFoundException extends DocumentException {

    public DocumentNotFoundException() {
        super();
    }

    public DocumentNotFoundException(String s) {
        super(s);
    }

}
