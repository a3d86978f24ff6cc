/*
 * Creates a new chart document in the template's datastore and type, sets its ChartAction field to
 * the action name and shows it, so the new chart starts under the same action that ChartAction
 * queries for.
 */
package com.cyteto.v20.area2;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Loc;

public class CreateChartAction extends Action {

    private static final String ICON = "chart";
    private DocumentTemplate chartTemplate;
    private String chartAction;

    public CreateChartAction( DocumentTemplate chartTemplate, String chartAction) {
        // Same caption and icon as ChartAction, so both actions of one chart entry read alike.
        super( null, Loc.local( "Action", chartAction), null, true, true, null, null, null, null, ICON, null, Access.ALL_RIGHTS);
        this.chartTemplate = chartTemplate;
        this.chartAction = chartAction;
    }

    @Override
    public void perform( Application application, Object context) throws Exception {
        setContext( context);
        Document chartDocument = application.create( chartTemplate.getDatastore(), chartTemplate.getType());
        // Set before show, so the opened document already carries the action.
        chartDocument.set( "ChartAction", new Value( chartAction));
        application.show( chartDocument);
    }
    
}
