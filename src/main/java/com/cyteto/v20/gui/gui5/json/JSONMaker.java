/*
 * Converts document field values and field and grid definitions into the JSON protocol objects
 * sent to the GUI5 client, and parses client JSON back into document values. formatValuesForGui5
 * and formatSelectionsForGui5 walk a view's fields and add Value entries or Problems to a Reply.
 * The createJSON overloads gather flags from a view and pass them to one large builder, which
 * applies access, editability, options, captions and background colour. For list fields, makeField
 * builds the grid Structure, its columns and its row, group and grid actions, and records the leaf
 * column names on the view. createJSON later reuses those columns to send list rows either inline
 * or as bulk-load rows, registering bulk loads and new row documents in the application's commit
 * buffer. value2json and json2value map between legacy value types and JSON values.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.document.legacy.LegacyValueType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.gui.Dimension;
import com.cyteto.v20.gui.Location;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.html.Textarea;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ConditionalRowActions;
import com.cyteto.v20.gui.cgi.list.GridAction;
import com.cyteto.v20.gui.cgi.list.GroupAction;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Actions;
import com.cyteto.v20.gui.gui5.protocol.ActionsValue;
import com.cyteto.v20.gui.gui5.protocol.BulkLoadRows;
import com.cyteto.v20.gui.gui5.protocol.Column;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.protocol.Field;
import com.cyteto.v20.gui.gui5.protocol.Gui5ViewJson;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Structure;
import com.cyteto.v20.gui.gui5.protocol.Structures;
import com.cyteto.v20.gui.gui5.protocol.Value;
import com.cyteto.v20.gui.gui5.protocol.Values;
import com.cyteto.v20.gui.gui5.protocol.Xtype;
import com.cyteto.v20.gui.gui5.views.EmptyView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.util.FieldUtils;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.time.Time;

import java.awt.Color;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds only static methods and no fields, so callers share no state through this class; all
 * results go into the Reply, Structure or view objects that are passed in.
 */
public class JSONMaker {


    /**
     * Convenience form with no column config and forGridRow false, so each created value is added
     * to the reply without being merged into an existing entry for the same ref and field.
     */
    public static void formatValuesForGui5( Gui5Application application,
                                            Gui5EnabledView view,
                                            Gui5Ref ref,
                                            List<String> fields,
                                            Reply reply ) {

        formatValuesForGui5( application, view, ref, fields, null, reply, false );

    }

    /**
     * @param fields can be null, in that case all fields are sent
     */
    public static void formatValuesForGui5(
            Gui5Application application,
            Gui5EnabledView gui5EnabledView,
            Gui5Ref ref,
            List<String> fields,
            ColumnConfig columnConfig,
            Reply reply,
            boolean forGridRow ) {

        // The reply's value collection is filled in place; nothing is returned, and problems for
        // unknown fields are added to the same reply.
        Values values = reply.getValues();

        // An EmptyView produces nothing at all: no values and no problems, even for field names
        // that were requested explicitly.
        if ( !( gui5EnabledView instanceof EmptyView )) {
        
            // A null field list means every field the view reports; the names are copied into a
            // new ArrayList so the loop below can work on a List.
            if ( fields == null ) {

                fields = new ArrayList<>();
                J.addAll( fields, gui5EnabledView.getFieldNames());

            }

            for ( String field: fields ) {

                // The name "*" is accepted even when the view does not report it as a field; it is
                // passed on as a plain name to getGridColumns, getGridData and createJSON.
                if (gui5EnabledView.hasField( field ) || field.equals( "*" )) {

                    // Grid columns and grid data come from the view and are null for fields that
                    // have no grid; createJSON then decides by itself whether rows are sent.
                    List<String> gridColumns = gui5EnabledView.getGridColumns( field );
                    GridData gridData = gui5EnabledView.getGridData( field );

                    Value valueJSON =
                            createJSON( gui5EnabledView, field, reply, null, gridColumns, columnConfig, gridData, forGridRow );

                    // When formatting a grid row, the new value is merged with the value that
                    // values.getValue returns for this ref and field, and the merged object is
                    // then added.
                    if (forGridRow) {

                        valueJSON.merge(values.getValue(ref, field));

                    }

                    values.addValue( ref, valueJSON );

                } else {

                    // An unknown field does not stop the loop; a localized "not available" message
                    // with Error severity is reported for this ref, and the remaining fields are
                    // still processed.
                    Problem p = new Problem();
                    
                    p.ref = ref;
                    p.message = Phrase.notAvailable( Loc.name( "field" ).append( field )).toString( application );
                    p.setSeverity( Severity.Error );
                    reply.addProblem( p );
                    
                }

            }

        }

    }

    /**
     * Sends the selected entries of collection fields; unlike values, a selection carries only the
     * field name and the converted sub-list of selected entries.
     */
    public static void formatSelectionsForGui5(
            Application application,
            Gui5EnabledView gui5EnabledView,
            Gui5Ref ref,
            Iterable<String> fields,
            Reply reply ) {

        Values selections = reply.getSelections();

        if ( !( gui5EnabledView instanceof EmptyView )) {

            if ( fields == null ) {

                // A null field list means every field name the view reports; the Iterable is used
                // directly because only a single pass is needed.
                fields = gui5EnabledView.getFieldNames();

            }

            for ( String field: fields ) {

                if ( gui5EnabledView.hasField( field )) {

                    com.cyteto.v20.document.Value fieldValue = gui5EnabledView.getFieldValue( field );

                    // Only COLLECTION fields have a selection; getSelected yields the chosen
                    // entries, which are wrapped in a new Value so that value2json sends them as a
                    // JSON array.
                    if ( fieldValue.getType() == LegacyValueType.COLLECTION ) {

                        ValueList selected = fieldValue.collectionValue().getSelected();
                        Value selection = new Value();
                        selection.name = field;
                        selection.value = value2json( new com.cyteto.v20.document.Value( selected ));
                        selections.addValue( ref, selection );

                    }
                    else {

                        // Any other field type throws and ends the whole call; selections and
                        // problems added for earlier fields stay in the reply.
                        throw new RuntimeException(
                                "Cannot get selection of field " + field +
                                " of type " + ValueType.forLegacy( fieldValue.getType()));

                    }

                }
                else {

                    Problem p = new Problem();
                    
                    p.ref = ref;
                    p.message = Phrase.notAvailable( Loc.name( "field" ).append( field )).toString( application );
                    p.setSeverity( Severity.Error );
                    reply.addProblem( p );
                    
                }

            }

        }

    }

