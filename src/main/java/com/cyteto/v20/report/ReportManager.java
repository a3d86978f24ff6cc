/*
 * Acts as the application component that runs reports, opens the report designer and builds report
 * selection views and menus. The perform overloads narrow down to the six-argument form, which
 * fills in a minimal StandardReport when no definition is given and hands off to Report.perform,
 * turning any exception into a failed ReportResult. Stored definitions are read through load from
 * the datastore named Reports, and editReport either uses load or builds a built-in definition
 * before choosing the gui5 ReportDesignerView or ReportDesigner. Static helpers check line limits,
 * designer access and the ACL-filtered list of output formats, and createReportsMenu assembles
 * per-collection menus whose ReportAction entries forward commands to a view.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.dropmenu.ActionMenuComponent;
import com.cyteto.v20.gui.dropmenu.ActionMenuEntry;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.report.access.ReportAcl;
import com.cyteto.v20.report.access.ReportFormatKey;
import com.cyteto.v20.report.base.ReportDesignerCollections;
import com.cyteto.v20.report.container.ReportContainer;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.definitionDatastore.ReportDefinitionDatastore;
import com.cyteto.v20.report.designer.ReportDesignerView;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.report.selection.ReportSelectionPersister;
import com.cyteto.v20.report.selection.gui.ReportSelectionView;
import com.cyteto.v20.report.selection.impl.DefaultReportSelection;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Handles reports used in an application.
 */
public class ReportManager implements ReportAcl, ServerComponent, ApplicationComponent {

    /**
     * Global flag, true only when the ReportImport system property is "1"; it is public and
     * non-final so reload can re-read it at runtime, and every ReportManager shares the one value.
     */
    public static boolean BETA = System.getProperty( "ReportImport", "0" )
        .equals( "1" );

    /**
     * Document type of stored reports in the Reports datastore; it also serves as the localization
     * group for report captions and messages.
     */
    private static final String REPORT_DOCUMENT_TYPE = "Report";

    private Application application;
    private ReportModule reportModule;
    private ReportSelectionPersister reportSelectionPersister;
    private Datastore datastore;

    private ReportContainer reportContainer;

    public ReportManager(
        Application application,
        ReportModule reportModule,
        ReportSelectionPersister reportSelectionPersister,
        DatastoreContainer datastores,
        ReportContainer reportContainer
    ) {
        this.application = application;
        this.reportModule = reportModule;
        this.reportSelectionPersister = reportSelectionPersister;
        this.reportContainer = reportContainer;
        // Reports are always read from the datastore registered as Reports, and load builds its
        // links with this datastore's name.
        this.datastore = datastores.get( "Reports" );
    }

    public ReportResult perform(
        CollectionDocument reportData,
        ReportDefinition reportDefinition,
        OutputFormat outputFormat,
        String documentType
    ) {
        // Wraps the single collection document in a DocumentList so both entry points share one
        // code path.
        return perform( new DocumentList( reportData ), reportDefinition, outputFormat, documentType );
    }

    public ReportResult perform(
        DocumentList reportData,
        ReportDefinition reportDefinition,
        OutputFormat outputFormat,
        String documentType
    ) {
        // Element 0 is the local path the output is written to and element 1 the matching download
        // location, as consumed by the six-argument overload.
        String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
        String outputDirectory = fileNames[0];
        String downloadDirectory = fileNames[1];

        return perform(
            reportData,
            reportDefinition,
            outputFormat,
            documentType,
            outputDirectory,
            downloadDirectory
        );
    }

    public ReportResult perform(
        DocumentList reportData,
        ReportDefinition reportDefinition,
        OutputFormat outputFormat,
        String documentType,
        String outputDirectory,
        String downloadDirectory
    ) {
        ReportResult result = null;
        try {

            // With no definition given, the report falls back to the MINIMAL layout built from the
            // template of documentType, captioned with the type's localized name.
            if ( reportDefinition == null ) {
                reportDefinition = new StandardReport(
                    application,
                    Loc.name( documentType ).toString( application ),
                    application.getTemplate( documentType ),
                    DefaultReport.MINIMAL
                );
            }

            result = Report.perform(
                application,
                reportDefinition,
                reportData,
                outputFormat,
                outputDirectory,
                downloadDirectory,
                null,
                null
            );
        }
        catch ( Exception ex ) {
            // Any failure, including one while building the fallback definition, is returned as an
            // error ReportResult instead of being thrown, so callers must inspect the result.
            result = new ReportResult( application, ex, null );
        }
        return result;
    }

