/*
 * Runs several actions in a row as one action. Members are collected either from up to five
 * constructor arguments or from a list, and perform calls each of them in insertion order with the
 * same application.
 */
package com.cyteto.v20.action.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The name passed to the base class is always null, so a compound action has no name of its own.
 */
public class CompoundAction extends AbstractAction
{

    private List<Action> actions = new ArrayList<Action>();

    
    public CompoundAction(
        String icon,
        LocalizedString caption,
        AccessControlKey accessControlKey,
        Action a1,
        Action a2 )
    {
        // Shorter constructors pad the missing slots with null and chain to the five-action
        // constructor, where add drops the nulls.
        this( icon, caption, accessControlKey, a1, a2, null, null, null );
    }
    
    
    public CompoundAction(
        String icon,
        LocalizedString caption,
        AccessControlKey accessControlKey,
        Action a1,
        Action a2,
        Action a3 )
    {
        this( icon, caption, accessControlKey, a1, a2, a3, null, null );
    }
    
    
    public CompoundAction(
        String icon,
        LocalizedString caption,
        AccessControlKey accessControlKey,
        Action a1,
        Action a2,
        Action a3,
        Action a4 )
    {
        this( icon, caption, accessControlKey, a1, a2, a3, a4, null );
    }
    

    public CompoundAction(
        String icon,
        LocalizedString caption,
        AccessControlKey accessControlKey,
        Action a1,
        Action a2,
        Action a3,
        Action a4,
        Action a5 )
    {
        super( null, icon, caption, accessControlKey );
        add( a1 );
        add( a2 );
        add( a3 );
        add( a4 );
        add( a5 );
    }
    

    public void add( Action a)
    {
        // Null members are skipped, so padded constructor slots never reach the list.
        if ( a != null )
        {
            actions.add( a );
        }
    }
    
    
    public CompoundAction(
        String icon,
        LocalizedString caption,
        AccessControlKey accessControlKey,
        List<Action> actions )
    {
        super( null, icon, caption, accessControlKey );
        // Copies the given list as is, nulls included; the list itself must not be null.
        this.actions.addAll( actions );
    }


    public void perform( Application application )
    {
        Iterator<Action> i = actions.iterator();
        while ( i.hasNext() )
        {
            Action action = i.next();
            // Needed because the list constructor can store null entries.
            if ( action != null )
            {
                // An exception thrown here is not caught, so the remaining actions are skipped.
                action.perform( application );
            }
        }
    }
    
    
}
