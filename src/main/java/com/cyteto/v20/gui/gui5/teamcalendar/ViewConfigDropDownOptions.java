/*
 * Drop-down options for view configurations. Options flagged as default are shown through a
 * localized string built from their Name field. Every other option is shown as the base class
 * shows it.
 */
package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultDropDownOptions;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

public class ViewConfigDropDownOptions extends DefaultDropDownOptions {

    public ViewConfigDropDownOptions( View view, String name ) {
        super( view, name );
    }

    @Override
    public LocalizeableObject getDisplayValue(
        Document doc, String field ) {
        // On the default branch the field argument is not consulted, and the Name value is paired
        // with the key Value.CalendarViewMode.
        if( doc.booleanValue( "Default" ) ) {
            return new LocalizedString(
                "Value.CalendarViewMode", doc.stringValue( "Name" ) );
        }
        else
            return super.getDisplayValue( doc, field );
    }

}
