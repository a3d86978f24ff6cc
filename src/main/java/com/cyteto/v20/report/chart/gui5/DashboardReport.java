/*
 * Turns a report run into a dashboard view on GUI5, and into a "not available" message view on any
 * other application. The first file of the fileset is a BRD file of result rows. It is exposed as
 * a read-only list field through BrdGridData, using a name-to-position map of the visible report
 * columns. While building that map, each column is sorted into the X, Y, Z or Annotation
 * collections by its chart flags. Interval columns feed the Periodic and Periods collections, and
 * the report's chart types and animation flag are copied into the view document. The column types
 * come from the values of the first row, so a report without rows yields a "No data found" message
 * instead.
 */
package com.cyteto.v20.report.chart.gui5;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.json.BrdGridData;
import com.cyteto.v20.gui.gui5.json.RowData;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.definition.IntervalColumn;
import com.cyteto.v20.report.list.ListReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.LifetimeUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DashboardReport extends ListReport {

    private static final long serialVersionUID = 1L;
    /**
     * HTML handed to the view as its print include; it stays null unless setPrintView runs before
     * createView.
     */
    private String printView;

    /**
     * Constructor.
     */
    public DashboardReport (Application application, DocumentList data,
        ReportDefinition definition, String urlBase) throws ParseException {

        super (application, data, definition, urlBase);

        setOutputFormat (OutputFormat.DASHBOARD);
    }

    @Override
    public ReportResult createView (Fileset files) {
        if (application instanceof Gui5Application) {
            try {
                // The single list field holding the report rows; the same name keys the field
                // component and its grid data.
                String fieldName = "Entries";

                Gui5Application gui5Application = (Gui5Application) application;

                /*
                 * What we gonna create here is a list field that lists the
                 * report data stored in a BRD file (the data types of the
                 * columns are taken from the values of the first row).
                 *
                 * We make use of existing classes:
                 *
                 * - DashboardView is a view with a single list field
                 *
                 * - BrdGridData is a list data provider that reads the values
                 *   from a BRD file
                 */

                /*
                 * View
                 */
                DashboardView view = new DashboardView( gui5Application,
                    definition.getName(), definition.getTitle( application ) );
                String title = definition.getTitle (application);
                view.setCaption (Loc.name ("Report").append(title));
                view.setIcon ("report");
                addActionListener (view);

                Document document = view.getDocument ();
                // A read-only collection restricted to the report's document type, with all
                // editing, search and report buttons hidden.
                document.addValue (fieldName, Value.COLLECTION);
                document.setProperty (fieldName, FieldProperty.Caption, title);
                document.setProperty (fieldName, FieldProperty.ForceReadOnlyList,
                    new Value (true));
                document.setProperty (fieldName,
                    FieldProperty.AllowedDocumentType, definition.getDocumentType ());
                document.setProperty (fieldName, "ShowNew", false);
                document.setProperty (fieldName, "ShowCut", false);
                document.setProperty (fieldName, "ShowRemove", false);
                document.setProperty (fieldName, "ShowInvert", false);
                document.setProperty (fieldName, "ShowFind", false);
                document.setProperty (fieldName, "ShowPaste", false);
                document.setProperty (fieldName, "ShowReport", false);

                // Chart settings and string collections that the client reads; they are filled
                // further down from the report definition.
                document.addValue("Chart1Type", Value.STRING);
                document.addValue("Chart2Type", Value.STRING);
                document.addValue("ChartAnimation", Value.BOOLEAN);

                document.addValue("Periodic", Value.COLLECTION);

                document.setProperty("Periodic", "DefaultType", "STRING");
                document.addValue("Periods", Value.COLLECTION);
                document.setProperty("Periods", "DefaultType", "STRING");
                document.addValue("X", Value.COLLECTION);
                document.setProperty("X", "DefaultType", "STRING");
                document.addValue("Y", Value.COLLECTION);
                document.setProperty("Y", "DefaultType", "STRING");
                document.addValue("Z", Value.COLLECTION);
                document.setProperty("Z", "DefaultType", "STRING");
                document.addValue("Annotation", Value.COLLECTION);
                document.setProperty("Annotation", "DefaultType", "STRING");


                /*
                 * Data
                 */
                File brdFile = files.get (0);


                /*
                 * Data provider
                 */
                Map<String,Integer> indexes = new HashMap<String,Integer> ();
                Map<String,ValueType> types = new HashMap<String, ValueType> ();
                ValueList lX = document.collectionValue("X");
                ValueList lY = document.collectionValue("Y");
                ValueList lZ = document.collectionValue("Z");
                ValueList lAnnotation = document.collectionValue("Annotation");

                ValueList lPeriodic = document.collectionValue("Periodic");
                ValueList lPeriods = document.collectionValue("Periods");

                // Set periodic fields and period captions
                if ( definition.hasFigures() ) {

                    // A HashSet keeps each interval field once, in no fixed order; the TreeSet
                    // keeps each sub caption once, sorted.
                    Set<String> periodicFields = new HashSet<String>();
                    Set<String> periodFields = new TreeSet<String>();
                    for ( ReportColumn cd : definition ) {
                        if ( cd instanceof IntervalColumn ) {
                            periodicFields.add( cd.getFieldName() );
                            periodFields.add( cd.getSubCaption() );
                        }
                    }

                    for ( String f : periodicFields ) {
                        // For example, "Amount *" becomes "Amount" before it is added.
                        if ( f.endsWith( " *"))  // strip the trailing " *" marker
                            f = f.substring( 0, f.length() - 2 );
                        lPeriodic.add( f );
                    }

                    for ( String period: periodFields ) {
                        lPeriods.add( period );
                    }
                }


                List<String> columnNames = getColumnNames( definition );

                // Column name maps to its position among the visible columns, which assumes
                // getColumnNames follows the same order; a duplicate name keeps the last index.
                int definitionIndex = -1;
                for ( int columnIndex = 0; columnIndex < columnNames.size(); columnIndex++ ) {
                    String columnName = columnNames.get( columnIndex );
                    indexes.put (columnName, columnIndex );

                    // Add to charts if flags are set
                    do {
                        definitionIndex++;
                    }
                    while ( !definition.get( definitionIndex ).isVisible() );
                    ReportColumn col = definition.get(definitionIndex);
                    // The first flag that is set decides, so a column flagged for both X and Y is
                    // listed only under X.
                    if ( col.getChartIndex() != -1 ) {   // We have X
                        lX.add( columnName );
                    }
                    else if ( col.getChartData() != -1 ) {   // We have Y
                        lY.add( columnName );
                    }
                    else if ( col.getChartZData() != -1 ) {   // We have Z
                        lZ.add( columnName );
                    }
                    else if ( col.getChartAnnotation() != -1 ) {   // We have Annotation
                        lAnnotation.add( columnName );
                    }
                }

                // The grid reads each BRD row by column name through the positions in indexes.
                BrdGridData gridData = new BrdGridData (brdFile, indexes);


                // Set chart config data
                document.setValue("Chart1Type", definition.getChart1Type());
                document.setValue("Chart2Type", definition.getChart2Type());
                document.setValue("ChartAnimation", definition.getChartAnimation());

                // Only if we have data initialize columns
                if ( gridData.iterator().hasNext() ) {
                    RowData row = gridData.iterator().next();
                    row.getRowValue();
                    for (String column : indexes.keySet()) {
                        Value val = row.getValue (column);
                        // Converts the legacy value type into the ValueType that
                        // createColumnConfig expects.
                        types.put (column, ValueType.forLegacy (val.getType()));
                    }

                    /*
                     * Column config
                     */
                    ColumnConfig columnConfig = createColumnConfig (types);

                    /*
                     * Field
                     */
                    Geometry geometry = new Geometry ();
                    // A default geometry places the list field; the column config built above then
                    // sets its columns.
                    FieldComponent field = view.addField (geometry, fieldName);
                    field.setColumnConfig (columnConfig);

                    view.setGridData (fieldName, gridData);

                    /*
                     * Lifetime
                     */
                    LifetimeUtils.setLifetime (files, view);

                    // Create the list config
                    ListConfig listConfig = new ListConfig ();
                    // Rows cannot be opened: clicks are off, and the open action is the no-op
                    // event.
                    listConfig.setRowsClickable (false);
                    listConfig.setOpenAction("actionEvent:NoAction");

                    field.setListConfig (listConfig);

                    // Put into buffer
                    gui5Application.getCommitBuffer ().remove (view.getRef ());
                    gui5Application.getCommitBuffer ().put (view);

                    // Prepare for printing
                    view.addHtmlInclude("printView", printView);

                    return new ReportResult (view);
                }
                else {
                    // With no rows there are no types for the columns, so a message view is
                    // returned in place of the dashboard.
                    return new ReportResult (application.createMessageView (Loc.system ("No data found")));
                }
            }
            catch (Exception e) {
                // Any failure while building, such as a missing BRD file, becomes an error result
                // carrying the exception message.
                return new ReportResult (application, e, e.getMessage ());
            }
        }

        // Reached only when the application is not a Gui5Application.
        View view = application.createMessageView (Phrase
            .notAvailable ("Format: DASHBOARD")
            .append ("-> GUI5"));

        return new ReportResult (view);
    }

    /**
     * Must be called before createView for the include to reach the view.
     */
    public void setPrintView(String printView){
        this.printView = printView;
    }

}
