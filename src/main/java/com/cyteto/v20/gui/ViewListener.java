/*
 * Hooks for clearing validity state and for redisplaying.
 */
package com.cyteto.v20.gui;

public interface ViewListener {
    void clearValidity();

    void redisplay();
}
