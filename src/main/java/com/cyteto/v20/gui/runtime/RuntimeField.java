/*
 * Wraps one field of a document for runtime display, pairing it with its visible buttons and its
 * translated unit. The constructor picks the design-time buttons. If the component defines none,
 * it builds template-based buttons from the document's field definition. Otherwise it wraps the
 * component's own buttons in SimpleButtons. Either set is then filtered through RuntimeButtons.
 */
package com.cyteto.v20.gui.runtime;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.base.SimpleButtons;
import com.cyteto.v20.gui.layouts.base.TemplateBasedButtons;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Captions;

public class RuntimeField {

    private Document document;

    private int index;

    private Application application;

    private FieldComponent fieldComponent;

    private RuntimeButtons runtimeButtons;

    private Value unit;

    public RuntimeField( Document document, int index,
            FieldComponent fieldComponent ) {
        this.document = document;
        this.index = index;
        this.fieldComponent = fieldComponent;
        this.application = document.getApplication();
        Buttons designtimeButtons = fieldComponent.getButtons();
        if ( designtimeButtons == null ) {
            designtimeButtons = new TemplateBasedButtons(
                    document.getField( index ) ).noApp();
        } else {
            designtimeButtons = new SimpleButtons( designtimeButtons );
        }
        runtimeButtons = new RuntimeButtons( designtimeButtons, application,
                document, index );
    }

    @Override
    public String toString() {
        // Shows the field's name as read from the document for this index.
        return document.getName( index );
    }

    public Buttons getButtons() {
        return runtimeButtons;
    }

    public String getUnit() {
        // nur die erste Abfrage holt die Unit,
        // danach wird sie im Speicher gehalten
        if ( unit == null ) {
            unit = document.getProperty( index, "Unit" );
            // The unit is translated through Captions in the application's language. When J.isNull
            // holds for the property, an empty-string Value is stored instead, so later calls skip
            // the lookup. The method returns null whenever the stored Value reports isNull.
            if ( !J.isNull( unit ) ) {
                unit.setValue( Captions.getInstance().get( "Unit",
                        unit.stringValue(), application.getLanguage() ) );
            } else {
                unit = new Value( "" );
            }
        }
        return unit.isNull() ? null : unit.stringValue();
    }

}
