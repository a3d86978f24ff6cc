package com.cyteto.v20.report;

import com.cyteto.v20.J;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.chart.ChartConstants;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.figures.FiguresConfig;
import com.cyteto.v20.locale.AppFreeTranslator;
import com.cyteto.v20.locale.DocumentCaptionPathProcessor;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.SimpleTranslator;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.parser.report.TokenMgrError;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.ReportColumns;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementing Iterable lets callers for-each over the columns; ChartConstants supplies the
 * BAR_VERTICAL and JPG constants used as chart defaults below.
 */
public class ReportDefinition implements ChartConstants, Reporting, Iterable<ReportColumn>, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String title;
    private String documentType;
    /**
     * Stays null until getColumns first runs; clear() sets it back to null, so the next access
     * starts an empty container.
     */
    private ReportColumns reportColumns; // lazy instantiation
    /**
     * Read and written through getInternational/setInternational; both template constructors set
     * it to true.
     */
    private boolean hasInternalFieldnames = false;
    /**
     * The Document constructor uses 0 when "LinesPerPage" is absent, not this 80.
     */
    private int linesPerPage = 80;
    private boolean reportPageBreak = false;
    private boolean newSheetForPageBreak = true;
    private boolean pageCounter = false;
    private boolean hideSpaces = false;
    private boolean showTitle = true;
    private boolean showAutoringInformation = false;
    private boolean sumsOnly = false;
    private boolean groupMode = false;
    /**
     * Both sums settings start as BELOW; the Document constructor can replace them with NONE, a
     * parsed name, or ShowSums.DEFAULT when the stored name is unknown.
     */
    private ShowSums showSubTotals = ShowSums.BELOW;
    private ShowSums showTotals = ShowSums.BELOW;
    private boolean showIndex = false;
    private boolean showIdAsLink = true;
    private boolean showHeader = true;
    /**
     * Stays null when the stored document has no separator; the getters pass that null on to mean
     * the default.
     */
    private String csvValueSeparator;
    private String csvCollectionSeparator;
    private boolean csvReplaceLineFeeds;
    private boolean csvUseAlwaysQuotes;
    /**
     * Stored as the upper-case names "RTF", "PDF", "DOC" or "ODT" and read back after trimming and
     * lower-casing, so ODT remains for any unrecognised name.
     */
    private OOFilters.Format openOfficeOutputFormat = OOFilters.Format.ODT;
    private String openOfficeTableName;
    private String openOfficeTemplate;
    private DocumentLink pageHeader;
    private DocumentLink pageFooter;
    private DocumentLink reportHeader;
    private DocumentLink reportFooter;
    /**
     * These Helvetica/10 defaults only hold for definitions not read from a Document; that
     * constructor writes null or 0 for each missing font entry.
     */
    private String defaultFont = "Helvetica";
    private String sumsFont = "Helvetica";
    private float defaultFontSize = 10;
    private float sumsFontSize = 10;
    private boolean wrapTextInCells = false;
    private boolean fixHeader = true;
    private float titleFontSize = 12;
    private boolean sumsBold = false;
    private boolean sumsItalic = true;
    /**
     * Colours start from hex strings converted by Value.toInt and are persisted as RGB integers;
     * null means no background colour.
     */
    private Color sumsBackgroundColor = new Color( Value.toInt( "#E5E5E5" ) );
    private Color alternativeBackgroundColor = new Color( Value.toInt( "#FFF0BF" ) );
    private String paperSize;
    private boolean landscapeMode;
    private CollectionDisplay collectionDisplay;
    private DocumentTemplate template;
    /**
     * Byte codes compared against ChartConstants; the template constructors and the Document
     * constructor both default to BAR_VERTICAL, JPG and 600x400 pixels.
     */
    private byte chartType;
    private byte chartFileFormat;
    private int chartWidth; // default width in pixels for all charts
    private int chartHeight; // default height in pixels for all charts
    private String chartLegend;
    private boolean classicDurationFormat = false;
    /**
     * add() hands the current value to every new ReportColumn. Each constructor that adds columns
     * therefore sets it before its column loop; columns added after the two public name-based
     * constructors receive null.
     */
    private DocumentCaptionPathProcessor captionPathProc;
    private Document originalDocument;
    private String datastoreName;
    private TimeInterval interval;
    private Double maxAge;
    private NamedPeriod period;
    private DateTime periodStart;
    private DateTime periodEnd;
    private String queryName;
    private String queryDescription;
    private String showQueryDescription;
    private AppFreeTranslator translator;
    private boolean showTotalsInCharts;
    private boolean showEmptyTables = false;
    /**
     * Shared by all instances and filled once by the static initializer at the end of the class;
     * isColumnField reads it.
     */
    private static List<String> columnFields = new ArrayList<String>();
    private boolean showSubTotalsInCharts;

    /**
     * Leaves template, documentType and captionPathProc unset and uses the "Default" datastore;
     * the caller supplies the translator and the client id.
     */
    public ReportDefinition( String name, AppFreeTranslator translator, String clientId ) {
        this.name = name;
        this.datastoreName = "Default";
        this.translator = translator;
        this.clientId = clientId;
    }
    
    /**
     * Same as the constructor above, but builds the translator from the application and takes the
     * client id from it.
     */
    public ReportDefinition( String name, Application app ) {
        this.name = name;
        this.datastoreName = "Default";
        this.translator = new SimpleTranslator( app );
        this.clientId = app.getClientId();
    }

    /**
     * Builds a default report for a template. Each visible field becomes a column when the mode is
     * FULL or the field is descriptive or a key, so a non-FULL report keeps only descriptive and
     * key fields. FLOAT fields are summed and all others get no aggregate. The title comes from
     * the template type's localised name, and maxAge from the application's FiguresConfig.
     */
    protected ReportDefinition( Application app, String name, DocumentTemplate template, DefaultReport defaultReport ) {
        this( name, app );
        setTemplate( template );
        // Falls back to "Default" when the template names no datastore.
        datastoreName = template.getDatastore() != null ? template.getDatastore() : "Default";

        documentType = template.getType();
        // This local variable shadows the field. It is computed with the same fallback and only
        // names the TemplateFactory that the caption path processor uses.
        String datastoreName = template.getDatastore();
        if ( datastoreName == null ) {
            datastoreName = "Default";
        }
        TemplateFactory templateContainer = new TemplateFactory( datastoreName );
        this.captionPathProc = new DocumentCaptionPathProcessor( documentType, new SimpleTranslator( app ),
            templateContainer );

        this.chartType = BAR_VERTICAL;
        this.chartFileFormat = JPG;
        this.chartWidth = 600;
        this.chartHeight = 400;

        // The FiguresConfig component is looked up on the application and its getMaxAgeInReports
        // value is boxed into maxAge.
        FiguresConfig figuresConfig =
            app.getComponentOfType( FiguresConfig.class );
        maxAge = new Double( figuresConfig.getMaxAgeInReports() );

        for ( int i = 0; i < template.size(); i++ ) {
            DocumentField field = template.getField( i );
            if ( field.isVisible() ) {
                // Non-visible fields are never added. For example, in a non-FULL report a visible
                // FLOAT field that is neither descriptive nor key is left out even though it would
                // be summed.
                if ( defaultReport == DefaultReport.FULL || field.isDescriptive() || field.isKey() ) {
                    Aggregator.Type aggregate = Aggregator.Type.AGG_NO;
                    if ( field.getType() == Value.FLOAT ) {
                        aggregate = Aggregator.Type.AGG_SUM;
                    }
                    String fieldName = field.getName();
                    String fieldCaption = null;
                    // These arguments resolve to the Aggregator.Type overload without a flat flag.
                    // The column is visible, not grouped, has no formula or caption override, and
                    // gets -1 in all four chart slots, which means no chart role. Its id is the
                    // template field index as text, so the first field gets "0".
                    add( fieldName, true, aggregate, false, false, null, fieldCaption, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false, true, false, null, null, null, null, null, true, "" + i );
                }
            }
        }

        // The title is the translated name of the template type, and the column names are marked
        // as internal field names.
        setTitle( Loc.name( template.getType() ).toString( app ) );
        setInternational( true );
    }

    /**
     * Same construction as the application-based template constructor, but the caller passes the
     * translator, client id and maximum figure age, so no application lookup is needed.
     */
    protected ReportDefinition( String name, DocumentTemplate template, DefaultReport defaultReport,
        AppFreeTranslator languageProvider, String clientId, double maxAgeOfFigures ) {
        this( name, languageProvider, clientId );
        setTemplate( template );
        this.datastoreName = template.getDatastore() != null ? template.getDatastore() : "Default";

        documentType = template.getType();
        // The TemplateFactory here receives template.getDatastore() as is, without the "Default"
        // fallback applied to the datastoreName field just above.
        this.captionPathProc = new DocumentCaptionPathProcessor( documentType, languageProvider,
            new TemplateFactory( template.getDatastore() ) );

        this.chartType = BAR_VERTICAL;
        this.chartFileFormat = JPG;
        this.chartWidth = 600;
        this.chartHeight = 400;

        // The primitive argument is autoboxed into the Double field, so maxAge is never null for
        // definitions built this way.
        maxAge = maxAgeOfFigures;

        for ( int i = 0; i < template.size(); i++ ) {
            DocumentField field = template.getField( i );
            if ( field.isVisible() ) {
                if ( defaultReport == DefaultReport.FULL || field.isDescriptive() || field.isKey() ) {
                    Aggregator.Type aggregate = Aggregator.Type.AGG_NO;
                    if ( field.getType() == Value.FLOAT ) {
                        aggregate = Aggregator.Type.AGG_SUM;
                    }
                    String fieldName = field.getName();
                    String fieldCaption = null;
                    add( fieldName, true, aggregate, false, false, null, fieldCaption, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false, true, false, null, null, null, null, null, true, "" + i );
                }
            }
        }

        setTitle( Loc.name( template.getType() ).toString( languageProvider ) );
        setInternational( true );
    }

    /**
     * Restores a definition from a stored report document. Each report-wide setting is read with a
     * fallback when its value is missing. Column values are then read by index until the first
     * missing "FieldName_i". Finally the document is marked unchanged, so reading it does not
     * leave it needing a save.
     */
    public ReportDefinition( Document d ) {
        this( d.stringValue( "Name" ), d.getApplication() );
        this.originalDocument = d;
        // Replaces the client id taken from the application in the delegated constructor with the
        // document's own client id.
        clientId = d.getClientId();
        accessRights = d.getAccessRights();
        d.checkStructure( true, false );
        title = d.hasValue( "Title" ) ? d.stringValue( "Title" ) : null;
        documentType = d.hasValue( "DocumentType" ) ? d.stringValue( "DocumentType" ) : null;

        // An unknown interval name is logged and leaves interval null; an empty name is skipped
        // without logging.
        try {
            String intervalName = d.stringValue( "Interval" );
            if ( !StringUtils.isEmpty( intervalName ) ) {
                this.interval = TimeInterval.forName( intervalName );
            }
        }
        catch ( ClassNotFoundException ex ) {
            BsmLogger.logger.error( "Wrong time interval in report definition", ex );
        }
        if ( d.hasValue( "MaxAge" ) && !d.getValue( "MaxAge" ).isNull() ) {
            maxAge = new Double( d.doubleValue( "MaxAge" ) );
        }
        if ( d.hasValue( "Currency" ) && J.notEmpty( "Currency" ) ) {
            currency = d.documentLinkValue( "Currency" );
        }
        if ( d.hasValue( "BulkOptimizer" ) && J.notEmpty( "BulkOptimizer" ) ) {
            bulkOptimizer = d.booleanValue( "BulkOptimizer" );
        }
        if ( d.hasValue( "BulkSize" ) && J.notEmpty( "BulkSize" ) ) {
            bulkSize = d.intValue( "BulkSize" );
        }
        try {
            String periodName = d.stringValue( "Period" );
            if ( !StringUtils.isEmpty( periodName ) ) {
                this.period = NamedPeriod.forName( periodName );
            }
        }
        catch ( ClassNotFoundException ex ) {
            BsmLogger.logger.error( "Wrong named time period in report definition", ex );
        }

        // The period bounds are null when absent; setters are not used here because the column
        // container does not exist yet and there is nothing to mark dirty.
        periodStart = d.hasValue( "PeriodStart" ) ? d.dateValue( "PeriodStart" ) : null;
        periodEnd = d.hasValue( "PeriodEnd" ) ? d.dateValue( "PeriodEnd" ) : null;

        datastoreName = d.hasValue( "Datastore" ) ? d.stringValue( "Datastore" ) : "Default";
        linesPerPage = d.hasValue( "LinesPerPage" ) ? d.intValue( "LinesPerPage" ) : 0;
        reportPageBreak = d.hasValue( "ReportPageBreak" ) ? d.booleanValue( "ReportPageBreak" ) : false; // default=none
        newSheetForPageBreak = d.hasValue( "NewSheetForPageBreak" ) ? d.booleanValue( "NewSheetForPageBreak" ) : true; // default=yes
        pageCounter = d.hasValue( "PageCounter" ) ? d.booleanValue( "PageCounter" ) : false; // default=none
        hideSpaces = d.hasValue( "HideSpaces" ) ? d.booleanValue( "HideSpaces" ) : true; // default=yes
        showTitle = d.hasValue( "ShowTitle" ) ? d.booleanValue( "ShowTitle" ) : true; // default=yes
        showAutoringInformation = d.hasValue( "ShowAutoringInformation" ) ? d.booleanValue( "ShowAutoringInformation" ) : false; // default=no
        sumsOnly = d.hasValue( "SumsOnly" ) ? d.booleanValue( "SumsOnly" ) : false; // default=no
        groupMode = d.hasValue( "GroupMode" ) ? d.booleanValue( "GroupMode" ) : false; // default=no

        if ( d.getValue( "SubTotals" ).isNull() && d.has( "ShowSubTotals" ) ) {
            showSubTotals = d.booleanValue( "ShowSubTotals" ) ? ShowSums.BELOW : ShowSums.NONE;
        }
        else {
            try {
                showSubTotals = ShowSums.forName( d.stringValue( "SubTotals" ) );
            }
            catch ( ClassNotFoundException ex ) {
                showSubTotals = ShowSums.DEFAULT;
            }
        }
        // Same precedence for totals: a null "Totals" together with an existing "ShowTotals"
        // boolean picks BELOW or NONE; otherwise the name is parsed, with ShowSums.DEFAULT for
        // unknown names.
        if ( d.getValue( "Totals" ).isNull() && d.has( "ShowTotals" ) ) {
            showTotals = d.booleanValue( "ShowTotals" ) ? ShowSums.BELOW : ShowSums.NONE;
        }
        else {
            try {
                showTotals = ShowSums.forName( d.stringValue( "Totals" ) );
            }
            catch ( ClassNotFoundException ex ) {
                showTotals = ShowSums.DEFAULT;
            }
        }

        showTotalsInCharts = d.hasValue( "ShowTotalsInCharts" ) ? d.booleanValue( "ShowTotalsInCharts" ) : false; // default=no
        showEmptyTables = d.hasValue( "ShowEmptyTables" ) ? d.booleanValue( "ShowEmptyTables" ) : false; // default=no
        showSubTotalsInCharts = d.hasValue( "ShowSubTotalsInCharts" ) ? d.booleanValue( "ShowSubTotalsInCharts" ) : false; // default=no
        showIndex = d.hasValue( "ShowIndex" ) ? d.booleanValue( "ShowIndex" ) : false;
        showIdAsLink = d.hasValue( "ShowIdAsLink" ) ? d.booleanValue( "ShowIdAsLink" ) : true;
        showHeader = d.hasValue( "ShowHeader" ) ? d.booleanValue( "ShowHeader" ) : false; // default=no
        // The CSV separators stay null when absent, which the getters report as "use the default".
        csvValueSeparator = d.hasValue( "CSV_ValueSeparator" ) ? d.stringValue( "CSV_ValueSeparator" ) : null;
        csvCollectionSeparator = d.hasValue( "CSV_CollectionSeparator" ) ? d.stringValue( "CSV_CollectionSeparator" ) : null;
        csvReplaceLineFeeds = d.hasValue( "CSV_ReplaceLineFeeds" ) ? d.booleanValue( "CSV_ReplaceLineFeeds" ) : false;
        csvUseAlwaysQuotes = d.hasValue( "CSV_UseAlwaysQuotes" ) ? d.booleanValue( "CSV_UseAlwaysQuotes" ) : false;
        // The name is trimmed and lower-cased before matching, so " PDF " selects PDF and "doc"
        // selects WORD97. Any other text leaves the ODT default in place.
        if ( d.hasValue( "OpenOffice_OutputFormat" ) && !d.getValue( "OpenOffice_OutputFormat" ).isNull() ) {
            String formatName = d.stringValue( "OpenOffice_OutputFormat" );
            if ( formatName != null ) {
                formatName = formatName.trim().toLowerCase();
                if ( formatName.equals( "rtf" ) ) {
                    openOfficeOutputFormat = OOFilters.Format.RTF;
                }
                else if ( formatName.equals( "pdf" ) ) {
                    openOfficeOutputFormat = OOFilters.Format.PDF;
                }
                else if ( formatName.equals( "doc" ) ) {
                    openOfficeOutputFormat = OOFilters.Format.WORD97;
                }
                else if ( formatName.equals( "odt" ) ) {
                    openOfficeOutputFormat = OOFilters.Format.ODT;
                }
            }
        }
        if ( d.hasValue( "OpenOffice_TableName" ) && !d.getValue( "OpenOffice_TableName" ).isNull() ) {
            openOfficeTableName = d.stringValue( "OpenOffice_TableName" );
        }
        if ( d.hasValue( "OpenOffice_Template" ) && !d.getValue( "OpenOffice_Template" ).isNull() ) {
            openOfficeTemplate = d.stringValue( "OpenOffice_Template" );
        }
        pageHeader = d.hasValue( "PageHeader" ) ? d.documentLinkValue( "PageHeader" ) : null;
        pageFooter = d.hasValue( "PageFooter" ) ? d.documentLinkValue( "PageFooter" ) : null;
        reportHeader = d.hasValue( "ReportHeader" ) ? d.documentLinkValue( "ReportHeader" ) : null;
        reportFooter = d.hasValue( "ReportFooter" ) ? d.documentLinkValue( "ReportFooter" ) : null;
        // From here on a missing font name becomes null and a missing size becomes 0, replacing
        // the field initializers.
        defaultFont = d.hasValue( "DefaultFont" ) ? d.stringValue( "DefaultFont" ) : null;
        defaultFontSize = d.hasValue( "DefaultFontSize" ) ? (float)d.floatValue( "DefaultFontSize" ) : (float)0;
        titleFontSize = d.hasValue( "TitleFontSize" ) ? (float)d.floatValue( "TitleFontSize" ) : (float)0;
        sumsBold = d.hasValue( "SumsBold" ) ? d.booleanValue( "SumsBold" ) : true; // default=yes
        sumsItalic = d.hasValue( "SumsItalic" ) ? d.booleanValue( "SumsItalic" ) : true; // default=yes
        // The colour is stored as an integer RGB value; null when the entry is absent or holds
        // null.
        sumsBackgroundColor = d.hasValue( "SumsBackgroundColor" ) && !d.getValue( "SumsBackgroundColor" ).isNull()
            ? new Color( d.intValue( "SumsBackgroundColor" ) )
            : null; // default = none
        sumsFont = d.hasValue( "SumsFont" ) ? d.stringValue( "SumsFont" ) : null;
        sumsFontSize = d.hasValue( "SumsFontSize" ) ? (float)d.floatValue( "SumsFontSize" ) : (float)0;
        wrapTextInCells = d.hasValue( "WrapTextInCells" ) ? d.booleanValue( "WrapTextInCells" ) : false; // default = false.
        fixHeader = d.hasValue( "FixHeader" ) ? d.booleanValue( "FixHeader" ) : true;
        alternativeBackgroundColor = !d.getValue( "AlternativeBackgroundColor" ).isNull()
            ? new Color( d.intValue( "AlternativeBackgroundColor" ) ) : null; // default = none
        paperSize = d.hasValue( "PaperSize" ) ? d.stringValue( "PaperSize" ) : null;
        landscapeMode = d.hasValue( "LandscapeMode" ) ? d.booleanValue( "LandscapeMode" ) : true;
        // The "MultiRowCollections" boolean, true when absent, only matters when no
        // "CollectionDisplay" name is stored.
        boolean multiRowCollections = d.hasValue( "MultiRowCollections" ) ? d.booleanValue( "MultiRowCollections" ) : true; // default = yes
        String collectionDisplayName = d.hasValue( "CollectionDisplay" ) ? d.stringValue( "CollectionDisplay" ) : null;
        // With no name stored, the boolean picks MultiRow (true) or Numbered (false). A stored
        // name must match an enum constant exactly; any failure gives Numbered.
        if ( J.isEmpty( collectionDisplayName ) ) {
            collectionDisplay = multiRowCollections ? CollectionDisplay.MultiRow : CollectionDisplay.Numbered;
        }
        else {
            try {
                collectionDisplay = CollectionDisplay.valueOf( collectionDisplayName );
            }
            catch ( Exception ex ) {
                collectionDisplay = CollectionDisplay.Numbered;
            }
        }
        // The stored integers are cast to byte, so only values that fit in a byte keep their
        // meaning.
        chartType = d.hasValue( "ChartType" ) ? (byte)d.intValue( "ChartType" ) : BAR_VERTICAL;
        chartFileFormat = d.hasValue( "ChartFileFormat" ) ? (byte)d.intValue( "ChartFileFormat" ) : JPG;
        chartWidth = d.hasValue( "ChartWidth" ) ? d.intValue( "ChartWidth" ) : 600;
        chartHeight = d.hasValue( "ChartHeight" ) ? d.intValue( "ChartHeight" ) : 400;
        chartLegend = d.hasValue( "ChartLegend" ) ? d.stringValue( "ChartLegend" ) : "";
        chart1Type = d.hasValue( "Chart1Type" ) ? d.stringValue( "Chart1Type" ) : "";
        chart2Type = d.hasValue( "Chart2Type" ) ? d.stringValue( "Chart2Type" ) : "";
        chartAnimation = d.hasValue( "ChartAnimation" ) ? d.booleanValue( "ChartAnimation" ) : true; // default=yes
        // Chart2Compare defaults to 1, matching the field initializer.
        chart2Compare = d.hasValue( "Chart2Compare" ) ? d.intValue( "Chart2Compare" ) : 1;
        classicDurationFormat = d.hasValue( "ClassicDurationFormat" ) ? d.booleanValue( "ClassicDurationFormat" ) : false;
        hasInternalFieldnames = d.booleanValue( "HasInternalFieldnames" );
        // An unknown datastore name falls back to the application's current datastore for the
        // TemplateFactory only; datastoreName keeps the stored name.
        Datastore datastore = d.getApplication().getDatastore( this.datastoreName );
        if ( datastore == null ) {
            datastore = d.getApplication().getCurrentDatastore();
        }
        TemplateFactory templateContainer = new TemplateFactory( datastore.getName() );
        this.captionPathProc = new DocumentCaptionPathProcessor( documentType,
            new SimpleTranslator( d.getApplication() ), templateContainer );
        // Reading stops at the first index without a "FieldName_i" value. With FieldName_0 to
        // FieldName_2 present and FieldName_3 missing, three columns are read even if FieldName_4
        // exists. An entry that passes hasValue but whose value isNull is skipped, and reading
        // continues with the next index.
        for ( int i = 0; d.hasValue( "FieldName_" + i ); i++ ) {
            if ( !d.getValue( "FieldName_" + i ).isNull() ) {
                // -1 in a chart slot means the column has no such role; every other per-column
                // setting starts at the same default that add() uses when nothing is stored.
                int chartIndex = -1;
                int chartData = -1;
                int chartZData = -1;
                int annotation = -1;
                boolean chartDiscriminator = false;
                ValueBasedFormats valueBasedFormats = null;
                String numberFormat = null;
                String sortKey = null;
                boolean asc = true;
                Double columnWidth = null;
                boolean isImported = true;
                boolean importKey = false;
                String lookupField = null;
                String importColumn = null;
                ValueList mapping = null;
                String defaultValue = null;
                String pattern = null;
                boolean pageBreak = false;
                boolean autoTranslate = true;
                if ( d.hasValue( "ChartData_" + i ) ) {
                    if ( StringUtils.equal( "INDEX", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartIndex = 1;
                    }
                    if ( StringUtils.equal( "INDEX-2", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartIndex = 2;
                    }
                    if ( StringUtils.equal( "INDEX-3", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartIndex = 3;
                    }
                    if ( StringUtils.equal( "INDEX-4", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartIndex = 4;
                    }
                    if ( StringUtils.equal( "INDEX-5", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartIndex = 5;
                    }
                    if ( StringUtils.equal( "DATA", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartData = 1;
                    }
                    if ( StringUtils.equal( "DATA-2", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartData = 2;
                    }
                    if ( StringUtils.equal( "DATA-3", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartData = 3;
                    }
                    if ( StringUtils.equal( "DATA-4", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartData = 4;
                    }
                    if ( StringUtils.equal( "DATA-5", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartData = 5;
                    }
                    if ( StringUtils.equal( "z-DATA", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartZData = 1;
                    }
                    if ( StringUtils.equal( "z-DATA-2", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartZData = 2;
                    }
                    if ( StringUtils.equal( "z-DATA-3", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartZData = 3;
                    }
                    if ( StringUtils.equal( "z-DATA-4", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartZData = 4;
                    }
                    if ( StringUtils.equal( "z-DATA-5", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        chartZData = 5;
                    }

                    if ( StringUtils.equal( "ANNOTATION", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        annotation = 1;
                    }
                    if ( StringUtils.equal( "ANNOTATION-2", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        annotation = 2;
                    }
                    if ( StringUtils.equal( "ANNOTATION-3", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        annotation = 3;
                    }
                    if ( StringUtils.equal( "ANNOTATION-4", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        annotation = 4;
                    }
                    if ( StringUtils.equal( "ANNOTATION-5", d.stringValue( "ChartData_" + i ), true, true, true ) ) {
                        annotation = 5;
                    }
                    chartDiscriminator = StringUtils.equal( "DISCRIMINATOR", d.stringValue( "ChartData_" + i ), true, true, true );
                }
                // If the stored format text fails to parse, valueBasedFormats stays null and the
                // column is read without value-based formats.
                if ( d.hasValue( "ValueBasedFormat_" + i ) ) {
                    String formatText = d.stringValue( "ValueBasedFormat_" + i );
                    if ( formatText != null ) {
                        try {
                            valueBasedFormats = ValueBasedFormatsImpl.parse( formatText );
                        }
                        catch ( Exception ex ) {
                            // ignore corrupt format info
                        }
                    }
                }
                if ( d.hasValue( "NumberFormat_" + i ) ) {
                    numberFormat = d.stringValue( "NumberFormat_" + i );
                }
                if ( d.hasValue( "SortKey_" + i ) ) {
                    sortKey = d.stringValue( "SortKey_" + i );
                }
                if ( d.hasValue( "Asc_" + i ) ) {
                    asc = d.booleanValue( "Asc_" + i );
                }
                if ( d.hasValue( "ColumnWidth_" + i ) && !d.getValue( "ColumnWidth_" + i ).isNull() ) {
                    columnWidth = new Double( d.doubleValue( "ColumnWidth_" + i ) );
                }
                if ( d.hasValue( "IsImported_" + i ) && !d.getValue( "IsImported_" + i ).isNull() ) {
                    isImported = d.booleanValue( "IsImported_" + i );
                }
                if ( d.hasValue( "ImportKey_" + i ) && !d.getValue( "ImportKey_" + i ).isNull() ) {
                    importKey = d.booleanValue( "ImportKey_" + i );
                }
                if ( d.hasValue( "LookupField_" + i ) && !d.getValue( "LookupField_" + i ).isNull() ) {
                    lookupField = d.stringValue( "LookupField_" + i );
                }
                if ( d.hasValue( "ImportColumn_" + i ) && !d.getValue( "ImportColumn_" + i ).isNull() ) {
                    importColumn = d.stringValue( "ImportColumn_" + i );
                }
                if ( d.hasValue( "Mapping_" + i ) && !d.getValue( "Mapping_" + i ).isNull() ) {
                    mapping = d.collectionValue( "Mapping_" + i );
                }
                if ( d.hasValue( "DefaultValue_" + i ) && !d.getValue( "DefaultValue_" + i ).isNull() ) {
                    defaultValue = d.stringValue( "DefaultValue_" + i );
                }
                if ( d.hasValue( "Pattern_" + i ) && !d.getValue( "Pattern_" + i ).isNull() ) {
                    pattern = d.stringValue( "Pattern_" + i );
                }
                if ( d.hasValue( "PageBreak_" + i ) && !d.getValue( "PageBreak_" + i ).isNull() ) {
                    pageBreak = d.booleanValue( "PageBreak_" + i );
                }
                if ( d.hasValue( "AutoTranslate_" + i ) && !d.getValue( "AutoTranslate_" + i ).isNull() ) {
                    autoTranslate = d.booleanValue( "AutoTranslate_" + i );
                }
                // An unknown mode name is logged and the column keeps PeriodicColumnMode.DEFAULT.
                PeriodicColumnMode periodicColumnMode = PeriodicColumnMode.DEFAULT;
                String periodicColumnModeName = null;
                if ( d.hasValue( "PeriodicColumnMode_" + i ) ) {
                    periodicColumnModeName = d.stringValue( "PeriodicColumnMode_" + i );
                    if ( periodicColumnModeName != null ) {
                        try {
                            periodicColumnMode = PeriodicColumnMode.forName( periodicColumnModeName );
                        }
                        catch ( ClassNotFoundException ex ) {
                            BsmLogger.logger.error( "Wrong periodic column mode '" + periodicColumnModeName + "'", ex );
                        }
                    }
                }
                String fieldName = d.stringValue( "FieldName_" + i );
                // The placeholder flag is not stored; it is worked out again from the field name
                // each time a document is read.
                boolean periodicPlaceHolder = ReportUtils.isPeriods( fieldName, d.getApplication() );
                String columnId = null;
                // The id is checked with has rather than hasValue, unlike the other column
                // entries.
                if ( d.has( "ColumnId_" + i ) ) {
                    columnId = d.stringValue( "ColumnId_" + i );
                }
                // These arguments resolve to the overload with a flat flag and an Aggregator.Type.
                // Visible, flat and group default to false when absent. The aggregate name goes
                // through aggregate(), which maps empty or unknown names to AGG_NO.
                add(
                    fieldName,
                    d.hasValue( "Visible_" + i ) ? d.booleanValue( "Visible_" + i ) : false,
                    d.hasValue( "Flat_" + i ) ? d.booleanValue( "Flat_" + i ) : false,
                    aggregate( d.hasValue( "Aggregate_" + i ) ? d.stringValue( "Aggregate_" + i ) : null ),
                    d.hasValue( "Group_" + i ) ? d.booleanValue( "Group_" + i ) : false,
                    pageBreak,
                    d.hasValue( "Formula_" + i ) ? d.stringValue( "Formula_" + i ) : null,
                    d.hasValue( "Caption_" + i ) ? d.stringValue( "Caption_" + i ) : null,
                    chartIndex,
                    chartData,
                    chartZData,
                    annotation,
                    chartDiscriminator,
                    valueBasedFormats,
                    numberFormat,
                    sortKey,
                    asc,
                    columnWidth,
                    periodicColumnMode,
                    periodicPlaceHolder,
                    isImported,
                    importKey,
                    importColumn,
                    lookupField,
                    mapping,
                    defaultValue,
                    pattern,
                    autoTranslate,
                    columnId );

            }
        }
        // After reading, the document is marked unchanged. If its change state still reports
        // needSave, it is forced to Saved, so the document ends in a state that does not need
        // saving.
        d.setUnchanged();
        if ( d.getChangeState().needSave() ) {
            d.setChangeState( ChangeState.Saved );
        }
    }

    /**
     * Copy a report definition by round-tripping it through a Document.
     */
    public ReportDefinition( Application app, ReportDefinition clone ) {
        this( clone.toDocument( app ) );
    }

    /**
     * Convenience overload with defaults for page break, import and translation settings.
     */
    public ReportColumn add(
        String fieldName,
        boolean visible,
        byte aggregate,
        boolean group,
        String formula,
        String caption,
        int chartIndex,
        int chartData,
        int chartZData,
        int annotations,
        boolean chartDiscriminator,
        PeriodicColumnMode periodicColumnMode,
        boolean periodsPlaceHolder ) {

        // Forwards with pageBreak false, isImported true, importKey false, no import column,
        // lookup field, mapping, default or pattern, autoTranslate true and a null column id.
        return add( fieldName, visible, aggregate, group, false, formula, caption, chartIndex, chartData, chartZData, annotations, chartDiscriminator, periodicColumnMode, periodsPlaceHolder, true, false, null, null, null, null, null, true, null );
    }

    /**
     * Converts the byte aggregate code to an Aggregator.Type with Aggregator.aggregateName, then
     * hands everything to the Type-based overload below.
     */
    public ReportColumn add(
        String fieldName,
        boolean visible,
        byte aggregate,
        boolean group,
        boolean pageBreak,
        String formula,
        String caption,
        int chartIndex,
        int chartData,
        int chartZData,
        int annotations,
        boolean chartDiscriminator,
        PeriodicColumnMode periodicColumnMode,
        boolean periodsPlaceHolder,
        boolean isImported,
        boolean importKey,
        String importColumn,
        String lookupField,
        ValueList mapping,
        String defaultValue,
        String pattern,
        boolean autoTranslate,
        String id ) {

        return add(
            fieldName,
            visible,
            Aggregator.aggregateName( aggregate ),
            group,
            pageBreak,
            formula,
            caption,
            chartIndex,
            chartData,
            chartZData,
            annotations,
            chartDiscriminator,
            periodicColumnMode,
            periodsPlaceHolder,
            isImported,
            importKey,
            importColumn,
            lookupField,
            mapping,
            defaultValue,
            pattern,
            autoTranslate,
            id );
    }

    /**
     * Also leaves value-based formats, number format, sort key and column width null and sorts
     * ascending, so columns from this path carry none of those display settings.
     */
    public ReportColumn add(
        String fieldName,
        boolean visible,
        Aggregator.Type aggregate,
        boolean group,
        boolean pageBreak,
        String formula,
        String caption,
        int chartIndex,
        int chartData,
        int chartZData,
        int annotations,
        boolean chartDiscriminator,
        PeriodicColumnMode periodicColumnMode,
        boolean periodsPlaceHolder,
        boolean isImported,
        boolean importKey,
        String importColumn,
        String lookupField,
        ValueList mapping,
        String defaultValue,
        String pattern,
        boolean autoTranslate,
        String id ) {
        // This overload passes false for the flat flag and forwards pageBreak to
        // ReportColumn.
        ReportColumn c = new ReportColumn( this, captionPathProc, fieldName, visible, false,
            aggregate, group, pageBreak, formula, caption, chartIndex, chartData, chartZData, annotations, chartDiscriminator, null, null, null, true, null, periodicColumnMode, periodsPlaceHolder, isImported, importKey, importColumn, lookupField, mapping, defaultValue, pattern, autoTranslate, id );
        // Appends to the end of the internal column order; getColumns creates the container first
        // if needed.
        getColumns().add( c );
        return c;
    }

    /**
     * The container is created with the translator held at that moment; replacing the translator
     * later does not reach an existing container.
     */
    private ReportColumns getColumns() {
        if ( reportColumns == null ) {
            reportColumns = new ReportColumns( this, translator );
        }
        return reportColumns;
    }

    /**
     * Add column to report
     *
     * @param fieldName The internal field name
     * @param visible Is visible?
     * @param aggregate Aggregate
     * @param group Group by this field?
     * @param pageBreak Page break at this field
     * @param formula Formula
     * @param caption Column caption override
     * @param chartIndex Chart index
     * @param chartData Chart data
     * @param chartAnnotation Chart annotations
     * @param valueBasedFormats Value based formats
     */
    public ReportColumn add(
        String fieldName,
        boolean visible,
        byte aggregate,
        boolean group,
        boolean pageBreak,
        String formula,
        String caption,
        int chartIndex,
        int chartData,
        int chartZData,
        int chartAnnotation,
        boolean chartDiscriminator,
        ValueBasedFormats valueBasedFormats,
        String numberFormat,
        String sortKey,
        boolean asc,
        Double columnWidth,
        PeriodicColumnMode periodicColumnMode,
        boolean periodsPlaceHolder,
        boolean isImported,
        boolean importKey,
        String importColumn,
        String lookupField,
        ValueList mapping,
        String defaultValue,
        String pattern,
        boolean autoTranslate,
        String id ) {

        // Same as the full overload below, with flat fixed to false and the byte aggregate
        // converted to Aggregator.Type first.
        return add(
            fieldName,
            visible,
            false,
            Aggregator.aggregateName( aggregate ),
            group,
            pageBreak,
            formula,
            caption,
            chartIndex,
            chartData,
            chartZData,
            chartAnnotation,
            chartDiscriminator,
            valueBasedFormats,
            numberFormat,
            sortKey,
            asc,
            columnWidth,
            periodicColumnMode,
            periodsPlaceHolder,
            isImported,
            importKey,
            importColumn,
            lookupField,
            mapping,
            defaultValue,
            pattern,
            autoTranslate,
            id );
    }

    /**
     * The most complete overload; the Document constructor uses it, and the byte variant above
     * forwards to it.
     */
    public ReportColumn add(
        String fieldName,
        boolean visible,
        boolean flat,
        Aggregator.Type aggregate,
        boolean group,
        boolean pageBreak,
        String formula,
        String caption,
        int chartIndex,
        int chartData,
        int chartZData,
        int chartAnnotation,
        boolean chartDiscriminator,
        ValueBasedFormats valueBasedFormats,
        String numberFormat,
        String sortKey,
        boolean asc,
        Double columnWidth,
        PeriodicColumnMode periodicColumnMode,
        boolean periodsPlaceHolder,
        boolean isImported,
        boolean importKey,
        String importColumn,
        String lookupField,
        ValueList mapping,
        String defaultValue,
        String pattern,
        boolean autoTranslate,
        String columnId ) {
        ReportColumn c = new ReportColumn(
            this,
            captionPathProc,
            fieldName,
            visible,
            flat,
            aggregate,
            group,
            pageBreak,
            formula,
            caption,
            chartIndex,
            chartData,
            chartZData,
            chartAnnotation,
            chartDiscriminator,
            valueBasedFormats,
            numberFormat,
            sortKey,
            asc,
            columnWidth,
            periodicColumnMode,
            periodsPlaceHolder,
            isImported,
            importKey,
            importColumn,
            lookupField,
            mapping,
            defaultValue,
            pattern,
            autoTranslate,
            columnId );

        getColumns().add( c );
        return c;
    }

    /**
     * Adds an existing column as is; the definition's caption path processor is not applied to it.
     */
    public void add( ReportColumn column ) {
        getColumns().add( column );
    }

    /**
     * Convert this object to a Document
     */
    public Document toDocument( Application app ) {
        // Writes every report-wide setting, then one numbered group of values per internal column.
        // Missing values are written as typed empty Values, for example MaxAge as an empty FLOAT
        // or Currency as an empty DOCUMENT_LINK, so each entry keeps its type. The Document
        // constructor reads this layout back.
        Document d = app.createDocument( "Reports", "Report" );
        d.setAccessRights( accessRights );
        try {
            d.setValue( "Name", name );
            d.setValue( "Title", title );
            d.setValue( "DocumentType", documentType );
            d.setValue( "Datastore", datastoreName );
            // A null interval or period is written as an empty string, which the Document
            // constructor treats as "none" through StringUtils.isEmpty.
            d.setValue( "Interval", this.interval == null ? "" : this.interval.getName() );
            d.setValue( "MaxAge", maxAge == null ? new Value( Value.FLOAT ) : new Value( maxAge.doubleValue() ) );
            d.setValue( "Period", this.period == null ? "" : this.period.getName() );
            d.setValue( "PeriodStart", this.periodStart == null ? new Value( Value.DATE ) : new Value( this.periodStart ) );
            d.setValue( "PeriodEnd", this.periodEnd == null ? new Value( Value.DATE ) : new Value( this.periodEnd ) );
            d.setValue( "Currency", this.currency == null ? new Value( Value.DOCUMENT_LINK ) : new Value( this.currency ) );
            d.setValue( "BulkOptimizer", bulkOptimizer );
            d.setValue( "BulkSize", bulkSize );
            d.setValue( "LinesPerPage", linesPerPage );
            d.setValue( "ReportPageBreak", reportPageBreak );
            d.setValue( "NewSheetForPageBreak", newSheetForPageBreak );
            d.setValue( "PageCounter", pageCounter );
            d.setValue( "HideSpaces", hideSpaces );
            d.setValue( "ShowTitle", showTitle );
            d.setValue( "ShowAutoringInformation", showAutoringInformation );
            d.setValue( "SumsOnly", sumsOnly );
            d.setValue( "GroupMode", groupMode );
            // Only the string form of the sums settings is written; the legacy booleans are not.
            d.setValue( "SubTotals", showSubTotals.getName() );
            d.setValue( "Totals", showTotals.getName() );
            d.setValue( "ShowSubTotalsInCharts", showSubTotalsInCharts );
            d.setValue( "ShowTotalsInCharts", showTotalsInCharts );
            d.setValue( "ShowEmptyTables", showEmptyTables );
            d.setValue( "ShowIndex", showIndex );
            d.setValue( "ShowIdAsLink", showIdAsLink );
            d.setValue( "ShowHeader", showHeader );
            d.setValue( "PageHeader", pageHeader );
            d.setValue( "PageFooter", pageFooter );
            d.setValue( "ReportHeader", reportHeader );
            d.setValue( "ReportFooter", reportFooter );
            d.setValue( "DefaultFont", defaultFont );
            d.setValue( "DefaultFontSize", defaultFontSize );
            d.setValue( "TitleFontSize", titleFontSize );
            d.setValue( "SumsBold", sumsBold );
            d.setValue( "SumsItalic", sumsItalic );
            d.setValue( "SumsBackgroundColor", sumsBackgroundColor != null ? new Value( sumsBackgroundColor.getRGB() ) : new Value( Value.INTEGER ) );
            d.setValue( "AlternativeBackgroundColor", alternativeBackgroundColor != null ? new Value( alternativeBackgroundColor.getRGB() ) : new Value( Value.INTEGER ) );
            d.setValue( "SumsFont", sumsFont );
            d.setValue( "SumsFontSize", sumsFontSize );
            d.setValue( "WrapTextInCells", wrapTextInCells );
            d.setValue( "FixHeader", fixHeader );
            d.setValue( "PaperSize", paperSize );
            d.setValue( "LandscapeMode", landscapeMode );
            // A null collection display is written as CommaSeparated, so after a round trip it is
            // no longer null.
            d.setValue( "CollectionDisplay", collectionDisplay == null ? CollectionDisplay.CommaSeparated.name() : collectionDisplay.name() );
            d.setValue( "CSV_ValueSeparator", csvValueSeparator );
            d.setValue( "CSV_CollectionSeparator", csvCollectionSeparator );
            d.setValue( "CSV_ReplaceLineFeeds", csvReplaceLineFeeds );
            d.setValue( "CSV_UseAlwaysQuotes", csvUseAlwaysQuotes );
            // The reverse of the constructor's mapping: WORD97 becomes "DOC", and any format other
            // than RTF, PDF or WORD97 becomes "ODT".
            String openOfficeOutputFormatStr;
            if ( openOfficeOutputFormat == OOFilters.Format.RTF ) {
                openOfficeOutputFormatStr = "RTF";
            }
            else if ( openOfficeOutputFormat == OOFilters.Format.PDF ) {
                openOfficeOutputFormatStr = "PDF";
            }
            else if ( openOfficeOutputFormat == OOFilters.Format.WORD97 ) {
                openOfficeOutputFormatStr = "DOC";
            }
            else {
                openOfficeOutputFormatStr = "ODT";
            }
            d.setValue( "OpenOffice_OutputFormat", openOfficeOutputFormatStr );
            d.setValue( "OpenOffice_TableName", openOfficeTableName );
            d.setValue( "OpenOffice_Template", openOfficeTemplate );
            d.setValue( "ChartType", chartType );
            d.setValue( "ChartFileFormat", chartFileFormat );
            d.setValue( "ChartWidth", chartWidth );
            d.setValue( "ChartHeight", chartHeight );
            d.setValue( "ChartLegend", chartLegend );
            d.setValue( "Chart1Type", chart1Type );
            d.setValue( "Chart2Type", chart2Type );
            d.setValue( "ChartAnimation", chartAnimation );
            d.setValue( "Chart2Compare", chart2Compare );
            d.setValue( "ClassicDurationFormat", classicDurationFormat );
            d.setValue( "HasInternalFieldnames", hasInternalFieldnames );

            ReportColumns cols = getColumns();
            // Walks the internal column list, not the expanded list used by size() and get(int),
            // so the index i here numbers internal columns.
            for ( int i = 0; i < cols.internalSize(); i++ ) {
                ReportColumn rc = cols.internalGet( i );
                d.addValue( "FieldName_" + i, new Value( rc.getFieldName() ), false );
                d.addValue( "Visible_" + i, new Value( rc.isVisible() ), false );
                d.addValue( "Flat_" + i, new Value( rc.isFlat() ), false );
                // AGG_NO is written as an empty STRING. When read back, aggregate() turns that
                // empty value into AGG_NO again; any other aggregate is stored by its enum name.
                if ( rc.getAggregate() == Aggregator.Type.AGG_NO ) {
                    d.addValue( "Aggregate_" + i, new Value( Value.STRING ), false );
                }
                else {
                    d.addValue( "Aggregate_" + i, new Value ( rc.getAggregate().name() ), false );
                }
                d.addValue( "Group_" + i, new Value( rc.getGroup() ), false );
                d.addValue( "Formula_" + i, new Value( rc.getFormula(), Value.STRING ), false );
                // Written for every column, but the Document constructor does not read it back.
                d.addValue( "FormulaIsValidAndInternalized_" + i, new Value( rc.getValidFormula() ), false );
                d.addValue( "Caption_" + i, new Value( rc.getCaption(), Value.STRING ), false );
                // Only the first role found is written, checked in the order index, data, z-data,
                // annotation, discriminator. Slot 1 has no suffix, so chartIndex 1 becomes "INDEX"
                // and chartIndex 3 becomes "INDEX-3".
                if ( rc.getChartIndex() != -1 ) {
                    String chartIndex = "-" + rc.getChartIndex();
                    if ( chartIndex.equals( "-1") ) {
                        chartIndex = "";
                    }
                    d.addValue( "ChartData_" + i, new Value( "INDEX" + chartIndex ), false );
                }
                else if ( rc.getChartData() != -1 ) {
                    String chartData = "-" + rc.getChartData();
                    if ( chartData.equals( "-1") ) {
                        chartData = "";
                    }
                    d.addValue( "ChartData_" + i, new Value( "DATA" + chartData ), false );
                }
                else if ( rc.getChartZData() != -1 ) {
                    String chartData = "-" + rc.getChartZData();
                    if ( chartData.equals( "-1") ) {
                        chartData = "";
                    }
                    d.addValue( "ChartData_" + i, new Value( "z-DATA" + chartData ), false );
                }
                else if ( rc.getChartAnnotation() != -1 ) {
                    String chartAnnotation = "-" + rc.getChartAnnotation();
                    if ( chartAnnotation.equals( "-1") ) {
                        chartAnnotation = "";
                    }
                    d.addValue( "ChartData_" + i, new Value( "ANNOTATION" + chartAnnotation ), false );
                }
                else if ( rc.isChartDiscriminator() ) {
                    d.addValue( "ChartData_" + i, new Value( "DISCRIMINATOR" ), false );
                }
                else {
                    d.addValue( "ChartData_" + i, new Value( Value.STRING ), false );
                }
                // Number format, sort key, width and value-based formats are only added when set.
                // When they are missing, the reader's hasValue checks give the defaults.
                if ( rc.getNumberFormat() != null ) {
                    d.addValue( "NumberFormat_" + i, new Value( rc.getNumberFormat() ), false );
                    d.setProperty( "NumberFormat_" + i, "Tab", new Value( "Common" ) );
                }
                if ( rc.getSortKey() != null ) {
                    d.addValue( "SortKey_" + i, new Value( rc.getSortKey() ), false );
                    d.setProperty( "SortKey_" + i, "Tab", new Value( "Common" ) );
                    d.setProperty( "SortKey_" + i, "CharacterCounter", false );
                }
                d.addValue( "Asc_" + i, new Value( rc.getAsc() ), false );
                d.setProperty( "Asc_" + i, "Tab", new Value( "Common" ) );
                if ( rc.getColumnWidth() != null ) {
                    d.addValue( "ColumnWidth_" + i, new Value( rc.getColumnWidth().doubleValue() ), false );
                    d.setProperty( "ColumnWidth_" + i, "Tab", new Value( "Common" ) );
                }
                if ( rc.getValueBasedFormats() != null ) {
                    d.addValue( "ValueBasedFormat_" + i, new Value( rc.getValueBasedFormats().toString() ), false );
                    d.setProperty( "ValueBasedFormat_" + i, "Tab", new Value( "Common" ) );
                }

                // Select_i is always written as false and is never read by the Document
                // constructor; it is still listed as a column prefix for isColumnField.
                d.addValue( "Select_" + i, new Value( false ), false );
                d.setProperty( "Select_" + i, "Tab", new Value( "Common" ) );
                if ( rc.getPeriodicColumnMode() != null ) {
                    d.addValue( "PeriodicColumnMode_" + i, new Value( rc.getPeriodicColumnMode().getName() ), false );
                }

                d.addValue( "IsImported_" + i, new Value( rc.isImported() ), false );
                d.addValue( "ImportKey_" + i, new Value( rc.getImportKey() ), false );
                d.addValue( "LookupField_" + i, new Value( rc.getLookupField() ), false );
                d.addValue( "ImportColumn_" + i, new Value( rc.getImportColumn() ), false );
                // A null mapping is written as an empty ValueList, so the Mapping entry always
                // holds a collection.
                d.addValue( "Mapping_" + i, new Value( rc.getMapping() == null ? new ValueList() : rc.getMapping() ), false );
                d.addValue( "DefaultValue_" + i, new Value( rc.getDefaultValue() ), false );
                d.addValue( "Pattern_" + i, new Value( rc.getPattern() ), false );
                d.addValue( "PageBreak_" + i, new Value( rc.getPageBreak() ), false );
                d.addValue( "AutoTranslate_" + i, new Value( rc.getAutoTranslate() ), false );

                d.setProperty( "FieldName_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "Visible_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "Flat_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "Aggregate_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "Group_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "Formula_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "Caption_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "ChartData_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "PeriodicColumnMode_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "IsImported_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "ImportKey_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "LookupField_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "ImportColumn_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "Mapping_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "Mapping_" + i, "CopyToDuplicate", true );
                d.setProperty( "DefaultValue_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "Pattern_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "PageBreak_" + i, "Tab", new Value( "Common" ) );
                d.setProperty( "AutoTranslate_" + i, "Tab", new Value( "Common" ) );
            }

        }
        catch ( DuplicateValueException ex ) {
            // A DuplicateValueException from any setValue or addValue call is rethrown as a
            // NullPointerException carrying its text, so callers only ever see an unchecked
            // exception.
            throw new NullPointerException( "Assertion failed: " + ex.toString() );
        }

        return d;
    }

    /**
     * Set report title.
     */
    public void setTitle( String t ) {
        title = t;
    }

    public void setDefaultFontSize( float fontSize ) {
        this.defaultFontSize = fontSize;
    }

    public int getLinesPerPage() {
        return linesPerPage;
    }

    public boolean getReportPageBreak() {
        return reportPageBreak;
    }

    public boolean getNewSheetForPageBreak() {
        return newSheetForPageBreak;
    }

    public void setLinesPerPage( int l ) {
        this.linesPerPage = l;
    }

    public void setReportPageBreak( boolean r ) {
        this.reportPageBreak = r;
    }

    public void setNewSheetForPageBreak( boolean newSheetForPageBreak ) {
        this.newSheetForPageBreak = newSheetForPageBreak;
    }

    public boolean hasPageCounter() {
        return pageCounter;
    }

    public void setPageCounter( boolean pageCounter ) {
        this.pageCounter = pageCounter;
    }

    public boolean showIndex() {
        return showIndex;
    }

    public boolean showHeader() {
        return showHeader;
    }

    public boolean sumsOnly() {
        return sumsOnly;
    }

    public void setSumsOnly( boolean sumsOnly ) {
        this.sumsOnly = sumsOnly;
    }

    public boolean groupMode() {
        return groupMode;
    }

    public void setGroupMode( boolean groupMode ) {
        this.groupMode = groupMode;
    }

    public ShowSums showSubTotals() {
        return showSubTotals;
    }

    public void setShowSubTotals( ShowSums showSubTotals ) {
        this.showSubTotals = showSubTotals;
    }

    public void setShowTotals( ShowSums showTotals ) {
        this.showTotals = showTotals;
    }

    public ShowSums showTotals() {
        return showTotals;
    }

    public String defaultFont() {
        return defaultFont;
    }

    public float defaultFontSize() {
        return defaultFontSize;
    }

    public float titleFontSize() {
        return titleFontSize;
    }

    public boolean sumsBold() {
        return sumsBold;
    }

    public void setSumsBold( boolean b ) {
        sumsBold = b;
    }

    public boolean sumsItalic() {
        return sumsItalic;
    }

    public void setSumsItalic( boolean b ) {
        sumsItalic = b;
    }

    public Color sumsBackgroundColor() {
        return sumsBackgroundColor;
    }

    public void setSumsBackgroundColor( Color color ) {
        sumsBackgroundColor = color;
    }

    public Color getAlternativeBackgroundColor() {
        return alternativeBackgroundColor;
    }

    public void setAlternativeBackgroundColor( Color alternativeBackgroundColor ) {
        this.alternativeBackgroundColor = alternativeBackgroundColor;
    }

    public String paperSize() {
        return paperSize;
    }

    public boolean landscapeMode() {
        return landscapeMode;
    }

    public void setLandscapeMode( boolean landscapeMode ) {
        this.landscapeMode = landscapeMode;
    }

    /**
     * Counts the expanded columns, which the index-based get and the visible and totals checks
     * also use.
     */
    public int size() {
        return getColumns().expandedSize();
    }

    /**
     * Scans all expanded columns by index and counts those marked visible; an empty report gives
     * 0.
     */
    public int getVisibleColumns() {
        int n = 0;
        for ( int i = 0; i < size(); i++ ) {
            ReportColumn c = get( i );
            if ( c.isVisible() ) {
                n++;
            }
        }
        return n;
    }

    public ReportColumn get( int c ) {
        return getColumns().expandedGet( c );
    }

    public String getDocumentType() {
        return documentType;
    }

    public String getName() {
        return name;
    }

    /**
     * Get report title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get translated report title.
     */
    public String getTitle( Translator t ) {
        // A null title gives an empty string; otherwise the title is looked up as a caption under
        // the "Report" context.
        return title == null ? "" : t.getCaption( "Report", title );
    }

    public boolean hideSpaces() {
        return hideSpaces;
    }

    public void setHideSpaces( boolean hideSpaces ) {
        this.hideSpaces = hideSpaces;
    }

    public boolean showTitle() {
        return showTitle;
    }

    public void setShowTitle( boolean showTitle ) {
        this.showTitle = showTitle;
    }

    public boolean showAutoringInformation() {
        return showAutoringInformation;
    }

    public void setShowAutoringInformation( boolean showAutoringInformation ) {
        this.showAutoringInformation = showAutoringInformation;
    }

    /**
     * Return null for default
     */
    public String getCSVValueSeparator() {
        return csvValueSeparator;
    }

    /**
     * Return null for default
     */
    public String getCSVCollectionSeparator() {
        return csvCollectionSeparator;
    }

    public boolean getReplaceCSVLineFeed() {
        return csvReplaceLineFeeds;
    }

    public boolean getUseAlwaysQuotes() {
        return csvUseAlwaysQuotes;
    }

    public OOFilters.Format getOpenOfficeOutputFormat() {
        return openOfficeOutputFormat;
    }

    public String getOpenOfficeTemplate() {
        return openOfficeTemplate;
    }

    public String getOpenOfficeTableName() {
        return openOfficeTableName;
    }

    public void setOpenOfficeTableName( String s ) {
        openOfficeTableName = s;
    }

    /**
     * Clears the cached template, so getTemplate returns null until setTemplate is called for the
     * new type.
     */
    public void setDocumentType( String s ) {
        documentType = s;
        this.template = null;
    }

    /**
     * Returns true at the first expanded column whose aggregate is not AGG_NO; a report with no
     * columns has no totals.
     */
    public boolean hasTotals() {
        for ( int i = 0; i < size(); i++ ) {
            ReportColumn col = get( i );
            if ( col.getAggregate() != Aggregator.Type.AGG_NO ) {
                return true;
            }
        }

        return false;
    }

    /**
     * The name must match an Aggregator.Type constant exactly, for example "AGG_SUM". Null, empty
     * or unknown names all give AGG_NO, so a corrupt value never stops a report from loading.
     */
    private static Aggregator.Type aggregate( String s ) {
        if ( J.notEmpty( s ) ) {
            try {
                return Aggregator.Type.valueOf( s );
            }
            catch ( Exception ex ) {
                // unknown aggregate name, fall through
            }
        }
        return Aggregator.Type.AGG_NO;
    }

    /**
     * Parses each expanded column in order and stops at the first failure; columns before it stay
     * parsed. The error is logged, then rethrown with the 1-based position and field name. If the
     * third column "Total" fails, the message starts with #3: "Total" followed by the parser's
     * text. Token errors are wrapped the same way.
     */
    public void parseAll( Application app ) throws ParseException {
        int size = size();
        int i = 0;
        while ( i < size ) {
            try {
                this.get( i ).parse( app );
                i++;
            }
            catch ( ParseException ex ) {
                app.log( ex );
                throw new ParseException( "#" + ( i + 1 ) + ": \"" + this.get( i ).getFieldName() + "\"" + ex.getMessage() );
            }
            catch ( TokenMgrError ex ) {
                app.log( ex );
                throw new ParseException( "#" + ( i + 1 ) + ": \"" + this.get( i ).getFieldName() + "\"" + ex.getMessage() );
            }
        }
    }

    public DocumentLink getPageHeader() {
        return pageHeader;
    }

    public DocumentLink getPageFooter() {
        return pageFooter;
    }

    public DocumentLink getReportHeader() {
        return reportHeader;
    }

    public DocumentLink getReportFooter() {
        return reportFooter;
    }

    public byte getChartType() {
        return chartType;
    }

    public void setChartType( byte chartType ) {
        this.chartType = chartType;
    }

    public byte getChartFileFormat() {
        return chartFileFormat;
    }

    public void setChartFileFormat( byte chartFileFormat ) {
        this.chartFileFormat = chartFileFormat;
    }

    public int getChartWidth() {
        return chartWidth;
    }

    public void setChartWidth( int chartWidth ) {
        this.chartWidth = chartWidth;
    }

    public int getChartHeight() {
        return chartHeight;
    }

    public void setChartHeight( int chartHeight ) {
        this.chartHeight = chartHeight;
    }

    public String getChartLegend() {
        return chartLegend;
    }

    public void setChartLegend( String chartLegend ) {
        this.chartLegend = chartLegend;
    }

    public void setPageHeader( DocumentLink documentLink ) {
        pageHeader = documentLink;
    }

    public void setPageFooter( DocumentLink documentLink ) {
        pageFooter = documentLink;
    }

    public void setReportHeader( DocumentLink documentLink ) {
        reportHeader = documentLink;
    }

    /**
     * Stores the given link as the report footer.
     */
    public void getReportFooter( DocumentLink documentLink ) {
        reportFooter = documentLink;
    }

    /**
     * Returns the internal-field-names flag, which the template constructors set to true.
     */
    public boolean getInternational() {
        return hasInternalFieldnames;
    }

    public void setInternational( boolean i ) {
        hasInternalFieldnames = i;
    }

    public DocumentTemplate getTemplate() {
        return template;
    }

    public void setTemplate( DocumentTemplate template ) {
        this.template = template;
    }

    @Override
    public String toString() {
        // Returns the name given at construction, which is null if the stored document had no
        // "Name".
        return this.getName();
    }

    public boolean getClassicDurationFormat() {
        return classicDurationFormat;
    }

    public void setClassicDurationFormat( boolean classicDurationFormat ) {
        this.classicDurationFormat = classicDurationFormat;
    }

    public Document getOriginalDocument() {
        return originalDocument;
    }

    public String getDatastore() {
        return datastoreName;
    }

    public TimeInterval getInterval() {
        return interval;
    }

    public Double getMaxAge() {
        return maxAge;
    }

    public DateTime getPeriodStart() {
        return periodStart;
    }

    public DateTime getPeriodEnd() {
        return periodEnd;
    }

    public String getQueryName() {
        return queryName;
    }

    public String getQueryDescription() {
        return queryDescription;
    }

    public String getShowQueryDescription() {
        return showQueryDescription;
    }

    /**
     * Declared down here, but field initializers run before any constructor body, so each
     * constructor replaces "0".
     */
    private String clientId = "0";
    private IndividualAccessRights accessRights;

    public boolean getShowSubTotalsInCharts() {
        return showSubTotalsInCharts;
    }

    public void setShowSubTotalsInCharts( boolean showSubTotalsInCharts ) {
        this.showSubTotalsInCharts = showSubTotalsInCharts;
    }

    public boolean getShowTotalsInCharts() {
        return showTotalsInCharts;
    }

    public void setShowTotalsInCharts( boolean showTotalsInCharts ) {
        this.showTotalsInCharts = showTotalsInCharts;
    }

    /**
     * Each of these three setters also flags the column container as dirty via setDirty. Before
     * the container exists there is nothing to flag.
     */
    public void setInterval( TimeInterval timeInterval ) {
        this.interval = timeInterval;
        reportColumnsDirty();
    }

    public void setPeriodStart( DateTime periodStart ) {
        this.periodStart = periodStart;
        reportColumnsDirty();
    }

    public void setPeriodEnd( DateTime periodEnd ) {
        this.periodEnd = periodEnd;
        reportColumnsDirty();
    }

    public void setQueryName( String queryName ) {
        this.queryName = queryName;
    }

    public void setQueryDescription( String queryDescription ) {
        this.queryDescription = queryDescription;
    }

    public void setShowQueryDescription( String showQueryDescription ) {
        this.showQueryDescription = showQueryDescription;
    }

    /**
     * Calls setDirty only when the container already exists; it does not create one.
     */
    private void reportColumnsDirty() {
        if ( this.reportColumns != null ) {
            reportColumns.setDirty();
        }
    }

    public void setPaperSize( String paperSize ) {
        this.paperSize = paperSize;
    }

    /**
     * True only when the columns include periodic columns and also a periods column.
     */
    public boolean hasFigures() {
        return getColumns().hasPeriodicColumns() && getColumns().hasPeriodsColumn();
    }

    /**
     * Returns the named period's name, or null when none was read.
     */
    public String getPeriod() {
        return this.period == null ? null : period.getName();
    }

    public boolean showIdAsLink() {
        return showIdAsLink;
    }

    public void setShowIdAsLink( boolean showIdAsLink ) {
        this.showIdAsLink = showIdAsLink;
    }

    public boolean getShowEmptyTables() {
        return showEmptyTables;
    }

    public void setShowEmptyTables( boolean showEmptyTables ) {
        this.showEmptyTables = showEmptyTables;
    }

    /**
     * Drops every column; the next access through getColumns starts an empty container.
     */
    public void clear() {
        if ( this.reportColumns != null ) {
            this.reportColumns = null;
        }
    }

    public Iterable<ReportColumn> getInternalColumns() {
        return getColumns().getInternalColumns();
    }

    public Iterable<ReportColumn> getExpandedColumns() {
        return getColumns().getExpandedColumns();
    }

    public List<ReportColumn> getPeriodicColumns() {
        return getColumns().getPeriodicColumns();
    }

    /**
     * Overrides period and layout settings from a parameter document. Only entries that exist and
     * are not null take effect, and a null document changes nothing. Start, End and Period go
     * through the setters, so the column container is marked dirty. "Period" is parsed as a
     * TimeInterval and sets the interval, not the named period. An unknown name is logged and
     * changes nothing.
     */
    public void applyChartParameters( Document properties ) {
        if ( properties != null ) {
            DateTime start = null;
            if ( properties.has( "Start" ) && !properties.getValue( "Start" ).isNull() ) {
                start = properties.dateValue( "Start" );
                this.setPeriodStart( start );
            }

            DateTime end = null;
            if ( properties.has( "End" ) && !properties.getValue( "End" ).isNull() ) {
                end = properties.dateValue( "End" );
                this.setPeriodEnd( end );
            }

            String period = null;
            if ( properties.has( "Period" ) && !properties.getValue( "Period" ).isNull() ) {
                period = properties.stringValue( "Period" );
                try {
                    if ( !StringUtils.isEmpty( period ) ) {
                        TimeInterval timeInterval = TimeInterval.forName( period );
                        this.setInterval( timeInterval );
                    }
                }
                catch ( ClassNotFoundException ex ) {
                    BsmLogger.logger.error( "Wrong time interval in report definition", ex );
                }
            }

            if ( properties.has( "PaperSize" ) && !properties.getValue( "PaperSize" ).isNull() ) {
                this.setPaperSize( properties.stringValue( "PaperSize" ) );
            }

            if ( properties.has( "LandscapeMode" ) && !properties.getValue( "LandscapeMode" ).isNull() ) {
                this.setLandscapeMode( properties.booleanValue( "LandscapeMode" ) );
            }
        }
    }

    /**
     * Delegates to the container's iterator; get(String) walks the same sequence.
     */
    @Override
    public Iterator<ReportColumn> iterator() {
        return getColumns().iterator();
    }

    public CollectionDisplay getCollectionDisplay() {
        return collectionDisplay;
    }

    public void setCollectionDisplay( CollectionDisplay collectionDisplay ) {
        this.collectionDisplay = collectionDisplay;
    }

    public String getClientId() {
        return clientId;
    }

    private List<ExtraRow> extraRows = new ArrayList<ExtraRow>();
    private DocumentLink currency;

    /**
     * Appends a new row for the position and returns it so the caller can fill it in.
     */
    public ExtraRow insertExtraRow( ExtraRowPosition position ) {
        ExtraRow extraRow = new ExtraRow( position );
        extraRows.add( extraRow );
        return extraRow;
    }

    /**
     * Builds a fresh list on each call holding the rows for one position in insertion order; an
     * unused position gives an empty list.
     */
    public List<ExtraRow> getExtraRows( ExtraRowPosition position ) {
        List<ExtraRow> extraRows = new ArrayList<ExtraRow>();
        for ( ExtraRow row : this.extraRows ) {
            if ( row.getPosition() == position ) {
                extraRows.add( row );
            }
        }
        return extraRows;
    }

    public DocumentLink getCurrency() {
        return currency;
    }

    /**
     * Defaults to false; the Document constructor only changes it when a "BulkOptimizer" value is
     * present.
     */
    private boolean bulkOptimizer = false;

    public boolean getBulkOptimizer() {
        return this.bulkOptimizer;
    }

    public void setBulkOptimizer( boolean bulkOptimizer ) {
        this.bulkOptimizer = bulkOptimizer;
    }

    /**
     * Defaults to 20 items; the Document constructor only changes it when a "BulkSize" value is
     * present.
     */
    private int bulkSize = 20;

    private String chart1Type;
    private String chart2Type;

    public int getBulkSize() {
        return this.bulkSize;
    }

    public void setBulkSize( int bulkSize ) {
        this.bulkSize = bulkSize;
    }

    /**
     * Compares the part of the name before the first underscore with the listed prefixes.
     * "Caption_12" gives "Caption" and returns true. "CSV_ValueSeparator" gives "CSV", which is
     * not listed, so it returns false.
     */
    public static boolean isColumnField( String s ) {
        return columnFields.contains( StringUtils.beforeFirst( s, "_" ) );
    }

    public String getSumsFont() {
        return sumsFont;
    }

    public void setSumsFont( String t ) {
        sumsFont = t;
    }

    public float getSumsFontSize() {
        return sumsFontSize;
    }

    public void setSumsFontSize( float sumsFontSize ) {
        this.sumsFontSize = sumsFontSize;
    }

    public boolean getWrapTextInCells() {
        return wrapTextInCells;
    }

    public void setWrapTextInCells( boolean wrapTextInCells ) {
        this.wrapTextInCells = wrapTextInCells;
    }

    public boolean getFixHeader() {
        return this.fixHeader;
    }

    public void setFixHeader( boolean fixHeader ) {
        this.fixHeader = fixHeader;
    }

    /**
     * Returns the first column whose field name equals the argument, or null when none matches.
     * The search is linear on every call.
     */
    public ReportColumn get( String name ) {
        for ( ReportColumn column : getColumns() ) {
            if ( J.equal( name, column.getFieldName() ) ) {
                return column;
            }
        }
        return null;
    }

    public String getChart1Type() {
        return chart1Type;
    }

    public void setChart1Type( String s ) {
        this.chart1Type = s;
    }

    public String getChart2Type() {
        return chart2Type;
    }

    public void setChart2Type( String s ) {
        this.chart2Type = s;
    }

    /**
     * Defaults to animated charts; the Document constructor keeps true when "ChartAnimation" is
     * absent.
     */
    private boolean chartAnimation = true;

    public boolean getChartAnimation() {
        return this.chartAnimation;
    }

    public void setChartAnimation( boolean b ) {
        this.chartAnimation = b;
    }

    /**
     * Defaults to 1, the same value the Document constructor uses when "Chart2Compare" is absent.
     */
    private int chart2Compare = 1;

    static {
        // Field name prefixes that describe columns; a value named like
        // "FieldName_0" is a column field if its prefix is in this list
        columnFields.add( "FieldName" );
        columnFields.add( "Caption" );
        columnFields.add( "ChartData" );
        columnFields.add( "ValueBasedFormat" );
        columnFields.add( "NumberFormat" );
        columnFields.add( "SortKey" );
        columnFields.add( "Asc" );
        columnFields.add( "ColumnWidth" );
        columnFields.add( "IsImported" );
        columnFields.add( "ImportKey" );
        columnFields.add( "LookupField" );
        columnFields.add( "ImportColumn" );
        columnFields.add( "Mapping" );
        columnFields.add( "DefaultValue" );
        columnFields.add( "Pattern" );
        columnFields.add( "PageBreak" );
        columnFields.add( "AutoTranslate" );
        columnFields.add( "Visible" );
        columnFields.add( "Flat" );
        columnFields.add( "Aggregate" );
        columnFields.add( "Group" );
        columnFields.add( "Formula" );
        columnFields.add( "PeriodicColumnMode" );
        columnFields.add( "FormulaIsValidAndInternalized" );
        columnFields.add( "Select" );
    }

    public int getChart2Compare() {
        return chart2Compare;
    }

    public void setChart2Compare( int chart2Compare ) {
        this.chart2Compare = chart2Compare;
    }
}