    /**
     * A null collection gives Java null, not JSONObject.NULL or an empty array. Null entries
     * become JSON null, and every other entry goes through value2json without a subtype. For
     * example, the entries true, a null value and 3 give [true, null, 3].
     */
    public static JSONArray collection2json( ValueList collection ) {

        if ( collection == null ) {

            return null;

        }
        else {

            JSONArray a = new JSONArray();

            for ( com.cyteto.v20.document.Value v: collection ) {

                if ( v.isNull()) {

                    a.put( (Object) null );

                } else {

                    a.put( value2json( v ));

                }

            }

            return a;

        }

    }

    /**
     * Convert a given value object to a JSON representation.
     *
     * @param value the value to convert
     * @return the JSON representation: Boolean, Long, Double, String, JSONArray or JSONObject.NULL
     */
    public static Object value2json( com.cyteto.v20.document.Value value ) {

        return value2json( value, null );

    }

    /**
     * Convert a given value object to a JSON representation.
     *
     * @param value the value to convert
     * @param subType optional sub type; "COLOR" formats integers as hex colors
     * @return the JSON representation: Boolean, Long, Double, String, JSONArray or JSONObject.NULL
     */
    public static Object value2json( com.cyteto.v20.document.Value value, com.cyteto.v20.document.Value subType ) {

        // getType is called before the null check, so value itself must be a real object;
        // J.notNull then chooses between the typed branches and the null branches further down.
        byte type = value.getType();

        if ( J.notNull( value )) {

            if ( type == LegacyValueType.BOOLEAN ) {

                return value.booleanValue();

            }
            else if ( type == LegacyValueType.DATE ) {

                // DATE and DATETIME both go through GUI5.formatDate and differ only in the third
                // flag; json2value passes the same flags to GUI5.parseDate, so the two directions
                // match.
                return GUI5.formatDate( value.dateValue().getTime(), true, false );

            }
            else if ( type == LegacyValueType.DATETIME ) {

                return GUI5.formatDate( value.dateTimeValue().getTime(), true, true );

            }
            else if ( type == LegacyValueType.TIME ) {

                // A TIME value is sent as its stored long multiplied by 60; for example a stored
                // 90 is sent as 5400.
                return value.longValue() * 60;

            }
            else if ( type == LegacyValueType.INTEGER ) {

                // With subtype "COLOR" the integer is written as upper-case hex, left-padded to
                // six digits and cut to the last six. For example 255 gives "FF", then "000000FF",
                // then "#0000FF"; 0x1ABCDEF gives "#ABCDEF".
                if (J.notNull( subType ) && "COLOR".equals( subType.stringValue())) {

                    String hexString = "000000" + Long.toHexString( value.longValue()).toUpperCase();

                    return "#" + hexString.substring( hexString.length() - 6 );

                }
                else {

                    return value.longValue();

                }

            }
            else if ( type == LegacyValueType.FLOAT ) {

                double d = value.doubleValue();

                // NaN and the infinities have no JSON number form, so they are sent as JSON null
                // instead of a number.
                if ( !Double.isNaN( d ) && !Double.isInfinite( d )) {

                    return d;

                }
                else {

                    return JSONObject.NULL;

                }

            }
            else if ( type == LegacyValueType.COLLECTION ) {

                // Collections are converted entry by entry; a non-null collection value is never
                // sent as null.
                return collection2json( value.collectionValue());

            }

            else {

                // Every other type, document links included, is sent as its string form.
                return value.toString();

            }

        }
        else {

            // A null collection becomes an empty array rather than null, so the client always gets
            // an array for list fields; other null values become JSONObject.NULL.
            if ( type == LegacyValueType.COLLECTION ) {

                return new JSONArray();

            }
            else {

                return JSONObject.NULL;

            }

        }

    }

    /**
     * Convert a JSON representation to a value object of the given type.
     *
     * @param jsonObject the JSON representation to convert
     * @param listType the target value type
     * @param typeInList the type of list entries
     * @return the value object
     */
    public static com.cyteto.v20.document.Value json2value(
            Object jsonObject,
            byte listType, Byte typeInList )
            throws ParseException, UnsupportedValueTypeException {

        // Java null and JSONObject.NULL both give an empty value of the requested type, not a null
        // reference.
        if ( J.isNull( jsonObject ) || jsonObject == JSONObject.NULL ) {

            return new com.cyteto.v20.document.Value( listType );

        }
        else if ( jsonObject instanceof String && listType == LegacyValueType.DATE ) {

            // Date strings are parsed with the same flags that value2json uses for formatting; a
            // malformed string raises ParseException to the caller.
            return new com.cyteto.v20.document.Value(
                new DateTime(
                        GUI5.parseDate( (String) jsonObject, true, false )),
                        listType );

        }
        else if ( jsonObject instanceof String && listType == LegacyValueType.DATETIME ) {

            return new com.cyteto.v20.document.Value(
                new DateTime(
                        GUI5.parseDate( (String) jsonObject, true, true )),
                        listType );

        }
        else if ( jsonObject instanceof Integer && listType == LegacyValueType.TIME ) {

            // For TIME, the incoming number is multiplied by 1000 before it is handed to Time, and
            // createDate attaches it to a DateTime created at the moment of the call. Both Integer
            // and Long inputs are accepted; any other number type falls through to
            // ValueUtils.fromObject.
            DateTime d = new DateTime();
            Time t = new Time(((Integer) jsonObject).intValue() * 1000 );
            return new com.cyteto.v20.document.Value( t.createDate( d ));

        }
        else if ( jsonObject instanceof Long && listType == LegacyValueType.TIME ) {

            DateTime d = new DateTime();
            Time t = new Time(((Long) jsonObject).longValue() * 1000L );
            return new com.cyteto.v20.document.Value( t.createDate( d ));

        }
        else {

            // All remaining cases are converted by ValueUtils.fromObject using typeInList;
            // listType itself is not passed on in this branch.
            return ValueUtils.fromObject( jsonObject, typeInList );

        }

    }

    /**
     * Builds a field from a template field with no view or reply. It passes isGridColumn true and
     * no JSON container, so no grid structure or actions are created; createColumn uses this form
     * for column editors.
     */
    public static Field makeField( Application app, DocumentTemplate template, DocumentField docField ) {

        return makeField( null, app, template, new DocumentFieldWrapper( docField ), new FieldComponent( docField.getName(), null ), docField, true, null, null );

    }

    /**
     * View-based form: the name comes from the layout field when present, otherwise from the
     * component, and template and document field are looked up under that name. isGridColumn is
     * false, so list fields also get their grid structure in the given JSON.
     */
    public static Field makeField( Gui5EnabledView view, com.cyteto.v20.gui.layouts.Field field, FieldComponent component, Gui5ViewJson json, ColumnConfigContainer columnConfigContainer ) {

        String name = field != null ? field.getName() : component.getName();
        return makeField( view, view.getApplication(), view.getTemplate( name ), field, component, view.getDocumentField( name ),false, json, columnConfigContainer );

    }

