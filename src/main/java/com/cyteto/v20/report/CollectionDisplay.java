/*
 * Ways to show a collection's values: numbered, on several rows, or joined by a separator.
 */
package com.cyteto.v20.report;

public enum CollectionDisplay {

    Numbered,

    MultiRow,

    CommaSeparated,
    
    SemicolonSeparated,
    
    SpaceSeparated,
    
    TabSeparated,
    
    NewLineSeparated;

    public static final String COLLECTION_NAME = "CollectionDisplay";

}
