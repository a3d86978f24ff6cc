/*
 * Holds one cell of a report: its raw value, an optional display text built by
 * createFormattedValue, the link to the source document, an access-denied flag and a per-cell
 * format. Number format, value-based formats and width come from the owning ReportColumn, and the
 * template with the field index decides whether linking is allowed.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

public class ReportCell {
    

    /**
     * One shared instance whose fields all keep their defaults: value, template and reportColumn
     * null, index and column 0.
     */
    public static final ReportCell EMPTY_CELL = new ReportCell();


    private Value value;


    /**
     * Null until set directly or by createFormattedValue, which leaves it unchanged when the
     * column has no number format.
     */
    private Value formattedValue;


    private DocumentLink documentLink;


    private int index;


    private boolean accessDenied = false;


    private int column;


    private DocumentTemplate template;


    private ReportColumn reportColumn;


    private ValueBasedFormat format;


    public ReportCell( int column,
                       DocumentTemplate template,
                       int index,
                       ReportColumn reportColumn ) {

        this.column = column;
        this.template = template;
        this.index = index;
        this.reportColumn = reportColumn;
    }


    /**
     * value and a non-null formattedValue are rebuilt as new Value objects; template,
     * reportColumn, documentLink and format are shared with the original.
     */
    public ReportCell( ReportCell original ) {
        this.column = original.column;
        this.template = original.template;
        this.index = original.index;
        this.reportColumn = original.reportColumn;
        this.accessDenied = original.accessDenied;
        this.documentLink = original.documentLink;
        this.value = new Value( original.value );
        this.format = original.getFormat();
        if ( original.formattedValue != null ) {
            this.formattedValue = new Value( original.formattedValue );
        }
    }


    private ReportCell() {
    }


    /**
     * @return Whether user has insufficient read rights for this cell
     */
    public boolean getAccessDenied() {
        return accessDenied;
    }


    public void setAccessDenied( boolean accessDenied ) {
        this.accessDenied = accessDenied;
    }


    public Value getValue() {
        return this.value;
    }


    public void setValue( Value value ) {
        this.value = value;
    }

    public Value getFormattedValue() {
        return this.formattedValue;
    }
    public void setFormattedValue( Value formattedValue ) {
        this.formattedValue = formattedValue;
    }



    public DocumentLink getDocumentLink() {
        return this.documentLink;
    }


    public void setDocument( DocumentLink documentLink ) {
        this.documentLink = documentLink;
    }


    public int getIndex() {
        return this.index;
    }


    public int getColumn() {
        return this.column;
    }


    public ValueBasedFormats getValueBasedFormats() {
        return reportColumn.getValueBasedFormats();
    }


    public String getNumberFormat() {
        return reportColumn.getNumberFormat();
    }


    public DocumentTemplate getTemplate() {
        return this.template;
    }


    public Double getColumnWidth() {
        return reportColumn.getColumnWidth();
    }

    /**
     * False unless a template is set and has a field at index; the field's own setting then
     * decides.
     */
    public boolean getLinkingAllowed() {
        if ( template != null ) {
            DocumentField field = template.getField( index );
            if ( field != null ) {
                return field.getLinkingAllowed();
            }
        }
        return false;
    }

    public ValueBasedFormat getFormat() {
        return format;
    }

    public void setFormat( ValueBasedFormat format ) {
        this.format = format;
    }

    public ReportColumn getReportColumn() {
        return reportColumn;
    }


    /**
     * Builds formattedValue from the column's number format. Dates go through a SimpleDateFormat,
     * their double value read as milliseconds; other values use a DecimalFormat with the
     * application locale's symbols, e.g. "#,##0.00" turns 1234.5 into "1,234.50" in an English
     * locale. Infinite and NaN values instead get a "System" caption keyed by the value's text.
     * Formatters are cached per pattern in the caller's maps and reused by every cell with that
     * pattern, though neither class is thread-safe.
     */
    public void createFormattedValue( Application application, Map<String, DateFormat> dateFormatCache,
                                      Map<String, NumberFormat> numberFormatCache ) {

        String formatString = getNumberFormat();
        if ( formatString != null ) {

            Value formattedValue = null;
            if ( Value.isDate( value ) ) {
                DateFormat dateFormat = dateFormatCache.get( formatString );
                if ( dateFormat == null ) {
                    dateFormat = new SimpleDateFormat( formatString );
                    dateFormatCache.put( formatString, dateFormat );
                }
                formattedValue = new Value( dateFormat.format( value.doubleValue() ) );

            } else {

                NumberFormat numberFormat = numberFormatCache.get( formatString );
                if ( numberFormat == null ) {
                    numberFormat = new DecimalFormat( formatString,
                            DecimalFormatSymbols.getInstance( application.getLocale() ) );
                    numberFormatCache.put( formatString, numberFormat );
                }

                if ( Double.isInfinite( value.doubleValue() ) || Double.isNaN( value.doubleValue() ) ) {
                    formattedValue = new Value( application.getCaption( "System", value.toString() ) );
                } else {
                    formattedValue = new Value( numberFormat.format( value.doubleValue() ) );
                }
            }

            setFormattedValue( formattedValue );
        }
    }


    @Override
    public String toString() {
        // An unset value prints as "null".
        return "" + value;
    }

}
