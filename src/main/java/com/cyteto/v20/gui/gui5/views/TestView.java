/*
 * Builds a manual test form over a document loaded from a fixed link, with a non-persistent extra
 * document supplying ExtraField. Below the toolbar it lays out Description and ExtraField, each
 * with its label.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.gui5.Gui5Ref;

  /**
   * Regression Test View for manual, interactive tests of client side updates
   * and redraws.
   */

public class TestView extends Gui5StandardView {

	public static final Gui5Ref REF = new Gui5Ref( "Test" );

	public TestView(Application application) {
		super( load (application) );
		
		setRef( REF );

		Document extra = new Document( application );
		extra.addValue( "ExtraField", new Value( Value.STRING ) );
		this.setNonPersistentDocument( extra );

		Geometry g = new Geometry();
	    add( TOOLBAR, g, (String) null );
		g = g.newLine();
		{
	    	addLabel( g, "Description");
	    	g = g.next();
	    	addField( g, "Description");
	    	g = g.newLine();
		}

		{
	    	addLabel( g, "ExtraField");
	    	g = g.next();
	    	addField( g, "ExtraField");
	    	g = g.newLine();
		}

	}

	@Override
	public boolean hasTabs() {
		return false;
	}

	/**
	 * Static because it runs inside the super call; any load failure is rethrown unchecked and
	 * aborts construction.
	 */
	private static Document load(Application application) {
		try {
			return application.load( new DocumentLink( "^.|Default|Project|1|345") );
		} catch( Exception ex ) {
			throw new RuntimeException( ex );
		}
	}
	
}
