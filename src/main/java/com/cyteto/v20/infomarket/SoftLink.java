package com.cyteto.v20.infomarket;

import java.util.Date;

/**
 * Ein Link, dessen Stärke sich in der Praxis beständig ändert.
 * 
 */
public interface SoftLink {
    
    /**
     * Liefert den Ursprung.
     */
    public Visitable getSource();
    
    /**
     * Liefert das Ziel
     */
    public Visitable getTarget();
   
    /**
     * Liefert die Stärke des Links.
     */
    public float getStrength();

    /**
     * Liefert den letzten Besuch als Timestamp.
     */
    public Date getLastVisit();

    public void setStrength( float strength );

    public void setLastVisit( Date lastVisit );
}
