/*
 * Server collection named "CurrentYears" that holds ten year strings around the current year,
 * taken from the injected LocalTime. The constructor fills the collection right away, and reload
 * rebuilds it. start and stop do nothing.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.NumberUtils;

import java.util.Calendar;

import org.picocontainer.Startable;

public class CurrentYears extends SimpleServerCollection implements ServerComponent, Startable {

    public static final String NAME = "CurrentYears";

    private LocalTime time;


    public CurrentYears ( ServerCollectionManager serverCollectionManager, LocalTime time ) {
        super( serverCollectionManager, NAME );
        this.time = time;
        // Filled at construction so the collection has content before any reload call.
        reload();
    }


    @Override
    public void reload () {

        // Cleared first so repeated reloads do not append duplicates.
        this.clear();

        // For current year Y, the loop adds Y-4 through Y+5, which is ten values, each formatted
        // by NumberUtils.formatInt.
        int year = time.today().get( Calendar.YEAR ) - 4;
        for ( int i = 0; i < 10; i++ ) {
            add( new Value( NumberUtils.formatInt( year + i ) ) );
        }

    }


    @Override
    public void start () {
    }


    @Override
    public void stop () {
    }

}
