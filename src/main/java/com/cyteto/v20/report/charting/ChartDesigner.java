/*
 * Provides a Javascript-backed chart editing view. The document constructor builds a layout,
 * installs it over the document, registers the view, then sets the client type, script class and
 * icon. Reopening and the default view creator both go through that constructor, so a subclass
 * that sets layoutName in beforeCreatingLayout affects every path.
 */
package com.cyteto.v20.report.charting;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.gui5.views.Gui5JavascriptView;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.util.ActionListenerHelper;

public class ChartDesigner extends Gui5JavascriptView implements DefaultViewCreator {

	

	
	
	protected String layoutName = null; // null = default; may be overwritten by subclasses
	
	public ChartDesigner() {
		// The no-argument form does no layout installation and no type or script setup; only the
		// document constructor performs them.
		super( new Document( (Application)null ) );
	}
	
	public ChartDesigner( Document document ) {
		
		super( document );
		
		// Runs before layoutName is read, so an override can assign it here to select a named
		// layout instead of the default one.
		beforeCreatingLayout();
		
		Layout layout = layoutName == null ? LayoutUtils.getDefaultLayout( this ) : LayoutUtils.getLayout( this, layoutName );
			
		ViewFactory.install( layout, getDocument(), this, true );
			
		OpenViews.beforeViewCreation( this );
		
		setType( "cd" );
		setJavascriptBaseClass( "bsm.chart.Designer" );
		setIcon( "projectplanning" );
		
		setActionListener( new ActionListenerHelper( this ) );
	}
	
	
	/**
	 * Called if this view is reopened from persistent store.
	 */
	@Override
	protected ChartDesigner createNewInstanceForReopen()
	{
		return new ChartDesigner( getDocument() );
	}	
	

	@Override
	public View createView(final Application application, final Document document) {
				
		return new ChartDesigner( document ); 
	}	
	
	protected void beforeCreatingLayout() {		
	}	


	
	

}
