/*
 * Opens Flyer folders in the GUI, registered with the folder icon, a localized "Folder" caption
 * and the "Flyer" name. createView hands over to the superclass plugin view only when
 * EmergencyFlags.useFlyerApplication is set and the browser reports HTML5 support. Otherwise it
 * takes the folder id from the instance string and shows the loaded Folder document in a
 * SimpleDocumentView. getCaption swaps the default caption for the folder's own caption when an id
 * is present.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.PluginViewAction;
import com.cyteto.v20.gui.gui5.views.SimpleDocumentView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.StringUtils;

/**
 * 
 * A G5 view action for the Folder application
 *
 */
public class FlyerViewAction extends PluginViewAction {
	
	public FlyerViewAction( String path ) {
		
		super( path, "fff_folder_page", Loc.name( "Folder" ), null, "Flyer" );
		
	}
	
	/**
	 * 
	 * @see com.cyteto.v20.gui.gui5.views.PluginViewAction#createView(com.cyteto.v20.gui.gui5.Gui5Ref, java.lang.String, com.cyteto.v20.locale.LocalizeableObject, com.cyteto.v20.gui.gui5.Gui5Application)
	 */
	@Override
	protected Gui5EnabledView createView( Gui5Ref ref, String icon, LocalizeableObject caption, Gui5Application application ) {

		if ( EmergencyFlags.useFlyerApplication && application.getBrowserInfo().getSupportsHTML5() ) {
		
			return super.createView( ref, icon, caption, application );
			
		} else {
			
			// The id is the text after "flyer?list="; for example, an instance of "flyer?list=42"
			// gives "42", which becomes the key of a Flyer Folder link.
			String id = StringUtils.after( ref.getInstance(), "flyer?list=" );
			
			try {
				
				Document document = application.load( new DocumentLink( "Flyer", "Folder", new Value( id ) ) );
		
				return new SimpleDocumentView( document );
				
			} catch ( DataNotFoundException ex ) {
				
				// A missing folder is logged and no view is returned, so callers receive null.
				application.log( ex );
				return null;
				
			}
			
		}
			
	}
	
	/**
	 * 
	 * @see com.cyteto.v20.gui.gui5.views.PluginViewAction#getCaption(com.cyteto.v20.gui.gui5.Gui5Ref, com.cyteto.v20.application.Application)
	 */
	@Override
	protected LocalizeableObject getCaption( Gui5Ref ref, Application application ) {
	
		LocalizeableObject caption = super.getCaption( ref, application );
		
		String id = StringUtils.after( ref.getInstance(), "flyer?list=" );
	
		// The folder caption replaces the default only when an id was found; otherwise the
		// superclass caption is returned as is.
		if ( id != null ) {
			
			// The caption is folder data rather than a translation key, so it is wrapped with
			// Loc.untranslated.
			caption = Loc.untranslated( application.getCaption(  new DocumentLink( "Flyer", "Folder", new Value( id ) )   ) ); 
			
		}
		
		return caption;
		
	}

}
