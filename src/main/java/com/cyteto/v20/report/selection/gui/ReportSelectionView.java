/*
 * A dialog where the user picks a stored report selection and, for each document type entry in it,
 * chooses a report definition and an output format, then runs a report, opens the designer, or
 * saves, renames or deletes the selection. The constructor lays out the form from a RapidView
 * file, fills per-entry choice lists with reloadReportDefinitions, and install adds one row of
 * fields and buttons per entry. Every action first passes through actionPerformed, which copies
 * the form into the entries with updateModel and hands the event on only when no warning was
 * logged. The persister supplies and stores selections, and the current selection name is copied
 * into the optional chart parameters.
 */
package com.cyteto.v20.report.selection.gui;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.QueryParameterDialog;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.NiceUidRef;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportDefinitionAdapter;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.ReportModule;
import com.cyteto.v20.report.definition.SimpleReportDefinitionAdapter;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.report.selection.ReportSelectionEntry;
import com.cyteto.v20.report.selection.ReportSelectionPersister;
import com.cyteto.v20.report.selection.impl.DefaultReportSelection;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Report selection dialog.
 */
public class ReportSelectionView extends View implements ExtendedActionListener {
    

    /**
     * Holds the warnings from updateModel; actionPerformed replaces it before each action, and
     * getLog creates it when it is still null.
     */
    private MemoryLog localLog;
    private static final String RAV_FILE = "ReportSelectionView.rav";
    private static final String ENTRIES_TABLE = "EntriesTable";
    /**
     * Receives each action event after the form values pass the checks in actionPerformed.
     */
    private ActionListenerHelper actionHelper;
    /**
     * The selection being edited; select replaces it, reallyDeleteYes clears it, and
     * reloadSelections sets it again whenever it is null.
     */
    private ReportSelection selection;
    private ReportManager reportManager;
    /**
     * The documents reports run on; when null, install adds no Perform buttons.
     */
    private DocumentList reportData;
    private boolean allowDesigner;
    private ReportModule reportModule;
    private CollectionManager collectionManager;
    private ReportSelectionPersister persister;
    private DocumentBasedChartParameters chartParameters;
    /**
     * Taken once from the first selection; every later reloadSelections queries the persister with
     * these types, even after the selection has changed.
     */
    private Set<String> documentTypes;
    
    
    public ReportSelectionView(
            
            Application application,
            ReportSelection selection,
            DocumentList reportData,
            ReportManager reportManager,
            boolean allowDesigner,
            ReportModule reportModule,
            CollectionManager collectionManager,
            ReportSelectionPersister persister,
            DocumentBasedChartParameters chartParameters ) {
        
        super( application, new NiceUidRef(ReportSelectionView.class) );
        this.selection = selection;
        this.reportData = reportData;
        this.reportManager = reportManager;
        this.allowDesigner = allowDesigner;
        this.reportModule = reportModule;
        this.collectionManager = collectionManager;
        this.persister = persister;
        this.chartParameters = chartParameters;
        this.documentTypes = selection.getDocumentTypes();
        
        
        // A missing or unreadable layout file is only logged, so the view is still built from the
        // fields that install adds.
        try {
            RapidView rapidView = new RapidView( application, this, RAV_FILE );
            rapidView.install( this );
        } catch ( IOException ex ) {
            application.log( ex );
        }
        
        this.actionHelper = new ActionListenerHelper( this );
        // Sends this view's own actions to actionPerformed, which checks the form before
        // delegating to actionHelper.
        setActionListener( this );
        
        // Must run before install, because install calls updateView(true), which reads the first
        // element of the lists filled here.
        reloadReportDefinitions();
        setIcon( "printer" );
        
        install();
        
    }
    
    
    
