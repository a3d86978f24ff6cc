package com.cyteto.v20.application;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.components.ServerConfig;

import org.picocontainer.PicoContainer;

/**
 * A ShellApplication that is logged in as the given user as soon as it is constructed.
 */
public class UserApplication
extends ShellApplication {

    private static final long serialVersionUID = 1L;


    /**
     * Initializes an application for the specified user.
     * 
     * @param user The application creates a new GUI for the specified user.
     */
    public UserApplication( User user ) {
        // Only the superclass's no-argument constructor runs before the login.
        login( user );
    }
    
    
    /**
     * Initializes an application for the specified user.
     * 
     * @param user The application creates a new GUI for the specified user.
     * @param config Server configuration
     * @param serverContainer This is a container with all components
     *   of a single BSM project.
     * @param guiLevel Level of abstraction in GUI
     */
    public UserApplication(
            User user,
            ServerConfig config,
            PicoContainer serverContainer,
            GuiLevel guiLevel ) {
        // The superclass must be set up with the container before login runs.
        super( config, serverContainer, guiLevel );
        login( user );
    }

}
