/*
 * SHREDDER skips archiving; DEFAULT is null, which selects the default archive.
 */
package com.cyteto.v20.archive;

public interface StandardArchives {
    
    final static public String SHREDDER = "Shredder";

    final static public String DEFAULT = null;
    
}
