/*
 * Builds the JSON object for a message bubble. The text is translated, the icon is the lower-case
 * severity name, and the title is the severity name.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.json.Gui5JSONObject;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;

public class Bubble extends Gui5JSONObject {
    
    public Bubble( Message bubble, Translator translator ) {
        set( "text", bubble.getMessage().toString( translator ) );
        set( "icon", bubble.getSeverity().name().toLowerCase() );
        set( "title", bubble.getSeverity().name() );
    }

    /**
     * This form also carries the action to trigger and a fixed dismissDelay of -1.
     */
    public Bubble(Severity severity, LocalizeableObject message, Translator translator, ActionString action) {
        set( "text", message.toString( translator ) );
        set( "icon", severity.name().toLowerCase() );
        set( "title", severity.name() );
        set( "action", action );
        set( "dismissDelay", Integer.valueOf( -1 ) );
    }

    /**
     * A non-null icon overrides the severity-derived one. Null falls back to the lower-case
     * severity name.
     */
    public Bubble( Message message, Translator translator, String icon ) {
        set( "text", message.getMessage().toString( translator ) );
        set( "icon", icon != null? icon : message.getSeverity().name().toLowerCase() );
        set( "title", message.getSeverity().name() );
    }

    
}