    /**
     * For each entry, fills the temporary list for field ReportDefinition_i with the stored report
     * names for its document type, followed by the minimal and then the full default caption. The
     * names pass through a HashSet, so duplicates are dropped and their order is not fixed.
     * Example: stored names A and B for entry 0 give A and B in hash order, then the minimal
     * caption, then the full caption.
     */
    public void reloadReportDefinitions() {
        
        for ( int i=0; i<selection.size(); i++ ) {
            
            ReportSelectionEntry entry = selection.getSelectionEntry( i );
            String documentType = entry.getDocumentType();
            Set<String> reportsForType = new HashSet<>();
            reportsForType.addAll( reportManager.getReportContainer().getNames( application, documentType ) );
            ValueList collection = new ValueList();
            Iterator<String> r = reportsForType.iterator();
            
            while ( r.hasNext() ) {
                String reportName = r.next();
                collection.add( new Value( reportName ) );
            }

            collection.add( new Value( DefaultReport.MINIMAL.getCaption( application, true ) ) );
            collection.add( new Value( DefaultReport.FULL.getCaption( application, true ) ) );

            // The key must match createTemporaryCollection(field) as called in install and
            // updateView, which find this list by the same field name.
            collectionManager.put( createTemporaryCollection( "ReportDefinition_" + i ), collection );
                        
        }
        
    }
    
    
    /**
     * Builds the form: a Selection field, then for each entry one row in ENTRIES_TABLE with a
     * label, a report choice, an output-format choice and the optional Perform and Designer
     * buttons.
     */
    private void install() {
        
        Document document = getDocument();
        document.setProperty( "Documentation", new Value( "kap2/reportmaker.html" ) );
        // Added before reloadSelections, which attaches its choice list to this field.
        document.addValue( "Selection", new Value( selection.getName() ), false );
        
        reloadSelections();
        
        Geometry g = new Geometry( 1, 1, 0, 1 );
        
        // Report entries (per document type)
        for ( int i=0; i<selection.size(); i++ ) {
            
            ReportSelectionEntry entry = selection.getSelectionEntry( i );
            addLabel( g, application.getCaption( "Document", entry.getDocumentType() ), ENTRIES_TABLE );
            g = g.next();
            
            String field = "ReportDefinition_" + i;
            String collectionName = createTemporaryCollection( field );
            // Starts empty; updateView writes the report name to show.
            document.addValue( field, new Value( Value.STRING ), false );
            document.setProperty( field, "Collection", new Value( collectionName ) );
            addField( g, field, ENTRIES_TABLE );
            g = g.next();
            
            field = "OutputFormat_" + i;
            // Only a starting value; updateView then overwrites it with the entry's own output
            // format.
            document.addValue( field, new Value( OutputFormat.DEFAULT.toString() ), false );
            addField( g, field, ENTRIES_TABLE );
            document.setProperty( field, "Collection", new Value( ReportManager.getOutputFormatsCollectionName( application ) ) );
            g = g.next();
            if (reportData!=null) {
                // The command ends in the entry index; perform and designer parse an index string
                // back with Integer.parseInt.
                addButton( g, (String) null, "performArrow_i1_16.gif", null, "actionEvent:Perform_" + i, ENTRIES_TABLE);
                g = g.next();
            }
            
            if ( allowDesigner ) {
                
                addButton( g, (String) null, "reportdesigner_i1_16.gif", null, "actionEvent:Designer_" + i, ENTRIES_TABLE);
                g = g.next();
                
            }
            
            g = g.newLine();
            
        }
        
        // Passing true lets a new selection show the first name from each entry's list instead of
        // a default caption.
        updateView( true );
        
    }
    
    
    /**
     * Copies the selection into the form. A report that is not a default shows its own name. A
     * default report shows the first element of the entry's list when the selection is new and the
     * flag is set, otherwise the full caption if its type is FULL, else the minimal caption.
     * Example: for a new selection whose type has no stored reports, the list starts with the
     * minimal caption, so the minimal report is shown.
     */
    private void updateView( boolean useFirstReportDefinitionAsDefault ) {
        
        Document document = getDocument();
        document.setValue( "Selection", new Value( selection.getName() ) );
        
        String minimalReportName = DefaultReport.MINIMAL.getCaption( application, true );
        String fullReportName = DefaultReport.FULL.getCaption( application, true );
        
        for ( int i=0; i<selection.size(); i++ ) {
            
            ReportSelectionEntry entry = selection.getSelectionEntry( i );
            
            String field = "ReportDefinition_" + i;
            String reportDefinitionName = minimalReportName;
            String collectionName = createTemporaryCollection( field );
            ReportDefinitionAdapter reportDefinition = entry.getReportDefinition();
            
            if ( reportDefinition.isDefaultReport() ) {
                if ( selection.isNew() && useFirstReportDefinitionAsDefault ) {
                    ValueList collection = collectionManager.get( collectionName );
                    // Guards against an empty list, which leaves the minimal caption in place.
                    if ( collection.size() > 0 ) {
                        reportDefinitionName = collection.get( 0 ).stringValue();
                    }
                } else if ( reportDefinition.getDefaultReportType() == DefaultReport.FULL ) {
                    reportDefinitionName = fullReportName;
                }
            } else {
                reportDefinitionName = reportDefinition.getName();
            }
            document.setValue( field, reportDefinitionName );
            
            field = "OutputFormat_" + i;
            document.setValue( field, entry.getOutputFormat().toString() );
            
        }
        
    }

    
    /**
     * Reverse of updateView: reads each entry's two fields back into the selection entries.
     * Problems are not thrown but logged as warnings through getLog(), and actionPerformed drops
     * the action when any were recorded. A name that matches a default caption becomes a
     * default-type adapter; any other name becomes a named adapter.
     */
    private void updateModel() {
        
        Document document = getDocument();
        
        for ( int i=0; i<selection.size(); i++ ) {
            
            ReportSelectionEntry entry = selection.getSelectionEntry( i );
            String field = "ReportDefinition_" + i;
            String reportDefinitionName = document.stringValue( field );
            
            if ( reportDefinitionName != null ) {
                
                // A null result means the name is not one of the default captions, so it is
                // handled as a stored report name.
                DefaultReport defaultReportType = DefaultReport.getTypeForName( application, reportDefinitionName );
                
                if ( defaultReportType != null ) {
                    entry.setReportDefinition( new SimpleReportDefinitionAdapter( defaultReportType ) );
                } else {
                    // If the named adapter cannot be built, the entry keeps its previous
                    // definition and a warning is added.
                    try {
                        entry.setReportDefinition( new SimpleReportDefinitionAdapter( reportDefinitionName ) );
                    } catch ( Exception ex ) {
                        getLog().log(  Log.WARNING, new LocalizedString( "Report", "Report definition '$0' could not be loaded",
                            reportDefinitionName ) );
                    }
                }
                
            } else {
                getLog().log(  Log.WARNING, new LocalizedString( "Report", "A Report must be selected for Document type $0",
                    entry.getDocumentType() ) );
            }
            
            field = "OutputFormat_" + i;
            try {
                // A missing value and a null value both count as no format chosen.
                if ( document.getValue( field ) != null && !document.getValue( field ).isNull() ) {
                    // OutputFormat.forName throws ClassNotFoundException for an unknown name; that
                    // case leaves the entry's format unchanged and adds no warning.
                    entry.setOutputFormat( OutputFormat.forName( document.stringValue( field ) ) );
                } else {
                    getLog().log(  Log.WARNING, new LocalizedString( "Report", "An output-format must be selected for Document type $0",
                        entry.getDocumentType() ) );
                }
            } catch ( ClassNotFoundException ex ) {
                // TODO: Report invalid OutputFormat to user
            }
                
        }
        
    }
    
    
    /**
     * Creates the MemoryLog on first use; actionPerformed gives each action a fresh one, so
     * warnings never carry over between actions.
     */
    private Log getLog() {
        if ( localLog == null ) {
            localLog = new MemoryLog( application );
        }
        return localLog;
    }
    
    
    /**
     * Switches to the selection named in the Selection field. The bracketed default label builds a
     * new DefaultReportSelection over reportData; any other name is fetched from the persister,
     * and then the list is reloaded. The new name goes to chartParameters when they are present,
     * and updateView(false) refreshes the form.
     */
    public void select( ActionEvent actionEvent, View view ) {
        Document document = getDocument();
        String selectionName = document.stringValue( "Selection" );
        if ( selectionName != null ) {
            // Must match the bracketed label that reloadSelections appends to the list.
            if ( selectionName.equals( "[" + DefaultReportSelection.getDefaultSelectionName().toString( application ) + "]" ) ) {
                selection = new DefaultReportSelection( application, reportManager, reportData, OutputFormat.DEFAULT );
                if ( chartParameters != null ) {
                    chartParameters.setReportSelection( selection.getName() );
                }
                updateView( false );
            } else {
                try {
                    selection = persister.find( selectionName );
                    if ( chartParameters != null ) {
                        chartParameters.setReportSelection( selection.getName() );
                    }
                    reloadSelections();
                    updateView( false );
                } catch ( DataNotFoundException ex ) {
                    // A failed lookup leaves the current selection unchanged.
                    showError( "Error", "Document not found in datastore" );
                } catch ( AccessException ex ) {
                    showError( "Access", "Access denied" );
                }
            }
        }
    }


