/*
 * Saves the view's document and adds it to the user's personal clipboard, unless a link to it is
 * already in the clipboard's Entries. Any failure while saving or updating the clipboard is shown
 * to the user.
 */
package com.cyteto.v20.datastore.gui;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.ClipboardDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

public class CollectionToClipboard extends GeneralAction {
    
    @Override
    public void perform( Object source ) {
        View view = (View)source;
        try {
            Document doc = view.getDocument();
            // The save runs before the duplicate check, so it also runs when the document is
            // already on the clipboard.
            doc.save( true );
            Value linkValue = new Value( doc.createDocumentLink() );
            ClipboardDocument clipboard = application.getPersonalClipboard();
            ValueList entries = clipboard.collectionValue( "Entries" );
            if ( !entries.contains( linkValue ) ) {
                clipboard.addAndSave( doc );
            }
        } catch ( Exception ex ) {
            application.show( ex );
        }
    }
    
}
