/*
 * Kinds of view components, each paired with a byte code; forLegacy turns a code back into a
 * constant and getLegacy gives the code.
 */
package com.cyteto.v20.gui;

public enum ViewComponentType {
    
    EMPTY           ( ( byte ) 0 ),
    LABEL           ( ( byte ) 1 ),
    BUTTON          ( ( byte ) 2 ),
    FIELD           ( ( byte ) 3 ),
    SUB_VIEW        ( ( byte ) 4 ),
    TOOLBAR         ( ( byte ) 5 ),
    TABS            ( ( byte ) 6 ),
    TABLE           ( ( byte ) 7 ),
    BROWSE          ( ( byte ) 9 ),
    CONTAINER       ( ( byte ) 11 ),
    WEB_PAGE        ( ( byte ) 12 ),
    VELOCITY        ( ( byte ) 13 ),
    /**
     * Codes do not follow declaration order (HYPERGRID is 8 but is declared after WEB_PAGE and
     * VELOCITY) and 10 and 17 are unused, so ordinal() must never stand in for getLegacy().
     */
    HYPERGRID       ( ( byte ) 8 ),
    HTML            ( ( byte ) 14 ),
    GAUGE           ( ( byte ) 15 ),
    TREE            ( ( byte ) 16 ),
    PORTAL          ( ( byte ) 18 );
    

    private byte legacy; 
    
    ViewComponentType( byte _legacy ) {
        legacy = _legacy;
    }
    
    
    /**
     * Linear search over values(); for example, forLegacy(8) returns HYPERGRID, while
     * forLegacy(10) matches no constant and returns null.
     */
    public static ViewComponentType forLegacy( byte _legacy ) {
        for ( ViewComponentType type : ViewComponentType.values() ) {
            if ( type.legacy == _legacy ) {
                return type;
            }
        }
        return null;
    }


    public byte getLegacy() {
        return legacy;
    }

    
}
