/*
 * Keeps named import configurations in a HashMap. A put with an existing name replaces the earlier
 * entry, and get with an unknown name returns null. getNames returns the map's live key set, so it
 * reflects later puts.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.ImportConfigContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ImportConfigurations
implements ImportConfigContainer, ApplicationComponent {


    private Map<String,ImportConfig> configurations =
        new HashMap<String,ImportConfig>();


    @Override
    public Set<String> getNames() {

        return configurations.keySet();

    }


    @Override
    public ImportConfig get( String name ) {

        return configurations.get( name );

    }


    @Override
    public void put( String name, ImportConfig importConfig ) {

        configurations.put( name, importConfig );

    }


    @Override
    public void reload() {}


}
