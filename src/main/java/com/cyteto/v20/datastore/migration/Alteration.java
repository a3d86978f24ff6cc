package com.cyteto.v20.datastore.migration;

import com.cyteto.v20.log.Logger;

/**
 * Holds the spot where template changes can be made; perform does nothing as shown.
 */
public class Alteration {

    
    public static void perform ( Logger log ) {
        
        /*
         * SPECIAL CODE SECTION: Alter Template here.
         */
        
    }
    
    
}