    private static Field makeField( Gui5EnabledView view,
                                    Application app,
                                    DocumentTemplate template,
                                    com.cyteto.v20.gui.layouts.Field field,
                                    FieldComponent component,
                                    DocumentField docField,
                                    boolean isGridColumn,
                                    Gui5ViewJson json,
                                    ColumnConfigContainer columnConfigContainer ) {

        // Without a view there is no document and no ref. If the persistent document lacks the
        // field, a Gui5StandardView supplies its non-persistent document instead; docField is
        // dereferenced here whenever a document exists.
        Document doc = view == null ? null : view.getDocument();
        Gui5Ref ref = view == null ? null : view.getRef();
        if (doc != null && !doc.has( docField.getName() ) && view instanceof Gui5StandardView) doc = ((Gui5StandardView)view).getNonPersistentDocument();

        FieldDescription config = FieldUtils.createFieldDescription( app, null, field, template, doc, columnConfigContainer, component, ref, docField );
        // A field counts as persistent when there is no document or the document's change state is
        // persistent.
        boolean isPersistent = doc == null || doc.getChangeState().isPersistent() ? true : false;

        // The view is passed on as forView so that the grid column names can be stored back on it.
        return makeField( app, ref, json, config, isGridColumn, isPersistent, view );

    }

    /**
     * Creates the protocol Field and, for list fields that are not grid columns, also fills the
     * grid structure and action list of the result JSON.
     */
    private static Field makeField( Application app,
                                    Gui5Ref ref,
                                    Gui5ViewJson resultJSON,
                                    FieldDescription fieldDescription,
                                    boolean isGridColumn,
                                    boolean isPersistent,
                                    Gui5EnabledView forView ) {

        // Create basic field object
        String fieldName = fieldDescription.getName();
        // The Field takes the document from forView, not the possibly swapped non-persistent
        // document chosen by the caller.
        Field result = new Field( app, forView != null ? forView.getDocument() : null, fieldDescription, isGridColumn );

        // Grid structures are built only for list xtypes, only for top-level fields rather than
        // column editors, and only when there is a JSON container to hold them.
        if ( result.getXtype().isList()
         && !isGridColumn
         && resultJSON != null ) {

            // Build structure of the grid and all actions now.

            Gui5Ref gridRef = new Gui5Ref( "Grid/" + ref + "/" + fieldName );
            // The grid ref has the form "Grid/<ref>/<field>", e.g. ref "Doc1" and field "Items"
            // give "Grid/Doc1/Items"; createJSON looks up the same key in the reply to find
            // columns that were already sent.
            Structure structure = resultJSON.getStructures().getView( gridRef, true );
            structure.selectable = true;

            List<Column> cols = structure.getColumns();
            // An empty column list means this grid has not been built yet. Columns and actions are
            // added only in that case, so calling this again for the same grid does not duplicate
            // actions.
            if ( cols.isEmpty()) {

                createColumns( app, structure, fieldDescription );

                ListConfig config = fieldDescription.getListConfig();

                for ( RowAction ra: J.iterable( config.getRowActions())) {

                    // Ignore conditional row actions; these are handled later
                    if (!ra.isConditionalRowAction()) {

                        Action a = createActionFromRowAction( ra, ref, fieldName, app );
                        structure.addRowAction( a.getActionString());
                        resultJSON.getActions().add( a );

                    }

                }

                for ( GroupAction ga: J.iterable( config.getGroupActions())) {

                    Action a = createActionFromGroupAction( ga, ref, fieldName, app );
                    structure.addGroupAction( a.getActionString());
                    resultJSON.getActions().add( a );

                }

                // Grid actions are also registered on the structure as group actions; their action
                // strings start with "GridAction_".
                for(GridAction ga : J.iterable( config.getGridActions() )) {
                    Action a = createActionFromGridAction( ga, ref, fieldName);
                    structure.addGroupAction( a.getActionString());
                    resultJSON.getActions().add( a );
                }

                structure.setGroupField( config.getGroupField());

            }

            // The state id is set on every call, including when the structure already existed.
            structure.setStateId( fieldDescription.getStateId());

            if (forView != null) {
                // The leaf column names are stored on the view under the field name;
                // formatValuesForGui5 reads them back through getGridColumns when the field's
                // values are sent.
                List<String> gridColumns = getColumnNames(cols);

                forView.setGridColumns( fieldName, gridColumns );
            }

        }

        return result;

    }

    /**
     * Flattens columns depth-first: a column with children adds only its children's names. For
     * example, A, a group G holding B and C, then D gives A, B, C, D.
     */
    private static List<String> getColumnNames( List<Column> columns ) {

        List<String> result = new ArrayList<>();

        for ( Column c: columns ) {

            List<Column> children = c.getChildColumns();

            if (children == null || children.size() <= 0) {
                result.add(c.name);
            } else {
                result.addAll(getColumnNames( children ));
            }

        }

        return result;

    }

    /**
     * Rebuilds the structure's columns from the field's column config; the existing list is
     * cleared first, so the result replaces earlier columns.
     */
    public static List<Column> createColumns(
            Application app,
            Structure structure,
            FieldDescription docFieldConfig ) {

        List<Column> cols = structure.getColumns();
        cols.clear();
        DocumentTemplate linkedTemplate = null;

        String linkedDocumentType = docFieldConfig.getAllowedDocumentType();
        if ( linkedDocumentType != null ) {

            // Support datastore qualified names
            String datastoreName = "Default";
            String docType = linkedDocumentType;
            // A qualified type such as "Archive.Invoice" is split at the first dot into datastore
            // "Archive" and type "Invoice"; "A.B.C" gives "A" and "B.C". Without a dot, the
            // datastore is "Default".
            if ( linkedDocumentType.indexOf( '.' ) != -1 ) {

                datastoreName = StringUtils.beforeFirst( linkedDocumentType, "." );
                docType = StringUtils.afterFirst( linkedDocumentType, "." );

            }

            // When a linked template is found, createColumn takes column types and editors from
            // it; otherwise they come from each column's field description.
            linkedTemplate = app.getTemplate( datastoreName, docType );

        }

        // Parent groups are kept by name, so each parent column is created once and every column
        // naming it becomes one of its children.
        Map<String, Column> parentColumnsByName = new HashMap<>();

        // Create the columns themselves
        ColumnConfig columnsConfig = docFieldConfig.getColumnConfig();

        for ( ListColumn cc: columnsConfig.getColumns()) {

            FieldDescription columnFieldDocFieldConfig = cc.getFieldDescription();
            Column col = createColumn( app, cc, linkedTemplate, columnFieldDocFieldConfig );
            String parentName = cc.getParent();
            Column parentCol;

            if ( parentName != null ) {

                parentCol = parentColumnsByName.get( parentName );

                if ( parentCol == null ) {

                    // A parent is created on first use from the column config, without a field
                    // description. Its name is cleared so that only its children carry column
                    // names, and it is placed in the top-level list where its first child appears.
                    ListColumn parentColumnConfig = columnsConfig.getParentColumn( parentName, true );

                    parentCol = createColumn( app, parentColumnConfig, linkedTemplate, 
                            null );

                    parentCol.name = null;
                    parentColumnsByName.put( parentName, parentCol );
                    cols.add( parentCol );
                }
                else {

                    parentCol = parentColumnsByName.get( parentName );

                }

                parentCol.addChildColumn( col );

            }
            else {
                
                // Columns without a parent go straight into the top-level list, in config order.
                cols.add( col );
                
            }

        }

        return cols;

    }

