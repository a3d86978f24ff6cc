/*
 * Builds a default field layout for a document: fields are spread over tabs and gathered into
 * named rows. The tab order comes from the document's Tabs property. It is either a count of
 * generic tabs that split the fields by index, or a list of names matched against each field's own
 * tabs, optionally with an All tab that holds every field. init builds the tab-to-rows map on
 * first use from isFieldOnTab, getRows or getFields. Changing the included or excluded field sets
 * clears the initialized flag, so the next use rebuilds the map.
 */
package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.J;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.layouts.base.AbstractLayout;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.layouts.base.SimpleField;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandardLayout extends AbstractLayout {
    
    private Set<String> includedFields = new HashSet<String>();
    private Set<String> excludedFields = new HashSet<String>();
    /**
     * False means init must rebuild the tabs map on its next call.
     */
    private boolean initialized;
    private Document document;
    private TabOrder tabOrder;
    /**
     * Maps each tab name to its rows in display order; built by init.
     */
    private StrictMap<String, List<FieldRow>> tabs;
    private AllTab predefinedAllTab;
    private String id;

    
    /**
     * Delegates to the two-argument constructor without a predefined All tab, then marks the
     * layout as standard.
     */
    public StandardLayout( Document document ) {
        
        this( document, null );
        
        setStandardLayout( true );

        createStandardId( document );
    }

    
    private void createStandardId( Document document ) {
     
        // The id joins client id, datastore name and document type, so documents with the same
        // three values give the same id.
        id = "StandardLayout_" + document.getClientId() 
            + "_" + document.getDatastoreName() + "_" + document.getType();
    }


    public StandardLayout( Document document, AllTab predefinedAllTab ) {
        
        super( getSpacing( document ) );

        createStandardId( document );

        // For a collection document, a new CollectionDocument is built from it and Entries is set
        // to 7 on that new instance.
        if ( document instanceof CollectionDocument ) {

            this.document = new CollectionDocument( document );
            this.document.setValue( "Entries", 7 );

        } else {
            this.document = document;
        }

        this.predefinedAllTab = predefinedAllTab;

        Value initialTab = document.getProperty( "SelectedTab" );
        setInitialTab( (initialTab == null) ? null
            : initialTab.stringValue() );

        Value hideSingleFieldsets = document
            .getProperty( "HideSingleFieldsets" );
        if ( hideSingleFieldsets != null ) {
            setHideSingleFieldsets( hideSingleFieldsets.booleanValue() );
        }
    }


    private static int getSpacing( Document document ) {

        VisualConfig visualConfig = VisualConfig
            .getInstance( document.getApplication() );
        return visualConfig.getDefaultComponentSpacing();
    }

    
    /** Adds the given fields to the included fields */
    public void includeFields( Set<String> fields ) {
        
        includedFields.addAll( fields );
        initialized = false;
    }
    
    
    /** Excludes the given fields */
    public void excludeFields( Set<String> fields ) {
        
        excludedFields.addAll( fields );
        initialized = false;
    }


    /**
     * The tab name is not consulted; the answer depends only on the field name and the included
     * and excluded sets.
     */
    @Override
    public boolean isIncluded( String tabName, String fieldName ) {
        
        if ( J.notNull( includedFields ) ) {
            if ( includedFields.contains( fieldName ) ) {
                if ( J.notNull( excludedFields ) ) {
                    return !excludedFields.contains( fieldName );                    
                } else {
                    return true;
                }
                
            } else {
                return false;
            }

        } else {
            if ( J.notNull( excludedFields ) ) {
                return !excludedFields.contains( fieldName );
            } else {
                return true;
            }
        }
    }
    

    /**
     * Builds the map once per initialized flag. For each tab name, every field for which
     * isFieldOnTab holds is placed in a row. Fields with a Group property share the row named by
     * it, captioned with the localized group name. Other fields get their own autogroup_<name> row
     * with the field's caption. Rows keep the order in which they were first seen.
     */
    private void init() {
        
        if ( ! initialized ) {

            initialized = true;
            
            tabs = new StrictHashMap<String, List<FieldRow>>();

            int fieldsPerTab = 0;
            // With at most one tab, every field belongs to one tab, so fieldsPerTab is the whole
            // field count.
            if ( getTabOrder().size() <= 1 ) {
                fieldsPerTab = document.size();

            } else if ( getTabOrder().size() > 1 ) {
                // Generic tabs share the fields without counting the All tab, rounded up so none is
                // left over, e.g. 21 fields on 4 generic tabs give 6 per tab.
                int tabCount = Math.max( 1, getTabOrder().noAllTab().size() );
                fieldsPerTab = ( document.size() + tabCount - 1 ) / tabCount;
            }

            boolean firstTab = true;

            for ( String tabName : getTabOrder().getNames() ) {
                
                List<FieldRow> rowsOnTab = tabs.get( tabName );
                if ( rowsOnTab == null ) {
                    rowsOnTab = new ArrayList<FieldRow>();
                    this.tabs.put( tabName, rowsOnTab );
                }

                for ( DocumentField field : document.getFields() ) {
                    if ( isFieldOnTab( field, tabName, fieldsPerTab ) ) {

                        String rowName = "autogroup_" + field.getName();
                        LocalizedString caption = field.getCaption();
                        boolean autoGroup = true;

                        Value property = field.getProperty( "Group" );
                        if ( J.notNull( property ) ) {
                            rowName = property.stringValue();
                            caption = Loc.name( rowName );
                            autoGroup = false;
                        }

                        FieldRow row = get( rowsOnTab, rowName, caption );
                        // Each added field sets the flag again; fields that reach a row through
                        // the same Group property all set false.
                        row.setAutoGroup( autoGroup );
                        row.add( new DocumentFieldWrapper( field ) );
                    }
                }

                // Only the first tab, and only when there are several tabs, gets an extra row for
                // each field without a Tab property. That row is named after the field and holds
                // the field marked hidden. These rows are appended directly rather than merged
                // through get.
                if ( firstTab && getTabOrder().size() > 1 ) {

                    firstTab = false;
                    for ( DocumentField field : document.getFields() ) {
                    
                        if ( J.isNull( field.getProperty( "Tab" ) ) ) {
                            FieldRow row = new FieldRow( field.getName(),
                                field.getCaption() );
                            SimpleField hidden = new SimpleField(
                                new DocumentFieldWrapper( field ) );
                            hidden.setHidden( true );
                            row.add( hidden );
                            rowsOnTab.add( row );
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the row with this name, or appends and returns a new one. An existing row keeps its
     * original caption.
     */
    private FieldRow get( List<FieldRow> rowsOnTab, String rowName,
        LocalizedString caption ) {

        for ( FieldRow row : rowsOnTab ) {
            if ( row.getName().equals( rowName ) ) {
                return row;
            }
        }

        FieldRow row = new FieldRow( rowName, caption );
        rowsOnTab.add( row );
        return row;
    }


    /**
     * A predefined All tab takes precedence. While no tab order exists, the document's AllTab
     * property is parsed; after that, the tab order's value is used.
     */
    @Override
    public AllTab getAllTab() {

        if ( predefinedAllTab != null ) {
            return predefinedAllTab;

        } else if ( tabOrder == null ) {
            return AllTab.parse( document.getProperty( "AllTab" ) );

        } else {

            return getTabOrder().getAllTab();
        }
    }


    @Override
    public TabOrder getTabOrder() {

        if ( tabOrder == null ) {
            // getAllTab runs while tabOrder is still null, so it takes the property branch instead
            // of calling back into this method.
            tabOrder = TabOrder.fromTabsProperty( document.getProperty( "Tabs" ), getAllTab() );
        }

        return tabOrder;
    }


    /**
     * Does not clear initialized, so rows that init already built keep the previous tab layout.
     */
    @Override
    public void setTabOrder( TabOrder tabOrder ) {

        this.tabOrder = tabOrder;
    }


    @Override
    public boolean getHasTabs() {

        return ! getTabOrder().isNull();
    }


    /**
     * When an All tab is configured, every field is on it. With generic tabs, tab k (counted
     * without All) takes field indices from k*fieldsPerTab up to but excluding (k+1)*fieldsPerTab.
     * E.g. with 6 per tab, Tab_2 at k=1 gets indices 6 to 11. Otherwise the field's own tab list
     * must contain the name.
     */
    private boolean isFieldOnTab( DocumentField field, String tabName,
        int fieldsPerTab ) {

        if ( getAllTab() != AllTab.NONE && tabName.equals( "All" ) ) {
            return true;
        }

        if ( getTabOrder().getGenericTabs() ) {
            int fieldIndex = document.getIndex( field.getName() );
            int tabIndex = getTabOrder().noAllTab().getIndex( tabName );
            return (fieldIndex >= tabIndex * fieldsPerTab)
                && (fieldIndex < ( tabIndex + 1 ) * fieldsPerTab);

        } else {
            return J.contains( field.getTabs(), tabName );
        }
    }


    @Override
    public boolean isFieldOnTab( String field, String tabName ) {

        init();

        return super.isFieldOnTab( field, tabName );
    }


    @Override
    public List<FieldRow> getRows( String tabName ) {

        init();

        return tabs.get( tabName );
    }
    
    
    /**
     * Ignores tabName and returns one of the matches across all tabs, picked by HashMap iteration
     * order, or null when there is none.
     */
    @Override
    public Field getField( String tabName, String fieldName ) {
        
        Map<String, Field> fields = getFields( fieldName );
        
        if ( fields.size() > 0 ) {
            return fields.values().iterator().next();
        }
        
        return null;
    }
    
    
    /**
     * Scans every row of every tab after init. A field found on several tabs appears once per tab,
     * and within one tab the last matching entry wins, which can be the hidden copy on the first
     * tab.
     */
    @Override
    public Map<String, Field> getFields( String fieldName ) {
        
        init();
        
        Map<String, Field> result = new HashMap<String, Field>();

        for ( Map.Entry<String, List<FieldRow>> tabEntry : tabs.entrySet() ) {

            String tabName = tabEntry.getKey();

            List<FieldRow> rows = tabEntry.getValue();

            for ( FieldRow row : rows ) {

                for ( Field field : row ) {

                    if ( field.getName().equals( fieldName ) ) {
                        result.put( tabName, field );
                    }
                }
            }
        }
        
        return result;
    }


    @Override
    public String getId() {
        
        return id;
    }

}
