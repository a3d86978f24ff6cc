/*
 * Timeline action for the chart view: gives its reference, icon and caption, and builds a
 * ChartView from either a loaded report document or the bare reference.
 */
package com.cyteto.v20.report.chart.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

public class ChartViewAction implements TimelineViewAction {


	@Override
	public Gui5Ref getName( ) {
		return ChartView.REF;
	}

	
	@Override
	public String getIcon( ActionString actionString ) {
		return ChartView.ICON;
	}

	
	@Override
	public LocalizeableObject getCaption( Application application, ActionString actionString ) {
		return Loc.name( "Chart" );
	}


	/**
	 * This action is tied to no area.
	 */
	@Override
	public Area getArea( Areas areas, ActionString actionString ) {
		return null;
	}


	@Override
	public Gui5EnabledView createView( Gui5Application application, Gui5Ref ref ) {
		try {
			// A reference with an instance names a report: it is loaded through a document link
			// and the view is built on that document.
			if( ref.getInstance( ) != null ) {
				Document report = application.load( new DocumentLink( ref.getInstance( ) ) );
				return new ChartView( application, report );
			} else {
				return new ChartView( application, ref );
			}
		} catch( Exception ex ) {
			return new ChartView( application, ref );
		} 
	}
	
	
}
