/*
 * Strength decays linearly by one increment per aging period since the last visit, and each visit
 * adds two increments to the decayed value, kept within 0 to 1.
 */
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.infomarket.SoftLink;

import java.util.Date;

public class VerySimpleMemoryModel
	implements MemoryModel {

    private long
    	agingAfter = 7 * 24 * 60 * 60 * 1000;	// 7 days
    
    private float
    	increment = (float)0.0001;
    
    public VerySimpleMemoryModel() {
    }

    public void visiting( SoftLink link, long time ) {
        // Strength 0.001 last visited 14 days ago ages by 2 periods to 0.0008 and becomes 0.001
        // again after this visit.
        link.setStrength( this.getRealStrength(link, time) + 2*increment );
	validate( link );
    }

    private void validate( SoftLink link ) {
        if ( link.getStrength() > 1 )
	    link.setStrength( 1 );
	else if ( link.getStrength() < 0 )
	    link.setStrength( 0 );
    }

    public float getRealStrength( SoftLink link, long time ) {
        float strength = link.getStrength();
        Date lastVisit = link.getLastVisit();
        // Without a last visit, age is measured from time 0.
        long age = time - ( lastVisit == null ? 0 : lastVisit.getTime() );
	if ( age < 0 ) age = 0;
	// Rounded to the nearest period, so 3.4 days counts as 0 periods and 3.5 days as 1.
	age = Math.round( age / (double)agingAfter );
        strength -= age * increment;
	return strength < 0 ? 0 : strength;
    }

    public void setIncrement(float increment) {
        this.increment = increment;
    }

    public void setAgingAfter(long agingAfter) {
        this.agingAfter = agingAfter;
    }
}
