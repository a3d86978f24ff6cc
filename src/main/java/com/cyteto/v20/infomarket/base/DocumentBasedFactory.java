/*
 * Makes document-backed info nodes and key words, passing the shared Application to each. The
 * String overload of createNode first builds a key word and then hands it to the KeyWord overload.
 */
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.persistence.DocumentBasedInfoNode;
import com.cyteto.v20.infomarket.persistence.DocumentBasedKeyWord;

public class DocumentBasedFactory implements Factory, ApplicationComponent {

    @Override
    public InfoNode createNode( Integer anOwnerId, KeyWord aKeyWord, boolean anUpdate ) {
        return new DocumentBasedInfoNode( application, anOwnerId, aKeyWord, anUpdate );
    }

    @Override
    public InfoNode createNode( Integer anOwnerId, String aKeyWord, 
           boolean anUpdate ) {
        // The same update flag is passed both to the key word and to the node. For example,
        // createNode(7, "java", true) builds a DocumentBasedKeyWord for "java" with update true,
        // then a node owned by 7 with update true.
        return createNode( anOwnerId, createKeyWord( aKeyWord, anUpdate ), anUpdate );
    }

    public KeyWord createKeyWord( String aKeyWord, boolean anUpdate ) {
        return new DocumentBasedKeyWord( application, aKeyWord, anUpdate );
    }

    public DocumentBasedFactory( Application anApplication ) {
        application = anApplication;
    }
 
    /**
     * Set once in the constructor and handed to every node and key word this factory creates.
     */
    private Application application;

}
