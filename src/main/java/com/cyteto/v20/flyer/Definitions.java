/*
 * Byte codes for entry kinds: 0 any, 1 file, 2 directory.
 */
package com.cyteto.v20.flyer;

public interface Definitions {

    public byte ANY = 0;
    
    public byte FILE = 1;
    
    public byte DIR = 2;

}
