/*
 * Wraps one named Action as a leaf entry of a drop menu. Caption, icon, group and access control
 * key are read from the action on each call. Highlight and background colour are plain state held
 * by the entry itself and start as false and null.
 */
package com.cyteto.v20.gui.dropmenu;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.LocalizeableObject;

import java.awt.Color;
import java.util.List;

public class ActionMenuEntry implements Browseable {
    
   
    private String name;
    
    private Action action;
    
    
    
    public ActionMenuEntry( String name, Action action ) {
        
        this.name = name;
        this.action = action;
        
    } // end of ActionMenuEntry
    
    
    
    public Action getAction() {
        
        return action;
        
    } // end of getAction
    
    
    
    /**
     * The entry is always a leaf: getChild and getChildren return null rather than an empty list,
     * and hasChildren reports false, so code walking the menu must check before iterating
     * children.
     */
    public Browseable getChild( String name ) {
        
        return null;
        
    }
    
    
    
    public List<Browseable> getChildren() {
        
        return null;
        
    }
    
    
    
    public String getName() {
        
        return name;
        
    }
    
    
    
    public AccessControlKey getAccessControlKey() {
        
        // ActionMenuComponent passes this key to the ACL to decide whether the entry is added to
        // its menu at all.
        return action.getAccessControlKey();
        
    } // end of getAccessControlKey
    
    
    
    public LocalizeableObject getCaption() {
        
        return action.getCaption();
        
    }
    
    
    
    public String getIcon() {
        
        return action.getIcon();
        
    }
    
    
    
    private boolean highlight = false;
    private Color backgroundColor;
    
    
    
    public boolean getHighlight() {
        
        return highlight;
        
    } // end of getHighlight


    
    public void setHighlight( boolean highlight ) {
        
        this.highlight = highlight;
        
    } // end of setHighlight



    public boolean isSeparator() {
        
        return false;
        
    } // end of isSeparator

    

    public Color getBackgroundColor() {
        
        return backgroundColor;
        
    } // end of getBackgroundColor
    


    public void setBackgroundColor( Color backgroundColor ) {
        
        this.backgroundColor = backgroundColor;
        
    } // end of setBackgroundColor



    public boolean isNewLine() {
        
        return false;
        
    } // end of isNewLine
    
    
    
    public String getGroup() {
        
        return action.getGroup();
        
    }
    
    
    
    public boolean hasChildren() {
        
        return false;
        
    } // end of hasChildren



    public boolean getAjax() {
        
        // Reports false when the entry was built with a null action, instead of asking the action.
        return action==null ? false : action.getAjax();
        
    } // end of getAjax

    
    
} // end of ActionMenuEntry
