/*
 * Turns report totals into gauge-style watch results instead of writing a document, so every print
 * and file hook here is empty. For each total cell whose column has value-based formats,
 * printColumn builds a WatchResult with one colored range per format. It fixes a min and max that
 * cover the value and the range starts, then scales the value and each range start to a 0–100
 * percentage between them. Results build up in one list. createView only reads that list, so the
 * printColumn calls must come first. It wraps the results in a View with a WatchComponent and
 * returns them with it.
 */
package com.cyteto.v20.report.watch;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.watch.WatchRange;
import com.cyteto.v20.watch.WatchResult;
import com.cyteto.v20.watch.WatchUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * A report which writes out a Watch component.
 */
public class WatchReport
extends Report {

	private static final long serialVersionUID = 1L;

    /**
     * One entry per total cell that has value-based formats, in the order printColumn sees them.
     */
    private List<WatchResult> results = new ArrayList();

    /**
     * Built once from the application locale and used only for duration captions.
     */
    private NumberFormat userNumberFormat;


	public WatchReport( Application application, DocumentList data, ReportDefinition definition, String urlBase )
	throws ParseException {
	    super( application, data, definition, OutputFormat.WATCH );
	    userNumberFormat = NumberFormat.getNumberInstance( application.getLocale() );
	}


	protected void openDocument()
	throws IOException {
	}


	/**
	 * Gives every cell a width of 1, but only total cells whose column has value-based formats add
	 * a result. All other cells are ignored.
	 */
	@Override
    protected int printColumn( ReportCell cell, boolean formatAsSum,
            Value rowIndexValue, List<Value> discriminatorValues, byte cellType,
            boolean isSubTotal, boolean isTotal )
    throws IOException {

	    if ( isTotal ) {

    	    ReportColumn column = cell.getReportColumn();
    	    ValueBasedFormats valueBasedFormats = column.getValueBasedFormats();
    	    if ( valueBasedFormats != null ) {

    	        WatchResult watchResult = new WatchResult();
    	        watchResult.setTitle( definition.getTitle( application ) );
    	        watchResult.setDescription( definition.getQueryDescription() );
    	        double value = cell.getValue().doubleValue();
    	        // The scale starts as the single point of the value, so the value always lies
    	        // inside the final min..max.
    	        double min = value;
    	        double max = value;
    	        watchResult.setValue( new BigDecimal( value ) );
    	        watchResult.setValueCaption( format( cell, value ) );

        	    SortedMap<Range<Double>,ValueBasedFormat> ranges = valueBasedFormats.createRanges( application.getApplicationValues() );
        	    for( Map.Entry<Range<Double>, ValueBasedFormat> entry: ranges.entrySet() ) {
        	        Range<Double> range = entry.getKey();
        	        ValueBasedFormat format = entry.getValue();

        	        WatchRange watchRange = new WatchRange();
        	        // A range with no low bound is treated as starting at 0.
        	        double lowValue = range.getLowValue() == null ? 0d : range.getLowValue();
        	        watchRange.setStartValue( new BigDecimal( lowValue ) );
        	        watchRange.setStartCaption( format( cell, lowValue ) );
        	        // An unlimited low bound is kept out of min, so an open bottom range cannot
        	        // stretch the scale down to -Double.MAX_VALUE. Only range starts widen the
        	        // scale; range high values are never read.
        	        if ( !isUnlimited( lowValue ) ) {
                	    min = (lowValue < min) ? lowValue : min;
        	        }
            	    max = (lowValue > max) ? lowValue : max;
        	        watchRange.setColor( format.getBackgroundColor() );
        	        watchResult.getRanges().add( watchRange );
        	    }

        	    // The expanded bounds replace min and max. All later normalizing and clamping uses
        	    // these, not the raw extremes.
        	    Range<Double> expanded = WatchUtils.expandRange( min, max );
        	    min = expanded.getLowValue();
        	    max = expanded.getHighValue();

        	    // If the first range starts at an unlimited value, its start is moved to the scale
        	    // minimum. When the second range already starts exactly at that minimum, the first
        	    // range would have zero width, so it is dropped instead. BigDecimal.equals also
        	    // compares scale, so this match needs both values built from doubles the same way,
        	    // as they are here.
        	    if ( !watchResult.getRanges().isEmpty() ) {
        	        WatchRange firstRange = watchResult.getRanges().get( 0 );
        	        if ( isUnlimited( firstRange.getStartValue().doubleValue() ) ) {
        	            if ( watchResult.getRanges().size() > 1
        	              && watchResult.getRanges().get( 1 ).getStartValue().equals( new BigDecimal( min ) ) ) {
        	                watchResult.getRanges().remove( 0 );
        	            } else {
        	                firstRange.setStartValue( new BigDecimal( min ) );
        	                firstRange.setStartCaption( format( cell, min ) );
        	            }
        	        }
        	    }

        	    // Example: with min 10 and max 50, a value of 30 normalizes to 50, and a range
        	    // starting at 10 normalizes to 0.
        	    watchResult.setNormalizedValue( normalize( watchResult.getValue(), min, max ) );

        	    for( WatchRange range: watchResult.getRanges() ) {
        	        range.setStartNormalized( normalize( range.getStartValue(), min, max ) );
        	    }

        	    watchResult.roundByDigits( 2 );

        	    results.add( watchResult );

    	    }

	    }

		return 1;

	}


	/**
	 * True only for values at the ends of the double range. Near Double.MAX_VALUE, adjacent
	 * doubles are far more than 1 apart, so in practice this matches only ±Double.MAX_VALUE.
	 */
	private boolean isUnlimited( double value ) {
	    return ( Double.MAX_VALUE - Math.abs( value ) < 1d );
	}


	/**
	 * Maps a value to its percentage position in min..max. A null value counts as min and gives 0.
	 * An empty span (max equal to min) returns 0 rather than dividing by zero. Values outside the
	 * span give results below 0 or above 100.
	 */
	private BigDecimal normalize( BigDecimal value, double min, double max ) {
	    double v = value == null ? min : value.doubleValue();
	    if ( max - min == 0 ) {
	        return new BigDecimal( 0 );
	    } else {
    	    return new BigDecimal( ( v - min ) / ( max - min ) * 100.0d );
	    }
	}


	/**
	 * Picks a caption format in a fixed order. A field with SubType "DURATION" is formatted as a
	 * duration with 2 digits, in classic or industrial style as the definition says. Otherwise the
	 * cell's own number pattern is used, then the field's localized format, and finally the
	 * generic NumberUtils format.
	 */
	private String format( ReportCell cell, double value ) {
	    DocumentField field = null;

	    // The field is looked up only when the cell has a template and a real index; -1 marks a
	    // cell with no field.
	    if ( cell.getTemplate() != null && cell.getIndex() != -1 ) {
	        DocumentTemplate template = cell.getTemplate();
	        int fieldIndex = cell.getIndex();
	        field = template.getField( fieldIndex );
	    }

	    Value subType = field == null ? null : field.getProperty( "SubType" );
	    if ( subType != null && subType.stringValue().equals( "DURATION" ) ) {
	        return StringUtils.formatDuration(
	            value, 2,
	            ( definition.getClassicDurationFormat()
	                ? DurationDisplayStyle.CLASSIC
	                : DurationDisplayStyle.INDUSTRIAL
                ),
                userNumberFormat
            );

	    } else {

    	    // Check for explicit number format in the column
    	    String numberFormat = cell.getNumberFormat();
    	    if ( numberFormat != null ) {
    	        // A new DecimalFormat is built from the cell's pattern on every call.
    	        return new DecimalFormat( numberFormat ).format( value );
    	    }

    	    // If available, use the number format of the column's field
    	    if ( field != null ) {
    	        return field.formatAndLocalize( application, new Value( value ) );
    	    }

    	    return NumberUtils.formatNumber( value );

	    }
	}


	/**
	 * This report never opens a writer or emits text. The hooks below do nothing, file suffix,
	 * header and footer are null, and output is a single page.
	 */
	@Override
    protected void closeDocument() throws IOException {
	}


	@Override
    protected void printText( String text ) throws IOException { }


	@Override
    protected void printReportHeader() throws IOException { }


	@Override
    protected void printReportFooter() throws IOException { }


	@Override
    protected void printPageHeader( final int page ) throws IOException { }


	@Override
    protected void printPageFooter( int page ) throws IOException { }


	@Override
    protected void printTableHeader( final int page ) throws IOException { }


	@Override
    protected void printTableFooter( final int page ) throws IOException { }


	@Override
    protected void printPageBreak() throws IOException { }


	@Override
    protected void printPageCounter( final int page ) throws IOException { }


	@Override
    protected void printColumnHeader( int column ) throws IOException { }


	@Override
	protected void printExtraHeader( ExtraRowCell cell ) throws IOException { }


	@Override
    protected void printLineStart( boolean isHeader ) throws IOException { }


	@Override
    protected void printLineEnd( boolean isHeader ) throws IOException { }


	@Override
	protected void printIndex( byte cell ) throws IOException { }


	@Override
	protected void printIndex( String cell ) throws IOException { }


	@Override
    protected void openWriter() throws IOException { }


	@Override
    protected void closeWriter() throws IOException { }


	@Override
    protected String getFileSuffix() { return null; }


	@Override
    protected String getFileHeader() { return null; }


	@Override
    protected String getFileFooter() { return null; }


	@Override
    protected boolean multiPage() { return false; }


    /**
     * Each call builds a fresh view and component over the results collected so far. The returned
     * result gets the report's own list, while the component gets the same elements added to its
     * own list.
     */
    public ReportResult createView(Fileset files) {

        View view = new View(application);
        // The caption is localized for the application's user.
        view.setCaption(Loc.name("Preview").toString(application));
        view.setIcon("fff_chart_bar");
        Geometry g = new Geometry();
        WatchComponent watchComponent = new WatchComponent("Watch", g);
        view.add(watchComponent, null, null);
        for(WatchResult result: results) {
            watchComponent.addWatch(result);
        }

        return new WatchReportResult(view, this.results);

    }
}
