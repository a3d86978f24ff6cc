/*
 * Builds a selectable menu entry for one document link, using the given images or fixed defaults
 * when they are null; click loads the linked document through the application and shows it, or
 * shows the exception instead.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.DynamicMenu;
import com.cyteto.v20.locale.LocalizedString;

/**
  * A selectable menu entry for a document link.
  * Clicking it shows the linked document.
  */
public class DocumentLinkMenuPlugin
    extends DynamicMenu {

    private DocumentLink documentLink;

    public DocumentLinkMenuPlugin( Application application, LocalizedString caption, DocumentLink documentLink, String image, String disabledImage ) {
        super( null, caption.toString() );
        this.application = application;
        this.documentLink = documentLink;
        setCaption( caption );
        setSelectable( true );
        if ( image != null ) {
            setImage( image );
        }
        else {
            // When an image is null, a default image is applied instead.
            setImage( "tree_folder_small.gif" );
        }
        // The disabled image falls back to its own default in the same way.
        if ( disabledImage != null ) {
            setDisabledImage( disabledImage );
        }
        else {
            setDisabledImage( "value_b1_disabled_16.gif" );
        }
    }


     /**
      * The entry has no children, so nothing remains to resolve.
      */
     public boolean getChildrenResolved() {
        return true;
    }

    public DocumentLink getDocumentLink() {
        return documentLink;
    }

    public void click() {
        // Both the lookup and the display are inside the try, so a failure in either ends up in
        // application.show(ex).
        try {
            application.show( application.getDocument( documentLink ) );
        }
        catch ( Exception ex ) {
            application.show( ex );
        }  
    }

}
