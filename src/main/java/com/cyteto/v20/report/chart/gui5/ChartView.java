/*
 * Builds a client-side chart view backed by the JavaScript class bsm.view.chartjs.Chart. The
 * ref-based constructor declares Id, Type, Config and Data fields and picks the chart type from
 * the ref's instance name. For Line and Radar, it fills Config with a default config and Data with
 * ten random sample points. Before the view is shown, beforeShow reloads every field's value
 * through getValues.
 */
package com.cyteto.v20.report.chart.gui5;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewEvent;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5JavascriptView;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A chart.
 *
 */
public class ChartView extends Gui5JavascriptView {

	/**
	 * Holds only the entity name; each view's own ref combines this entity with a chart document
	 * or instance name.
	 */
	public static Gui5Ref REF = new Gui5Ref( "ChartView" );
	public static final String ICON = "chart";

	/**
	 * Sets only the type, client class and icon; unlike the ref-based constructor, it declares no
	 * fields, wires no listener and sets no data.
	 */
	public ChartView(Gui5Application application, Document chart) {

		super(
			application,
			new Gui5Ref(
				REF.getEntity(),
				chart
			)
		);

		setType("chartjs");
		setJavascriptBaseClass( "bsm.view.chartjs.Chart" );
		setIcon(ICON);
	}

	public ChartView(final Gui5Application app, Gui5Ref ref){
		super(app, ref);

		setType("chartjs");
		setJavascriptBaseClass( "bsm.view.chartjs.Chart" );
		setIcon(ICON);
		setActionListener(new ActionListenerHelper(this));


		Document d = getDocument();

		// Ties the BeforeShow event to the action string that beforeShow below answers to.
		d.setProperty( ViewEvent.BeforeShow.toString(), "actionEvent:BeforeShow" );

		d.addValue("Id", Value.STRING, true);
		d.addValue("Type", Value.STRING);
		d.addValue("Config", Value.STRING);
		d.addValue("Data", Value.STRING);

		// Parse instance id into chart type
		OverviewChartType chartType = OverviewChartType.Line;
		// valueOf throws for any name that is not an exact constant, and for null, so the catch
		// keeps the Line default; for example, instance "Pie" yields Line.
		try {
			chartType = OverviewChartType.valueOf( ref.getInstance() );
		}
		catch ( Exception ex ) {
			;
		}

		setFieldValue( "Type", new Value(chartType) );



		// Construct chart config
		if ( chartType == OverviewChartType.Line ) {
			ChartConfig config = new ChartConfig();
			setFieldValue( "Config", new Value(config.toString()) );

			// Create random sample data
			List<String> labels = new ArrayList<String>();
			int count = 10;
			for ( int i = 0; i < count; ++i ) {
				labels.add("x" + i );
			}

			List<ChartDataset> datasets = new ArrayList<ChartDataset>();
			List<Object> data = new ArrayList<Object>();
			Random rnd = new Random();
			for ( int i = 0; i < count; ++i ) {
				// nextInt(100) gives 0 to 99 for each of the ten labels x0 to x9.
				data.add( rnd.nextInt(100) );
			}
			ChartDataset ds = new ChartDataset( data );
			datasets.add( ds );

			ChartData chartData = new ChartData( labels, datasets );

			setFieldValue( "Data", new Value( chartData.toString() ) );

		}
		else if ( chartType == OverviewChartType.Radar ) {
			ChartConfig config = new ChartConfig();
			setFieldValue( "Config", new Value(config.toString()) );

			// Create random sample data
			List<String> labels = new ArrayList<String>();
			int count = 10;
			for ( int i = 0; i < count; ++i ) {
				labels.add("x" + i );
			}

			List<ChartDataset> datasets = new ArrayList<ChartDataset>();
			List<Object> data = new ArrayList<Object>();
			Random rnd = new Random();
			for ( int i = 0; i < count; ++i ) {
				data.add( rnd.nextInt(100) );
			}
			ChartDataset ds = new ChartDataset( data );
			datasets.add( ds );

			ChartData chartData = new ChartData( labels, datasets );

			setFieldValue( "Data", new Value( chartData.toString() ) );
		}

	}


	public void beforeShow( ActionEvent ae, View view ) throws Exception {
		updateView( ((Gui5Application)application) );
	}

	private void updateView( Gui5Application app ) {

		// Copies every declared field name, so one getValues call refreshes the whole document.
		List<String> fieldNames = new ArrayList<String>();
		for ( String fieldName : getFieldNames() )
			fieldNames.add( fieldName );
		try {
			getValues( app, getRef(), fieldNames, app.getCurrentTransaction() );
		} catch ( JSONException e ) {
			// A JSON failure is only logged, and the view keeps the values it already had.
			app.log("could not update chart view");
		}
	}


}
