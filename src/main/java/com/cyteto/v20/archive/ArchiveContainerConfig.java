/*
 * Wraps the single ArchiveContainerConfig document named Default, whose Active flag is the master
 * switch ArchiveManagerContainer checks before storing or preparing deletes. Setters change only
 * the loaded document until save persists it, and reload replaces it with the stored copy.
 */
package com.cyteto.v20.archive;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;

public class ArchiveContainerConfig implements ServerComponent {
    
    
    /**
     * Loaded in the constructor, so it is set before any getter runs.
     */
    private Document data;
    
    private ConfigDatastore configDatastore;
    
    
    
    public ArchiveContainerConfig(ConfigDatastore configDatastore) {
        this.configDatastore = configDatastore;
        reload();
    }



    /**
     * Called by ArchiveManagerContainer.reload before the archives are rebuilt; unsaved changes
     * are dropped.
     */
    @Override
    public void reload() {
        data = configDatastore.getConfigDocument("ArchiveContainerConfig", "Default");
    }
    
    
    
    public boolean getActive() {
        return data.booleanValue("Active");
    }
    
    
    
    public int getVersion() {
        return data.intValue("Version");
    }
    
    
    
    public void setActive(boolean active) {
        data.set("Active", active);
    }
    
    
    
    public void setVersion(int version) {
        data.set("Version", version);
    }
    
    
    
    public void save() {
        // A failed save is logged and rethrown, so callers can tell it was not stored.
        try {
            data.save(true);
        } catch (Exception ex) {
            BsmLogger.log(ex);
            throw new IllegalStateException("Saving ArchiveContainerConfig failed", ex);
        }
    }

    
    
}
