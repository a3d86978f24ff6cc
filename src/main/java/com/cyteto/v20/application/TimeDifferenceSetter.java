/*
 * Pushes the TimeDifference value from SystemConfig into DateTime when the container starts this
 * component and again on each reload; stop does nothing.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.util.DateTime;

import org.picocontainer.Startable;

public class TimeDifferenceSetter
implements Startable, ServerComponent {

    private SystemConfig systemConfig;


    public TimeDifferenceSetter( SystemConfig systemConfig ) {
        this.systemConfig = systemConfig;
    }


    public void start() {
        reload();
    }


    public void stop() {
    }

    
    public void reload() {
        DateTime.setTimeDifference( systemConfig.getTimeDifference() );
    }

}
