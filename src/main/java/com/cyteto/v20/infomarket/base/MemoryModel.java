/*
 * Computes a soft link's strength at a given time and updates that strength when the link is
 * visited.
 */
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.infomarket.SoftLink;

public interface MemoryModel {

    public void visiting( SoftLink link, long time );
    
    public float getRealStrength( SoftLink link, long time );

}
