/*
 * Opens the results for one chart action. The caption comes from the localized action name.
 * perform runs a query over documents of the chart template's type whose ChartAction field equals
 * that action name, then shows the result.
 */
package com.cyteto.v20.area2;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Loc;

public class ChartAction extends Action {

    private static final String ICON = "chart";
    private DocumentTemplate chartTemplate;
    private String chartAction;
    
    public ChartAction( DocumentTemplate chartTemplate, String chartAction) {
        // Caption is Loc.local("Action", chartAction), the icon is "chart", and Access.ALL_RIGHTS
        // is passed to Action.
        super( null, Loc.local( "Action", chartAction), null, true, true, null, null, null, null, ICON, null, Access.ALL_RIGHTS);
        this.chartTemplate = chartTemplate;
        this.chartAction = chartAction;
    }

    @Override
    public void perform( Application application, Object context) throws Exception {
        setContext( context);
        // Type and datastore both come from the template, so the query runs against the store the
        // template belongs to.
        Query query = Query.create( chartTemplate.getType());
        query.setDatastore( chartTemplate.getDatastore());
        query.add( Query.exp( "ChartAction", Comparator.Type.Equal, new Value( chartAction)));
        // The result is named with the caption localized for this application.
        query.setName( getCaption().toString( application));
        application.show( QueryManager.perform( application, query));
    }
    
}
