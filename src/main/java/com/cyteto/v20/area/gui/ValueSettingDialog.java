/*
 * A view for setting values on a selection of documents. Its layout is loaded from a RapidView
 * definition file, and its actions are routed through an ActionListenerHelper. The static
 * checkOneTypeOnly check is shared with other views and rejects any selection that mixes document
 * types or contains entries that are not document links.
 */
package com.cyteto.v20.area.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import java.io.IOException;
import java.util.Iterator;

public class ValueSettingDialog extends View {

   private ActionListenerHelper actionHelper = new ActionListenerHelper( this );

   public static final String RAV_FILE = "ValueSettingDialog.rav";

   public ValueSettingDialog( Application application,
      CollectionDocument documents ) {
      super( application );
      // A missing or unreadable definition file is logged and then rethrown unchecked, so
      // construction fails and no half-built dialog is returned.
      try {
	 RapidView rapidView = new RapidView( application, this, RAV_FILE );
	 rapidView.install( this );
      } catch ( IOException ex ) {
	 application.log( ex );
	 throw new RuntimeException( "Cannot load view definition file '" + RAV_FILE + "'" );
      }
      setActionListener( actionHelper );
      // Passes true to request an editable document, as AreaBrowseView does.
      getDocument( true );
      if ( checkOneTypeOnly( this, documents ) ) {
      }
   }

   /**
    * Records the link type of the first entry and compares each later entry against it. The check
    * fails on a null entry, a non-link entry or a differing type, and shows the error on
    * currentView. An empty collection passes with no message.
    */
   public static boolean checkOneTypeOnly( View currentView, CollectionDocument documents ) {
      boolean ok = true;
      String type = null;
      for ( Iterator i = documents.iterator(); i.hasNext(); ) {
         Value value = ( Value ) i.next();
         // 8 is the document link value type
         if ( value.isNull() || value.getType() != Value.DOCUMENT_LINK ) {
            ok = false;
            break;
         }
         DocumentLink link = value.documentLinkValue();
         if ( type == null ) type = link.getType();
         else if ( !type.equals( link.getType() ) ) {
            ok = false;
            break;
         }
      }
      if ( !ok ) currentView.showError( new LocalizedString( "Error", "Please select only entries of the same type" ) );
      return ok;
   }

}