    /**
     * The action name is "RowAction_" plus the row action's name, e.g. "Delete" gives
     * "RowAction_Delete". Caption and tooltip are localized for the application; a confirm text is
     * set only when the action asks for confirmation and the text is not empty.
     */
    public static Action createActionFromRowAction( RowAction rowAction, Gui5Ref reference, String fieldName, Application application ) {

        String action = "RowAction_" + rowAction.getName();
        ActionString actionString = new ActionString( false, reference, fieldName, action, null );
        Action act = new Action( actionString );
        act.setAction( action );
        act.setCaption( rowAction.getCaption().toString( application ));
        act.setTooltip( rowAction.getTooltip().toString( application ));
        act.setIcon( GUI5.iconUrl( rowAction.getIcon(), false ));
        if (rowAction.isConfirm()) {
            act.setConfirm( true );
            if (J.notEmpty(rowAction.getConfirmText()))
                act.setConfirmText( rowAction.getConfirmText() );
        }

        return act;

    }

    /**
     * Group actions get the prefix "GroupAction_", a localized caption and an icon only when one
     * is configured; unlike row actions, they carry no tooltip or confirmation.
     */
    private static Action createActionFromGroupAction( GroupAction groupAction, Gui5Ref reference, String fieldName, Application application ) {

        String action = "GroupAction_" + groupAction.getName();
        ActionString actionString = new ActionString( false, reference, fieldName, action, null );
        Action act = new Action( actionString );
        act.setAction( action );
        act.setCaption( groupAction.getCaption().toString( application ));
        String icon = groupAction.getIcon();
        if (icon != null) act.setIcon( GUI5.iconUrl( icon, false ));

        return act;

    }

    /**
     * Grid actions use the raw action name as caption without localization, an optional icon, and
     * the same confirm handling as row actions.
     */
    public static Action createActionFromGridAction( GridAction gridAction, Gui5Ref reference, String fieldName ) {

        String action = "GridAction_" + gridAction.getName();
        ActionString actionString = new ActionString( false, reference, fieldName, action, null );
        Action act = new Action( actionString );
        act.setAction( action );
        act.setCaption( gridAction.getName());
        String icon = gridAction.getIcon();
        if (icon != null) act.setIcon( GUI5.iconUrl( icon, false ));
        if (gridAction.isConfirm()) {
            act.setConfirm( true );
            if (J.notEmpty(gridAction.getConfirmText()))
                act.setConfirmText( gridAction.getConfirmText() );
        }

        return act;

    }

    /**
     * Builds one column from its config. With a linked template, type and editor come from the
     * template field; otherwise they come from the column's field description.
     */
    private static Column createColumn( Application app, ListColumn columnConfig, DocumentTemplate linkedTemplate,
                                        FieldDescription subFieldConfig ) {

        Column col = new Column();
        col.setConfig( app, columnConfig );

        if (linkedTemplate != null) {

            // If the linked template has no such field, the column keeps only what setConfig gave
            // it; the _Value and _Caption markers below are applied only when there is no linked
            // template.
            DocumentField linkedField = linkedTemplate.getField( columnConfig.getField());

            if (linkedField != null) {

                // A type set in the column config wins; the template field's type is used only
                // when none was set. The editor's name is cleared, and the field description's
                // unit, when present, replaces the editor's unit.
                if ( col.xtype == null ) col.setType( linkedField.getType());
                col.editor = makeField( app, linkedTemplate, linkedField );
                col.editor.name = null;
                if (subFieldConfig != null && subFieldConfig.getUnit() != null)
                    col.editor.unit = subFieldConfig.getUnit();

            }

        }
        else {

            Xtype xtype = null;
            if (subFieldConfig != null) {

                ValueType valueType = subFieldConfig.getValueType();
                if (valueType != null) {

                    // The field description's value type is mapped to an Xtype through its legacy
                    // type code; without a description or value type, xtype stays null.
                    xtype = Xtype.forLegacy( valueType.toLegacy());

                }

            }

            // Use the value type of the column's field if known
            if ( xtype != null ) {

                col.xtype = xtype.name();
                // The editor is built from the field description alone, as a persistent grid
                // column with no ref, JSON container or view, so no nested grid structure is
                // created.
                col.editor = makeField( app, null, null, subFieldConfig, true, true, null );
                col.editor.name = null;

            }
            else {
                // STRING is the fallback only when neither the field description nor the column
                // config gave a type.
                if (col.xtype == null) col.xtype = Xtype.STRING.name();
            }

            // The names "_Value" and "_Caption" match the keys that the options bulkLoad writes
            // into each row, and mark the columns that hold an option's id and caption.
            if ( "_Value".equals( col.name )) {

                col.isValue = true;

            }
            else if ( "_Caption".equals( col.name )) {

                col.isCaption = true;

            }

        }

        return col;

    }

