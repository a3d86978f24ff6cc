/*
 * Holds the one Visitable last seen by a visitor, which trackVisit reads and replaces on each
 * visit; it starts as null.
 */
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.infomarket.LastVisitTracker;
import com.cyteto.v20.infomarket.Visitable;

public class LastVisitTrackerImpl
	implements LastVisitTracker {

    private Visitable
    	lastVisited;
    
    public LastVisitTrackerImpl() {
    }

    public Visitable getLastVisited() {
	return lastVisited;
    }

    public void setLastVisited(Visitable visitable) {
	this.lastVisited = visitable;
    }

}