    /**
     * A new or unnamed selection first asks for a name in a Save-as dialog, whose answer comes
     * back as the SaveAs action. A stored selection is updated in place. The suggested name is the
     * localized caption followed by the current date and time.
     */
    public void save( ActionEvent actionEvent, View view ) {
        if ( selection.getName() == null || selection.isNew() ) {
            showDialog( new ViewDialog( application.getCaption( "System", "Save as" ), 
                "actionEvent:SaveAs",
                new Value( application.getCaption( "System", "Report selection" ) + " " + new DateTime().getDateTimeString() ) ) );
        } else {
            save( false );
            reloadSelections();
            updateView( false );
        }
    }


    /**
     * Editing properties needs a stored selection, so a new or unnamed one only gets an error
     * message; any failure from the persister is logged and shown.
     */
    public void properties( ActionEvent actionEvent, View view ) {
        if ( selection.getName() == null || selection.isNew() ) {
            view.showError( new LocalizedString( "System", "Please save the Document before performing Actions with it" ) );
        } else {
            try {
                persister.editProperties( application, selection );
            } catch ( Exception ex ) {
                application.log( ex );
                application.show( ex );
            }
        }
    }
    
    
    /**
     * Takes the answer from the Save-as dialog. A missing or empty name opens the dialog again;
     * otherwise the selection takes the name and is inserted as a new record.
     */
    public void saveAs( ActionEvent actionEvent, View view ) {
        String name = view.getDialogValue().stringValue();
        if ( name == null || name.length() == 0 ) {
            showDialog( new ViewDialog( application.getCaption( "System", "Save as" ),
                "actionEvent:SaveAs", new Value( application.getCaption( "System", "Report selection" ) + " " + new DateTime().getDateTimeString() ) ) );
        } else {
            // The name is set before the insert and stays set even if the insert fails.
            selection.setName( name );
            save( true );
            reloadSelections();
            updateView( false );
        }
    }