    /**
     * Looks up a Report document keyed by the report name, passing useAccessControl to the link;
     * AccessException and DataNotFoundException reach the caller.
     */
    public ReportDefinition load( String name, boolean useAccessControl ) throws AccessException, DataNotFoundException {
        DocumentLink link = new DocumentLink(
            datastore.getName(),
            REPORT_DOCUMENT_TYPE,
            new Value( name )
        );
        link.setAccessControl( useAccessControl );
        Document reportDocument = application.getDocument( link );
        ReportUtils.autoUpdate( reportDocument );
        return new ReportDefinition( reportDocument );
    }

    /**
     * Opens the report designer either for a stored report or for a generated built-in one, using
     * previewData for the preview; a null datastore means the application's current one.
     */
    public void editReport(
        final DocumentList previewData,
        final OutputFormat previewFormat,
        String reportName,
        String datastore,
        final String documentType,
        final DefaultReport defaultReportType
    ) {
        Document reportDocument = null;

        if ( datastore == null ) {
            datastore = application.getCurrentDatastoreName();
        }

        // A null name, or one that J.equal matches to the FULL or MINIMAL caption, selects a
        // generated definition of defaultReportType instead of a stored one, with the template
        // found by ReportUtils.findTemplate from datastore, documentType and the preview data.
        if ( reportName == null || J.equal( reportName, DefaultReport.FULL.getCaption( application, true ) ) || J.equal( reportName, DefaultReport.MINIMAL.getCaption( application, true ) ) ) {

            DocumentTemplate template = ReportUtils.findTemplate(
                application,
                datastore,
                documentType,
                previewData
            );
            ReportDefinition definition = new StandardReport(
                application,
                documentType,
                template,
                defaultReportType
            );
            reportDocument = definition.toDocument( application );
        }
        else {
            try {
                ReportDefinition definition = load( reportName, true );
                reportDocument = definition.getOriginalDocument();
            }
            catch ( AccessException ex ) {
                // Without access the user only gets a message and the designer is not opened.
                application.showMessage( Phrase.noAccessTo( Loc.name( REPORT_DOCUMENT_TYPE ) ) );
                return;
            }
            catch ( Exception ex ) {

                // Fallback in case loading failed

                DocumentTemplate template = application.getTemplate( datastore, documentType );
                // Any other load failure, such as a missing report, opens the designer on a
                // MINIMAL definition built from the datastore's template, ignoring
                // defaultReportType.
                ReportDefinition definition = new StandardReport(
                    application,
                    documentType,
                    template,
                    DefaultReport.MINIMAL
                );
                reportDocument = definition.toDocument( application );
            }
        }

        if ( application.gui5() ) {
            try {
                List<Document> notPersistentRowDocuments = null;
                Document reportDefinitionDocument = null;
                // For a persistent report the designer's document is loaded from ReportDefinitions
                // by the report's Name; an unsaved one is converted by report2definition into a
                // list whose first element is the definition and whose remaining elements are row
                // documents.
                if ( reportDocument.getChangeState().isPersistent() ) {
                    DocumentLink link2definition = new DocumentLink(
                        "ReportDefinitions",
                        "ReportDefinition",
                        reportDocument.get( "Name" )
                    );

                    reportDefinitionDocument = application.load( link2definition );
                }
                else {
                    notPersistentRowDocuments = ReportDefinitionDatastore.report2definition(
                        reportDocument,
                        ReportDefinitionDatastore.getInstance( application )
                    );
                    reportDefinitionDocument = notPersistentRowDocuments.get( 0 );
                }
                ReportDesignerView reportDesignerView = new ReportDesignerView(
                    reportDefinitionDocument,
                    previewData
                );

                if ( notPersistentRowDocuments != null ) {
                    CommitBuffer commitBuffer = ( (Gui5Application) application ).getCommitBuffer();
                    // Index 0 is the definition already given to the designer, so only elements
                    // from 1 on are rows; each row gets a view whose parent is the designer and is
                    // held in the gui5 commit buffer.
                    for ( int i = 1; i < notPersistentRowDocuments.size(); i++ ) {
                        Document rowDocument = notPersistentRowDocuments.get( i );
                        try {
                            View rowView = application.createDocumentView( rowDocument );
                            rowView.setParentView( reportDesignerView );
                            commitBuffer.put( rowView );
                        }
                        catch ( Exception ex ) {
                            // Row view failures are rethrown unchecked, so they escape the
                            // DataNotFoundException handler below and end the call before the
                            // designer is shown.
                            throw new RuntimeException( ex );
                        }
                    }
                }
                application.show( reportDesignerView );
            }
            catch ( DataNotFoundException ex ) {
                // A missing ReportDefinition document is shown to the user instead of the
                // designer.
                application.show( ex );
            }
        }
        else {
            // Other GUI levels use ReportDesigner, which works on the report document directly and
            // is the only path that uses previewFormat.
            ReportDesignerCollections collections = ReportDesignerCollections.getInstance();
            application.show(
                new ReportDesigner(
                    application,
                    collections,
                    reportDocument,
                    previewData,
                    previewFormat
                )
            );
        }
    }

