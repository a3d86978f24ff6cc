package com.cyteto.v20.sql.query;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds a list of aliases to table names. These aliases are generated from
 * table names by drawing the first n characters from the name and uppercasing
 * them. Collisions are handled by adding numericals to the end.
 *
 * @internal
 */
public class Aliases {
    
    /**
     * Every alias handed out is remembered so later tables never reuse it.
     */
    private Set<String> aliases = new HashSet<>();
    private int minLength;
    
    
    public Aliases ( int minLength ) {
        this.minLength = minLength;
    }
    
    
    
    /**
     * Alias is the first minLength characters uppercased, or the whole name if shorter; on
     * collision a counter is appended. With minLength 1, "Orders" gives "O", then "Offers" gives
     * "O1", then "Owner" gives "O2".
     */
    public String createAlias ( String tableName ) {
        
        String alias = null;
        if ( tableName.length() < minLength ) {
            alias = tableName.toUpperCase();
        } else {
            alias = tableName.substring( 0, minLength ).toUpperCase ();
        }
        
        if ( aliases.contains ( alias ) ) {
            int counter = 1;
            String testAlias = alias;
            // The counter restarts at 1 for each call and is appended to the base alias, so the
            // loop always ends at the first free suffix.
            while ( aliases.contains ( testAlias ) ) {
                testAlias = alias + counter++;
            }
            alias = testAlias;
        }
        
        aliases.add ( alias );
        
        return alias;
    }
    
    
    
    @Override
    public String toString () {
        
        return aliases.toString ();
    }
    
    
}