    /**
     * Fills in text size defaults for a field component and may switch the field to an area or
     * make it confirmable. doc is dereferenced at getType regardless of the branch taken, so it
     * must not be null.
     */
    public static void setTextColumnsRows( com.cyteto.v20.gui.layouts.Field field, FieldComponent component, Document doc, String fieldName, Field f, boolean unified ) {

        Dimension dimension = field.getDimension();

        // Default for "TextRows"
        int rows = 0;

        // Rows come from the layout dimension's y first, then the TextRows property, then a value
        // derived from Size by Textarea.defaultTextRows. A dimension wins even when its y is 0,
        // and then no row count is set.
        if ( dimension != null ) {

            rows = dimension.y;

        }
        else if ( doc.getProperty( fieldName, "TextRows" ) != null ) {

            rows = doc.getProperty( fieldName, "TextRows" ).intValue();

        }
        else if ( doc.getProperty( fieldName, "Size" ) != null ) {

            int size = doc.getProperty( fieldName, "Size" ).intValue();
            rows = Textarea.defaultTextRows( size );

        }

        // Rows set on the component are kept; a derived value is applied only when the component
        // has none, shown by a count of zero or less.
        if ( rows > 0 && component.getTextRows() <= 0 ) {

            component.setTextRows( rows );

        }

        // Default for "TextColumns"
        int columns = 0;

        byte type = doc.getType( fieldName );
        // Columns come from the dimension's x first, then TextColumns. For non-numeric fields,
        // Size is used capped at 80, and a Size of zero or less gives 10: Size 120 gives 80, Size
        // 30 gives 30, Size 0 gives 10. INTEGER and FLOAT fields get 7.
        if ( dimension != null ) {

            columns = dimension.x;

        }
        else if ( doc.getProperty( fieldName, "TextColumns" ) != null ) {

            columns = doc.getProperty( fieldName, "TextColumns" ).intValue();

        }
        else if ( type != LegacyValueType.FLOAT && type != LegacyValueType.INTEGER ) {
            
            if ( doc.getProperty( fieldName, "Size" ) != null ) {

                int size = doc.getProperty( fieldName, "Size" ).intValue();
                if ( size > 80 ) {
                    columns = 80;
                }
                else {
                    columns = size > 0 ? size : 10;
                }

            }
            
        }
        else {
            
            columns = 7;
            
        }

        // A non-numeric field without Size leaves columns at 0, and the component's own setting is
        // then left untouched.
        if ( columns > 0 && component.getTextColumns() <= 0 ) {

            component.setTextColumns( columns );

        }

        // Set default for use of an area field instead of fieldbox
        if ( !unified && f != null && type == LegacyValueType.STRING
                && component.getTextRows() > 1
                && !f.getXtype().equals( Xtype.HTML ) ) {

            // Outside unified mode, a string field showing more than one text row becomes an AREA
            // unless it is HTML; the row count checked here is the one just applied above.
            f.setXtype( Xtype.AREA );

        }

        // Confirmable
        if ( Migration.showConfirmButton( doc, doc.getIndex( fieldName ))
                && f != null ) {

            // Whether a confirm button is shown is decided by Migration.showConfirmButton from the
            // document and the field's index.
            f.setConfirmable( true );

        }

    }

    /**
     * Public form without column config; forGridRow false means the value is a top-level field,
     * not a grid row.
     */
    public static Value createJSON( Gui5EnabledView view,
                                    String field,
                                    Reply reply,
                                    Gui5Ref actionTarget,
                                    List<String> gridColumns,
                                    GridData gridData) {

        return createJSON( view, field, reply, actionTarget, gridColumns, null, gridData, false );

    }

    /**
     * Reads the field's current value from the view and hands it to the builder that collects the
     * view's flags.
     */
    private static Value createJSON( Gui5EnabledView view,
                                    String field,
                                    Reply reply,
                                    Gui5Ref actionTarget,
                                    List<String> gridColumns,
                                    ColumnConfig columnConfig,
                                    GridData gridData,
                                    boolean forGridRow ) {

        com.cyteto.v20.document.Value value = view.getFieldValue( field );
        return createJSON( view, field, value, reply, actionTarget, gridColumns, columnConfig, gridData, forGridRow );

    }

    /**
     * Builds a read-only value from dropdown options. editableList false sets readOnlyList, so
     * when gridColumns is given and the wrapped options form a collection, rows take the bulk-load
     * path with the options' captions.
     */
    public static Value createJSON( Gui5EnabledView view, String field, List<String> gridColumns, DropDownOptions values, Reply reply, GridData gridData ) {

        Gui5Application application = (Gui5Application) view.getApplication();

        com.cyteto.v20.document.Value v = new com.cyteto.v20.document.Value( values.getOptions() );

        Document doc = view.getDocument();

        int index = doc.getIndex( field );
        // When the field is not in the view's document, a Gui5StandardView's non-persistent
        // document is tried instead.
        if (index < 0 && view instanceof Gui5StandardView) {
            doc = ((Gui5StandardView)view).getNonPersistentDocument();
            index = doc.getIndex( field );
        }

        byte legacyType = doc.getType( index );
        // STRING and INTEGER fields get default type "STRING" or "INTEGER"; neither is
        // "DOCUMENT_LINK", so those options are bulk-loaded as _Value/_Caption/_Group rows. Other
        // types use the field's DefaultType property.
        com.cyteto.v20.document.Value defaultType = legacyType == LegacyValueType.STRING ? new com.cyteto.v20.document.Value( "STRING" ) :
                        legacyType == LegacyValueType.INTEGER ? new com.cyteto.v20.document.Value( "INTEGER" ) :
                        view.getFieldProperty( field, "DefaultType" );
        String backgroundColor = getBackgroundColor( doc, field, application , null);

        // Options are sent as not enabled, null allowed, not dirty, with READ access and no ref,
        // display value or conditional actions.
        return createJSON( application, v, null, field, index, false, true, false, false, false, values, false, reply, null, null, null, Access.READ, gridColumns, null, defaultType, backgroundColor, view, gridData);

    }

    /**
     * Public form for an explicit value rather than the view's current one, with no column config
     * and not as a grid row.
     */
    public static Value createJSON( Gui5EnabledView view,
                                    String field,
                                    com.cyteto.v20.document.Value v,
                                    Reply reply,
                                    Gui5Ref actionTarget,
                                    List<String> gridColumns,
                                    GridData gridData ) {

        return createJSON( view, field, v, reply, actionTarget, gridColumns, null, gridData, false );

    }

