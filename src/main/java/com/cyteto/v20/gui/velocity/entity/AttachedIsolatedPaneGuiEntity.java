package com.cyteto.v20.gui.velocity.entity;

/**
 * Marker interface.
 */
public interface AttachedIsolatedPaneGuiEntity {

}
