/*
 * Tracks which buttons are enabled as a hash set of Button values, and answers every getter and
 * setter by checking or changing membership in that set. The no-argument constructor starts from
 * the buttons marked default, and the copying constructor mirrors another Buttons. parse applies a
 * whitespace-separated list of names on top of the defaults. The named accessors such as getCut or
 * setUpload are shortcuts for get and set with one fixed constant.
 */
package com.cyteto.v20.gui.layouts.base;

import com.cyteto.v20.J;
import com.cyteto.v20.gui.layouts.Button;
import com.cyteto.v20.gui.layouts.Buttons;

import java.util.HashSet;
import java.util.Set;

public class SimpleButtons extends AbstractButtons {

    
    /**
     * A button in the set is enabled; a button not in it is disabled.
     */
    private Set<Button> buttons = new HashSet<>();
    
    
    public SimpleButtons() {
        for ( Button button : Button.values() ) {
            if (button.isDefault()) {
                this.buttons.add( button );
            }
        }
    }
    
    
    /**
     * The set starts empty and each button is set explicitly from the source, so the copy matches
     * the source exactly instead of starting from the defaults.
     */
    public SimpleButtons( Buttons buttons ) {
        for ( Button button : Button.values() ) {
            set( button, buttons.get( button ) );
        }
    }
    

    public boolean getNew() {
        return this.buttons.contains( Button.New );
    }
    

    public void setNew( boolean nu ) {
        if ( nu ) {
            this.buttons.add( Button.New );
        }
        else {
            this.buttons.remove( Button.New );
        }
    }



    public boolean getCut() {
        return this.buttons.contains( Button.Cut );
    }


    public void setCut( boolean cut ) {
        if ( cut ) {
            this.buttons.add( Button.Cut );
        }
        else {
            this.buttons.remove( Button.Cut );
        }
    }


    public boolean getCopy() {
        return this.buttons.contains( Button.Copy );
    }


    public void setCopy( boolean copy ) {
        if ( copy ) {
            this.buttons.add( Button.Copy );
        }
        else {
            this.buttons.remove( Button.Copy );
        }
    }


    public boolean getPaste() {
        return this.buttons.contains( Button.Paste );
    }


    public void setPaste( boolean paste ) {
        if ( paste ) {
            this.buttons.add( Button.Paste );
        }
        else {
            this.buttons.remove( Button.Paste );
        }
    }


    public boolean getRemove() {
        return this.buttons.contains( Button.Remove );
    }


    public void setRemove( boolean remove ) { 
        if ( remove ) {
            this.buttons.add( Button.Remove );
        }
        else {
            this.buttons.remove( Button.Remove );
        }
    }

    
    @Override
    public void set( Button button, boolean set ) {
        if ( set ) {
            this.buttons.add( button );
        }
        else {
            this.buttons.remove( button );
        }
    }


    public boolean get( Button button ) {
        return this.buttons.contains( button );
    }

    
    /**
     * Starts from the default set and applies tokens left to right: a leading "-" disables the
     * named button, any other token enables it, and a later token for the same button wins. For
     * example, "New -Cut" enables New and disables Cut, leaving all other buttons at their
     * defaults. Names must match Button constants exactly, or valueOf throws
     * IllegalArgumentException.
     */
    public static Buttons parse( String buttonsString ) {
        SimpleButtons buttons = new SimpleButtons();
        for ( String name : J.tokenize( buttonsString, " \t\n\r" ) ) {
            boolean set = true;
            if ( name.charAt( 0 ) == '-') {
                set = false;
                name = name.substring( 1 );
            }
            // format lists every button, with "-" before the disabled ones, so parsing that output
            // reproduces the same set.
            Button button = Button.valueOf( name );
            buttons.set( button, set );
        }
        return buttons;
    }


    @Override
    public boolean getNavigator() {
        return get( Button.Navigator );
    }


    @Override
    public boolean getSort() {
        return get( Button.Sort );
    }


    @Override
    public boolean getUpload() {
        return get( Button.Upload );
    }


    @Override
    public void setNavigator( boolean navigator ) {
        set( Button.Navigator, navigator );
    }


    @Override
    public void setSort( boolean sort ) {
        set( Button.Sort, sort );
    }


    @Override
    public void setUpload( boolean upload ) {
        set( Button.Upload, upload );
    }


    @Override
    public boolean getFind() {
        return get( Button.Find );
    }


    @Override
    public void setFind( boolean find ) {
        set( Button.Find, find );
    }


    @Override
    public boolean getGoto() {
        return get( Button.Goto );
    }


    @Override
    public void setGoto( boolean goTo ) {
        set( Button.Goto, goTo );
    }


    @Override
    public boolean getInvert() {
        return get( Button.Invert );
    }


    @Override
    public void setInvert( boolean invert ) {
        set( Button.Invert, invert );
    }


    @Override
    public boolean getReport() {
        return get( Button.Report );
    }


    @Override
    public void setReport( boolean report ) {
        set( Button.Report, report );
    }

}
