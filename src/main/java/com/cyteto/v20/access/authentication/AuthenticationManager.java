package com.cyteto.v20.access.authentication;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.plugins.CASAuthentication;
import com.cyteto.v20.access.authentication.plugins.LoginPasswordAuthentication;
import com.cyteto.v20.access.authentication.plugins.NetWeaverAuthentication;
import com.cyteto.v20.access.authentication.plugins.SpnegoAuthentication;
import com.cyteto.v20.access.authentication.plugins.StandardLdapAuthentication;
import com.cyteto.v20.access.authentication.plugins.TicketAuthentication;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.util.SimpleCompoundComparable;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides access to all authentication plugins.
 *
 * <p>The sort order decides which plugin is first, second etc.</p>
 */
public class AuthenticationManager implements ServerComponent {

    /**
     * Cache for plugins
     */
    private volatile SortedMap < SimpleCompoundComparable, AuthenticationPlugin >
        plugins;

    /**
     * The default plugin in case no plugins are configured or the plugin configuration is broken.
     */
    private AuthenticationPlugin defaultPlugin;

    /**
     * Property
     */
    private AccessManager accessManager;

    /**
     * Property.
     *
     * Passed on to the NetWeaver plugin.
     */
    private EncryptionManager encryptionManager;

    /**
     * Construct authentication manager.
     *
     * @param accessManager     The access manager, needed for creating users who have been authenticated
     * @param encryptionManager The encryption manager, needed for some authentication methods such as Netweaver
     */
    public AuthenticationManager ( AccessManager    accessManager,
                                   EncryptionManager encryptionManager ) {

        this.accessManager     = accessManager;
        this.encryptionManager = encryptionManager;

        defaultPlugin          = new LoginPasswordAuthentication ( accessManager );

    }

    /**
     * Get a list of all active plugins sorted by priority.
     *
     * @return a Collection
     */
    public synchronized Collection<AuthenticationPlugin> getPlugins() {

        // Plugins are built lazily and cached until reload() clears them. The method is
        // synchronized so the map is built only once at a time.
        SortedMap<SimpleCompoundComparable, AuthenticationPlugin> result = plugins;
        if ( result == null ) {

            result = new TreeMap<SimpleCompoundComparable, AuthenticationPlugin>();

            // The map is keyed by execution order and then by this counter. Equal orders do not
            // overwrite each other, and the config read first wins the tie.
            int counter = 0; // Makes first a preference over last with equal priorities

            for ( String name : ConfigDatastore.findAll ( AuthenticationPluginConfig.DOCUMENTTYPE ) ) {

                try {

                    AuthenticationPluginConfig config = AuthenticationPluginConfig.load ( name );

                    // Inactive configs are skipped entirely and are not put into the map.
                    if ( config.getActive() ) {

                        AuthenticationPlugin plugin = createPlugin ( config );

                        result.put (
                            new SimpleCompoundComparable (new Integer(
                                    config
                                       .getExecutionOrder()), new Integer(counter++) ),
                            plugin );

                    }

                } catch ( Exception ex ) {

                    // A broken config is logged and skipped, so the remaining plugins still load.
                    BsmLogger.log ( "Error creating authentication plugin", ex );

                }

            }

            // The default login/password plugin is used only when nothing could be loaded, for
            // example when no config exists or every config failed or was inactive.
            if ( result.size() == 0 ) {

                result.put (
                    new SimpleCompoundComparable (new Integer(5), new Integer(0) ),
                    defaultPlugin );

            }

            plugins = result;

        }

        return result.values();

    }

