/*
 * Action that hands a command string to the application. perform picks one of three paths from the
 * constructor used: a background action, a view action with no target, or a view action on a given
 * view. Failures are shown to the user on a ServletApplication and only logged elsewhere.
 * Instances also order by name.
 */
package com.cyteto.v20.action.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;

public class SimpleAction extends AbstractAction
    implements Comparable<SimpleAction>
{
    
    private String actionCommand;
    /**
     * Defaults to true; the View constructor forces it to false.
     */
    private boolean isBackgroundAction = true;
    private View target;

    public SimpleAction(
        String name,
        String icon,
        LocalizedString caption,
        AccessControlKey accessControlKey,
        String actionCommand )
    {
        this( name, icon, caption, accessControlKey, actionCommand, true );
    }
    
    
    public SimpleAction(
        String name,
        String icon,
        LocalizedString caption,
        AccessControlKey accessControlKey,
        String actionCommand,
        boolean isBackgroundAction )
    {
        super( name, icon, caption, accessControlKey );
        this.actionCommand = actionCommand;
        this.isBackgroundAction = isBackgroundAction;
    }
    
    
    public SimpleAction(
        String name,
        String icon,
        LocalizedString caption,
        AccessControlKey accessControlKey,
        String actionCommand,
        View target )
    {
        super( name, icon, caption, accessControlKey );
        this.actionCommand = actionCommand;

        // Giving a target view always makes this a view action, even if the target passed is null.
        isBackgroundAction = false;
        
        this.target = target;
    }


    
    public void perform( Application application )
    {
        try
        {
            if ( isBackgroundAction )
            {
                application.performAction( actionCommand );
            }
            else
            {
                
                if ( target == null )
                {
                    // Reached for non-background actions built without a target, or with a null
                    // one.
                    application.performViewAction( actionCommand );
                }
                else
                {
                    application.performViewAction( target, actionCommand );
                }                
            }
        }
        catch ( Exception ex )
        {
            // Only a ServletApplication shows the exception to the user; other applications just
            // log it.
            if ( application instanceof ServletApplication )
            {
                application.show( ex );
            }
            else
            {
                application.log( ex );
            }
        }
    }
    
    
    public String getActionCommand()
    {
        return actionCommand;
    }
    
    
    private String fieldName;
    public String getFieldName()
    {
        return fieldName;
    }
    public void setFieldName( String fieldName )
    {
        this.fieldName = fieldName;
    }


    
    /**
     * Orders by name, with a null name sorting first. Two different actions that both have a null
     * name compare as equal.
     */
    public int compareTo( SimpleAction o )
    {
        if ( this.equals( o ) )
        {
            return 0;
        }
        
        if ( getName() == null )
        {
            // Example: null name versus "Save" gives -1, and null versus null gives 0.
            return ( o != null && o.getName() == null ) ? 0 : -1;
        }
        
        // A null argument or a null other name sorts first, so "Save".compareTo(null) gives 1.
        if ( o == null  || o.getName() == null )
        {
            return 1;
        }
        
        return getName().compareTo( o.getName() );
    }

}
