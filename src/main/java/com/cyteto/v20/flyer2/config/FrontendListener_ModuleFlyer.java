/*
 * Holds two user actions for the flyer module: one queues an offline-index rebuild, the other
 * prunes empty folders under the flyer root. Both take the triggering event and the calling view,
 * and neither uses the event.
 */
package com.cyteto.v20.flyer2.config;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.index.OfflineIndex;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

/**
 * Handles controller-logic caused by user-interactions.
 *
 */
public class FrontendListener_ModuleFlyer extends DefaultViewActionListener {


    /**
     * Shedules regeneration of offline-index files.
     */
    public void regenerateIndex( ActionEvent e, View parent ) throws Exception {
        // Only queues a request and returns at once. The index is built later on the OfflineIndex
        // worker thread, and nothing is queued unless the generator system property is switched
        // on.
        OfflineIndex.sheduleRegenerate();
    }


    /**
     * Deletes empty folders in Flyer-root.
     *
     */
    public void deleteEmptyFolders( ActionEvent e, View parent ) throws Exception {
        Application app = parent.getApplication();
        // A null Flyer for this application ends the action without doing anything.
        Flyer flyer = Flyer.getInstance( app );
        if ( flyer != null ) {
            Folder root = flyer.getRoot();
            // Passes true to deleteIfEmpty, starting from the root folder.
            root.deleteIfEmpty( true );
        }
    }


}
