/*
 * Holds one last-visited Visitable; InfoMarketClient passes it to the server's trackVisit.
 */
package com.cyteto.v20.infomarket;

import com.cyteto.v20.application.components.ApplicationComponent;

public interface LastVisitTracker extends ApplicationComponent {
	
    public Visitable getLastVisited();
	
    public void setLastVisited( Visitable visitable );
}
