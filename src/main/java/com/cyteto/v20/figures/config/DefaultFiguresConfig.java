/*
 * Figures configuration component that, when constructed, loads the "Default" entry of the
 * FIGURES_CONFIG type from a FiguresConfigRealm, and keeps errors raised during a reload from
 * escaping.
 */
package com.cyteto.v20.figures.config;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.entity.EntityAddress;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.figures.FiguresConfigRealmType;
import com.cyteto.v20.figures.impl.FiguresConfigImpl;

import org.apache.log4j.Logger;

public class DefaultFiguresConfig extends FiguresConfigImpl
implements ServerComponent {

    private static final Logger logger = Logger.getLogger( "bsm" );



    public DefaultFiguresConfig( FiguresConfigRealm configRealm ) {

        super( configRealm, getConfig( configRealm ) );
    }



    /**
     * Static because it runs inside the super(...) argument list, before any instance exists. If
     * the lookup returns an entity that is not an AbstractEntityImpl, the cast throws
     * ClassCastException.
     */
    private static AbstractEntityImpl getConfig( FiguresConfigRealm configRealm ) {

        return (AbstractEntityImpl) configRealm.find(
            "0",
            new EntityAddress(
                FiguresConfigRealmType.FIGURES_CONFIG,
                "Default"
                ) );
    }



    @Override
    public void reload() {

        try {
            super.reload();
        }
        catch ( DatastoreException ex ) {
            // The DatastoreException is logged and swallowed, so a failed reload never reaches the
            // caller.
            logger.error( "Error reloading figures config", ex );
        }
    }


}
