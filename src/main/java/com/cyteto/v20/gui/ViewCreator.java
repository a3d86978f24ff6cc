/*
 * Creates a view, and later updates an existing one.
 */
package com.cyteto.v20.gui;

public interface ViewCreator {
    View createView();
    void update( View view );
}
