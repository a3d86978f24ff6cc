/*
 * Builds and holds the ordered column list of a list view. Columns come from a comma-separated
 * ColumnConfig property, from a List parameter string with Field_<i>_... entries, from a
 * ColumnConfig object, or from the fields of a document template. Each path appends columns in
 * order and then gives them grid cells, either explicit ones or ones from generateAutoGeometries.
 * The set of sum fields is computed on demand and cached until the next add.
 */
package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.util.Parameters;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class ListColumns implements Iterable<ListColumn> {

    private List<ListColumn> columns = new ArrayList<ListColumn>();
    /**
     * Null means not yet computed; getSumFields fills it and add clears it.
     */
    private Set<String> sumFields;


    static public ListColumns parseProperty_ColumnConfig( DocumentField field, int columnsPerRow ) {

        return parseProperty_ColumnConfig(
            field.getProperty( "ColumnConfig" ), columnsPerRow );
    }


    /**
     * A null property is handed on as a null string.
     */
    static public ListColumns parseProperty_ColumnConfig( Value property,
        int columnsPerRow ) {

        return parseProperty_ColumnConfig(
            (property == null) ? null : property.stringValue(), columnsPerRow );
    }


    /**
     * Each comma-separated entry is trimmed and parsed by ListColumn, e.g. "Name, Date DESC,
     * Amount SUM" gives three columns. Geometries are always generated automatically here. When
     * the property is empty, the list stays empty and no layout is done.
     */
    static public ListColumns parseProperty_ColumnConfig( String property,
        int columnsPerRow ) {

        ListColumns listColumns = new ListColumns();

        if ( J.notEmpty( property ) ) {

            StringTokenizer tokens = new StringTokenizer( property, "," );
            while ( tokens.hasMoreTokens() ) {
                String token = tokens.nextToken().trim();

                ListColumn column = ListColumn
                    .parse_ColumnConfigEntry( token );
                listColumns.add( column );
            }
            listColumns.generateAutoGeometries( columnsPerRow );
        }

        return listColumns;
    }


    static public ListColumns parseProperty_List( DocumentField field,
        int columnsPerRow ) {

        return parseProperty_List( field.getProperty( "List" ), columnsPerRow );
    }


    static public ListColumns parseProperty_List( Value property,
        int columnsPerRow ) {

        return parseProperty_List(
            (property == null) ? null : property.stringValue(), columnsPerRow );
    }


    /**
     * Column i is described by Field_i_Name plus the optional entries Field_i_Geometry,
     * Field_i_Sort, Field_i_ShowSum and Field_i_Property_*. Indices without a name are reported
     * through BSM.fatal and skipped, so the result can have fewer columns than fieldCount.
     */
    static public ListColumns parseProperty_List( String property,
        int columnsPerRow ) {

        ListColumns listColumns = new ListColumns();

        if ( J.notEmpty( property ) ) {

            Parameters parameters = new Parameters( property );
            int fieldCount = countFieldsInListProperty( parameters );

            for ( int i = 0; i < fieldCount; i++ ) {

                String nameName = "Field_" + i + "_Name";

                if ( !parameters.has( nameName ) ) {
                    BSM.fatal( "Warning: ListView column definition missing for '"
                        + nameName + "'. Will continue with next column." );
                    continue;
                }

                ListColumn column = new ListColumn();

                String name = parameters.getValue( nameName );
                column.setName( name );

                String geometryDefinition = parameters.getValue( "Field_" + i
                    + "_Geometry" );
                // Without an explicit geometry, column i gets a 1x1 cell at x=i, y=0, e.g.
                // "1x1+2+0" for index 2.
                if ( geometryDefinition == null ) {
                    geometryDefinition = "1x1+" + i + "+" + "0";
                }
                Geometry geometry = new Geometry( geometryDefinition );
                column.setGeometry( geometry );

                if ( parameters.has( "Field_" + i + "_Sort" ) ) {
                    // The integer is narrowed to a byte and mapped by Sort.fromByte, so values
                    // other than the ascending and descending codes give UNSORTED.
                    byte sort = (byte)parameters.getIntValue( "Field_" + i + "_Sort" );
                    Sort sorting = Sort.fromByte( sort );
                    column.setSorting( sorting );
                }

                if ( parameters.has( "Field_" + i + "_ShowSum" ) ) {
                    boolean fieldShowSum = parameters.getBooleanValue( "Field_" + i + "_ShowSum" );
                    // Only true is stored; false leaves the default of no sum.
                    if ( fieldShowSum ) {
                        column.setShowSum( fieldShowSum );
                    }
                }
                
                // Each Field_i_Property_X entry is stored under X with the prefix removed, e.g.
                // Field_0_Property_Align becomes property Align on column 0.
                String prefix = "Field_" + i + "_Property_";
                for ( String propName : parameters.getNamesStartingWith( prefix ) ) {
                    String value = parameters.getValue( propName );
                    propName = StringUtils.after(  propName, prefix );
                    column.setFieldProperty( propName, new Value( value ) );
                }

                listColumns.add( column );
            }

            if ( !listColumns.geometriesOk() ) {
                listColumns.generateAutoGeometries( columnsPerRow );
            }
        }

        return listColumns;
    }


    /**
     * An explicit FieldCount wins. Otherwise the count is one more than the highest index among
     * the Field_<n>_Name keys, so gaps are counted: names for indices 0 and 3 give 4, and
     * parseProperty_List then skips indices 1 and 2.
     */
    private static int countFieldsInListProperty( Parameters parameters ) {

        int fieldCount = 0;
        
        if ( parameters.has( "FieldCount" ) ) {
            fieldCount = parameters.getIntValue( "FieldCount" );
            
        } else {
            for ( String name : parameters.getNamesRegex( "Field_[0-9]*_Name" ) ) {

                int firstUnderscore = name.indexOf( '_' );
                int secondUnderscore = name.indexOf( '_', firstUnderscore + 1 );
                // The index is the text between the first and the second underscore, e.g. "12" in
                // Field_12_Name.
                int currentIndex = Value.toInt( name.substring( firstUnderscore + 1, secondUnderscore ) );
                if ( currentIndex > fieldCount - 1 ) {
                    fieldCount = currentIndex + 1;
                }
            }
        }

        return fieldCount;
    }


    /**
     * Clearing the cache makes the next getSumFields call rebuild it with the new column.
     */
    public void add( ListColumn column ) {

        columns.add( column );
        sumFields = null;
    }


    public int size() {

        return columns.size();
    }


    public ListColumn get( int index ) {

        return columns.get( index );
    }
    
    
    /**
     * Linear search that returns the first column with an equal name, or null when none matches.
     */
    public ListColumn get( String name ) {
        
        for ( ListColumn column : this ) {
            if ( column.getName().equals( name ) ) {
                return column;
            }
        }

        return null;
    }


    @Override
    public Iterator<ListColumn> iterator() {

        return columns.iterator();
    }


    @Override
    public String toString() {

        StringList list = new StringList( ", " );
        for ( ListColumn column : this ) {
            list.add( column.toString() );
        }
        return list.toString();
    }


    /**
     * One more than the column count, whatever geometries were actually assigned.
     */
    public int getMaxX() {

        return size() + 1;
    }


    /**
     * Built once from the names of the columns whose showSum is set, then reused until add clears
     * it. Callers get the cached set itself.
     */
    public Set<String> getSumFields() {

        if ( sumFields == null ) {
            sumFields = new HashSet<String>();
            for ( ListColumn column : columns ) {
                if ( column.getShowSum() ) {
                    sumFields.add( column.getName() );
                }
            }
        }
        return sumFields;
    }


    /**
     * Creates (automatically) a list of columns.
     */
    public static void createDefault( DocumentTemplate template, ListColumns listColumns,
        com.cyteto.v20.gui.cgi.list.ListConfig listConfig ) {
        
        // First pass: if any field carries a TableColumn property, only those fields are used and
        // each is placed by that property's numeric value. Otherwise the descriptive fields are
        // used, in template order.
        boolean anyTableColumns = false;
        int tableColumnsCount = 0;
        int descriptiveColumnsCount = 0;
        for ( int i = 0; i < template.size(); i++ ) {
            DocumentField field = template.getField( i );
            if ( field.getProperty( "TableColumn" ) != null ) {
                anyTableColumns = true;
                tableColumnsCount ++;
            }
            if ( field.getProperty( "Descriptive" ) != null ) {
                descriptiveColumnsCount ++;
            }
        }
        
        if ( ! anyTableColumns ) {
            tableColumnsCount = descriptiveColumnsCount;
        }
        
        SortedMap<Comparable,ListColumn> sortedFields = new TreeMap<Comparable,ListColumn>();
        int descriptiveBasedCounter = 0;
        for ( int i = 0; i < template.size(); i++ ) {
            DocumentField field = template.getField( i );
            // A field is kept when no field has TableColumn or when this one has it. The next
            // check requires isDescriptive only in the case without TableColumn.
            if ( ! anyTableColumns || field.getProperty( "TableColumn" ) != null ) {
                if ( anyTableColumns || field.isDescriptive() ) {
                    Map <String, Value> props = field.getPropertiesMap();
                    int columnPosition;
                    if ( anyTableColumns ) {
                        // E.g. TableColumn values 2, 1 and 2 on fields A, B and C give the order
                        // B, A, C.
                        columnPosition = Value.toInt( props.get( "TableColumn" ).stringValue() );
                    } else {
                        columnPosition = descriptiveBasedCounter;
                        descriptiveBasedCounter ++;
                    }
                    ListColumn listColumn = new ListColumn();
                    listColumn.setName( template.getName( i ) );
                    // The compound key orders by the numeric column position first, then by insertion
                    // count, so equal positions keep template order and never overwrite each
                    // other.
                    sortedFields.put( new SimpleCompoundComparable( new Integer( columnPosition ), new Integer( sortedFields.size() ) ), listColumn );
                }
            }
        }
        
        // TreeMap values come out in key order, so the columns are appended sorted by position.
        for ( ListColumn column : sortedFields.values() ) {
            listColumns.add( column );
        }
        
        // The positions only set the order; the grid cells come from the automatic layout.
        listColumns.generateAutoGeometries( listConfig.getColumnsPerRow() );
    }


    /**
     * Flows the columns row by row from a default Geometry. Each column gets the current geometry,
     * then next() advances it, and once its x is at or beyond columnsPerRow, newLine() wraps it to
     * the next row. Geometries already set on the columns are overwritten.
     */
    public void generateAutoGeometries( int columnsPerRow ) {
     
        Geometry geometry = new Geometry();
        for ( ListColumn column : columns ) {
            column.setGeometry( geometry );
            geometry = geometry.next();
            if ( geometry.getX() >= columnsPerRow ) {
                geometry = geometry.newLine();
            }
        }
    }


    /**
     * True when every column has a geometry, and also true for an empty list.
     */
    public boolean geometriesOk() {
     
        boolean ok = true;
        
        for ( ListColumn column : this ) {
            if ( column.getGeometry() == null ) {
                ok = false;
                break;
            }
        }
        
        return ok;
    }


    /**
     * Keeps the order of the ColumnConfig. Column i gets the cell 1x1+i+0, a sort only if it is
     * sortable, and the sum flag. It is disabled when its editor type is null or EditorType.None.
     */
    public static ListColumns createFrom( ColumnConfig columnConfig,
        com.cyteto.v20.gui.cgi.list.ListConfig listConfig ) {
     
        ListColumns listColumns = new ListColumns();
        int i = -1;
        
        for ( com.cyteto.v20.gui.cgi.list.ListColumn listColumn : columnConfig.getColumns() ) {
            
            i ++;
            
            ListColumn column = new ListColumn();

            String name = listColumn.getField();
            column.setName( name );

            String geometryDefinition = "1x1+" + i + "+" + "0";
            Geometry geometry = new Geometry( geometryDefinition );
            column.setGeometry( geometry );
            
            if ( listColumn.getSortable() ) {
                column.setSorting( Sort.fromSortOrder( listColumn.getSortOrder() ) );
            } else {
                column.setSorting( Sort.UNSORTED );
            }

            column.setShowSum( listColumn.hasSum() );
            
            EditorType editorType = listColumn.getEditorType();
            if ( editorType == null || editorType == EditorType.None ) {
                column.setEnabled( false );
            }
            
            listColumns.add( column );
        }
        
        if ( ! listColumns.geometriesOk() ) {
            listColumns.generateAutoGeometries( listConfig.getColumnsPerRow() );
        }
        
        return listColumns;
    }
    
    
}
