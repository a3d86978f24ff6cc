/*
 * Hosts a Dashboard inside a portal page. A Config link field, limited by its IDQL query property
 * to dashboard documents, names the dashboard to show. reloadPortlet resolves that link into a
 * result view: the dashboard, an empty view, or a message. updateView then re-installs the setup
 * layout from the rav file and places the result view in a sub-view slot. The chosen link is kept
 * as the portlet's extra config string and saved to the portal config when reload is triggered.
 */
package com.cyteto.v20.report.charting;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.gui.portal.ViewBasedPortlet;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class DashboardPortlet extends ViewBasedPortlet
{


	private static final String RAV_FILE = "DashboardPortlet.rav";
	
	
	private View resultView;
	
	
	public DashboardPortlet( Application application, UserPreferences userPref, PortalView portalView, PortletConfig portletConfig )
	{
		
		super( application, portalView, portletConfig );
		
		
		setActionListener( new ActionListenerHelper( this ) );
		
		Document document = getDocument();		
		// The initial link is parsed from the stored extra config; the field must exist before its
		// properties are set on the following lines.
		document.addValue( "Config", new Value( getConfig( userPref ) ), false );
		document.setProperty( "Config", "Query", "idql: Reports.Dashboard:" );
		document.setProperty( "Config", "ShowGoto", false );
		document.setProperty( "Config", "ShowPaste", false );
		document.setProperty( "Config", "ShowRemove", false );
		document.setProperty( "Config", "ShowFind", false );	
		document.setProperty( "Config", "AutoTranslate", true );
		document.setProperty( "Config", "OnConfirm", "actionEvent:Reload" );

		// The first build does not save, since the config was only just read from the portlet
		// configuration.
		reloadPortlet( false );
	}

	
	/**
	 * Unlike the constructor and reloadPortlet(), this path saves the current Config link before
	 * rebuilding.
	 */
	public void reload( ActionEvent e, View view )
	{
		reloadPortlet( true );
	}


	private void updateView()
	{
		clear();
		
		RapidView setupView = null;
		
		Set<String> tags = new HashSet<String>();

		// The Customize tag selects the editable setup variant when the user is customising or no
		// dashboard is chosen yet.
		if ( getCustomize() || J.isEmpty( document.stringValue("Config") ) )
		{
			tags.add( "Customize" );
		}
		
		try {
			setupView = new RapidView( application, DashboardPortlet.class, RAV_FILE, tags );
		} catch ( IOException ex ) {
			// Rethrown unchecked because updateView also runs from getView, which declares no
			// checked exceptions.
			throw new RuntimeException( ex );
		}
		
		setupView.install( this );
		

		
		// The instance index makes the slot name distinct for each portlet instance, for example
		// two dashboards get different ContentView names.
		String uniqueName = getClass().getSimpleName() + "_" + getInstanceIndex();

		
		// Reuses a content slot already provided by the setup view, otherwise adds a sub view that
		// fits its area.
		ViewComponent vc = get( "ContentView_" + uniqueName, "CONTENT" );
		
		if ( vc == null )
		{
			// sub view component
			vc = add( SUB_VIEW, "ContentView_" + uniqueName, new Geometry( 1, 1, 0, 0 ), "CONTENT" );
			( (SubViewComponent)vc ).setFit( true );
		}
				
		
		( (ParentComponent)vc ).setSubView( resultView );
		
		redisplay();
	}
	
	
	private Value getConfig( UserPreferences userPref )
	{
		String extraConfig = portletConfig.getExtraConfig();
		// getLink returns null for a malformed string, and that null is wrapped as it is.
		if ( extraConfig != null ) return new Value( getLink( extraConfig ) );
		// empty link value
		return new Value( Value.DOCUMENT_LINK );
	}
	
	
	private DocumentLink getLink( String configString )
	{
	
		try
		{
			return new DocumentLink( configString );
		} catch ( MalformedDocumentLinkException ex ) {
			return null;
		}
		
	}	
	
	
	private void setConfig( String config )
	{
		portletConfig.setExtraConfig( config );
		portalView.getPortalConfig().save();
	}	
	

	@Override
	public View getView()
	{
		// The layout is rebuilt on every request, so the setup view and the result view are
		// re-installed each time.
		updateView();		
		return super.getView();
	}
	
	
	@Override
	public void reloadPortlet()
	{
		reloadPortlet( false );
	}
	
	
	public void reloadPortlet( boolean save )
	{ 		
		
		DocumentLink config = getDocument().documentLinkValue( "Config" );
		
		// An empty link saves null, clearing the stored config.
		if ( save ) setConfig( config == null ? null : config.toString() );
		
		if ( config == null )
		{
			resultView = application.getViewManager().createView( new Gui5Ref("EmptyView") );
		} else {
			try
			{
				// Access control is switched on before loading, so a document the user may not
				// read ends in the AccessDenied message below.
				config.setAccessControl( true );
				Document doc = application.getDocument( config );
				
				if ( doc == null )
				{
					resultView = application.getViewManager().createView( new Gui5Ref("EmptyView") );
				} else {					
					resultView = new Dashboard( doc );					
					((Dashboard)resultView).preparePortlet();
					
				}
				
			} catch ( DataNotFoundException ex ) {
				resultView = application.createMessageView( 
					new LocalizedString( "Error", "Document not found in datastore" ).toString( application ) + ": " + application.getCaption( config ) );
			} catch ( AccessException ex ) {
				resultView = application.createMessageView( 
					new LocalizedString( "Application", "AccessDenied" ).toString( application ) + ": " + application.getCaption( config ) );
			} catch ( Error err ) {
				// Errors become a message view without being logged, while other exceptions are
				// logged first.
				resultView = application.createMessageView( err, "" );
			} catch ( Exception ex ) {
				application.log( ex );
				resultView = application.createMessageView( ex, "" );
			}
		}
		
		updateView();
	}

	

	
	@Override
	public String getTitle()
	{
	
		DocumentLink config = getDocument().documentLinkValue( "Config" );
		
		if ( config == null ) {
			// Without a chosen dashboard, the generic Dashboard caption serves as the title.
			return application.getCaption( "Document", "Dashboard" );
		} else {			
			return application.getCaption( config );
		}
		
	}
	

	@Override
	public String getExtraConfig()
	{
		// The link's string form is what setConfig stores and what getConfig parses back on the
		// next construction.
		return getDocument().stringValue( "Config" );
	}


}
