/*
 * Plain holder of public settings read once by the MiniApplication constructor; a field left null
 * makes the constructor use its default, and the GUI level starts at FIVE.
 */
package com.cyteto.v20.application.mini;

import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ServerConfig;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;

import java.util.Properties;

import org.picocontainer.defaults.DefaultPicoContainer;

/**
 *
 *  Config for MiniApplication, which is a minimal version of {@link
 *  com.cyteto.v20.application.Application} used by unit tests.
 *
 */
public class MiniApplicationConfig {


    public GuiLevel guiLevel = GuiLevel.FIVE;
    public ServerConfig serverConfig;
    /**
     * When set, this container becomes the server container instead of a new one.
     */
    public DefaultPicoContainer serverContainer;
    public SystemConfig systemConfig;
    /**
     * Ignored whenever systemConfig is set, since these properties only feed a default
     * SystemConfig.
     */
    public Properties properties;
    public FigureType figureType;
    public FigureSource figureSource;
    public Datastore settingsDatastore;
    public DocumentPoolConfig documentPoolConfig;


}
