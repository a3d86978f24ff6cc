/*
 * Gathers rows of values into a simple tabular report and produces or shows it in a chosen output
 * format. addColumn defines the columns on templateDocument, and the first addValue or report call
 * locks them by building a DocumentBasedTemplate. Each row is filled as a "Temp" Document and
 * appended to rows by finishRow. createReport closes the last row, builds the cached
 * StandardReport definition and hands definition and rows to ReportMaker. showReport wraps the
 * result in a view with XLS and HTML buttons that regenerate the report from the same rows.
 */
package com.cyteto.v20.report.simple;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.AppFreeTranslator;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.SimpleTranslator;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.FilesetView;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimpleReport {
    /**
     * Holds the column names and types; its type is the unique name, which getReportDefinition
     * reuses as the report's name.
     */
    private Document templateDocument;
    /**
     * Stays null until the first value or report request; once set, the column set is locked and
     * addColumn throws.
     */
    private DocumentTemplate template;
    /**
     * The row being filled; null between rows, so the next addValue starts a new document.
     */
    private Document rowDocument;
    private DocumentList rows = new DocumentList();
    private StandardReport reportDefinition;
    private AppFreeTranslator translator;

    public SimpleReport ( String uniqueName, AppFreeTranslator translator ) {
        // The column-definition document is created without an application.
        templateDocument = new Document( (Application) null );
        templateDocument.setType( uniqueName );
        this.translator = translator;
    }
    
    /**
     * Creates a report with the given name. The document doesn't have to exist.
     * 
     * The localized name of the document may be translated by the app. 
     * 
     * @param uniqueName    A (globally) unique name of the document. 
     * @param app
     */
    public SimpleReport ( String uniqueName, Application app ) {
        this( uniqueName, new SimpleTranslator( app ));
    }

    public void addColumn (String name, byte type) {

        if (template != null) {
            throw new BsmRuntimeException( Loc.system(
                "Cannot add columns when report has already started.") );
        }
        templateDocument.addValue( name, type );
    }
    
    public void addValue ( String name, Object value ) {
        // Both calls are lazy, so the first value locks the columns and opens a row if none is
        // open.
        start();
        startRow();
        try {
            if (value == null) {
                // A null value is stored as an empty Value of the column's declared type, so the
                // column keeps its type even when the cell is blank.
                rowDocument.set( name, new Value( templateDocument.getType( name )) );
            }
            else {
                rowDocument.set( name, ValueUtils.fromObject( value ) );
            }
        }
        catch ( UnsupportedValueTypeException ex ) {
            // value is non-null here, because only the non-null branch calls fromObject, which is
            // what throws.
            throw new BsmRuntimeException( ex, Loc.system( "Cannot create Value from object of type " +
                value.getClass().getSimpleName() ) );
        }
    }
    
    /**
     * Works only for a single row!
     * 
     * @param values
     */
    public void addValues ( Map<String,Object> values ) {
        // Entries are matched by name, so map order does not matter; every entry lands in the same
        // row before it is closed.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            addValue( entry.getKey(), entry.getValue() );
        }
        finishRow();
    }
    
    /**
     * Add values of columns in the order in which they were added to the
     * template. Must be called for each row.
     * 
     * @param values
     */
    public void addValues ( Object ... values ) {
        for (int i = 0; i < values.length; i++) {
            // Position i maps to the i-th column added. For example, with columns (name, age),
            // addValues("x", 3) sets name="x" and age=3. Passing fewer values leaves the trailing
            // columns unset.
            addValue( templateDocument.getName( i ), values[ i ] );
        }   
        finishRow();
    }

    private void startRow () {
        if (rowDocument == null) {
            rowDocument = template.createQuietly( null, null, null );
            // Rows use the same "Temp" datastore as the template built in start().
            rowDocument.setDatastore( "Temp" );
        }
    }

    private void start () {

        if (template == null) {
            // The template is built from the column document as it stands now; columns added later
            // could not reach it, which is why addColumn refuses once this is set.
            template = new DocumentBasedTemplate( templateDocument, "Temp", false );
        }
    }

    public void finishRow () {
        // Appends the current row document and clears it, so values added afterwards go into a new
        // row.
        rows.add( rowDocument );
        rowDocument = null;
    }
    
    private void finish() {
        
        // Create template. This locks it.
        start();
        // Picks up a row that was filled but never explicitly finished, so the last row is not
        // lost.
        if (rowDocument != null) {
            finishRow();
        }
    }

    public ReportResult createReport ( Application app, OutputFormat format ) 
    throws ApplicationException, ParseException, IOException {

        // Ensures the template exists and the last open row is included. A second createReport
        // call adds nothing further, because rowDocument is already null.
        finish();

        return ReportMaker.createReportResult(
            app, getReportDefinition(), rows, format, null );
    }
    
    public ReportDefinition getReportDefinition () {
        
        // Built once and cached; later column changes are impossible anyway, because start() locks
        // the template.
        if (reportDefinition == null) {
            start();
            reportDefinition = new StandardReport( templateDocument.getType(),
                template,
                DefaultReport.FULL,
                 translator, "0", 0.0 );
        }
        return reportDefinition;
    }
    
    public void showReport ( Application app, OutputFormat format ) {
        
        try {
            
            ReportResult result = createReport( app, format );
            View view = result.getView();
            
            boolean showPreview = true;
            
            // Check whether html file exceeds max. preview size
            for (File file : result.getFiles()) {
            
                if (file.getName().toLowerCase().endsWith( ".html" )) {
                    
                    if (!FilesetView.htmlPreviewSizeOk(file)) {
                        
                        showPreview = false;
                        break;
                    }
                }
            }
            
            Geometry geometry = new Geometry();
            // Detaches the result view's component at position 0,0 so it can be re-added under the
            // buttons, and only when the preview is allowed.
            ViewComponent component = view.get( null, 0, 0 );
            view.removeComponent( component );
            
            // The action strings carry the commands "XLS" and "HTML" that the listener below
            // compares against.
            view.addButton( geometry, "XLS", null, null, "actionEvent:XLS" );
            geometry = geometry.next();
            view.addButton( geometry, "HTML", null, null, "actionEvent:HTML" );
            geometry = geometry.newLine();
            
            view.addLabel( geometry, "&nbsp;" );
            geometry = geometry.newLine();
            
            if (showPreview) {

                component.setName( "webpage" );
                component.setGeometry( geometry );
                view.add( component, null, null );
                
            }
            
            // Stores this report on the view so showAs can fetch it back from the event's view.
            view.setData( this );
            view.setActionListener( new ExtendedActionListener() {

                public void actionPerformed( ActionEvent ae ) throws Exception {
                    
                    // The listener relies on the event source being the view itself.
                    View view = (View) ae.getSource();
                    if (ae.getActionCommand().equals( "XLS" )) {
                        
                        showAs( OutputFormat.XLS, view );
                    }
                    else if (ae.getActionCommand().equals( "HTML" )) {
                        
                        showAs( OutputFormat.HTML, view );
                    }
                }
            } );
            
            app.show( view );
        }        
        catch ( IOException ex ) {
            
            // Errors are reported to the user through the application instead of being propagated.
            app.show( ex );
        }
        catch ( ApplicationException ex ) {
            
            app.show( ex );
        }
        catch ( ParseException ex ) {
            
            app.show( ex );
        }
    }
    
    private void showAs ( OutputFormat format, View view ) throws ApplicationException, ParseException, IOException {
        
        SimpleReport report = (SimpleReport) view.getData();
        // Regenerates the report in the requested format from the same collected rows.
        ReportResult xls = report.createReport( view.getApplication(), format );
        View xlsView = xls.getView();
        
        // The new view's ref is the current ref plus the upper-cased format. For example, ref "r1"
        // with XLS gives "r1_XLS".
        xlsView.setRef( new Gui5Ref( "" + view.getRef() + "_" +
                                                                format.toString().toUpperCase() ) );
        view.getApplication().show( xlsView );
    }

    /**
     * Method to simplify copying a complete collection of documents into a 
     * SimpleReport.
     * 
     * @param table     Documents need to conform with this report document
     */
    public void addRows (CollectionDocument table) {
        
        List<String> names = new ArrayList<>();
        // Field names are copied once, so every document in the collection is read by the report's
        // own column names.
        J.addAll( names, templateDocument.getFieldNames() );
        
        // Each document becomes one report row, with values taken by column name.
        for (Document row : table) {

            for (int i = 0; i < names.size(); i++) {
                String name = names.get( i );
                addValue( name, row.get( name ));
            }
            finishRow();
        }        
    }

}