    /**
     * Gathers per-field state from the view and document and passes it, with the given value, to
     * the main builder.
     */
    private static Value createJSON( Gui5EnabledView view,
                                    String field,
                                    com.cyteto.v20.document.Value value,
                                    Reply reply,
                                    Gui5Ref actionTarget,
                                    List<String> gridColumns,
                                    ColumnConfig columnConfig,
                                    GridData gridData,
                                    boolean forGridRow ) {

        Gui5Application app = (Gui5Application) view.getApplication();
        LocalizeableObject displayValue = null;
        Boolean editableList = null;
        ConditionalRowActions conditionalRowActions = null;

        Gui5Ref ref = view.getRef();

        byte type = value.getType();

        // A Gui5StandardView's non-persistent document is tried first; if it lacks the field, or
        // the view is of another kind, the view's document is used.
        Document doc = null;
        int index = -1;
        if (view instanceof Gui5StandardView) {
            doc = ((Gui5StandardView)view).getNonPersistentDocument();
            index = doc.getIndex( field );
        }

        if (index < 0 || doc == null) {
            doc = view.getDocument();
            index = doc.getIndex( field );

        }

        // When the field has no index in the document, these defaults apply: READ access, null
        // allowed, not descriptive, not dirty, and enabled only if the view still reports the
        // field.
        boolean valid = index > -1;
        boolean hasField = valid ? true : view.hasField( field );
        byte access = valid ? doc.getAccess( index ) : Access.READ;
        boolean enabled = hasField ? view.isFieldEnabled(field) : false;
        boolean nullAllowed = valid ? view.isNullAllowed( field ) : true;
        boolean descriptive = valid ? doc.isDescriptive( index ) : false;
        boolean dirty = valid ? view.isDirty( field ) : false;

        com.cyteto.v20.document.Value subType = valid ? view.getFieldProperty( field, "SubType" ) : null;
        com.cyteto.v20.document.Value defaultType = valid ? view.getFieldProperty( field, "DefaultType" ) : null;

        // Options are checked only when there is a reply; otherwise hasOptions stays null and the
        // builder sets neither the option flag nor its caption.
        Boolean hasOptions = valid && reply != null ? view.hasOptions( field ) : null;

        String backgroundColor = getBackgroundColor( doc, field, app, columnConfig );

        if ( type == LegacyValueType.COLLECTION ) {

            com.cyteto.v20.document.Value readOnlyListProp = valid ? view.getFieldProperty( field, FieldProperty.ForceReadOnlyList ) : null;

            // A list is marked not editable when the view lacks the field, ForceReadOnlyList is
            // true, or a DefaultType other than "DOCUMENT_LINK" is set, e.g. "STRING". Otherwise
            // editableList stays null and no flag is sent.
            editableList = !hasField
                    || readOnlyListProp != null && readOnlyListProp.booleanValue()
                    || defaultType != null && !"DOCUMENT_LINK".equals( defaultType.stringValue() ) ?
                    Boolean.FALSE : null;
            conditionalRowActions = DocumentUtils.getConditionalRowActions( value.collectionValue(), app );

            // Without explicit grid columns, a top-level list reuses the columns of a grid
            // structure already in the reply under the same "Grid/<ref>/<field>" key that
            // makeField uses. getStructures(false) may return null, and the columns then stay
            // null.
            if ( reply != null
                    && gridColumns == null && !forGridRow ) {

                // Check if the grid structure was already sent
                Structures structures = reply.getStructures( false );
                Structure gridStructure = null; 

                if ( structures != null ) {

                    Gui5Ref r = new Gui5Ref( "Grid/" + ref + "/" + field ); 
                    gridStructure = structures.get( r ); 

                }
                
                if ( gridStructure != null ) {

                    gridColumns = new ArrayList<>();

                    for ( Column c: gridStructure.getColumnsFlat()) {

                        gridColumns.add( c.name );

                    }

                }

            }

        }

        // A display value is read only for link, string, integer and collection fields that exist
        // in the document.
        if ( valid &&
                ( type == LegacyValueType.DOCUMENT_LINK
                    || type == LegacyValueType.STRING
                    || type == LegacyValueType.INTEGER
                    || type == LegacyValueType.COLLECTION )) {

            displayValue = view.getDisplayValue( field );

        }

        // This path passes no dropdown options; the view's own ref becomes the value ref, and
        // conditional row actions come from the collection.
        return createJSON( app, value, displayValue, field, index, enabled, nullAllowed, descriptive, dirty, hasOptions, null,   editableList, reply, ref,conditionalRowActions, actionTarget, access, gridColumns, subType, defaultType, backgroundColor, view, gridData);

    }

    /**
     * Builds a minimal value marked dirty that carries no value. A caption is added only for link
     * fields, or for string and integer fields that have options.
     */
    public static Value createJSON( Gui5EnabledView view,
                                    String field ) {

        Value json = new Value();
        json.name = field;
        json.dirty = true;

        if ( view.hasField( field )) {

            byte type = view.getFieldValue( field ).getType();
            if (type == LegacyValueType.DOCUMENT_LINK || ((type == LegacyValueType.STRING || type == LegacyValueType.INTEGER) && view.hasOptions( field )))
                json.caption = view.getDisplayValue( field ).toString( view.getApplication() );

        }

        return json;

    }

