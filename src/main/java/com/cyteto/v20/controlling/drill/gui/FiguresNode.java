/*
 * Lets the user edit the list of figure requests that a controlling area's drilling computes. The
 * parameter view is built once from Figures.rav and seeded with the current requests in their
 * formatted string form. The Calculate action child names calculateFigures as its callback. That
 * method replaces the drilling's figures with the parsed strings from the view and then refreshes
 * the area's open browse list. The view and the drilling are shared between these two steps, so
 * getParamView must have run before calculateFigures.
 */
package com.cyteto.v20.controlling.drill.gui;

import com.cyteto.v20.action.impl.CallbackForwarder;
import com.cyteto.v20.action.impl.SimpleCallbackAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.area.impl.AreaSubNode;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.controlling.ControllingAcl;
import com.cyteto.v20.controlling.ControllingArea;
import com.cyteto.v20.controlling.drill.Drilling;
import com.cyteto.v20.controlling.drill.FigureRequest;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.FigureIdManager;
import com.cyteto.v20.figures.exceptions.InvalidIdException;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.browse.BrowseUtils;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import java.io.IOException;
import java.util.Iterator;

/**
 * View for choosing figure requests to be used in other views
 */
public class FiguresNode extends AreaSubNode {

	/**
	 * Value given to the Collection property of the Figures field in getParamView.
	 */
	public static final String FIGURE_REQUEST_COLLECTION = "FigureRequests";
	
	private static final String RAV_FILE = "Figures.rav";
	
	/**
	 * Built lazily by getParamView and reused after that; calculateFigures reads its document, so
	 * the field is null until the view has been requested.
	 */
	private View paramView;

	private Application application;
	
	/**
	 * Handed to the Calculate action, which names calculateFigures as its callback, so that
	 * method's name and this string must stay the same.
	 */
	private CallbackForwarder callbackForwarder = new CallbackForwarder( this );
	
	private ActionListenerHelper actionListener = new ActionListenerHelper( this );
	
	
	public FiguresNode(
			final Application application,
			final AreaNode parent ) {
		
		super( parent,
				new SimpleBuildKey( parent.getKey(), "figures" ),
				"chart", 
				new LocalizedString( "Controlling", "Figures" ),
				ControllingAcl.FIGURES );
		
		this.application = application;
		

		// The action child is guarded by the CALCULATE_FIGURES permission, apart from the FIGURES
		// permission passed for this node itself.
		final ActionBuildNode calculateFigures = new ActionBuildNode(
				subKey( "calculatefigures" ),
				new SimpleCallbackAction(
						ControllingAcl.CALCULATE_FIGURES.getName(),
						"calculator",
						new LocalizedString( "Controlling", "Calculate" ),
						ControllingAcl.CALCULATE_FIGURES,
						callbackForwarder,
						"calculateFigures" ) );
		add( calculateFigures );

	}
	
	
	@Override
	public View getParamView() {

		// The view is created and filled only on the first call; later calls return the same view
		// and keep whatever the user has entered.
		if ( paramView == null ) {
			
			paramView = new View( application );
			
			try {
				RapidView rapidView = new RapidView( application, this, RAV_FILE );
				rapidView.install( paramView );
			}
			catch ( IOException ex ) {
				application.log( ex );
				throw new RuntimeException(
						"Cannot load view definition file '"
						+ RAV_FILE + "'" );
			}

			// The area is cast to ControllingArea, so this node must sit below such an area.
			final ControllingArea area = (ControllingArea) getArea();
			final Drilling drilling = area.getDrilling();
			
			// Each request is stored as its format() string; calculateFigures turns these strings
			// back into requests with FigureIdManager.parseRequest, so the two forms must
			// round-trip.
			ValueList requests = new ValueList();
			Iterator i = drilling.getFigures().iterator();
			while ( i.hasNext() ) {
				final FigureRequest request = (FigureRequest) i.next();
				requests.add( new Value( request.format() ) );
			}
			
			final Document paramDoc = paramView.getDocument( true );
			// The field starts out holding the figures already in the drilling.
			paramDoc.addValue( "Figures", new Value( requests ), false );
			paramDoc.setProperty( "Figures", "Collection", FIGURE_REQUEST_COLLECTION );
			paramDoc.setProperty( "Figures", "CaptionsCategory", "Value.ChartPeriod" );			
			paramView.setActionListener( actionListener );
			
			
		}
		
		return paramView;

	}
	

	@Override
	protected void beforeAction() {
	}


	@Override
	protected void beforeChildAction() {
	}
	
	
	public void calculateFigures() {

		final Document document = paramView.getDocument();
		final ControllingArea area = (ControllingArea) getArea();
		final Drilling drilling = area.getDrilling();

		// Figures are cleared before parsing, so the drilling ends up holding only the requests
		// that parse; an empty field leaves it with none.
		drilling.removeAllFigures();
		
		final ValueList collection = document.collectionValue( "Figures" );
		final FigureIdManager figureIdManager = 
				application.getComponentOfType( FigureIdManager.class );
		Iterator<Value> i = collection.iterator();

		while ( i.hasNext() ) {

			final String requestName = i.next().stringValue();
			
			try {
				
				// addFigure drops any equal request already present, so a string listed twice
				// yields one figure, placed at its later position.
				final FigureRequest request =
						figureIdManager.parseRequest( requestName );

				drilling.addFigure( request );

			}
			catch ( InvalidIdException ex ) {
					// A request that fails to parse is reported in the view and skipped, and the
					// remaining strings are still processed.
					paramView.show( ex );
			}
			
		}


		// The cast requires the application to be a ServletApplication.
		final AreaBrowseView areaBrowseView =
				BrowseUtils.findAreaBrowseView( (ServletApplication) application, area.getKey() );
		// As in the time periods node, the list is refreshed only when a browse view is open.
		if ( areaBrowseView != null ) DrillNode.updateList( areaBrowseView );

		
	}
	
	
}
