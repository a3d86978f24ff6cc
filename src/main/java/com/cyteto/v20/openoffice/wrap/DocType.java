package com.cyteto.v20.openoffice.wrap;

import java.util.HashMap;
import java.util.Map;

/**
 * The document types that we support.
 */
public class DocType {

    /**
     * The document types that are supported by OpenOffice.
     */
    public enum Type {

        /**
         * A text document.
         */
        TEXT,

        /**
         * A spreadsheet document.
         */
        TABLE,

        /**
         * A presentation document.
         */
        PRESENTATION,

        /**
         * A vector drawing document.
         */
        DRAW,

        /**
         * A mathematical formula.
         */
        FORMULA

    }

    /**
     * Maps each type to the factory URL used to create a new empty document of that kind.
     */
    private static Map<Type, String> typeUrlMapping = new HashMap<Type, String>();
    static {
        typeUrlMapping.put( Type.TEXT, "private:factory/swriter" );
        typeUrlMapping.put( Type.TABLE, "private:factory/scalc" );
        typeUrlMapping.put( Type.PRESENTATION, "private:factory/simpress" );
        typeUrlMapping.put( Type.DRAW, "private:factory/sdraw" );
        typeUrlMapping.put( Type.FORMULA, "private:factory/smath" );
    }


    /**
     * Returns null for a null type, since the map has no entry for it.
     */
    public static String getUrl( Type type ) {
        return typeUrlMapping.get( type );
    }


}
