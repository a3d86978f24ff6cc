package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.rest.Module;

import java.util.Collection;

/**
 * Settings that a BaseRestletApplication reads once in its constructor. Later changes to the
 * returned values are not picked up.
 */
public interface AppConfig {

    /**
     * @return A list of modules to load.
     */
    public Collection<Module> getModules() throws SecurityException,
            NoSuchMethodException;


    /**
     * @return The name of the system property to set to "true" in order
     * to enable the application.
     */
    public String getSystemPropertyForActivation();


    /**
     * Realm name used for the HTTP Basic challenge and passed to the logout restlet.
     */
    public String getAuthenticationRealmName();


    public String getTitle();


    /**
     * Packages passed to every documentation restlet.
     */
    public Collection<String> getApiPackages();


    public boolean getRedirectToWiki();

}