    /**
     * Inserts on a first save and updates otherwise. A duplicate name opens the Save-as dialog
     * again with a fresh suggestion; datastore and application errors are logged and shown; access
     * errors show a message. The callers reload and redisplay afterwards, since these exceptions
     * are caught here.
     */
    private void save( boolean insert ) {
        try {
            if ( insert ) {
                persister.insert( selection );
            } else {
                persister.update( selection );
            }
        } catch ( DuplicateKeyException ex ) {
            showDialog( new ViewDialog( application.getCaption( "System", "Name already taken" ),
                "actionEvent:SaveAs", new Value( application.getCaption( "System", "Report selection" ) + " " + new DateTime().getDateTimeString() ) ) );
        } catch ( DatastoreException ex ) {
            application.log( ex );
            application.show( ex );
        } catch ( ApplicationException ex ) {
            application.log( ex );
            application.show( ex );
        } catch ( AccessException ex ) {
            showError( new LocalizedString( "Value.RelativesAccess", "Access denied" ) );
        }
    }


    /**
     * Rebuilds the Selection choice list from the persister, using the document types fixed at
     * construction. When this.selection is null, the first listed selection is taken; if the list
     * is empty, a new DefaultReportSelection is used instead, and either way chartParameters get
     * the name. The bracketed default label is added only when no listed selection is new.
     * Example: stored selections X and Y, neither new, give the list X, Y, [default caption].
     */
    private void reloadSelections() {
        
        Document document = getDocument();
        
        List<ReportSelection> selectionList = persister.findSelections( documentTypes );
        ValueList allSelections = new ValueList();
        boolean hasNewSelection = false;
        
        Iterator<ReportSelection> i = selectionList.iterator();
        while ( i.hasNext() ) {
            // This local variable hides the field; the code below uses this.selection to reach the
            // field.
            ReportSelection selection = i.next();
            allSelections.add( new Value( selection.getName() ) );
            if ( selection.isNew() ) {
                hasNewSelection = true;
            }
            // Only the first element can be taken, because the field is no longer null after that.
            if ( this.selection == null ) {
                this.selection = selection;
                if ( chartParameters != null ) {
                    chartParameters.setReportSelection( selection.getName() );
                }
            }
        }

        if ( !hasNewSelection ) {
            allSelections.add( new Value( "[" + DefaultReportSelection.getDefaultSelectionName().toString( application ) + "]" ) );
        }
        
        if ( this.selection == null ) {
            this.selection = new DefaultReportSelection( application, reportManager, reportData, OutputFormat.DEFAULT );
            if ( chartParameters != null ) {
                chartParameters.setReportSelection( this.selection.getName() );
            }
        }
        
        // Uses the same temporary-collection naming as the report lists, so the field's Collection
        // property points at this list.
        String collectionName = createTemporaryCollection( "Selection" );
        collectionManager.put( collectionName, allSelections );
        document.setProperty( "Selection", "Collection", new Value( collectionName ) );
        
    }


