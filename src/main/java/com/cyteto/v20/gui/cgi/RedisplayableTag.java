/*
 * Contract for a tag that can redisplay itself and expose its Pane.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.gui.cgi.html.Pane;

public interface RedisplayableTag {

    public abstract void redisplay();
    public abstract Pane getPane();
}
