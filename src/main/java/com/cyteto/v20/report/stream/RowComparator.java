/*
 * Orders rows by each sort column in turn, flipping the result for descending columns, and falls
 * back to original position when all keys are equal. String, link, collection and null values are
 * compared by their formatted text, so links and lists sort by what the user sees.
 */
package com.cyteto.v20.report.stream;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.SortColumn;
import com.cyteto.v20.report.SortColumns;

import java.util.Comparator;

public class RowComparator implements Comparator<Row> {

    private SortColumns columns;
    private Translator translator;
    
    public RowComparator( SortColumns columns, Translator translator ) {
        
        this.columns = columns;
        this.translator = translator;
    }

    public int compare( Row row1, Row row2 ) {

        for (SortColumn column : columns) {
            
            int index = column.getColumnIndex();
            ReportCell cell1 = row1.get( index );
            ReportCell cell2 = row2.get( index );
            
            Value value1 = getValue( cell1 );
            Value value2 = getValue( cell2 );
            
            // Compares the cells at the sort column's definition index; both rows are expected to
            // hold a cell there.
            int compare = value1.compareTo( value2 );  
            if (compare != 0) {
                
                return column.isAscending() ? compare : -compare;
            }
        }
        // The tie-break keeps equal-keyed rows distinct and in insertion order. For example, rows
        // 3 and 7 with equal keys give -4, so row 3 comes first.
        return row1.getOriginalIndex() - row2.getOriginalIndex();
    }

    private Value getValue ( ReportCell cell ) {
        
        Value value = cell.getValue();
        // Null values, links and lists are compared by their formatted, localized text
        if (value == null ||
            value.getType() == Value.STRING ||
            value.getType() == Value.DOCUMENT_LINK || 
            value.getType() == Value.COLLECTION) {
            
            // A cell read back after a missing path has no template; it sorts by its own text.
            DocumentField field = cell.getTemplate() == null ? null : cell.getTemplate().getField( cell.getIndex() );
            // The value is the field's formatted text when a field exists, else its string value,
            // or null when the cell had no value.
            value = new Value( field != null ? field.formatAndLocalize( translator, value ) : value == null ? null : value.stringValue() );
        }
        return value;
    }

}
