/*
 * Holds a user-defined form layout as rows of fields grouped by tab name, optionally on top of a
 * base layout that supplies field definitions and spacing. load parses a layout XML file into
 * LayoutXml and lets it build the instance; fields and rows are then added per group, and getRows
 * with create set to true makes a group's list on first use. Lookups by group and name scan these
 * rows. Tab handling goes through a TabOrder, and setting it also sets hasTabs.
 */
package com.cyteto.v20.gui.layouts.custom;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.layouts.Field;
import com.cyteto.v20.gui.layouts.FieldRow;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.TabOrder;
import com.cyteto.v20.gui.layouts.base.AbstractLayout;
import com.cyteto.v20.gui.layouts.custom.xml.LayoutXml;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.util.xml.XStreamFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomLayout extends AbstractLayout {

    private String documentType;
    /**
     * Maps a group or tab name to its rows in insertion order. Groups are only created by getRows(
     * group, true ), so a missing key means nothing was ever added to that group.
     */
    private Map< String, List< FieldRow > > tabs = new HashMap<>();
    private Layout baseLayout;
    private String id;

    private TabOrder tabOrder;


    public CustomLayout( Layout baseLayout, String id ) {

        // Spacing is taken from the base layout, or is 0 when there is none; baseLayout may be
        // null throughout this class.
        super( baseLayout != null ? baseLayout.getSpacing() : 0 );
        this.baseLayout = baseLayout;
        this.id = id;
    }


    @Override
    public boolean isIncluded( String group, String fieldName ) {

        // A field found in no row counts as included; only a found field's hidden flag can exclude
        // it.
        Field field = getField( group, fieldName );
        if ( field != null ) {

            return !field.getHidden();
        }

        return true;
    }


    public FieldRow getGroupOfField( String fieldName ) {

        return null;
    }


    public static CustomLayout load( Layout baseLayout, File layoutFile,
                                     String clientId, Document doc )
                                      throws IOException {

        XStreamFile xfile = new XStreamFile( layoutFile );
        LayoutXml layoutXml = LayoutXml.parse( xfile );
        // The id is set to the bare file name, not the full path, before LayoutXml builds the
        // layout.
        layoutXml.setId( layoutFile.getName() );

        return layoutXml.getLayout( baseLayout, clientId, doc );
    }


    public String getDocumentType() {

        return documentType;
    }


    public void setDocumentType( String documentType ) {

        this.documentType = documentType;
    }


    @Override
    public TabOrder getTabOrder() {

        return tabOrder;
    }


    @Override
    public void setTabOrder( TabOrder tabOrder ) {

        // setTabOrder must run before getAllTab or setAllTab, which use tabOrder directly. hasTabs
        // is recomputed here, so a later setHasTabs call overrides it.
        this.tabOrder = tabOrder;
        setHasTabs( !tabOrder.isNull() );
    }


    @Override
    public AllTab getAllTab() {

        return tabOrder.getAllTab();
    }


    public void setAllTab( AllTab allTab ) {

        getTabOrder().setAllTab( allTab );
    }


    private boolean hasTabs = false;

    @Override
    public boolean getHasTabs() {

        return hasTabs;
    }


    public void setHasTabs( boolean hasTabs ) {

        this.hasTabs = hasTabs;
    }


    @Override
    public List< FieldRow > getRows( String group ) {

        return getRows( group, false );
    }


    public List< FieldRow > getRows( String group, boolean create ) {

        // With create false, an unknown group yields null rather than an empty list, so callers of
        // getRows( group ) must handle null.
        List< FieldRow > rows = tabs.get( group );
        if ( rows == null && create ) {

            rows = new ArrayList<>();
            tabs.put( group, rows );
        }

        return rows;
    }


    public void addField( String group, String name ) {

        // Takes the matching definition from the base layout when there is one. With no base
        // layout, or when the base layout has no such field, the row gets a null base field and
        // only the name.
        Field baseField = null;
        if ( baseLayout != null )
            baseField = baseLayout.getField( group, name );

        getRows( group, true ).add( FieldRow.singleField( baseField, name ) );
    }


    public void addRow( String group, FieldRow row ) {

        getRows( group, true ).add( row );
    }


    public static String createFilename( String documentType, String layoutName ) {

        // For example, documentType Invoice and layoutName Wide give Layout_Invoice_Wide.xml;
        // Default is the fallback passed to J.onEmpty.
        return "Layout_" + documentType + "_" + J.onEmpty( layoutName, "Default" )
            + ".xml";
    }


    @Override
    public Field getField( String group, String name ) {

        List< FieldRow > rows = tabs.get( group );
        // When the group is unknown and the layout holds exactly one group, that group is searched
        // instead, so a single all-fields tab answers for any group name. With two or more groups,
        // an unknown name gives null.
        if ( rows == null ) {

            // single all tab
            if ( tabs.size() == 1 )
                rows = tabs.values().iterator().next();
        }
        if ( rows == null )
            return null;

        // Returns the first field with the name in row order; a later duplicate in the same group
        // is never reached.
        for ( FieldRow row : rows ) {

            for ( Field field : row ) {

                if ( field.getName().equals( name ) )
                    return field;
            }
        }

        return null;
    }


    public void addField( String group, Field field ) {

        getRows( group, true ).add( FieldRow.singleField( field ) );
    }


    @Override
    public Map< String, Field > getFields( String name ) {

        Map< String, Field > result = new HashMap<>();

        // Maps each tab name to the field found there; if a name repeats within one tab, the last
        // match wins because put replaces the earlier entry.
        for ( Map.Entry< String, List< FieldRow > > tabEntry : tabs.entrySet() ) {

            String tabName = tabEntry.getKey();
            List< FieldRow > rows = tabEntry.getValue();
            for ( FieldRow row : rows ) {

                for ( Field field : row ) {

                    if ( field.getName().equals( name ) ) {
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
