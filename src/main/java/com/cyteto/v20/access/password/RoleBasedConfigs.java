/*
 * Keeps one PasswordManagerConfig per role plus a default, loaded from every stored document of
 * type "PasswordManagerConfig" and rebuilt whenever reload runs. The constructor loads once, then
 * registers with ReloadManager. getConfig and reload synchronize on the same instance, so a lookup
 * waits for a rebuild instead of seeing a half-filled map.
 */
package com.cyteto.v20.access.password;

import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;

import java.util.HashMap;
import java.util.Map;

public class RoleBasedConfigs implements ReloadHook
{
    private final static String TYPE = "PasswordManagerConfig";

    private Map<String, PasswordManagerConfig> configs = new HashMap<>();
    private PasswordManagerConfig defaultConfig;

    public RoleBasedConfigs()
    {
        reload();
        ReloadManager.register( this );
    }

    public synchronized PasswordManagerConfig getConfig( User user )
    {
        if ( user != null && user.getDefaultRole() != null )
        {
            // The role is turned into its string form to match keys stored from getRole; a user
            // without a role, or a role without a config, gets defaultConfig.
            String key = "" + user.getDefaultRole();
            PasswordManagerConfig config = configs.get( key );
            if ( config != null )
            {
                return config;
            }
        }

        return defaultConfig;
    }

    @Override
    public String getUniqueId() {
        return RoleBasedConfigs.class.getCanonicalName();
    }

    @Override
    public int compareTo( ReloadHook o )
    {
        return 0;
    }

    @Override
    public synchronized void reload()
    {
        configs.clear();
        defaultConfig = null;

        // Documents that fail to read are logged and skipped. With several role-less documents the
        // last one read becomes the default; for a repeated role the last one read replaces the
        // earlier.
        for ( String name : ConfigDatastore.findAll( TYPE ) )
        {
            try
            {
                Document doc = ConfigDatastore.readConfigDocument( TYPE, name );
                PasswordManagerConfig config = new PasswordManagerConfig( doc );

                if ( J.isNull( config.getRole() ) )
                {
                    defaultConfig = config;
                }
                else
                {
                    configs.put( config.getRole(), config );
                }
            }
            catch ( Exception ex )
            {
                BsmLogger.logger.fatal( ex );
            }
        }

        // Without any default document, getConfig still returns a non-null config holding only the
        // field defaults.
        if ( defaultConfig == null )
        {
            defaultConfig = new PasswordManagerConfig();
        }
    }
}
