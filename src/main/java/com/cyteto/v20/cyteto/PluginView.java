/*
 * Shows one plugin as a row of buttons (remove, move left, right, up, down) above the view of the
 * document its Content field links to. Removing deletes the plugin, unlinks it from its Cyteto
 * document and lets the parent CytetoView drop the component and rebuild. Moving saves a new
 * Position, swaps with any plugin of the same tab already at that spot, then has the parent
 * rebuild. The parent reference is the only state shared with CytetoView.
 */
package com.cyteto.v20.cyteto;

import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;

public class PluginView extends View {
	
	
	private CytetoView parent;
	
	
	public PluginView( Document plugin, CytetoView parent ) {
		
		super( plugin );
		
		this.parent = parent;
		
		setActionListener( new ActionListenerHelper( this ) );
		
		installDemo( plugin );
		
	}
	
	
	/**
	 * Any exception while loading the content or building the layout is dropped, so a broken
	 * content link leaves only what was built before the failure.
	 */
	private void installDemo( Document plugin ) {

		try {
			
			DocumentLink link = plugin.documentLinkValue( "Content" );
			Document document = application.getDocument( link );
			
			View view = null;
			view = application.createDocumentView( document );

			// Buttons (Geometries)
			Geometry tableGeo = new Geometry();
			addTable( "ButtonTable", tableGeo );
			tableGeo = tableGeo.newLine();
			
			// View
			addTable( "ViewTable", tableGeo );
			tableGeo = tableGeo.newLine();

			Geometry buttonGeo = new Geometry();

			addButton( buttonGeo, "RemovePlugin", null, "RemovePlugin", "actionEvent:RemovePlugin", "ButtonTable" );
			buttonGeo = buttonGeo.next();
			
			addButton( buttonGeo, "MoveLeft", null, "MoveLeft", "actionEvent:Move_Left", "ButtonTable" );
			buttonGeo = buttonGeo.next();

			addButton( buttonGeo, "MoveRight", null, "MoveRight", "actionEvent:Move_Right", "ButtonTable" );
			buttonGeo = buttonGeo.next();

			addButton( buttonGeo, "MoveUp", null, "MoveUp", "actionEvent:Move_Up", "ButtonTable" );
			buttonGeo = buttonGeo.next();

			addButton( buttonGeo, "MoveDown", null, "MoveDown", "actionEvent:Move_Down", "ButtonTable" );
			buttonGeo = buttonGeo.next();


			// Sub View
			Geometry viewGeo = new Geometry();
			addSubView( viewGeo, view, "ViewTable", null );
		
		} catch (Exception ignoreRequired) {}
		
	}
	
	
	public void removePlugin( ActionEvent event, View view ) throws Exception {
		
		Document plugin = view.getDocument();
		// The plugin is deleted first and then unlinked from its Cyteto document before the
		// parent view is rebuilt.
		plugin.delete( ArchiveManagerContainer.DEFAULT );

		Document cyteto = application.load( plugin.documentLinkValue( "Cyteto" ) );
		cyteto.collectionValue( "Plugins" ).remove( new Value( plugin ) );
		cyteto.save( false );

		parent.removePlugin( plugin );
	}


	/**
	 * Up and Left stop at 0; Down and Right have no upper bound. A new Geometry object is made
	 * only when the position changes, so the identity test below decides whether to save: Up at y
	 * 0 saves nothing.
	 */
	public void move( ActionEvent event, View view, String direction ) throws Exception {
		Document plugin = view.getDocument();
		Geometry oldGeo = new Geometry( plugin.stringValue( "Position" ) );
		Geometry geo = oldGeo;
		if ( direction.equals( "Up" ) ) {
			if ( geo.getY() > 0 ) {
				geo = new Geometry( geo.getW(), geo.getH(), geo.getX(), geo.getY() - 1 );
			}
		}
		else if ( direction.equals( "Down" ) ) {
			geo = new Geometry( geo.getW(), geo.getH(), geo.getX(), geo.getY() + 1 );
		}
		if ( direction.equals( "Left" ) ) {
			if ( geo.getX() > 0 ) {
				geo = new Geometry( geo.getW(), geo.getH(), geo.getX() - 1, geo.getY() );
			}
		}
		else if ( direction.equals( "Right" ) ) {
			geo = new Geometry( geo.getW(), geo.getH(), geo.getX() + 1, geo.getY() );
		}
		if ( oldGeo != geo ) {
			// Move plugin with new geometry
			plugin.setValue( "Position", geo.toString() );
			plugin.save( false );
			// Move an alternative plugin to the old position
			Document cyteto = application.load( plugin.documentLinkValue( "Cyteto" ) );
			CollectionDocument plugins = CytetoView.getTabPlugins( cyteto.collectionValue( "Plugins" ), application ).get( plugin.stringValue( "Tab" ) );
			for ( Document tabPlugin : plugins ) {
				// Swap: another plugin of the same tab at the target takes the old position.
				// Moving x 2, y 0 Right to x 3 sends a plugin sitting at x 3 back to x 2.
				if ( !tabPlugin.stringValue( "Id" ).equals( plugin.stringValue( "Id" ) ) && tabPlugin.stringValue( "Position" ).equals( geo.toString() ) ) {
					tabPlugin.set( "Position", oldGeo.toString() );
					tabPlugin.save( false );
				}
			}
			parent.move( plugin );
		}
	}

}
