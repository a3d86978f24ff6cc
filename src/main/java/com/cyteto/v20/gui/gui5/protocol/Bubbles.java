/*
 * A list of bubbles whose overloads turn a Message or a Problem into a Bubble with the given
 * Translator.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.locale.Translator;

import java.util.ArrayList;

public class Bubbles extends ArrayList<Bubble> {

    private static final long serialVersionUID = 1L;

    public final static String REF = "Bubbles";

    public void add( Message bubble, Translator translator ) {
        add( new Bubble( bubble, translator ) );
    }
    
    public void add( Problem problem, Translator translator ) {
        // The problem is first turned into a Message and then added through the Message overload.
        add( problem.createMessage(), translator );
    }

}
