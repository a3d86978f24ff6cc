package com.cyteto.v20.gui.browse;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.locale.LocalizeableObject;

import java.awt.Color;
import java.util.Collection;

/**
 * Any object (or its containing parent) that implements this
 * interface can be browsed using a {@link BrowseComponent}.
 */
public interface Browseable {

    /**
     * Used as the child lookup key for getChild and in the view reference.
     */
    String getName();

    String getIcon();

    LocalizeableObject getCaption();

    AccessControlKey getAccessControlKey();

    Collection<Browseable> getChildren();

    Browseable getChild( String name );

    Action getAction();

    boolean getHighlight();

    Color getBackgroundColor();

    boolean isSeparator();
    
    boolean isNewLine();

    String getGroup();

    boolean hasChildren();
    
    boolean getAjax();

}