    private AuthenticationPlugin createPlugin ( AuthenticationPluginConfig config )
            throws ClassNotFoundException {

        AuthenticationMethod method =
            AuthenticationMethod.forName ( config.getMethod() );

        AuthenticationPlugin plugin;

        if ( method == AuthenticationMethod.NETWEAVER ) {

            plugin =
                new NetWeaverAuthentication (
                    config,
                    accessManager,
                    encryptionManager );

        } else if ( method == AuthenticationMethod.STANDARD_LDAP ) {

            plugin =
                new StandardLdapAuthentication (
                    config,
                    accessManager );

        } else if ( method == AuthenticationMethod.TICKET ) {

            // The ticket plugin is not built from the config; the shared server component is
            // reused instead.
            plugin = (TicketAuthentication) Server.getServer().getComponentOfType ( TicketAuthentication.class );

        } else if ( method == AuthenticationMethod.SPNEGO ) {

            plugin =
                new SpnegoAuthentication (
                    config,
                    accessManager );

        } else if ( method == AuthenticationMethod.CAS ) {

            plugin =
                new CASAuthentication (
                    accessManager );

        } else {

            // Any method without its own branch, including SaveLogin, falls back to login/password
            // with this config.
            plugin =
                new LoginPasswordAuthentication (
                    config,
                    accessManager );

        }

        return plugin;

    }

    /**
     * Clear plugins on reload.
     */
    @Override
    public void reload() {
        // Not synchronized: reload runs under the server container lock, which getPlugins() can
        // need (Ticket plugin). getPlugins() builds into a local map, so clearing the cache
        // meanwhile cannot break the build; a concurrent build may still cache the old configs.
        plugins = null; // Clear the cache
    }

    /**
     * Execute loginSuccessful for all plugins
     *
     * @param application The application we want to log into
     * @param user        The user
     * @param guiRuntime  The GUI
     */
    public void loginSuccessful (
            Application   application,
            User          user,
            GuiRuntime    guiRuntime ) {

        for ( final AuthenticationPlugin plugin : getPlugins() ) {

            plugin.loginSuccessful ( application, user, guiRuntime );

        }

    }

    /**
     * Autologin with all plugins supporting it.
     *
     * @param request  The request
     * @param clientId The client id
     * @return AutoLogin result, null if no user could be found.
     */
    public AutoLogin autoLogin ( HttpServletRequest request,
                                 String             clientId ) {

        // Plugins are tried in priority order, and the first non-null result wins.
        for ( final AuthenticationPlugin plugin : getPlugins() ) {

            if ( plugin.getAutoLoginSupported() ) {

                AutoLogin autoLogin = plugin.autoLogin ( request, clientId );

                if ( autoLogin != null ) {

                    return autoLogin;

                }

            }

        }

        return null;

    }

    /**
     * Clear autologin with all plugins
     *
     * @param response The response
     * @param clientId The client id
     */
    public void clearAutoLogin ( HttpServletResponse response,
                                 String              clientId ) {

        for ( final AuthenticationPlugin plugin : getPlugins() ) {

            plugin.clearAutoLogin ( response, clientId );

        }

    }

    /**
     * TRUE if clearAutoLogin is supported by any plugin.
     */
    public boolean getSupportClearAutoLogin() {

        for ( final AuthenticationPlugin plugin : getPlugins() ) {

            if ( plugin.getSupportClearAutoLogin() ) {

                return true;

            }

        }

        return false;

    }

    /**
     * Get the server's instance of AuthenticationManager.
     *
     * <p>This is a convenience method: Lookup an existing instance with
     * {@link Server#getComponentOfType(Class)} with
     * parameters <tt>(AuthenticationManager.class)</tt></p>
     *
     * @return AuthenticationManager
     */
    public static AuthenticationManager getInstance() {
        return Server.getServer().getComponentOfType ( AuthenticationManager.class );
    }

    /**
     * Add an AuthenticationPlugin implementation to the list.
     *
     * <p>This way you can add an authentication plugin programmatically.</p>
     *
     * @param plugin         The plugin
     * @param executionOrder The order in which to put the plugin into the list of plugins
     */
    public void addPlugin (
            AuthenticationPlugin plugin,
            int                  executionOrder ){
        // Loading first ensures the cache exists. Otherwise a later lazy load would replace it and
        // drop this plugin.
        getPlugins();

        // The tiebreaker size()+1 can collide with a counter value from loading, which would
        // replace an existing plugin that has the same execution order.
        this.plugins.put ( new SimpleCompoundComparable ( new Integer (executionOrder), new Integer (this.plugins.size() + 1 )), plugin );
    }

}
