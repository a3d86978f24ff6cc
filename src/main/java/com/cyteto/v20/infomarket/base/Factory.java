/*
 * Declares how info nodes and key words are created. A node is built either from an existing
 * KeyWord or from its text, with an owner id and an update flag.
 */
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.KeyWord;

/**
 * Factory for info nodes and key words.
 */
public interface Factory {

    InfoNode createNode( Integer anOwnerId, KeyWord aKeyWord, 
            boolean anUpdate );

    /**
     * An implementation may turn the text into a KeyWord and delegate to the other overload.
     */
    InfoNode createNode( Integer anOwnerId, String aKeyWord, 
            boolean anUpdate );

    KeyWord createKeyWord( String aKeyWord, boolean anUpdate );

}
