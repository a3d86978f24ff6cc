package com.cyteto.v20.gui.layouts.base;

import com.cyteto.v20.gui.layouts.Button;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The typical way how a button set is created: &lt;br&gt;
 * &lt;pre&gt;
 *  Buttons buttons = SimpleButtons.parse( 
 *      "New -Cut -Copy -Paste Remove -Navigator Sort Upload Find Goto" ); 
 * &lt;/pre&gt; 
 */
public abstract class AbstractButtons implements Buttons {

    public String toString() {
        return format();
    }

    /**
     * Lists every button in declaration order, prefixing disabled ones with "-", so the output has
     * the same form that SimpleButtons.parse reads back.
     */
    public String format() {
        StringList list = new StringList( " " );
        for ( Button button : Button.values() ) {
            String name = button.name();
            if (!get( button ) ) {
                name = "-" + name;
            }
            list.add( name );
        }
        return list.toString();
    }

    /**
     * Iterates a snapshot of the enabled buttons; later changes to this set do not affect an
     * iterator already handed out.
     */
    public Iterator<Button> iterator() {
        List<Button> buttons = new ArrayList<>();
        for ( Button button : Button.values() ) {
            if ( get( button ) ) {
                buttons.add( button );
            }
        }
        return buttons.iterator();
    }

}