    /**
     * Main builder. Access denied returns at once; after that come editability and options, then
     * list bulk loading, then conversion of other values with optional inline rows, then a caption
     * by type, and finally background colour.
     */
    public static Value createJSON( Gui5Application application,
                                    com.cyteto.v20.document.Value value,
                                    LocalizeableObject displayValue,
                                    String field,
                                    int index,
                                    boolean enabled,
                                    boolean nullAllowed,
                                    boolean descriptive,
                                    boolean dirty,
                                    Boolean hasOptions,
                                    DropDownOptions dropDownOptions,
                                    Boolean editableList,
                                    Reply reply,
                                    Gui5Ref ref,
                                    ConditionalRowActions conditionalRowActions,
                                    Gui5Ref actionTarget,
                                    byte access,
                                    List<String> gridColumns,
                                    com.cyteto.v20.document.Value subType,
                                    com.cyteto.v20.document.Value defaultType,
                                    String backgroundColor,
                                    Gui5EnabledView view,
                                    GridData gridData) {

        Value json = new Value();
        json.name = field;

        // On denied access only the name, the access code, editable false and a localized "Access
        // denied" text as value are sent; no caption or colour.
        if ( access == Access.ACCESS_DENIED ) {

            json.access = Access.ACCESS_DENIED;
            json.editable = false;
            json.value = Loc.access( "Access denied" ).toString( application );
            return json;

        }

        json.editable = enabled;

        // A field is required only when it is editable and does not allow null.
        if ( enabled && !nullAllowed ) {

            json.required = true;

        }

        // The option flag is sent as the string "true" and only for enabled fields, but the
        // caption from the display value is sent even when the field is disabled.
        if ( hasOptions != null && hasOptions ) {

            if ( enabled ) {

                json.hasOptions = "true";

            }

            if ( displayValue != null ) {

                json.caption = displayValue.toString( application );

            }

        }

        if ( editableList != null && !editableList ) {

            json.readOnlyList = true;

        }

        json.dirty = dirty;
        
        byte type = value.getType();

        // Bulk loading applies only to collections that have grid columns and are marked
        // read-only. view is dereferenced here, so it must be given on this path.
        if ( type == LegacyValueType.COLLECTION
                && gridColumns != null
                && J.isTrue( json.readOnlyList )) {

            json.bulkLoad = true;

            ValueList list = value.collectionValue();

            FieldComponent component = (FieldComponent) view.get( field );
            ColumnConfig columnConfig = null;

            if ( component != null ) {

                columnConfig = component.getColumnConfig();

            }

            // For a non-link default type, rows are id, caption and group entries split by
            // SelectionGroupSeparator, and a bulk load with no document type is registered in the
            // commit buffer.
            if ( defaultType != null
                    && !"DOCUMENT_LINK".equals( defaultType.stringValue() )) {

                com.cyteto.v20.document.Value separator = view.getFieldProperty( field, "SelectionGroupSeparator" );

                json.value = bulkLoad( view,
                        field, list, J.notNull( separator ) ? separator.stringValue() : null,
                        dropDownOptions );
                application.getCommitBuffer().addBulkload( view.getRef(), field, null );

            }
            else {

                // Otherwise rows come from the given grid data, or from the list wrapped as
                // ValueListGridData. A bulk load is registered with its allowed document type only
                // when the document field is a collection with AllowedDocumentType, and row
                // actions target actionTarget or else the view's ref.
                if (gridData == null)
                    gridData = new ValueListGridData( application, list, dropDownOptions );

                if (view.getDocumentField( field ).getType() == LegacyValueType.COLLECTION) {
                    com.cyteto.v20.document.Value linkedDocType = view.getFieldProperty( field, "AllowedDocumentType" );
                    if (linkedDocType != null) {
                        application.getCommitBuffer().addBulkload( view.getRef(), field, linkedDocType.stringValue() );
                    }
                }

                json.value = bulkLoad( application, view,
                    list, gridColumns, columnConfig, dropDownOptions, conditionalRowActions, J.onNull(actionTarget, ref), field, reply, gridData );
            }

        }

        // Treat all other types
        if ( json.value == null ) {

            // A field with EXISTENCE access that is in the document and not descriptive gets the
            // "Access denied" text instead of its value.
            if ( access == Access.EXISTENCE
                    && index != -1
                    && !descriptive ) {

                json.value = Loc.access( "Access denied" ).toString( application );

            }
            else {

                json.value = value2json( value, subType );

            }

            // If the field is a list and grid columns are requested, add the row values
            if ( reply != null
                    && type == LegacyValueType.COLLECTION
                    && gridColumns != null ) {

                // Lists with grid columns that were not bulk-loaded get their rows inline: each
                // document-link entry is opened as a view and formatted into the reply as a grid
                // row. Entries of other types are skipped here.
                Actions actions = reply.getActions();
                Values values = reply.getValues();

                // The column config is taken from the first component registered under the field
                // name, if there is one.
                Map<Location, ViewComponent> fieldsByName = view.getForName( field );
                FieldComponent component = null;
                ColumnConfig columnConfig = null;

                if ( !J.isEmpty( fieldsByName )) {

                    component = (FieldComponent) fieldsByName.values().iterator().next();
                    columnConfig = component.getColumnConfig();

                }

                ValueList list = value.collectionValue();

                for ( com.cyteto.v20.document.Value v: list ) {

                    if ( v.getType() == LegacyValueType.DOCUMENT_LINK ) {

                        DocumentLink link = v.documentLinkValue();

                        if ( link != null ) {

                            try {

                                Gui5Ref ref2 = new Gui5Ref( link );

                                // New, unsaved row documents get an edit row view in the commit
                                // buffer before the row's view is requested from the application.
                                updateCommitBuffer( view, link, ref2, application );

                                Gui5EnabledView view2 = application.getView( ref2, true, view, true );

                                formatValuesForGui5( application, view2, ref2, gridColumns, columnConfig, reply, true );

                                // values.get(ref2) is the entry that formatValuesForGui5 has just
                                // filled for this row; conditional actions are attached to its
                                // action list.
                                ActionsValue av = values.get( ref2 ).getActions( false );

                                if ( conditionalRowActions != null ) {

                                    for ( RowAction ra: conditionalRowActions.getConditionalRowActions( (View) view, v ) ) {

                                        // Unlike the grid bulkLoad, the action's field name comes
                                        // from the row action itself, and the target falls back to
                                        // the view's ref.
                                        Action action = createActionFromRowAction( ra, J.onNull(actionTarget, ref), ra.getFieldName(), application );
                                        av.addAction( action );
                                        actions.add( action );

                                    }

                                }

                            }
                            catch ( Exception ex ) {

                                // A failing row is logged and skipped, so the other rows are still
                                // sent.
                                BsmLogger.log( ex );

                            }

                        }

                    }

                }

            }

        }

        // For links, access is read from the access manager for the target document. An empty
        // caption is filled from the display value or else the target's caption, and line breaks
        // in the caption become spaces.
        if ( type == LegacyValueType.DOCUMENT_LINK ) {

            DocumentLink link = value.documentLinkValue();

            if ( link != null ) {

                try {

                    Document targetDoc = application.getDocument( link );
                    byte a = application.getAccessManager().getAccess( targetDoc );

                    json.access = a;
                    if ( J.isEmpty( json.caption )) {

                        if ( displayValue != null) {

                            json.caption = displayValue.toString( application );

                        } else {

                            json.caption = targetDoc.getCaption( false );

                        }

                    }
                    json.caption = J.replace( json.caption, "\n", " " );
                }
                catch ( AccessException ex ) {

                    // Without access to the target, the field becomes read-only and shows the
                    // localized denial text as its caption.
                    json.access = Access.ACCESS_DENIED;
                    json.editable = false;
                    json.caption = Loc.access( "Access denied" ).toString( application );

                }
                catch ( DataNotFoundException ex ) {

                    // A missing target only sets brokenLink; value and caption stay as built
                    // above.
                    json.brokenLink = true;

                }

            }
            else {

                // A null link gets an empty caption rather than none.
                json.caption = "";

            }

        }
        else if ( type == LegacyValueType.COLLECTION ) {

            if ( displayValue != null) {

                json.caption = displayValue.toString( application );

            }

        }
        // A null value with options and no caption gets an empty caption
        else if ( json.value == JSONObject.NULL
                && json.hasOptions != null && json.caption == null) {

            // The option flag is set only for enabled fields, so only enabled option fields with a
            // null value get this empty caption.
            json.caption = "";

        }

        // An empty string from getBackgroundColor is still sent, since only null leaves the colour
        // unset.
        if ( backgroundColor != null ) {

            json.backgroundColor = backgroundColor;

        }

        return json;

    }

    /**
     * Only a NewDocumentLink is handled. An edit row view is added when the buffer has nothing
     * under ref2 yet, the link's document exists and is not persistent, and a row-generating view
     * is given.
     */
    private static void updateCommitBuffer( Gui5EnabledView rowGenerator, DocumentLink link, Gui5Ref ref2, Gui5Application application ) {
        
        if ( link instanceof NewDocumentLink ) {

            NewDocumentLink docLink = (NewDocumentLink) link;
            CommitBuffer commitBuffer = application.getCommitBuffer();
            Document newDoc = docLink.checkDocument();

            if ( commitBuffer.get( ref2 ) == null
                    && newDoc != null
                    && newDoc.getChangeState().notPersistent()
                    && rowGenerator != null ) {

                commitBuffer.put( rowGenerator.createEditRowView( docLink, false ));

            }

        }
        
    }