    /**
     * Only stored selections can be deleted; a new or unnamed one is ignored without a message.
     * Otherwise a yes/no confirmation is shown with the ReallyDelete command, and reallyDeleteYes
     * does the deletion.
     */
    public void delete( ActionEvent actionEvent, View view ) {
        if ( selection.getName() == null || selection.isNew() ) {
            // Never saved before
        } else {
            showDialog( new ViewDialog( ViewDialog.CONFIRM,
                application.getCaption( "Question", "REALLY_DELETE" ),
                "actionEvent:ReallyDelete",
                ViewDialog.yesNoOptions(),
                ViewDialog.yesNoCaptions( application ) ) );
        }
    }
    
    
    public void reallyDeleteYes( ActionEvent actionEvent, View view ) {
        try {
            persister.delete( selection );
            // Clearing the field lets reloadSelections take the first remaining selection or fall
            // back to a default one.
            selection = null;
            if ( chartParameters != null ) {
                chartParameters.setReportSelection( null );
            }
            reloadSelections();
            updateView( false );
        } catch ( DatastoreException ex ) {
            application.log( ex );
            application.show( ex );
        } catch ( ApplicationException ex ) {
            application.log( ex );
            application.show( ex );
        }
    }
    
    
    /**
     * Runs the report for one entry. The index string is parsed as an int, so a value that is not
     * a number throws NumberFormatException. ReportManager.checkMax decides whether the run may go
     * ahead for this data, format and module. A default report builds a StandardReport from the
     * document type's template; a stored report is loaded by name.
     */
    public void perform( ActionEvent actionEvent, View view, String index ) {
        
        ReportSelectionEntry entry = selection.getSelectionEntry( Integer.parseInt( index ) );
        
        if ( ReportManager.checkMax( application, reportData, entry.getOutputFormat(), reportModule ) ) {

            try {

                DocumentList documentsOfType = CollectionDocument.getDocumentsOfType(
                    reportData, application, entry.getDocumentType() );
                ReportDefinition reportDefinition = null;
                
                if ( entry.getReportDefinition().isDefaultReport() ) {
                    
                    // Reads element 0, so at least one document of this type must be in
                    // reportData; a null datastore name falls back to the current datastore.
                    String datastoreName = documentsOfType.get( 0 ).getDatastoreName();
                    if ( datastoreName == null ) {
                        datastoreName = application.getCurrentDatastoreName();
                    }
                    
                    DocumentTemplate template = application.getTemplate(
                        datastoreName,
                        entry.getDocumentType() );
                    
                    // Without a template nothing runs; only the error is shown.
                    if ( template == null ) {
                        showError( new LocalizedString(
                            "Error",
                            "Unknown document type '$0' (Template wrong or missing?)", entry.getDocumentType() ) );
                    } else {
                        reportDefinition = new StandardReport( application, 
                            application.getCaption( "Document", entry.getDocumentType() ),
                            template,
                            entry.getReportDefinition().getDefaultReportType() );
                    }
                    
                } else {
                
                    reportDefinition = reportManager.load( entry.getReportDefinition().getName(), false );
                    
                }
                
                if ( reportDefinition != null ) {
                    performReport( application, documentsOfType, reportDefinition, entry.getOutputFormat(), entry.getDocumentType() );
                }
                
            } catch ( DataNotFoundException ex ) {
                showError( "Error", ex.toString( application ) );
            } catch ( AccessException ex ) {
                showError( "Access", "Access denied" );
            }
            
        }
        
    }


