/*
 * Realm for figures configuration entities. It ties the config datastore and the realm world to
 * the FIGURES_CONFIG realm type, and DefaultFiguresConfig looks up its entity through it.
 */
package com.cyteto.v20.figures.config;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.figures.FiguresConfigRealmType;

public class FiguresConfigRealm extends AbstractEntityRealm
implements ServerComponent {


    public FiguresConfigRealm(
        ConfigDatastore configDatastore,
        RealmWorld realmWorld ) {

        super( configDatastore, realmWorld, FiguresConfigRealmType.FIGURES_CONFIG );
    }



    @Override
    public void reload() {
        // nothing to do
    }




}
