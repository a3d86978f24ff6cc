/*
 * Builds a dialog that collects user inputs for a search query or a report, plus optional
 * chart-interval and result-limit settings. The constructor chooses layout definitions from the
 * query and the IDQL settings document and installs the RapidView layout. It then adds a row for
 * each distinct user parameter and adds the FigureField values. Saved DefaultValues seed each
 * parameter, and application-supplied inputs override them and hide that row. On a button action
 * carrying the prefix, the interval and figure values are written back into the settings document
 * before the event is forwarded to the parent listener, and getQuery later returns a cloned query
 * with the entered values applied.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSum;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parameter dialog for queries with user input.
 */
public class QueryParameterDialog
        extends View
        implements ExtendedActionListener {

    /**
     * Base reference; each instance's own reference combines this entity with the entity from
     * createUidRef().
     */
    public static final Gui5Ref REF = new Gui5Ref( "QueryParameterDialog" );
    private static final String RAV_FILE = "QueryParameters.rav";

    /**
     * Marks the dropdown companion of a parameter field, e.g. "Selection-Region" for parameter
     * "Region"; getDefaultValues and getQuery strip it to recover the parameter name.
     */
    private static final String SELECTION_FIELD_PREFIX = "Selection-";

    private DocumentFinder query;
    private Document idqlDocument;
    private String actionPrefix;
    private ExtendedActionListener listener;
    private DocumentList documentsOfType;
    /**
     * Distinct parameter names in the order their rows were added; addParameterFields rebuilds it
     * on each call.
     */
    private List<String> parameterNames = new ArrayList<>();
    private ReportDefinition reportDefinition;
    private OutputFormat outputFormat;
    private String documentType;
    /**
     * Only the initial value; the constructor always overwrites it from a system property before
     * any field is added.
     */
    private boolean SUPPORT_DROPDOWN = true;
    private SearchConfig searchConfig;

    /**
     * Creates a parameter dialog for a search query.
     *
     * @param application the application
     * @param query the query
     * @param hasParameters if the query has parameters
     * @param hasFigures if the query has figures
     * @param listener the parent action listener
     * @param actionPrefix prefix for action messageIds sent to the action listener
     * @param idqlDocument the IDQL query settings document
     */
    public QueryParameterDialog(
        Application application, DocumentFinder query, boolean hasParameters, boolean hasFigures,
        ExtendedActionListener listener, String actionPrefix, Document idqlDocument ) {

        // The reference is built before any field is set, so the layout and fields below attach to
        // this instance's own reference.
        super( application, new Gui5Ref( REF.getEntity(), createUidRef().getEntity() ) );

        setIcon( "fff_parameters" );

        // A missing property defaults to "true", so dropdowns are shown unless the property
        // explicitly disables them.
        SUPPORT_DROPDOWN = Value.toBoolean(System.getProperty( "bsm.idql.userParameters.supportDropDown", "true" ));

        this.query = query;
        if (idqlDocument != null) {
            // The dialog keeps its own Document built from the given settings, and the later
            // write-backs go to that instance.
            this.idqlDocument = new Document(idqlDocument,true,false );
        }
        this.actionPrefix = actionPrefix;
        this.listener = listener;

        Set<String> definitions = new HashSet<>();
        // The "hasParameters" definition is added only when at least one parameter is not
        // ChartStart or ChartEnd. Because of short-circuiting, the query is not inspected when
        // hasParameters is false, which the report constructor relies on since it passes a null
        // query.
        if (hasParameters && ChartPeriodField.hasOtherParameters(query)) {
            definitions.add( "hasParameters" );
        }
        if (hasFigures) {
            definitions.add( "hasFigures" );
        }

        Credential limitResultAccess = new Credential(
                "LimitQueryResult",
                new LocalizedString("ACL","LimitQueryResult")  );
        // The "limitResult" definition is added only when this ACL check on the LimitQueryResult
        // credential returns true.
        if ( application.getAcl().enabledOrNull( limitResultAccess, true ) ) {
            definitions.add( "limitResult" );
        }

        // A description is shown only when ShowDescription has a non-null value other than
        // ShowSum.None and a non-null Description exists; both flags are reused below to set the
        // label caption.
        boolean showDescription =
                idqlDocument.hasValue( "ShowDescription" ) &&
                !idqlDocument.getValue("ShowDescription").isNull() &&
                        !idqlDocument.stringValue("ShowDescription").equals(ShowSum.None.toString());
        boolean hasDescription = idqlDocument.hasValue("Description") && !idqlDocument.getValue("Description").isNull();
        if ( showDescription && hasDescription ) {
            definitions.add( "hasDescription" );
        }

        RapidView rapidView;
        try {
            // The definitions set is passed with the layout file, and an IOException is rethrown
            // unchecked so the constructor declares no checked exception.
            rapidView = new RapidView( application, QueryParameterDialog.class, RAV_FILE, definitions );
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        }
        // The layout is installed before the parameter and figure fields are added and before
        // components such as lblDescription and bOk are looked up below.
        rapidView.install( this );

        if (hasParameters) {
            addParameterFields();
        }

        if (hasFigures) {
            addFigureFields();
            // This runs after addFigureFields because it reads ChartPeriod and writes Start and
            // End, which that method has just added to the dialog document.
            confirmChartPeriod();
        }

        // When the settings have no LimitResult, a Value built from Value.INTEGER is used.
        Value limit = new Value(Value.INTEGER);
        if (idqlDocument.hasValue( "LimitResult" )) {
            limit = idqlDocument.getValue( "LimitResult" );
        }
        getDocument().set( "LimitResult", limit, false );

        // The dialog listens to its own actions, so button and ChartPeriod confirm events reach
        // actionPerformed first.
        setActionListener( this );

        if ( showDescription && hasDescription ) {
            ((LabelComponent) getFromTab( null, "lblDescription" )).setCaption( idqlDocument.stringValue( "Description" ) );
        }
        ((ButtonComponent) getFromTab( null, "bOk" )).setOnAction( "actionEvent:" + actionPrefix + "Ok" );
        ((ButtonComponent) getFromTab( null, "bCancel" )).setOnAction( "actionEvent:" + actionPrefix + "Cancel" );

    }


    /**
     * Creates a parameter dialog for a report.
     *
     * @param application the application
     * @param documentsOfType documents of document type
     * @param reportDefinition report definition
     * @param outputFormat the format
     * @param documentType document type
     * @param hasFigures if the query has figures
     * @param listener the parent action listener
     * @param actionPrefix prefix for action messageIds sent to the action listener
     */
    public QueryParameterDialog(
        Application application, DocumentList documentsOfType, ReportDefinition reportDefinition,
        OutputFormat outputFormat, String documentType, boolean hasFigures, ExtendedActionListener listener,
        String actionPrefix ) {

        // This delegates with a null query and hasParameters false, so no parameter rows are built
        // and only figure fields can appear. The report fields are assigned after the delegated
        // constructor returns, so they are still null while it runs.
        this( application, null, false, hasFigures, listener, actionPrefix, createIdqlDocument( application, reportDefinition ) );
        this.documentsOfType = documentsOfType;
        this.reportDefinition = reportDefinition;
        this.outputFormat = outputFormat;
        this.documentType = documentType;
    }


    /**
     * Builds a "Settings"/"IDQLQuery" document from the report's period start, end and chart
     * period. Period is set to the interval's name only when the report has an interval.
     */
    private static Document createIdqlDocument(Application application, ReportDefinition reportDefinition ) {
        Document idqlDocument = application.create( "Settings", "IDQLQuery" );
        idqlDocument.setValue( "Start", reportDefinition.getPeriodStart() );
        idqlDocument.setValue( "End", reportDefinition.getPeriodEnd() );
        idqlDocument.setValue( "ChartPeriod", reportDefinition.getPeriod() );
        if ( reportDefinition.getInterval() != null ) {
            idqlDocument.setValue( "Period", reportDefinition.getInterval().getName() );
        }
        return idqlDocument;
    }


    private void addParameterFields() {
        Document document = getDocument();

        List<UserParameter> parameters = query.getUserParameters();
        // Field definitions are keyed by parameter name, so parameters without a matching template
        // field get no entry and fall back to plain string inputs below.
        Map<String, DocumentField> fields = getFields( query, application );

        // take over saved values
        Map<String, String> defaultValues = getDefaultValues( idqlDocument );
        for (UserParameter parameter : parameters) {
            String defaultValue = defaultValues.get( parameter.name );
            if (defaultValue != null) {
                parameter.value = defaultValue;
            }
        }

        // override default value with application set value
        Map<String, String> applicationValues = application.createQueryDefaultInputs();
        for (UserParameter parameter : parameters) {
            String applicationValue = applicationValues.get( parameter.name );
            if (applicationValue != null) {
                parameter.value = applicationValue;
            }
        }

        parameterNames = new ArrayList<>();
        // Rows are laid out starting at (1,1,0,0): the label and the optional dropdown each move
        // to the next cell, and the input moves to a new line, so each parameter takes one row.
        Geometry geometry = new Geometry(1,1,0,0);
        for (int i=0; i<parameters.size(); i++)  {
            UserParameter parameter = parameters.get( i );
            // If a DuplicateValueException is raised, the rest of that parameter's setup is
            // abandoned and the loop continues with the next parameter.
            try {


                String fieldName = parameter.name;

                if (! parameterNames.contains( fieldName ) ) {
                    // a field might be used more than once
                    parameterNames.add( fieldName );

                    // A row is hidden when the application supplies its value or the parameter is
                    // ChartStart or ChartEnd. Its value is still added to the document, so
                    // getQuery still sees it.
                    boolean visible = ! applicationValues.containsKey( fieldName ) &&
                            ! ChartPeriodField.contains(fieldName);


                    DocumentField field = fields.get(fieldName);
                    Byte type = null;
                    if (field != null) {
                        type = field.getType();
                    }


                    // add label
                    if (visible) {
                        addLabel( geometry, fieldName, "PARAMETERS_LIST" );
                        geometry = geometry.next();
                    }

                    // add selection (if any)
                    if (field!=null && SUPPORT_DROPDOWN && field.hasValueSelection()) {

                        // A dropdown is added only when a template field exists, dropdowns are
                        // enabled, and the field offers a value selection.
                        String selectionFieldName = SELECTION_FIELD_PREFIX + fieldName;

                        ValueList values = field.getAvailableValues(application);
                        Value queryName = field.getProperty( "Query" );
                        if (values.size()==0 && queryName != null) {
                            // not a value list: this is probably a query name!
                            Query query = application.getQueryManager().getQuery( application.getClientId(), queryName.stringValue() );
                            // Only when the named query is context-sensitive is the empty list
                            // replaced, by the results of a plain query over that query's document
                            // type.
                            if (query.isContextSensitive()) {
                                query = Query.create( query.getDocumentType() );
                                values = application.perform( query ).getCollection();
                            }
                        }

                        // The collection is registered under the same name as the selection field,
                        // and the "Collection" property set below points the field at it.
                        application.getCollectionManager().setCollection( selectionFieldName, values );


                        // The selection value is typed Value.DOCUMENT_LINK when the field has an allowed
                        // document type, otherwise Value.STRING.
                        Value value = field.getAllowedDocumentType()!=null ? new Value( Value.DOCUMENT_LINK ) : new Value( Value.STRING );
                        document.addValue( selectionFieldName, value, false );
                        // All editing shortcuts are switched off, so the dropdown only picks from
                        // the registered collection.
                        document.setProperty( selectionFieldName, "Collection", selectionFieldName );
                        document.setProperty( selectionFieldName, "CaptionsCategory", field.getCaptionsCategory() );
                        document.setProperty( selectionFieldName, "ShowGoto", false );
                        document.setProperty( selectionFieldName, "ShowFind", false );
                        document.setProperty( selectionFieldName, "ShowPaste", false );
                        document.setProperty( selectionFieldName, "ShowRemove", false );
                        document.setProperty( selectionFieldName, "ShowNew", false );

                        // The preset value goes to the dropdown as well as to the plain input
                        // below, so getQuery, which prefers the dropdown, sees it either way.
                        if (parameter.value != null) {
                            document.setValue( selectionFieldName, parameter.value );
                        }

                        // add selection component
                        if ( visible ) {
                            addField( geometry, selectionFieldName, "PARAMETERS_LIST" );
                            geometry = geometry.next();
                        }
                    }



                    if (type!=null && (type==Value.DATE || type==Value.DATETIME || type==Value.TIME)) {
                        // keep the field type for types 4, 5 and 6
                        document.addValue( fieldName, new Value( type.byteValue() ), false );
                    } else {
                        document.addValue(fieldName, new Value(Value.STRING), false);
                    }

                    // This value is the result of the saved-default and application-override steps
                    // above, or whatever the parameter already carried.
                    if ( parameter.value != null ) {
                        document.setValue( fieldName, parameter.value );
                    }


                    if ( visible ) {
                        // add variable input component
                        addField( geometry, fieldName, "PARAMETERS_LIST" );
                        geometry = geometry.newLine();
                    }

                }



            } catch ( DuplicateValueException e ) {
                // ignore
            }
        }
    }


    /**
     * Take entered values from an IDQLQuery document.
     */
    protected static Map<String,String> getDefaultValues(Document idqlDocument) {
        // DefaultValues holds one "name=value" entry per line; text after the first '=' is the
        // value, so "a=b=c" yields key "a" and value "b=c".
        String defaults = idqlDocument.stringValue("DefaultValues");
        Map<String,String> defaultValues = new HashMap<>();
        if (defaults != null && !defaults.isEmpty()) {
            String[] entries = defaults.split( "\n" );
            for (String entry : entries) {
                int i = entry.indexOf('=');
                String key = entry.substring(0,i);
                // A dropdown entry and a plain entry map to the same key. For example,
                // "Selection-Region=North\nRegion=South" yields Region=North, because the first
                // entry wins.
                if (key.startsWith( SELECTION_FIELD_PREFIX )) {
                    key = key.substring( SELECTION_FIELD_PREFIX.length() );
                }
                if (!defaultValues.containsKey( key )) {
                    // take first value
                    defaultValues.put( key, entry.substring( i + 1 ) );
                }
            }
        }
        return defaultValues;
    }


    /**
     * Get the fields from the data store fields that match the query parameters.
     */
    protected static Map<String,DocumentField> getFields(DocumentFinder query, Application application) {
        Map<String,DocumentField> results = new HashMap<>();
        // A field written as "Template.field" is looked up in that template; otherwise the query's
        // document type is used. The datastore is the query's own when set, else the current one.
        for (UserParameter parameter : query.getUserParameters()) {
            String field = parameter.field;
            String templateName = query.getDocumentType();
            if (field.indexOf('.')!=-1) {
                templateName = field.substring(0,field.indexOf('.'));
                field = field.substring( field.indexOf('.')+1 );
            }
            String datastoreName = application.getCurrentDatastore().getName();
            if (query.getDatastore() != null) {
                datastoreName = query.getDatastore();
            }
            DocumentTemplate template = application.getTemplate( datastoreName, templateName );
            // Parameters whose template or field is missing are left out of the map rather than
            // mapped to null.
            if (template!=null && template.hasValue( field )) {
                results.put( parameter.name, template.getField( field ) );
            }
        }
        return results;
    }


    private void addFigureFields() {
        Document document = getDocument();
        // Each figure value starts from the settings document when present there; otherwise it is
        // added empty with the enum's type.
        for (FigureField figureField : FigureField.values()) {
            String name = figureField.toString();
            if (idqlDocument.hasValue( name )) {
                document.addValue( name, idqlDocument.getValue( name ) );
            } else {
                document.addValue( name, figureField.getType() );
            }
        }
        // Confirming a ChartPeriod choice raises the ConfirmChartPeriod action, which
        // actionPerformed handles by recomputing Start and End.
        document.setProperty( "ChartPeriod", "OnConfirm", new Value( "actionEvent:ConfirmChartPeriod" ) );

    }


    /**
     * Get a copy of the query with the entered user inputs applied.
     */
    public DocumentFinder getQuery() throws ParseException {

        // copy the original query
        DocumentFinder currentQuery = query;
        // A Query is rebuilt by rendering it to IDQL and parsing it again, giving a separate
        // object; its client access is then copied back because it is set separately on the
        // rebuilt query.
        if ( query instanceof Query ) {
            String idqlLocalized = ((Query)query).toIdql( application, true );
            currentQuery = QueryManager.parse( idqlLocalized, application, true );
            ((Query)currentQuery).setClientAccess( query.getClientAccess() );
        }
        Document document = getDocument();

        // Every dialog field goes into the map, including LimitResult and the figure fields. A
        // non-null dropdown value always wins over the plain input of the same parameter whatever
        // the field order: with Selection-Region=North and Region=South, Region maps to North.
        Map<String,String> values = new HashMap<>();
        for ( int i=0; i<document.size(); i++ ) {
            String fieldName = document.getName(i);
            if (fieldName.startsWith( SELECTION_FIELD_PREFIX )) {
                String value = document.stringValue(fieldName);
                String field = fieldName.substring( SELECTION_FIELD_PREFIX.length() );
                if (value != null) {
                    values.put(field, value);
                }
            } else {
                String selectionFieldName = SELECTION_FIELD_PREFIX + fieldName;
                if (!document.hasValue( selectionFieldName ) || document.stringValue( selectionFieldName )==null) {
                    values.put(fieldName, document.stringValue(i));
                }
            }

        }

        // Inputs are applied to a clone, so the query held by the dialog keeps its unfilled
        // parameters and getQuery can be called repeatedly.
        DocumentFinder queryWithInputs = currentQuery.cloneQuery();
        queryWithInputs.setUserInputs(values, application);

        return queryWithInputs;

    }


    public Map<String,Value> getQueryParameters() {
        // A LinkedHashMap keeps the dialog document's field order, dropdown companions included.
        Map<String,Value> queryParameters = new LinkedHashMap<>();
        for (DocumentField field : getDocument().getFields()) {
            queryParameters.put( field.getName(), getDocument().getValue( field.getName() ) );
        }
        return queryParameters;
    }


    public Document getIdqlDocument() {
        return idqlDocument;
    }


    @Override
    public void actionPerformed( ActionEvent actionEvent )
            throws Exception {

        String actionCommand = actionEvent.getActionCommand();

        // Ok and Cancel both match the prefix. The interval must be updated before the figure
        // values are copied so that ChartStart and ChartEnd reflect the final Start and End.
        if (actionCommand.startsWith( actionPrefix )) {
            if ( idqlDocument != null ) {
                updateInterval();
                updateIdqlDocument();
            }
            listener.actionPerformed( actionEvent );
        } else if (actionCommand.equals( "ConfirmChartPeriod" )) {
            confirmChartPeriod();
        }
    }


    private void updateIdqlDocument() {
        Document document = getDocument();
        // Each FigureField value from the dialog overwrites the settings document's value, or is
        // added there when absent, so the saved settings reflect the user's last choice.
        for (FigureField figureField : FigureField.values()) {
            String name = figureField.toString();
            if (idqlDocument.hasValue( name )) {
                idqlDocument.setValue( name, document.getValue( name ) );
            } else {
                idqlDocument.addValue( name, document.getValue( name ) );
            }

        }
    }


    private void confirmChartPeriod() {

        Document document = getDocument();
        TimePeriod period = getPeriod();

        // With no resolvable period name, Start and End keep their current values and the view is
        // still redisplayed.
        if ( period != null ) {
            document.setValue( "Start", period.getStart() );
            document.setValue( "End", period.getEnd() );
        }
        redisplay();
    }


    private void updateInterval() {

        Document document = getDocument();
        // ChartStart and ChartEnd are filled only when the query declared them. The dialog's Start
        // is preferred, falling back to the settings document's Start, and End follows the same
        // rule.
        if (document.hasValue( "ChartStart" )) {
            Value start = idqlDocument.getValue( "Start" );
            if ( document.hasValue( "Start" ) ) {
                start = document.getValue( "Start" );
            }
            document.setValue( "ChartStart", start );
        }

        if (document.hasValue( "ChartEnd" )) {
            Value end = idqlDocument.getValue( "End" );
            if ( document.hasValue( "End" ) ) {
                end = document.getValue( "End" );
            }
            document.setValue( "ChartEnd", end );
        }
    }


    private TimePeriod getPeriod() {
        Document document = getDocument();
        // A ChartPeriod value in the dialog takes precedence over the one stored in the settings
        // document.
        String periodName = idqlDocument.stringValue( "ChartPeriod");
        if ( document.hasValue( "ChartPeriod" ) ) {
            periodName = document.stringValue( "ChartPeriod" );
        }

        if (periodName != null) {
            return DateUtils.createPeriod( periodName );
        }

        return null;
    }


    public DocumentList getDocumentsOfType() {
        return documentsOfType;
    }


    public ReportDefinition getReportDefinition() {
        return reportDefinition;
    }


    /**
     * Get the search config set for this dialog.
     */
    public SearchConfig getSearchConfig() {
        return searchConfig;
    }


    public void setSearchConfig( SearchConfig searchConfig ) {
        this.searchConfig = searchConfig;
    }


    public OutputFormat getOutputFormat() {
        return outputFormat;
    }


    public String getDocumentType() {
        return documentType;
    }


    //======================================================
    //
    //   FigureField
    //
    //======================================================

    /**
     * Fields for determining the interval when displaying a chart. */
    public enum FigureField {
        /**
         * Each constant's type is used when addFigureFields creates a missing value; Start and End
         * are dates, and the others are strings.
         */
        ChartPeriod( Value.STRING ),
        Start( Value.DATE ),
        End( Value.DATE ),
        Period( Value.STRING );

        private byte type;

        FigureField( byte type ) {
            this.type = type;
        }


        public byte getType() {
            return type;
        }


        /**
         * Matches by exact constant name, so "chartperiod" does not match.
         */
        public static boolean contains( String name ) {
            for (FigureField field : FigureField.values()) {
                if (field.toString().equals( name ) ) {
                    return true;
                }
            }
            return false;
        }
    }


    //======================================================
    //
    //   ChartPeriodField
    //
    //======================================================

    /**
     * Fields hidden for the user.
     */
    public enum ChartPeriodField {
        /**
         * Parameters with these names get values in the dialog document but no visible row, and
         * updateInterval fills them from Start and End.
         */
        ChartStart,
        ChartEnd;


        public static boolean contains( String name ) {
            for (ChartPeriodField field : values()) {
                if (field.toString().equals( name ) ) {
                    return true;
                }
            }
            return false;
        }


        /**
         * True if the query contains fields for chart period that should remain hidden.
         */
        public static boolean hasChartPeriodFields( DocumentFinder query ){
            // Returns false for a query with no user parameters.
            for (UserParameter parameter : query.getUserParameters()) {
                if ( contains(parameter.name) ) {
                    return true;
                }
            }
            return false;
        }


        /**
         * True if the query has input parameters that are not about the chart period.
         */
        public static boolean hasOtherParameters( DocumentFinder query ){
            // Returns true as soon as one parameter is not ChartStart or ChartEnd, and false when
            // there are none.
            for (UserParameter parameter : query.getUserParameters()) {
                if ( ! contains(parameter.name)) {
                    return true;
                }
            }
            return false;
        }
    }

}
