/*
 * Converts a screen layout to and from an XStream XML form in which each tab keeps its rows as
 * plain text, one line per row, while per-field settings and fieldset conditions sit in separate
 * lists. The constructor walks a Layout, writes that text with modifier prefixes on field names
 * and aligned caption lines, and records a FieldXml for each field it writes. getLayout reverses
 * this: it parses each tab's text into rows of SimpleFields, applies the FieldXml settings to the
 * matching fields, then adds forced document fields that are still missing. parse and marshal read
 * and write the object through an XStreamFile.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.Dimension;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.Field;
import com.cyteto.v20.gui.layouts.FieldRow;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutType;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.cyteto.v20.gui.layouts.Separator;
import com.cyteto.v20.gui.layouts.TabOrder;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.layouts.base.SimpleButtons;
import com.cyteto.v20.gui.layouts.base.SimpleField;
import com.cyteto.v20.gui.layouts.custom.CustomLayout;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ParameterParser;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.xml.XStreamFile;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Gets persisted and unpersisted to/from XML.
 */
@XStreamAlias( "Layout" )
public class LayoutXml {
    
    
    /**
     * Textual tab order from TabOrder.toString, turned back into a TabOrder with
     * TabOrder.fromTabOrder in getLayout.
     */
    @XStreamAlias( "TabOrder" )
    @XStreamAsAttribute
    protected String tabOrder;
    
    
    /**
     * Name of a LayoutType constant; when it is null or empty, getLayout does not call setType at
     * all.
     */
    @XStreamAlias( "Type" )
    @XStreamAsAttribute
    protected String type;
    
    
    /**
     * Kept as a nullable Boolean so a missing attribute can be told apart from false; getLayout
     * and getHideSingleFieldsets both read null as true.
     */
    @XStreamAlias( "HideSingleFieldsets" )
    @XStreamAsAttribute
    protected Boolean hideSingleFieldsets;
    
    
    /**
     * Rows, for "No Tab" and each tab
     */
    @XStreamAlias( "Tabs" )
    @XStreamImplicit
    protected List<TabXml> tabs = new ArrayList<TabXml>();
    
    
    /**
     * Fields
     */
    @XStreamAlias( "Fields" )
    @XStreamImplicit
    protected List<FieldXml> fields = new ArrayList<FieldXml>();
    
    
    /**
     * Fieldsets
     */
    @XStreamAlias( "Fieldsets" )
    @XStreamImplicit
    protected List<FieldsetXml> fieldsets = new ArrayList<FieldsetXml>();
    
    
    /**
     * Identifier passed to each CustomLayout that getLayout builds; it is set by the constructors
     * or by setId.
     */
    private String id;
    
    
    /**
     * Renders the layout as text, one TabXml per tab. Tab names come from the tab order without
     * its all-tab entry; "All" stands in when there are no names, and "NoTab" is always appended.
     * Each row becomes one line of the form 'Group:  field   field'. That line is preceded by a
     * separator marker line when the row has a separator, and by a line of quoted captions when
     * any field in the row has an above caption.
     */
    public LayoutXml( Layout layout, String id ) {
        
        this.id = id;
        
        TabOrder tabOrder = layout.getTabOrder().noAllTab();
        this.tabOrder = tabOrder.toString();
        
        this.type = layout.getType() == null ? null : layout.getType().name();
        
        List<String> tabNames = tabOrder.getNames();
        // With no named tabs, rows are looked up under "All"; "NoTab" is always tried last, for
        // rows that sit outside any tab.
        if ( tabNames.isEmpty() ) tabNames.add( "All" );
        tabNames.add( "NoTab" );
        
        for ( String tabName : tabNames ) {
            
            List<FieldRow> rows = layout.getRows( tabName );
            // A tab name without rows produces no TabXml, so the XML lists only tabs that have
            // content.
            if ( rows == null ) continue;
            
            TabXml tab = new TabXml( tabName );
            tabs.add( tab );
            
            StringList rowsString = new StringList( "\n" );
            
            // maximum row name length
            int indent = 0;
            // Sets the width of the name column to the longest explicit row name plus three, which
            // leaves room for the colon and spacing. For row names "Address" and "Id" the indent
            // is 10. Auto-grouped rows are ignored because their name is not written.
            for ( FieldRow row : rows ) {
                if ( !row.getAutoGroup() ) {
                    indent = Math.max( row.getName().length() + 3, indent );
                }
            }
            String indentString = StringUtils.repeat( " ", indent );
            
            for ( FieldRow row : rows ) {
                
                // The separator marker goes on its own line before the row; SpecialLine in
                // getLayout turns such a line back into a separator for the next row.
                Separator separator = row.getSeparatorAbove();
                if ( separator != null ) {
                    rowsString.add( separator.getMarker() );
                }
                
                // Fields and their captions are joined with three spaces. Both lists get exactly
                // one entry per field, so their indexes line up.
                StringList rowString = new StringList( "   " );
                StringList captionString = new StringList( "   " );
                boolean hasCaptions = false;
                
                for ( Field field : row ) {
                    
                    if ( J.notEmpty( field.getAboveCaption() ) ) {
                        captionString.add( "\"" + field.getAboveCaption() + "\"" );
                        hasCaptions = true;
                    } else {
                        // An empty quoted caption keeps each caption position matched to its field
                        // position.
                        captionString.add( "\"\"" );
                    }
                    
                    String fieldName = field.getName();
                    
                    // Each modifier is prepended in turn, so the written prefix order is Secret,
                    // Required, ReadOnly, Hidden, Fullwidth, then the name; parseField strips
                    // these prefixes off again.
                    if ( field.getFullWidth() ) {
                        fieldName = FieldModifier.Fullwidth.modifier() + fieldName;
                    }
                    if ( field.getHidden() ) {
                        fieldName = FieldModifier.Hidden.modifier() + fieldName;
                    }
                    if ( field.getReadOnly() ) {
                        fieldName = FieldModifier.ReadOnly.modifier() + fieldName;
                    }
                    if ( field.getAlwaysRequired() ) {
                        fieldName = FieldModifier.Required.modifier() + fieldName;
                    }
                    if ( field.getSecret() ) {
                        fieldName = FieldModifier.Secret.modifier() + fieldName;
                    }
                    
                    // A group item caption is written in quotes in front of the field name; Group
                    // reads a quoted token as the caption of the token that follows it.
                    if ( field.getGroupItem() != null ) {
                        fieldName = "\"" + field.getGroupItem() + "\" " + fieldName;
                    }
                    
                    rowString.add( fieldName );
                    
                    // Every field that is written also gets a FieldXml holding its other settings,
                    // which getLayout later applies by field name.
                    fields.add( new FieldXml( field ) );
                    
                }
                
                // Auto-grouped rows get a blank name column. Padding the name and then cutting it
                // to the indent aligns the fields: "Address: " plus ten spaces, cut to 10, gives
                // "Address:  ". With an indent of 0 the column is empty.
                String groupName = indentString;
                if ( !row.getAutoGroup() ) {
                    groupName = row.getName() + ": ";
                }
                groupName = ( groupName + indentString ).substring( 0, indent );
                
                // Pads each caption and its field name to the wider of the two, so the caption
                // line sits over the fields. For example, the caption "\"Street name\"" (13
                // characters) and the field "Street" (6 characters) both become 13 wide.
                if ( hasCaptions ) {
                    StringList captions0 = captionString;
                    StringList fields0 = rowString;
                    
                    captionString = new StringList( "   " );
                    rowString = new StringList( "   " );
                    
                    String caption;
                    String fieldName;
                    
                    for ( int i = 0; i < captions0.size(); i++ ) {
                        caption = captions0.getString( i );
                        fieldName = fields0.getString( i );
                        int len = Math.max( caption.length(), fieldName.length() );
                        while ( caption.length() < len ) caption = caption + " ";
                        while ( fieldName.length() < len ) fieldName = fieldName + " ";
                        captionString.add( caption );
                        rowString.add( fieldName );
                    }
                    
                    
                    // The caption line is indented by the width of the name column so that it
                    // starts where the fields start.
                    rowsString.add( indentString + captionString.toString() );
                }
                
                rowsString.add( groupName + rowString.toString() );
                
            }
            
            // setRows also reformats the text with indentation for the XML file.
            tab.setRows( rowsString.toString() );
            
        }
    }
    
    
    /**
     * Sets only the id; all lists keep their empty initial values.
     */
    private LayoutXml( String id ) {
        this.id = id;
    }
    
    
    public String getTabOrder() {
        return tabOrder;
    }
    
    
    public void setTabOrder( String tabOrder ) {
        this.tabOrder = tabOrder;
    }
    
    
    public void addTab( TabXml tab ) {
        tabs.add( tab );
    }
    
    
    public List<TabXml> getTabs() {
        return tabs;
    }
    
    
    public void setTabs( List<TabXml> tabs ) {
        this.tabs = tabs;
    }
    
    
    /**
     * Registers translations in the shared Captions instance while building.
     */
    public CustomLayout getLayout( Layout baseLayout, String clientId, Document document ) {
        Captions captions = Captions.getInstance();
        return getLayout( baseLayout, clientId, document, captions );
    }
    
    
    /**
     * Builds a CustomLayout on top of baseLayout in three passes. First it parses each tab's row
     * text into rows of SimpleFields. Second it applies fieldset conditions and the per-field
     * FieldXml settings to every matching field. Third it adds document fields marked as forced
     * that the layout still lacks. document may be null, which skips the document caption lookup
     * and the forced fields. Translations and inline value collections are registered as side
     * effects in captions and in the server collection manager.
     */
    public CustomLayout getLayout( Layout baseLayout, String clientId, Document document, Captions captions ) {
        
        CustomLayout layout = new CustomLayout( baseLayout, id );
        layout.setTabOrder( TabOrder.fromTabOrder( tabOrder ) );
        
        // An empty type keeps the layout's own type; a name that is not a LayoutType constant
        // makes valueOf throw IllegalArgumentException.
        if ( J.notEmpty( type ) ) {
            layout.setType( LayoutType.valueOf( type ) );
        }
        
        layout.setHideSingleFieldsets( hideSingleFieldsets == null ? true : hideSingleFieldsets.booleanValue() );
        
        // Declared outside the tab loop, so a fieldset header stays in effect for the following
        // rows, including rows on later tabs, until the next header.
        String currentFieldset = null;
        
        for ( TabXml tab : J.iterable( tabs ) ) {
            
            if ( tab.getCondition() != null ) {
                layout.setTabCondition( tab.getName(), tab.getCondition() );
            }
            
            // Both line-break characters split lines. StringTokenizer returns no empty tokens for
            // consecutive breaks, so only whitespace-only lines reach the blank-line case after
            // trim.
            StringTokenizer lines = new StringTokenizer( J.safe( tab.getRows() ), "\n\r" );
            
            while ( lines.hasMoreTokens() ) {
                
                // Reset for each row, so special lines affect only the regular row that follows
                // them.
                SpecialLine specialLine = null;
                String line = lines.nextToken().trim();
                if ( line == null ) continue;
                
                // Consumes a run of special lines. check reuses the same SpecialLine, so captions
                // above, the separator and the fieldset accumulate over the run, and a later
                // separator replaces an earlier one. For example, '--', then '"A" "B"', then
                // 'Name: A B' gives one row with a line separator and captions A and B.
                do {
                    specialLine = SpecialLine.check( line, specialLine );
                    
                    // check if the special line contains a fieldset
                    if ( specialLine != null ) {
                        if ( specialLine.fieldSet != null ) {
                            currentFieldset = specialLine.fieldSet;
                            boolean fixed = false;
                            boolean expanded = true;
                            // '!' marks a fixed fieldset and '-' a collapsed one. They are tested
                            // in this order, so '!-Name' sets both, while '-!Name' gives a
                            // collapsed fieldset named '!Name'.
                            if ( currentFieldset.startsWith( "!" ) ) {
                                currentFieldset = currentFieldset.substring( 1 );
                                fixed = true;
                            }
                            if ( currentFieldset.startsWith( "-" ) ) {
                                currentFieldset = currentFieldset.substring( 1 );
                                expanded = false;
                            }
                            if ( fixed ) {
                                layout.setFieldSetFixed( currentFieldset, true );
                            }
                            if ( !expanded ) {
                                layout.setFieldSetExpanded( currentFieldset, false );
                            }
                        }
                    }
                    
                    // check if we need to skip this line
                    if ( specialLine != null && specialLine.skip ) {
                        // If the text ends during a run of special lines, line stays null and the
                        // settings collected so far are dropped.
                        line = null;
                        if ( lines.hasMoreElements() ) {
                            line = lines.nextToken().trim();
                        }
                    }
                } while ( specialLine != null && specialLine.skip && line != null );
                
                if ( line == null ) continue;
                
                FieldRow row = null;
                // Group splits the line into an optional group name, taken from before the first
                // colon, and field tokens, each optionally preceded by a quoted caption.
                Group group = new Group( line );
                
                // Counts positions including empty names, so captions above stay matched to their
                // field columns.
                int fieldIndex = 0;
                for ( GroupItem item : group ) {
                    
                    String fieldName = item.name;
                    if ( J.isEmpty( fieldName ) ) {
                        fieldIndex++;
                        continue;
                    }
                    
                    String captionAbove = null;
                    // Captions above are matched by position; fields beyond the number of captions
                    // get none.
                    if ( specialLine != null && specialLine.captionsAbove != null && specialLine.captionsAbove.size() > fieldIndex ) {
                        captionAbove = specialLine.captionsAbove.get( fieldIndex );
                    }
                    
                    SimpleField field = parseField( baseLayout, tab.getName(), fieldName, captionAbove, currentFieldset );
                    // The separator is set on every field of the row, not only on the first.
                    if ( specialLine != null && specialLine.separator != null ) {
                        field.setSeparatorAbove( specialLine.separator );
                    }
                    
                    // With an explicit group name, the item caption is kept only as the group
                    // item; without one, it also becomes the field caption.
                    field.setGroupItem( item.caption );
                    if ( group.getGroup() == null && J.notEmpty( item.caption ) ) {
                        field.setCaption( Loc.name( item.caption ) );
                    }
                    
                    // The first field that has a name creates the row. Without a group name, the
                    // row is named after that field and captioned with the field caption or,
                    // failing that, with the document's caption for the field. With a group name,
                    // both the row name and the caption come from the group.
                    if ( row == null ) {
                        
                        String groupName = field.getName();
                        LocalizedString caption = field.getCaption();
                        
                        if ( caption == null && document != null && document.hasValue( field.getName() ) ) {
                            caption = Loc.untranslated( document.getCaption( field.getName() ) );
                        }
                        
                        if ( group.getGroup() != null ) {
                            groupName = group.getGroup();
                            caption = Loc.name( groupName );
                        }
                        
                        row = new FieldRow( groupName, caption );
                        layout.addRow( tab.getName(), row );
                    }
                    
                    row.add( field );
                    
                    fieldIndex++;
                    
                }
                
            }
            
        }
        
        // Each fieldset entry sets a condition for its tab and fieldset name.
        for ( FieldsetXml fieldsetXml : J.iterable( fieldsets ) ) {
            layout.setFieldsetCondition( fieldsetXml.getTab(), fieldsetXml.getName(), fieldsetXml.getCondition() );
        }
        
        // Settings are applied by name to every instance of the field in the built layout, so a
        // field placed on several tabs gets them in each place. A FieldXml whose name is not in
        // the layout has no effect.
        for ( FieldXml fieldXml : J.iterable( fields ) ) {
            
            for ( Field fieldEntry : layout.getFields( fieldXml.getName() ).values() ) {
                
                SimpleField field = (SimpleField) fieldEntry;
                
                Buttons buttons = null;
                
                if ( J.notEmpty( fieldXml.getButtons() ) ) {
                    buttons = SimpleButtons.parse( fieldXml.getButtons() );
                }
                
                if ( buttons != null ) {
                    field.setButtons( buttons );
                }
                
                // The caption is stored as a key in the "Document" category, the same category the
                // translations below are registered under.
                if ( J.notEmpty( fieldXml.getCaption() ) ) {
                    field.setCaption( new LocalizedString( "Document", fieldXml.getCaption() ) );
                }
                
                if ( J.notEmpty( fieldXml.getDimension() ) ) {
                    field.setDimension( new Dimension( fieldXml.getDimension() ) );
                }
                
                if ( J.notEmpty( fieldXml.getListStyle() ) ) {
                    try {
                        field.setListStyle( ListStyle.valueOf( fieldXml.getListStyle() ) );
                    }
                    catch ( Throwable ex ) {
                        // An unknown style name is reported through BSM.fatal together with the
                        // offending value.
                        BSM.fatal( ex, "Invalid list style: '" + fieldXml.getListStyle() + "'" );
                    }
                }
                
                // List fields get a ListConfig built from the FieldXml values; the buttons parsed
                // above are shared with it.
                if ( fieldXml.isAList() ) {
                    
                    ListConfig listConfig = new ListConfig();
                    listConfig.setRowsPerPage( fieldXml.getRowsPerPage() );
                    listConfig.setColumnsPerRow( fieldXml.getColumnsPerRow() );
                    listConfig.setNewRows( fieldXml.getNewRows() );
                    listConfig.setButtons( buttons );
                    listConfig.setMultiLine( fieldXml.getMultiLine() );
                    field.setListConfig( listConfig );
                    
                    ListColumns listColumns = null;
                    
                    String columnOrder = fieldXml.getColumnOrder();
                    
                    if ( J.notEmpty( columnOrder ) ) {
                        // The column order text is parsed first. Explicit ColumnXml entries are
                        // appended after those columns, and a new list is created only when no
                        // order text was given.
                        listColumns = ListColumns.parseProperty_ColumnConfig( columnOrder, listConfig.getColumnsPerRow() );
                    }
                    
                    if ( J.notNull( fieldXml.getColumns() ) ) {
                        if ( listColumns == null ) {
                            listColumns = new ListColumns();
                        }
                        for ( ColumnXml columnXml : fieldXml.getColumns() ) {
                            listColumns.add( columnXml.createColumn() );
                        }
                    }
                    
                    if ( listColumns != null ) {
                        // Geometries are regenerated from the columns per row when the parsed or
                        // appended columns do not carry valid ones.
                        if ( !listColumns.geometriesOk() ) {
                            listColumns.generateAutoGeometries( listConfig.getColumnsPerRow() );
                        }
                    }
                    
                    field.setListColumns( listColumns );
                    
                }
                
                // Set before the value collection below, because inline value captions are
                // registered under this category.
                String captionsCategory = fieldXml.getCaptionsCategory();
                if ( !J.isEmpty( captionsCategory ) ) {
                    field.setCaptionsCategory( captionsCategory );
                }
                
                // Translations are keyed by the configured caption, or by the field name when no
                // caption is set.
                String fieldCaption = fieldXml.getCaption();
                if ( J.isEmpty( fieldCaption ) ) {
                    fieldCaption = field.getName();
                }
                
                for ( TranslationXml translation : J.each( fieldXml.getTranslations() ) ) {
                    captions.set( translation.getLanguage(), "Document", fieldCaption, translation.getTranslation() );
                }
                
                if ( J.notEmpty( fieldXml.getQuery() ) ) {
                    field.setQuery( fieldXml.getQuery() );
                }
                
                // A named collection takes precedence; inline values are used only when no
                // collection name is given.
                if ( J.notEmpty( fieldXml.getCollection() ) ) {
                    field.setCollectionName( fieldXml.getCollection() );
                } else if ( J.notNull( fieldXml.getValues() ) ) {
                    ValueList collection = new ValueList();
                    for ( ValueXml value : fieldXml.getValues() ) {
                        collection.add( new Value( value.getValue() ) );
                        value.registerCaptions( captions, field.getCaptionsCategory() );
                    }
                    // Inline values become a server collection whose name is built from the
                    // datastore, the document type and the field. Datastore "Main", type "Invoice"
                    // and field "Status" give "AutoCollection_Main_Invoice_Status"; without a
                    // document those parts are empty, giving "AutoCollection___Status".
                    String datastoreName = document == null ? "" : document.getDatastoreName();
                    String documentType = document == null ? "" : document.getType();
                    String name = "AutoCollection_" + datastoreName + "_" + documentType + "_" + field.getName();
                    // An empty or "*" client id registers the collection under "0". The
                    // reassignment also holds for later fields in the loop.
                    if ( J.isEmpty( clientId ) || J.equal( "*", clientId ) ) clientId = "0";
                    Server.getServerCollectionManager().setCollection( clientId, name, collection );
                    field.setCollectionName( name );
                }
            }
        }
        
        // add the fields that are in the template that are must
        // be in the layout and have not been added by the layout file.
        List<FieldRow> rows = new ArrayList<FieldRow>();
        
        // Forced fields are looked up only when a document is given. The local rows list holds
        // only rows created in this pass, so a group name that matches a row from the XML still
        // gets a separate row.
        if ( document != null ) {
            for ( DocumentField field : document.getFields() ) {
                boolean newRow = false;
                if ( field.getForceLayout() ) {
                    
                    Field layoutField = new DocumentFieldWrapper( field );
                    
                    Collection<String> tabs = field.getTabs();
                    
                    // Fields already placed anywhere in the layout are left where the XML put
                    // them.
                    boolean fieldAvailableInLayout = layout.getFields( layoutField.getName() ).values().size() > 0;
                    
                    if ( !fieldAvailableInLayout ) {
                        // Without a Group property, each forced field gets its own row named after
                        // it. Fields that share a Group value share one row, captioned by the
                        // first of them.
                        Value group = field.getProperty( "Group" );
                        if ( J.isNull( group ) ) group = new Value( field.getName() );
                        FieldRow row = null;
                        for ( FieldRow currentRow : rows ) {
                            if ( currentRow.getName().equals( group.stringValue() ) ) {
                                row = currentRow;
                                break;
                            }
                        }
                        if ( row == null ) {
                            row = new FieldRow( group.stringValue(), field.getCaption() );
                            rows.add( row );
                            newRow = true;
                        }
                        // A GroupItem property wraps the field in a SimpleField so that it can
                        // carry its own caption.
                        Value groupItem = field.getProperty( "GroupItem" );
                        if ( J.notNull( groupItem ) ) {
                            layoutField = new SimpleField( layoutField );
                            ( (SimpleField) layoutField ).setCaption( Loc.name( groupItem.stringValue() ) );
                        }
                        row.add( layoutField );
                        
                        // Only a newly created row is added to the layout; later fields join that
                        // same row object, which is already placed.
                        if ( newRow ) {
                            // Fields without tabs go to the first tab of the tab order, or to
                            // "All" when there are no tabs. Fields with tabs get the same row
                            // added to each of those tabs, and unknown tabs are appended to the
                            // tab order first.
                            if ( J.isEmpty( tabs ) ) {
                                if ( layout.getTabOrder().size() > 0 ) {
                                    layout.addRow( layout.getTabOrder().getNames().get( 0 ), row );
                                } else {
                                    layout.addRow( 
                                        "All", 
                                        row 
                                    );
                                }
                            } else {
                                for ( String tabName : tabs ) {
                                    if ( layout.getTabOrder().getIndex( tabName ) == -1 ) {
                                        // it also adds the tab name to the tab order
                                        layout.getTabOrder().add( tabName );
                                    }
                                    layout.addRow( tabName, row );
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return layout;
        
    }
    
    
    /**
     * Strips modifier prefixes from the name and builds a SimpleField that inherits from the base
     * layout's field with the same tab and name, if there is one. Each FieldModifier constant is
     * tested once, in declaration order, against the current first character and removes one
     * character on a match. Several prefixes are therefore all removed only when they are written
     * in that declaration order.
     */
    private SimpleField parseField( Layout baseLayout, String tabName, String fieldName, String aboveCaption, String fieldset ) {
        
        Boolean hidden = false;
        Boolean readonly = false;
        Boolean required = false;
        Boolean secret = false;
        Boolean fullwidth = false;
        
        for ( FieldModifier modifier : FieldModifier.values() ) {
            if ( fieldName.charAt( 0 ) == modifier.modifier() ) {
                if ( modifier == FieldModifier.Hidden ) {
                    hidden = true;
                    fieldName = fieldName.substring( 1 );
                } else if ( modifier == FieldModifier.ReadOnly ) {
                    readonly = true;
                    fieldName = fieldName.substring( 1 );
                } else if ( modifier == FieldModifier.Required ) {
                    required = true;
                    fieldName = fieldName.substring( 1 );
                } else if ( modifier == FieldModifier.Secret ) {
                    secret = true;
                    fieldName = fieldName.substring( 1 );
                } else if ( modifier == FieldModifier.Fullwidth ) {
                    fullwidth = true;
                    fieldName = fieldName.substring( 1 );
                }
            }
        }
        
        Field baseField = null;
        // Without a base layout, the field has no base field to inherit from.
        if ( baseLayout != null ) {
            baseField = baseLayout.getField( tabName, fieldName );
        }
        
        return new SimpleField(
            
            baseField, 
            
            fieldName,
            null,
            null,
            fieldset,
            null,
            null,
            required, 
            hidden, 
            readonly, 
            secret, 
            fullwidth,
            null,
            null,
            aboveCaption
        );
    }
    
    
    /**
     * Registers the annotations of the XML classes on the file's XStream before reading, so
     * element and attribute names map onto these classes; the result is cast to LayoutXml.
     */
    public static LayoutXml parse( XStreamFile xfile ) throws IOException {
        XStream parser = xfile.getXStream();
        parser.processAnnotations( LayoutXml.class );
        parser.processAnnotations( TabXml.class );
        parser.processAnnotations( ColumnXml.class );
        return (LayoutXml) xfile.fromXml();
    }
    
    
    /**
     * Registers the annotations, then writes this object through the file's XStream.
     */
    public void marshal( XStreamFile xfile ) throws IOException {
        XStream parser = xfile.getXStream();
        parser.processAnnotations( LayoutXml.class );
        parser.processAnnotations( TabXml.class );
        xfile.toXml( this );
    }
    
    
    /**
     * Holds state collected from lines that are not rows: captions above, a separator and a
     * fieldset header. skip tells the caller whether the last checked line should be consumed
     * instead of parsed as a row.
     */
    private static class SpecialLine {
        
        
        public List<String> captionsAbove;
        public Separator separator;
        public boolean skip = false;
        private String fieldSet;
        
        
        /**
         * Classifies one trimmed line, creating the SpecialLine when first needed and otherwise
         * updating the one passed in. '--[ Name ]--' yields fieldset "Name"; without ']--',
         * everything after '--[' is taken. Any other line starting with '--' gives a line
         * separator, '//' marks a comment, an empty line gives a space separator, and a line of
         * only quoted tokens gives captions above. A regular row returns the argument unchanged
         * with skip false.
         */
        public static SpecialLine check( String line, SpecialLine specialLine ) {
            
            // Clearing skip first means that a regular row following special lines ends the
            // caller's loop.
            if ( specialLine != null ) specialLine.skip = false;
            
            // The fieldset form is tested before the plain '--' separator, because it also starts
            // with '--'.
            if ( line.startsWith( "--" ) && line.indexOf( "--[" ) != -1 ) {
                line = J.afterFirst( line, "--[" );
                if ( line.indexOf( "]--" ) != -1 ) {
                    line = J.beforeFirst( line, "]" );
                }
                line = line.trim();
                specialLine = create( specialLine );
                specialLine.fieldSet = line;
                specialLine.skip = true;
            } else if ( line.startsWith( "--" ) ) {
                specialLine = create( specialLine );
                specialLine.separator = Separator.Line;
                specialLine.skip = true;
            } else if ( line.startsWith( "//" ) ) {
                specialLine = create( specialLine );
                specialLine.skip = true;
            } else if ( J.isEmpty( line ) ) {
                specialLine = create( specialLine );
                specialLine.separator = Separator.Space;
                specialLine.skip = true;
            } else {
                
                List<String> currentCaptionsAbove = checkCaptionsAbove( line );
                if ( J.notNull( currentCaptionsAbove ) ) {
                    specialLine = create( specialLine );
                    specialLine.captionsAbove = currentCaptionsAbove;
                    specialLine.skip = true;
                }
                
            }
            
            return specialLine;
        }
        
        
        /**
         * Returns the given instance when there is one, so settings from earlier lines in the run
         * are kept.
         */
        private static SpecialLine create( SpecialLine specialLine ) {
            if ( specialLine == null ) {
                specialLine = new SpecialLine();
            }
            return specialLine;
        }
        
        
        /**
         * "X" "Y" "Z"
         */
        private static List<String> checkCaptionsAbove( String line ) {
            // Returns null unless every token is quoted, so a row that merely begins with a quoted
            // group item caption, such as '"No." Number', is still parsed as a row. '"Name"
            // "City"' gives two captions.
            if ( J.isEmpty( line ) ) return null;
            line = line.trim();
            if ( !line.startsWith( "\"" ) ) return null;
            List<String> captions = new ArrayList<>();
            ParameterParser tokens = new ParameterParser( line );
            while ( tokens.hasNext() ) {
                String token = tokens.next();
                captions.add( token );
                if ( tokens.getQuote() == null ) return null;
            }
            return captions;
        }
        
        
    }
    
    
    /**
     * Splits a row line into an optional group name, taken from the text before the first colon,
     * and field items. A quoted token becomes the caption of the next token, and a quoted token at
     * the end of the line is dropped. 'Address: Street "No." Number' gives group Address, with
     * Street uncaptioned and Number captioned No.
     */
    private static class Group implements Iterable<GroupItem> {
        
        
        private String group;
        private List<GroupItem> items = new ArrayList<>();
        
        
        public Group( String line ) {
            
            if ( line.indexOf( ':' ) != -1 ) {
                group = StringUtils.beforeFirst( line, ':' ).trim();
                line = StringUtils.afterFirst( line, ':' );
            }
            
            ParameterParser tokens = new ParameterParser( line );
            
            while ( tokens.hasNext() ) {
                String field = tokens.next().trim();
                String caption = null;
                if ( tokens.getQuote() != null ) {
                    caption = field;
                    field = null;
                    if ( tokens.hasNext() ) field = tokens.next();
                }
                if ( field != null ) {
                    items.add( new GroupItem( field, caption ) );
                }
            }
            
        }
        
        
        public String getGroup() {
            return group;
        }


        @Override
        public Iterator<GroupItem> iterator() {
            return items.iterator();
        }
        
        
    }
    
    
    /**
     * One field token of a row with its optional quoted caption; getLayout skips empty names but
     * still counts their position.
     */
    private static class GroupItem {
        
        
        String name;
        String caption;
        
        
        public GroupItem( String field, String caption ) {
            this.name = field;
            this.caption = caption;
        }
        
        
    }


    public String getType() {
        return type;
    }


    public void setType( String type ) {
        this.type = type;
    }


    public boolean getHideSingleFieldsets() {
        // unset means true, as in getLayout
        return hideSingleFieldsets == null || hideSingleFieldsets.booleanValue();
    }


    public void setHideSingleFieldsets( boolean hideSingleFieldsets ) {
        this.hideSingleFieldsets = hideSingleFieldsets;
    }


    /**
     * Sets the id given to layouts that getLayout builds afterwards.
     */
    public void setId( String id ) {
        this.id = id;
    }
    
    
}