    /**
     * When the definition has figures, the run waits: a QueryParameterDialog asks for start, end
     * and period, and its listener sets them on the definition before running. Otherwise the
     * report runs at once. The listener reads all its inputs back from the dialog, not from this
     * method's parameters.
     */
    public static void performReport(
        Application application,
        DocumentList documentsOfType,
        ReportDefinition reportDefinition,
        OutputFormat outputFormat,
        String documentType ) {


        boolean hasFigures = reportDefinition.hasFigures();
        if ( hasFigures ) {
            ExtendedActionListener actionListener = new ExtendedActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) throws Exception {
                    QueryParameterDialog dialog = (QueryParameterDialog) e.getSource();
                    Application application = dialog.getApplication();
                    DocumentList documentsOfType = dialog.getDocumentsOfType();
                    ReportDefinition reportDefinition = dialog.getReportDefinition();
                    OutputFormat outputFormat = dialog.getOutputFormat();
                    String documentType = dialog.getDocumentType();
                    if ( e.getActionCommand().equals( "UserParametersOk" ) ) {
                        Document idql = dialog.getIdqlDocument();

                        DateTime periodStart = null;
                        // A null Start or End leaves that bound null on the definition.
                        if ( !idql.getValue( "Start" ).isNull() ) {
                            periodStart = idql.dateValue( "Start" );
                        }

                        DateTime end = null;
                        if ( !idql.getValue( "End" ).isNull() ) {
                            end = idql.dateValue( "End" );
                        }

                        TimeInterval interval = TimeInterval.DEFAULT;
                        // An unknown period name keeps TimeInterval.DEFAULT.
                        try {
                            interval = TimeInterval.forName( idql.stringValue( "Period" ) );
                        } catch ( ClassNotFoundException ex ) {
                        }

                        reportDefinition.setPeriodStart( periodStart );
                        reportDefinition.setPeriodEnd( end );
                        reportDefinition.setInterval( interval );

                        performReportNow( application, documentsOfType, reportDefinition,
                            outputFormat, documentType, ReportManager.getInstance( application ) );

                    } else {
                        // Any command other than UserParametersOk closes the dialog without
                        // running; the OK path does not close it here.
                        application.close( dialog );
                    }
                }
            };
            QueryParameterDialog dialog = new QueryParameterDialog( application,
                documentsOfType, reportDefinition, outputFormat, documentType, true,
                actionListener, "UserParameters" );
            application.show( dialog );
        } else {
            performReportNow( application, documentsOfType, reportDefinition, outputFormat,
                documentType, ReportManager.getInstance( application ) );
        }
        
    }


    /**
     * Runs the report through the given manager and shows the ReportResult through the
     * application.
     */
    private static void performReportNow(
        Application application,
        DocumentList documentsOfType,
        ReportDefinition reportDefinition,
        OutputFormat outputFormat,
        String documentType,
        ReportManager reportManager ) {

        ReportResult result = reportManager.perform(
            documentsOfType,
            reportDefinition,
            outputFormat,
            documentType );
        result.show();
        
    }


    /**
     * Opens the report designer for the entry's current definition name and default type, with
     * that entry's documents and output format; with no definition, both are passed as null.
     */
    public void designer( ActionEvent actionEvent, View view, String index ) {
        
        ReportSelectionEntry entry = selection.getSelectionEntry( Integer.parseInt( index ) );
        
        String reportDefinitionName = null;
        DefaultReport defaultReportType = null;
        if ( entry.getReportDefinition() != null ) {
            reportDefinitionName = entry.getReportDefinition().getName();
            defaultReportType = entry.getReportDefinition().getDefaultReportType();
        }
        String documentType = entry.getDocumentType();
        DocumentList dataOfType = CollectionDocument.getDocumentsOfType(
            reportData, application, documentType );
        reportManager.editReport( dataOfType, entry.getOutputFormat(), reportDefinitionName, null, entry.getDocumentType(), defaultReportType );
        
    }


    /**
     * Every action starts here. The form is first copied into the selection entries; if that
     * logged any warning, the log is shown and the action is dropped. Otherwise the log is removed
     * and actionHelper handles the event. redisplay runs in both cases.
     */
    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        // A fresh log for each action keeps earlier warnings from blocking this one.
        localLog = new MemoryLog( application );
        updateModel();
        if ( localLog.size() > 0 ) {
            showLog( localLog );
        } else {
            removeLog();
            actionHelper.handle( actionEvent );
        }
        redisplay();
    }


}
