/*
 * Drilling dimension node that lets the user pick a time interval and then breaks the area's
 * drilling down into time periods. Its parameter view comes from TimePeriods.rav plus an Interval
 * string field. The Calculate action names calculateTimePeriods as its callback. That method
 * switches the drilling to the time-period dimension, applies the chosen interval and refreshes an
 * open browse list of the area.
 */
package com.cyteto.v20.controlling.drill.gui;

import com.cyteto.v20.action.impl.SimpleCallbackAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.controlling.ControllingAcl;
import com.cyteto.v20.controlling.ControllingArea;
import com.cyteto.v20.controlling.drill.Drilling;
import com.cyteto.v20.controlling.drill.impl.TimePeriodDimension;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.browse.BrowseUtils;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import java.io.IOException;

/**
 * Drilling dimension over time periods of a chosen time interval
 */
public class TimePeriodsNode extends AbstractDrillDimensionNode {
	
	private static final String RAV_FILE = "TimePeriods.rav";
	
	private ActionListenerHelper actionListener = new ActionListenerHelper( this );
	
	
	public TimePeriodsNode(
			final Application application,
			final AreaNode parent ) {
		
		super( application, parent,
				"timeperiods",
				"calendar_today",
				new LocalizedString( "Controlling", "Time periods" ),
				ControllingAcl.TIME_PERIODS,
				TimePeriodDimension.TIME_PERIOD );
		
		// The action names calculateTimePeriods as its callback, so that method's name must stay
		// the same; it is guarded by CALCULATE_TIME_PERIODS.
		final ActionBuildNode calculatePeriods = new ActionBuildNode(
				subKey( "calculateperiods" ),
				new SimpleCallbackAction(
						ControllingAcl.CALCULATE_TIME_PERIODS.getName(),
						"calculator",
						new LocalizedString( "Controlling", "Calculate" ),
						ControllingAcl.CALCULATE_TIME_PERIODS,
						callbackForwarder,
						"calculateTimePeriods" ) );
		add( calculatePeriods );
		
	}



	@Override
	public View createParamView() {
		
		// Created only on the first call; later calls return the same view, which keeps the user's
		// last choice.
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
			
			final Document paramDoc = paramView.getDocument( true );
			// Interval starts as an empty string value, its Collection property is set to
			// TimeInterval, and calculateTimePeriods reads it back by the same field name.
			paramDoc.addValue( "Interval", new Value( Value.STRING ), false );
			paramDoc.setProperty( "Interval",
					"Collection", new Value( "TimeInterval" ) );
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
	
	
	/**
	 * Reads paramView's document, so createParamView must already have run.
	 */
	public void calculateTimePeriods() {

		final Document document = paramView.getDocument();
		final ControllingArea area = (ControllingArea) getArea();
		final Drilling drilling = area.getDrilling();
		// The dimension is set before the interval is parsed, so the next list shows time periods
		// even when the interval name turns out to be unknown.
		drilling.setCurrentDimension( TimePeriodDimension.TIME_PERIOD );
		
		try {
			// forName maps the stored string to a TimeInterval; an unrecognised name throws
			// ClassNotFoundException, and the drilling then keeps its previous interval, which is
			// monthly by default for a StandardDrilling.
			drilling.setTimeInterval(
					TimeInterval.forName( document.stringValue( "Interval" ) ) );
		}
		catch ( ClassNotFoundException ex ) {
			// unknown interval name: keep the current interval
		}

		final AreaBrowseView areaBrowseView =
				BrowseUtils.findAreaBrowseView( (ServletApplication) application, area.getKey() );
		if ( areaBrowseView != null ) DrillNode.updateList( areaBrowseView );
		
	}
	
	
}
