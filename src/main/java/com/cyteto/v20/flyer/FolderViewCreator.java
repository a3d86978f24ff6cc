/*
 * Chooses the view for a folder document. In gui5 mode, it asks for the flyer application view
 * when the emergency flag is set and the browser supports HTML5, and falls back to a
 * SimpleDocumentView if that yields nothing or fails. Otherwise, it wraps the document in a Folder
 * of the Flyer module's getFlyerOne(). It then reuses the current FolderView if one is shown, or
 * builds a new one. create(app, Folder) in gui5 mode goes back through the document overload.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.SimpleDocumentView;

public class FolderViewCreator implements DefaultViewCreator {


	@Override
	public View createView( Application app, Document doc ) {

		return FolderViewCreator.create( app, doc );
		
	}
	
	
	public static View create( Application app, Document doc ) {
		
		if ( app.gui5() ) {
			
			Gui5Application f = (Gui5Application) app;
			View output = null;

			if ( EmergencyFlags.useFlyerApplication && f.getBrowserInfo().getSupportsHTML5() ) {

				try {

					// The view reference carries the document's Id in "flyer?list=" form. Any
					// failure is logged, and output stays null for the fallback.
					output = (View) f.getView( new Gui5Ref( "app", "flyer?list=" + doc.stringValue( "Id" ) ), true );

				} catch( Exception e ) {

					app.log( e );

				}

			}

			if ( output == null ) {
			
				// Fall back to a plain document view
				output = new SimpleDocumentView( doc );

			}
			
			return output;
			
		} // if Gui5

		// The module registered as "Flyer" must be a Flyer, or this cast throws.
		Flyer flyer = (Flyer) app.getModule( "Flyer" );
		return FolderViewCreator.create( app, new Folder( doc, flyer.getFlyerOne() ) );

		
	} // create

	
	public static View create( Application app, Folder f ) {
		
		return create( app, f, null );
		
	}
	

	public static View create( Application app, Folder f, FlyerListener flyerListener ) {
		
		if ( app.gui5() ) {
			
			return create( app, f.getDocument() );
			
		}
		
		View currentView = app.getCurrentView();
		
		try {
			
			// Reusing the current view keeps its existing FlyerListener; the flyerListener
			// argument is used only for a new FolderView.
			if ( currentView instanceof FolderView ) {
				
				FolderView folderView = (FolderView) currentView;
				
				folderView.setFolder( f );
			
				folderView.update();
				folderView.redisplay();
				
				return folderView;
				
			} 
			else {
				
				return new FolderView( app, f, flyerListener );
				
			}
		
		} catch ( QuotaException e ) {
			
			currentView.show( e );
			return currentView;
			
		}
			
	} // create (2)

	
} // FolderViewCreator