    /**
     * Builds one row per list entry with keys _Value, _Caption and optionally _Group.
     */
    private static BulkLoadRows bulkLoad( Gui5EnabledView view, String field, ValueList list, String groupSeparator, DropDownOptions options ) {

        BulkLoadRows result = new BulkLoadRows();
        Application application = view.getApplication();

        com.cyteto.v20.document.Value categoryName = view.getFieldProperty( field, "CaptionsCategory" );
        // Without a CaptionsCategory property the category is "Value." plus the field name, e.g.
        // "Value.Status" for field "Status".
        String category = categoryName != null ? categoryName.stringValue() : "Value." + field;

        String[] columnNames = { "_Value", "_Caption", "_Group" };

        for ( com.cyteto.v20.document.Value v: list ) {

            Gui5JSONObject row = new Gui5JSONObject();

            // Link and id are read for every entry; the string form is always sent as _Value.
            DocumentLink link = v.documentLinkValue();
            String id = v.stringValue();

            // The caption is looked up in the dropdown options when they are given, otherwise from
            // the link, otherwise from the category and id.
            String caption = options != null ? options.getCaption( v ) : ( link != null ? application.getCaption( link ) : application.getCaption( category, id ));

            try {

                row.put( columnNames[ 0 ], id  );
                // With a separator, a caption such as "Group|Item" is split once at the first
                // match into group "Group" and caption "Item"; captions without it keep no group.
                // The separator is matched literally.
                if (groupSeparator != null && groupSeparator.length() >= 1) {

                    String[] s = caption.split(Pattern.quote(groupSeparator), 2);
                    if (s.length > 1) {
                        row.put(columnNames[1], s[1]);
                        row.put(columnNames[2], s[0]);
                    }
                    else {
                        row.put(columnNames[1], caption);
                    }
                } else {
                    row.put(columnNames[1], caption);
                }

            }
            catch ( JSONException ex ) {

                // A JSON error is logged and the row is still added, possibly with only some keys.
                BsmLogger.log( ex );

            }

            result.add( row );

        }

        return result;

    }

    /**
     * Builds one row per grid data entry, not per list entry, with the values of the requested
     * columns, per-cell display hints and the row's actions.
     */
    private static BulkLoadRows bulkLoad( Application application,
                                          Gui5EnabledView view,
                                          ValueList list,
                                          List<String> gridColumns,
                                          ColumnConfig columnConfig,
                                          DropDownOptions options,
                                          ConditionalRowActions conditionalRowActions,
                                          Gui5Ref ref, String field, Reply reply, GridData gridData) {

        BulkLoadRows result = new BulkLoadRows();

        for ( RowData rd: gridData ) {

            com.cyteto.v20.document.Value object = rd.getRowValue();
            Gui5JSONObject row = new Gui5JSONObject();

            if ( object.getType() == LegacyValueType.DOCUMENT_LINK ) {

                try {

                    // Rows whose value is a document link carry it under "ref".
                    row.put( "ref", object.toString());

                }
                catch ( JSONException ex ) {

                    BsmLogger.log( ex );

                }

            }

            for ( String gridColumn: gridColumns ) {

                com.cyteto.v20.document.Value v = rd.getValue( gridColumn );

                // Columns with no value for this row are left out entirely, hints included.
                if ( v != null ) {

                    try {

                        row.put( gridColumn, value2json( v ));

                        // Hints are kept under "@" plus the column name as a brace-wrapped string
                        // of entries such as caption:'Open' and bColor:'#FF0000'; fColor holds the
                        // row's foreground colour.
                        StringList meta = new StringList( "," );
                        String caption = rd.getCaption( gridColumn );
                        if ( caption != null )
                            meta.add( "caption:'" + caption + "'" );
                        String backgroundColor = rd.getBackgroundColor( gridColumn, application, columnConfig );
                        if ( backgroundColor != null )
                            meta.add( "bColor:'" + backgroundColor + "'" );
                        backgroundColor = rd.getForegroundColor( gridColumn, application );
                        if ( backgroundColor != null )
                            meta.add( "fColor:'" + backgroundColor + "'" );
                        if ( !meta.isEmpty() )
                            row.put( "@" + gridColumn, "{" + meta.toString() + "}" );

                    }
                    catch ( JSONException ex ) {

                        BsmLogger.log( ex );

                    }

                }

            }

            // "_actions" is written for every row, even when empty. Conditional actions are added
            // only with a reply, and each one also goes into the reply's action list.
            ActionsValue actionsValue = new ActionsValue();
            if ( reply != null ) {
                if ( conditionalRowActions != null ) {

                    for ( RowAction ra: conditionalRowActions.getConditionalRowActions( (View) view, object ) ) {

                        Action action = createActionFromRowAction( ra, ref, field, application );
                        actionsValue.addAction( action );
                        reply.getActions().add( action );

                    }

                }

            }

            try {

                row.put( "_actions", actionsValue.getValue());

            }
            catch ( JSONException ex ) {

                BsmLogger.log( ex );

            }

            result.add( row );

        }

        return result;

    }

    /**
     * Returns a colour string, an empty string when a format rule applies but none of its formats
     * matches, or null when there is no colour information.
     */
    public static String getBackgroundColor( Document doc, String field, Application application, ColumnConfig columnConfig ) {

        ValueBasedFormats r = null;

        DocumentTemplate template = doc == null ? null: doc.getTemplate();
        // Formats come from the application's ValueFormatContainer when the template has the
        // field; a matching column in the column config replaces them, even with its own null
        // result.
        if ( template != null && template.hasValue( field )) {

            ValueFormatContainer c = application.getComponentOfType( ValueFormatContainer.class );
            r = c.getVisualFormat( application, template, field );

        }

        if (columnConfig != null) {

            ListColumn column = columnConfig.getColumn( field );

            if (column != null) {

                r = column.getValueBasedFormats( null, field );

            }

        }

        if ( r != null ) {

            // The document's view value is checked against the formats; doc is dereferenced here,
            // so a format from the column config needs a document. A match without a background
            // colour falls through to the property below.
            ValueBasedFormat funFormat = r.evaluate(
                    doc.getValueForView( doc.getIndex( field )), 
                    application.getApplicationValues());

            if ( funFormat == null ) {

                return "";

            } else {

                Color bColor = funFormat.getBackgroundColor();

                if ( bColor != null) {

                    return HtmlUtils.format( bColor );

                }

            }
        }

        if ( doc != null && doc.hasValue( field )) {

            // The BackgroundColor property is returned as stored, and a null string becomes "".
            com.cyteto.v20.document.Value bgColor = doc.getProperty( field, "BackgroundColor" );
            if ( bgColor != null ) {

                String colorField = bgColor.stringValue();
                return colorField == null ? "" : colorField;

            }

        }

        return null;

    }
}
