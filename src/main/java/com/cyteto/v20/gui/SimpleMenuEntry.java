/*
 * Menu entry that runs a single action, with an optional secondary action run by clickSecondary.
 * One constructor takes a name and caption; the other copies name, caption, visibility, enabled
 * state and both images from an Action and sets that action.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;

/**
 * A menu entry on top executing a single action
 */
public class SimpleMenuEntry
    extends AbstractMenuEntry
{


    private Action secondaryAction;


    public SimpleMenuEntry( MenuEntry parent, Application application, String name,
                            LocalizedString caption )
    {

        super( parent, application, name );
        setCaption( caption );

    }


    public SimpleMenuEntry( MenuEntry parent, Application application, Action action )
    {

        super( parent, action.getName() );

        // Set directly because this super constructor does not receive the application.
        this.application = application;

        setAction( action );
        setCaption( action.getCaption() );
        setVisible( action.getVisible() );
        setEnabled( action.getEnabled() );
        setImage( action.getImage() );
        setDisabledImage( action.getDisabledImage() );

    }


    @Override
    public boolean getChildrenResolved()
    {
        // Reports its children as resolved, so no later step loads child entries for it.
        return true;
    }


    public Action getSecondaryAction()
    {
        return secondaryAction;
    }


    public void setSecondaryAction( Action secondaryAction )
    {
        this.secondaryAction = secondaryAction;
    }


    @Override
    public boolean hasSecondaryAction()
    {
        // True only after setSecondaryAction was given a non-null action.
        return secondaryAction != null;
    }


    @Override
    public void clickSecondary()
    {

        if( secondaryAction != null ) {
            try {
                // A failing secondary action is shown to the user rather than thrown to the
                // caller.
                application.performAction( secondaryAction );
            } catch( Exception ex ) {
                application.show( ex );
            }
        }

    }


    

}