    /**
     * Returns false and shows a message on the current view when data exceeds the format's line
     * limit; a limit of zero or less, such as the -1 getMaxLinesAllowed returns for unconfigured
     * formats, means no limit. For example with a limit of 500, 500 rows pass and 501 rows are
     * refused.
     */
    public static boolean checkMax(
        Application application,
        DocumentList data,
        OutputFormat outputFormat,
        ReportModule reportModule
    ) {
        int max = reportModule.getMaxLinesAllowed( outputFormat );
        if ( max > 0 ) {
            if ( data.size() > max ) {
                LocalizedString message = new LocalizedString(
                    REPORT_DOCUMENT_TYPE,
                    "Report has too many lines: $0, Maximum allowed number is $1",
                    new Integer( data.size() ),
                    new Integer( max )
                );
                application.getCurrentView().showMessage( message.toString( application ) );
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a selection view over one collection without chart parameters; the designer is
     * offered only when allowReportDesigner permits it.
     */
    public View createReportSelectionView(
        ReportSelection reportSelection,
        CollectionDocument reportData
    ) {
        return new ReportSelectionView(
            application,
            reportSelection,
            new DocumentList( reportData ),
            this,
            allowReportDesigner( application ),
            reportModule,
            application.getCollectionManager(),
            reportSelectionPersister,
            null
        );
    }

    /**
     * Same as the two-argument form but passes chartParameters through to the view.
     */
    public View createReportSelectionView(
        ReportSelection reportSelection,
        CollectionDocument reportData,
        DocumentBasedChartParameters chartParameters
    ) {
        return new ReportSelectionView(
            application,
            reportSelection,
            new DocumentList( reportData ),
            this,
            allowReportDesigner( application ),
            reportModule,
            application.getCollectionManager(),
            reportSelectionPersister,
            chartParameters
        );
    }

    /**
     * Variant for callers that already hold a DocumentList.
     */
    public View createReportSelectionView(
        ReportSelection reportSelection,
        DocumentList reportData
    ) {
        return new ReportSelectionView(
            application,
            reportSelection,
            reportData,
            this,
            allowReportDesigner( application ),
            reportModule,
            application.getCollectionManager(),
            reportSelectionPersister,
            null
        );
    }

    /**
     * Creates its own DefaultReportSelection for the collection with the DEFAULT output format.
     */
    public View createReportSelectionView( CollectionDocument reportData ) {
        return new ReportSelectionView(
            application,
            new DefaultReportSelection( this, reportData, OutputFormat.DEFAULT ),
            new DocumentList( reportData ),
            this,
            allowReportDesigner( application ),
            reportModule,
            application.getCollectionManager(),
            reportSelectionPersister,
            null
        );
    }

    /**
     * Checks if the administrator wants to allow the report designer for
     * the current user.
     */
    public static boolean allowReportDesigner( Application application ) {
        return application.getAcl().enabledOrNull( DESIGNER, true );
    }

    /**
     * Returns the name of the collection listing the output formats the user may choose, filling
     * it on first use. Non-gui5 levels use a separate collection with the suffix 4, so the two
     * levels never share entries; a gui4 user, for example, reads ReportMaker_OutputFormats4.
     */
    public static String getOutputFormatsCollectionName( Application application ) {

        String name = "ReportMaker_OutputFormats";

        GuiLevel guiLevel = application.getGuiLevel();
        if ( !guiLevel.isFive() ) {
            name += "4";
        }

        ValueList outputFormats = application.getCollectionManager().getCollection(
            name
        );
        // The list is filled only while empty, so later calls reuse whatever the first call added;
        // each format goes in only if its ReportFormatKey passes the ACL check in addIfEnabled.
        if ( outputFormats.size() == 0 ) {

            AccessControlList acl = application.getAcl();

            // An exception stops the filling silently and leaves the formats added so far in
            // place.
            try {

                addIfEnabled( acl, outputFormats, "HTML" );
                addIfEnabled( acl, outputFormats, "VIEW" );
                addIfEnabled( acl, outputFormats, "EDIT" );
                addIfEnabled( acl, outputFormats, "XML" );
                addIfEnabled( acl, outputFormats, "CSV" );
                addIfEnabled( acl, outputFormats, "PDF" );
                addIfEnabled( acl, outputFormats, "RTF" );
                addIfEnabled( acl, outputFormats, "XLS" );
                addIfEnabled( acl, outputFormats, "XLSX" );

                // LIST and DASHBOARD are offered only on gui5, CHART only with the ChartReport
                // module and OPENOFFICE only when the ooreport property is 1.
                if ( guiLevel.isFive() ) {
                    addIfEnabled( acl, outputFormats, "LIST" );
                    addIfEnabled( acl, outputFormats, "DASHBOARD" );
                }

                if ( application.hasModule( "ChartReport" ) ) {
                    addIfEnabled( acl, outputFormats, "CHART" );
                }

                String ooreport = System.getProperty( "ooreport" );
                if ( !J.isEmpty( ooreport ) && ooreport.equals( "1" ) ) {
                    addIfEnabled( acl, outputFormats, "OPENOFFICE" );
                }
            }
            catch ( Exception ex ) {
            }
        }

        // Callers get the list by looking up this name in the collection manager, not from the
        // return value.
        return name;
    }

    private static void addIfEnabled( AccessControlList acl, ValueList outputFormats, String format ) {
        if ( acl.enabledOrNull( new ReportFormatKey( format ), true ) ) {
            outputFormats.add( new Value( format ) );
        }
    }

    public LocalizedString getDefaultReportName() {
        return DefaultReport.FULL.getCaption();
    }

    public LocalizedString getMinimalReportName() {
        return DefaultReport.MINIMAL.getCaption();
    }

    @Override
    public void reload() {
        // Re-reads the ReportImport property so BETA follows property changes without a restart.
        BETA = System.getProperty( "ReportImport", "0" )
            .equals( "1" );
    }

    public ReportContainer getReportContainer() {
        return reportContainer;
    }

    /**
     * Fetches the ReportManager registered as a component of the application.
     */
    public static ReportManager getInstance( Application application ) {
        return application.getComponentOfType( ReportManager.class );
    }

    /**
     * Builds the Reports drop menu for the documents linked in collectionValue. The Edit entry
     * always comes first, then the MINIMAL and FULL built-in reports when all links share one
     * datastore and type, then the stored reports of every type sorted by localized caption.
     */
    public ActionMenuComponent createReportsMenu( ValueList collectionValue, View view, Geometry geometry ) {

        Set<String> documentTypes = new HashSet<>();
        for ( Value value : collectionValue ) {
            // only values holding document links
            if ( value.getType() == Value.DOCUMENT_LINK ) {
                DocumentLink documentLink = value.documentLinkValue();
                // Keyed as datastore:type so repeats collapse; two links to Orders documents in
                // datastore Main yield the single key Main:Orders, which is split back at the
                // first colon below.
                documentTypes.add( documentLink.getDatastore() + ":" + documentLink.getType() );
            }
        }

        SortedMap<String, ActionMenuEntry> sorted = new TreeMap<>();

        for ( String datastoreAndType : documentTypes ) {
            String datastore = StringUtils.beforeFirst( datastoreAndType, ':' );
            String documentType = StringUtils.afterFirst( datastoreAndType, ':' );

            // Report names are looked up by document type only, so the datastore part affects just
            // the icon.
            Collection<String> reportNames =
                getReportContainer().getNames( application, documentType );

            for ( String reportName : reportNames ) {
                Action action = new ReportAction(
                    reportName,
                    application.getIcon( datastore, documentType ),
                    new LocalizedString( REPORT_DOCUMENT_TYPE, reportName ),
                    StaticAccessKey.ALL_RIGHTS_KEY,
                    "actionEvent:PerformReport_" + reportName,
                    view
                );

                ActionMenuEntry entry = new ActionMenuEntry(
                    reportName,
                    action
                );

                // The TreeMap keeps entries ordered by displayed caption; a report whose caption
                // equals an earlier one replaces that entry.
                sorted.put( action.getCaption().toString( application ), entry );
            }
        }

        List<Browseable> actions = new ArrayList<>();

        // Edit entry whose command names a Java component class instead of an actionEvent.
        Action action = new ReportAction(
            "ShowReports",
            "reportdesigner",
            new LocalizedString( "Action", "Edit" ),
            StaticAccessKey.ALL_RIGHTS_KEY,
            "java:com.cyteto.v20.report.component.ReportsForCollection",
            view
        );
        ActionMenuEntry entry = new ActionMenuEntry( "ShowReports", action );
        actions.add( entry );

        // Built-in reports are offered only when the collection links exactly one datastore and
        // type, since a StandardReport is generated for a single document type; a collection of
        // mixed types gets none.
        if ( documentTypes.size() == 1 ) {
            String reportName =
                DefaultReport.MINIMAL.getCaption( application, true );
            // The command follows the same PerformReport_ pattern as stored reports, with the
            // localized caption as report name, the same captions editReport checks for.
            action = new ReportAction(
                reportName,
                "printer",
                new LocalizedString( null, reportName ),
                StaticAccessKey.ALL_RIGHTS_KEY,
                "actionEvent:PerformReport_" + reportName,
                view
            );
            entry = new ActionMenuEntry( reportName, action );
            actions.add( entry );

            reportName =
                DefaultReport.FULL.getCaption( application, true );
            action = new ReportAction(
                reportName,
                "printer",
                new LocalizedString( null, reportName ),
                StaticAccessKey.ALL_RIGHTS_KEY,
                "actionEvent:PerformReport_" + reportName,
                view
            );
            entry = new ActionMenuEntry( reportName, action );
            actions.add( entry );
        }

        actions.addAll( sorted.values() );

        return new ActionMenuComponent(
            application,
            view,
            "Reports",
            new LocalizedString( "System", "Report" ),
            geometry,
            true,
            2,
            actions
        );
    }

    /**
     * Menu action that forwards its command to the view it was created for.
     */
    private class ReportAction extends SimpleAction {
        private static final long serialVersionUID = 1L;
        /**
         * Transient so the view is not serialized with the action; after deserialization the field
         * is null.
         */
        private transient View view;

        public ReportAction(
            String name,
            String icon,
            LocalizedString caption,
            AccessControlKey accessControlKey,
            String actionCommand,
            View view
        ) {
            super( name, icon, caption, accessControlKey, actionCommand );
            this.view = view;
        }

        @Override
        public void perform( Application application ) {
            try {
                // The command is dispatched on the captured view rather than on whichever view is
                // current.
                application.performViewAction( view, getActionCommand() );
            }
            catch ( Exception ex ) {
                // Servlet applications show the error to the user; other applications only log it.
                if ( application instanceof ServletApplication ) {
                    application.show( ex );
                }
                else {
                    application.log( ex );
                }
            }
        }
    }
}
