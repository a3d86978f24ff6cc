/*
 * Defines the dashboard view that DashboardReport fills with its list field and chart settings,
 * rendered by the client class bsm.view.chartjs.Dashboard. Its ref combines the DashboardView
 * entity with the report name.
 */
package com.cyteto.v20.report.chart.gui5;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5JavascriptView;

public class DashboardView extends Gui5JavascriptView {

    public static Gui5Ref REF = new Gui5Ref( "DashboardView" );
    public static final String ICON = "chart";

    /**
     * Constructor.
     */
    public DashboardView ( Gui5Application application, String reportName, String viewCaption ) {

        // The viewCaption argument is not used here; the caller sets the caption itself.
        super (
            application,
            new Gui5Ref(
                REF.getEntity(),
                reportName
            )
        );

        setType("dashboardjs");
        setJavascriptBaseClass( "bsm.view.chartjs.Dashboard" );
        setIcon(ICON);

    }


    /**
     * Hands a piece of HTML to the client class under the given name, e.g. a print view.
     */
    public void addHtmlInclude ( String name, String html ) {
        setJavascriptProperty( name, new Value( html ) );
    }
}
