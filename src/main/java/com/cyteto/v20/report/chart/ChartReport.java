/*
 * Collects cell values from a report run into two chart datasets, then renders one chart image
 * when the report footer is printed. printColumn routes each cell according to its column's chart
 * roles: data values go into the category dataset, and the index, data, z, annotation or
 * discriminator role goes into the XY/Z dataset. Date values are charted as numbers and raise
 * flags that later switch axes to date axes. printReportFooter picks a JFreeChart factory by chart
 * type, applies colours, axes, annotations and connecting lines, and saves the image as PNG or
 * JPEG. The text-layout hooks are empty.
 */
package com.cyteto.v20.report.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartConstants;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.util.GraphicsUtils;
import com.cyteto.v20.util.SimpleFastIdGenerator;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.jfree.MultiColoredItemRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.util.TableOrder;

public class ChartReport
    extends Report
    implements ChartConstants
{

    private static final long serialVersionUID = 1L;


    /**
     * Category dataset keyed by series name and row key; it feeds the area, bar, line, stacked and
     * pie charts.
     */
    private DefaultCategoryDataset categoryDataset;

    /**
     * XY/Z dataset holding per-series index, data and z values, plus annotations and colours; it
     * feeds the bubble, XY and scatter charts.
     */
    private DefaultXYZDataset xyzDataset;

    /**
     * Set once any category data value is a date, so the category range axis becomes a DateAxis.
     */
    private boolean dateAxis;

    /**
     * Set when an index value in the XY/Z dataset is a date; the domain axis then becomes a
     * DateAxis.
     */
    private boolean xIsDateAxis;

    /**
     * Set when a data value in the XY/Z dataset is a date; the range axis then becomes a DateAxis.
     */
    private boolean yIsDateAxis;

    /**
     * Starts as the definition's legend; printColumn fills it with the first data column header if
     * it is still null.
     */
    private String yLegend;

    /**
     * Transient, so it is not serialized; getIdGenerator recreates it lazily when it is next
     * needed.
     */
    private transient SimpleFastIdGenerator idGenerator;


    public ChartReport( Application application, CollectionDocument documents,
        ReportDefinition definition ) throws ParseException
    {
        // The collection is wrapped in a DocumentList and passed to the main constructor.
        this( application, new DocumentList( documents ), definition );
    }


    public ChartReport( Application application, DocumentList documents,
        ReportDefinition definition ) throws ParseException
    {

        super( application, documents, definition, OutputFormat.CHART );

        categoryDataset = new DefaultCategoryDataset();
        xyzDataset = new DefaultXYZDataset( false, 1.0 );

        dateAxis = false;
        xIsDateAxis = false;
        yIsDateAxis = false;

        yLegend = definition.getChartLegend();

        byte type = definition.getChartType();

        // bubble charts
        if ( type == BUBBLE || type == BUBBLE_CONNECTED )
        {
            // Bubble charts get a dataset built with other constructor arguments than the default
            // set just above.
            xyzDataset = new DefaultXYZDataset( true, 0.4 );
        }

    }


    @Override
    protected void printReportHeader() throws IOException
    {
    }


    @Override
    protected void printReportFooter() throws IOException
    {
        // These flags are the same for every chart type: legend and tooltips on, URLs off.
        boolean showLegend = true;
        boolean showTooltip = true;
        boolean showUrls = false;

        int width = definition.getChartWidth();
        int height = definition.getChartHeight();

        JFreeChart chart = null;

        byte type = definition.getChartType();

        // Each chart type maps to one ChartFactory call. Category types read categoryDataset,
        // while bubble, XY and scatter types read xyzDataset.
        if ( type == AREA )
        {
            chart =
                ChartFactory.createAreaChart( definition.getTitle( application ),
                    getIndexName(), yLegend, categoryDataset, PlotOrientation.VERTICAL, showLegend, showTooltip,
                    showUrls );

            Plot plot = chart.getPlot();
            // The area plot is drawn partly transparent so that overlapping series stay visible.
            plot.setForegroundAlpha( 0.65f );
        }
        else if ( type == STACKED_AREA )
        {
            chart =
                ChartFactory.createStackedAreaChart(
                    definition.getTitle( application ), getIndexName(), yLegend,
                    categoryDataset, PlotOrientation.VERTICAL, showLegend, showTooltip, showUrls );
        }
        else if ( type == BAR_HORIZONTAL )
        {
            chart =
                ChartFactory.createBarChart(
                    definition.getTitle( application ), getIndexName(), yLegend,
                    categoryDataset, PlotOrientation.HORIZONTAL, showLegend, showTooltip, showUrls );
        }
        else if ( type == BAR_HORIZONTAL_3D )
        {
            chart =
                ChartFactory.createBarChart3D(
                    definition.getTitle( application ), getIndexName(), yLegend,
                    categoryDataset, PlotOrientation.HORIZONTAL, showLegend, showTooltip, showUrls );
        }
        else if ( type == BAR_VERTICAL )
        {
            chart =
                ChartFactory.createBarChart(
                    definition.getTitle( application ), getIndexName(), yLegend,
                    categoryDataset, PlotOrientation.VERTICAL, showLegend, showTooltip, showUrls );
        }
        else if ( type == BAR_VERTICAL_3D )
        {
            chart =
                ChartFactory.createBarChart3D(
                    definition.getTitle( application ), getIndexName(), yLegend,
                    categoryDataset, PlotOrientation.VERTICAL, showLegend, showTooltip, showUrls );
        }
        else if ( type == LINE )
        {
            chart =
                ChartFactory.createLineChart( definition.getTitle( application ),
                    getIndexName(), yLegend, categoryDataset, PlotOrientation.VERTICAL, showLegend, showTooltip,
                    showUrls );
        }
        else if ( type == PIE_PER_ROW )
        {
            // Types 7 and 8 differ only in the table order, by row versus by column.
            chart =
                ChartFactory.createMultiplePieChart( definition.getTitle( application ),
                    categoryDataset, TableOrder.BY_ROW, showLegend, showTooltip, showUrls );
        }
        else if ( type == PIE_PER_COLUMN )
        {
            chart =
                ChartFactory.createMultiplePieChart( definition.getTitle( application ),
                    categoryDataset, TableOrder.BY_COLUMN, showLegend, showTooltip, showUrls );
        }
        else if ( type == STACKED_BAR_HORIZONTAL )
        {
            chart =
                ChartFactory.createStackedBarChart(
                    definition.getTitle( application ), getIndexName(), yLegend,
                    categoryDataset, PlotOrientation.HORIZONTAL, showLegend, showTooltip, showUrls );
        }
        else if ( type == STACKED_BAR_VERTICAL )
        {
            chart =
                ChartFactory.createStackedBarChart(
                    definition.getTitle( application ), getIndexName(), yLegend,
                    categoryDataset, PlotOrientation.VERTICAL, showLegend, showTooltip, showUrls );
        }
        else if ( type == STACKED_BAR_VERTICAL_3D )
        {
            chart =
                ChartFactory.createStackedBarChart3D(
                    definition.getTitle( application ), getIndexName(), yLegend,
                    categoryDataset, PlotOrientation.VERTICAL, showLegend, showTooltip, showUrls );
        }
        else if ( type == BUBBLE || type == BUBBLE_CONNECTED )
        {
            chart =
                ChartFactory.createBubbleChart( definition.getTitle( application ),
                    getIndexName(), yLegend, xyzDataset, PlotOrientation.VERTICAL, showLegend, showTooltip, showUrls );
        }
        else if ( type == XY_AREA )
        {
            chart =
                ChartFactory.createAreaXYChart( definition.getTitle( application ),
                    getIndexName(), yLegend, xyzDataset, PlotOrientation.VERTICAL, showLegend, showTooltip, showUrls );
        }
        else if ( type == XY_LINE )
        {
            chart =
                ChartFactory.createLineXYChart( definition.getTitle( application ),
                    getIndexName(), yLegend, xyzDataset, PlotOrientation.VERTICAL, showLegend, showTooltip, showUrls );
        }
        else if ( type == XY_STEP )
        {
            chart =
                ChartFactory.createXYStepChart( definition.getTitle( application ),
                    getIndexName(), yLegend, xyzDataset, PlotOrientation.VERTICAL, showLegend, showTooltip, showUrls );
        }
        else if ( type == SCATTER_PLOT || type == SCATTER_PLOT_CONNECTED )
        {
            chart =
                ChartFactory.createScatterPlot( definition.getTitle( application ),
                    getIndexName(), yLegend, xyzDataset, PlotOrientation.VERTICAL, showLegend, showTooltip, showUrls );
        }
        else
        {
            // Any unrecognised chart type falls back to a horizontal bar chart.
            chart =
                ChartFactory.createBarChart(
                    definition.getTitle( application ), getIndexName(), yLegend,
                    categoryDataset, PlotOrientation.HORIZONTAL, showLegend, showTooltip, showUrls );
        }

        // Styling depends on the plot class the factory produced, not on the type code.
        Plot plot = chart.getPlot();

        if ( plot instanceof MultiplePiePlot )
        {
            PiePlot piePlot = (PiePlot) ( (MultiplePiePlot) plot ).getPieChart().getPlot();

            for ( int i = 0; i < categoryDataset.getRowCount(); i++ )
            {
                // Pie sections are coloured by row position from the shared palette, so section i
                // always gets palette colour i.
                piePlot.setSectionPaint( i, NiceColors.getColor( i ) );
            }
        }
        else if ( plot instanceof CategoryPlot )
        {
            CategoryPlot categoryPlot = chart.getCategoryPlot();

            // A category chart has only one value axis; if any data value was a date, that range
            // axis is swapped for a DateAxis.
            if ( dateAxis )
            {
                // horizontal bar charts
                if ( type == BAR_HORIZONTAL
                    || type == BAR_HORIZONTAL_3D )
                {
                    // In horizontal bar charts the axis is labelled with the index name, and in
                    // the other types with the legend.
                    categoryPlot.setRangeAxis( new DateAxis( getIndexName() ) );
                }
                else
                {
                    categoryPlot.setRangeAxis( new DateAxis( yLegend ) );
                }
            }

            // Series colours come from the palette by row position.
            for ( int i = 0; i < categoryDataset.getRowCount(); i++ )
            {
                categoryPlot.getRenderer().setSeriesPaint( i, NiceColors.getColor( i ) );
            }
        }
        else if ( plot instanceof XYPlot )
        {
            XYPlot xyPlot = (XYPlot) plot;

            if ( xIsDateAxis )
            {
                xyPlot.setDomainAxis( new DateAxis( getIndexName() ) );
            }

            if ( yIsDateAxis )
            {
                xyPlot.setRangeAxis( new DateAxis( yLegend ) );
            }

            ValueAxis xAxis = xyPlot.getDomainAxis();
            // A 30% margin on each side of both axes keeps bubbles and annotation text at the
            // edges from being clipped.
            xAxis.setLowerMargin( 0.3 );
            xAxis.setUpperMargin( 0.3 );

            ValueAxis yAxis = xyPlot.getRangeAxis();
            yAxis.setLowerMargin( 0.3 );
            yAxis.setUpperMargin( 0.3 );

            // With a multi-coloured renderer each item gets its own paint; an item without a
            // colour of its own takes its series' palette colour.
            if ( xyPlot.getRenderer() instanceof MultiColoredItemRenderer )
            {
                for ( int i = 0; i < xyzDataset.getSeriesCount(); i++ )
                {
                    Color seriesColor = NiceColors.getColor( i );

                    for ( int j = 0; j < xyzDataset.getItemCount( i ); j++ )
                    {
                        Color itemColor = xyzDataset.getItemColor( i, j );

                        if ( itemColor == null )
                        {
                            itemColor = seriesColor;
                        }

                        ( (MultiColoredItemRenderer) xyPlot.getRenderer() ).setItemPaint( 0,
                            i, j, itemColor );
                    }
                }
            }
            else
            {
                // Otherwise each series takes its explicit colour, or palette colour s when it has
                // none.
                for ( int s = 0; s < xyzDataset.getSeriesCount(); s++ )
                {
                    Color color = xyzDataset.getSeriesColor( s );

                    if ( color == null )
                    {
                        color = NiceColors.getColor( s );
                    }

                    xyPlot.getRenderer().setSeriesPaint( s, color );
                }
            }

            // Each item that has an annotation gets a text label placed at its x/y position.
            for ( int s = 0; s < xyzDataset.getSeriesCount(); s++ )
            {
                for ( int i = 0; i < xyzDataset.getItemCount( s ); i++ )
                {
                    String annotation = xyzDataset.getAnnotation( s, i );

                    if ( annotation != null )
                    {
                        double x = xyzDataset.getX( s, i ).doubleValue();
                        double y = xyzDataset.getY( s, i ).doubleValue();

                        xyPlot.addAnnotation( new XYTextAnnotation( annotation, x, y ) );
                    }
                }
            }

            // connect the items of each series with dashed lines
            if ( type == BUBBLE_CONNECTED
                || type == SCATTER_PLOT_CONNECTED )
            {
                // The dash array is reused for every segment; only the gap length is rewritten
                // before each stroke is built.
                float[] dash = new float[] { 5.0f, 5.0f };

                for ( int s = 0; s < xyzDataset.getSeriesCount(); s++ )
                {
                    Color setColor = NiceColors.getColor( s ).darker();

                    for ( int i = 1; i < xyzDataset.getItemCount( s ); i++ )
                    {
                        // The gap shrinks along the series. For example, with 4 items the gap is
                        // 11 for the segment to item 1, 8 for item 2 and 5 for item 3, so the
                        // dashes tighten towards the last point.
                        dash[1] = ( xyzDataset.getItemCount( s ) - i ) * 3 + 2;

                        double x1 = xyzDataset.getX( s, i - 1 ).doubleValue();
                        double y1 = xyzDataset.getY( s, i - 1 ).doubleValue();
                        double x2 = xyzDataset.getX( s, i ).doubleValue();
                        double y2 = xyzDataset.getY( s, i ).doubleValue();

                        xyPlot.addAnnotation( new XYLineAnnotation(
                            x1,
                            y1,
                            x2,
                            y2,
                            new BasicStroke( 1.0f,
                                BasicStroke.CAP_SQUARE,
                                BasicStroke.JOIN_ROUND,
                                0.0f,
                                dash,
                                0.0f ),
                            setColor ) );
                    }
                }
            }
        }

        // The whole report produces a single image file, taken from the output's file sequence.
        File file = out.getNextFile();

        // 1 = png
        if ( definition.getChartFileFormat() == PNG )
        {
            ChartUtilities.saveChartAsPNG( file, chart, width, height );
        }
        else
        {
            // Every format other than PNG is saved as JPEG from a rendered image of the same size.
            GraphicsUtils.saveJpg( chart.createBufferedImage( width, height ), file.getPath() );
        }
    }


    /**
     * Chart output is one image written in printReportFooter, so this and the other layout hooks
     * print nothing.
     */
    @Override
    protected void printPageHeader( int counter ) throws IOException
    {
    }


    @Override
    protected void printTableHeader( int counter ) throws IOException
    {
    }


    @Override
    protected void printTableFooter( int counter ) throws IOException
    {
    }


    @Override
    protected void printPageFooter( int counter ) throws IOException
    {
    }


    @Override
    protected void printPageCounter( int counter ) throws IOException
    {
    }


    @Override
    protected void printColumnHeader( int column ) throws IOException
    {
    }


    @Override
    protected void printLineStart( boolean headline ) throws IOException
    {
    }


    @Override
    protected void printLineEnd( boolean headline ) throws IOException
    {
    }


    @Override
    protected void printIndex( byte vertical ) throws IOException
    {
    }


    @Override
    protected void printIndex( String caption ) throws IOException
    {
    }


    @Override
    protected int printColumn( ReportCell cell, boolean rasterize, Value indexValue,
        List<Value> discriminatorValues ) throws IOException
    {
        // The column's chart settings decide whether and where this cell's value is charted.
        ReportColumn column = definition.get( cell.getColumn() );

        // A column with no chart role is skipped but still counts as one printed column.
        if ( column.getChartIndex() == -1 && column.getChartData() == -1
            && column.getChartZData() == -1 && column.getChartAnnotation() == -1
            && column.isChartDiscriminator() == false )
        {
            return 1;
        }

        // Dates become millisecond numbers so that they can share a numeric axis; any other value
        // is converted to double.
        Number v = null;

        Value value = cell.getValue();

        if ( value != null && !value.isNull() )
        {
            // dates are charted as milliseconds
            if ( value.getType() != Value.DATE && value.getType() != Value.DATETIME )
            {
                v = new Double( value.doubleValue() );
            }
            else
            {
                v = new Long( value.dateTimeValue().getTime().getTime() );
            }
        }
        else
        {
            // A missing or null value is charted as zero rather than left out.
            v = new Double( 0 );
        }

        // The value-based format is only needed for its colour in the discriminator branch, but it
        // is evaluated for every charted cell.
        ValueBasedFormats formats = cell.getValueBasedFormats();
        ValueBasedFormat format = null;

        if ( formats != null )
        {
            format =
                formats.evaluate( cell.getValue(), application.getApplicationValues() );
        }

        String discriminator = null;

        // The discriminator values are joined with ", ", e.g. "North, 2020", and the result names
        // the series.
        if ( discriminatorValues != null )
        {
            StringBuffer discriminatorsString = new StringBuffer();

            for ( int i = 0; i < discriminatorValues.size(); i++ )
            {
                if ( i > 0 )
                {
                    discriminatorsString.append( ", " );
                }

                discriminatorsString.append( "" + createString( discriminatorValues.get( i ) ) );
            }

            discriminator = discriminatorsString.toString();
        }

        // The row key is the index value's text, or the column's sub-caption when the column has a
        // time period.
        String rowKey = createString( indexValue );

        if ( column.getTimePeriod() != null )
        {
            rowKey = column.getSubCaption();
        }

        // An empty key gets a fresh generated id, so such cells form separate categories instead
        // of merging into one.
        if ( StringUtils.isEmpty( rowKey ) )
        {
            rowKey = getIdGenerator().newId();
        }

        byte type = definition.getChartType();

        // The column header names the series unless a discriminator overrides it.
        String seriesName = getColumnHeader( cell.getColumn(), false );

        if ( discriminator != null )
        {
            seriesName = discriminator;
        }

        if ( column.getChartData() != -1 )
        {
            // values of the same key are summed up, except for bubble charts
            if ( type != BUBBLE && type != BUBBLE_CONNECTED )
            {
                // Repeated keys accumulate: an existing 3.0 plus a new 2.0 stores 5.0 under the
                // same series and row key.
                Number existingValue = categoryDataset.getValue( seriesName, rowKey );

                if ( existingValue != null )
                {
                    v = new Double( v.doubleValue() + existingValue.doubleValue() );
                }
            }

            // For bubble charts this overwrites instead, because the summing step above was
            // skipped.
            categoryDataset.addValue( v, seriesName, rowKey );

            // Value may be null here, so this check and the later branches using
            // value.getType() test it first.
            if ( value != null && ( value.getType() == Value.DATE || value.getType() == Value.DATETIME ) )
            {
                dateAxis = true;
            }
        }

        // Only the first matching role in this chain writes to the XY/Z dataset, in the order
        // index, data, z, annotation, discriminator. A column with both index and data roles
        // therefore gets its data only in the category dataset.
        if ( column.getChartIndex() != -1 )
        {
            int chartIndex = column.getChartIndex();

            // Chart positions in the column definition count from 1 and are stored here from 0.
            xyzDataset.setValue( DefaultXYZDataset.INDEX,
                discriminator,
                chartIndex - 1,
                seriesName,
                v,
                format );

            if ( value != null && ( value.getType() == Value.DATE || value.getType() == Value.DATETIME ) )
            {
                xIsDateAxis = true;
            }
        }
        else if ( column.getChartData() != -1 )
        {
            int chartData = column.getChartData();

            xyzDataset.setValue( DefaultXYZDataset.DATA,
                discriminator,
                chartData - 1,
                seriesName,
                v,
                format );

            if ( value != null && ( value.getType() == Value.DATE || value.getType() == Value.DATETIME ) )
            {
                yIsDateAxis = true;
            }

            // The first data column to arrive names the y axis when the definition gave no legend.
            if ( yLegend == null )
            {
                yLegend = getColumnHeader( cell.getColumn(), false );
            }
        }
        else if ( column.getChartZData() != -1 )
        {
            int chartZData = column.getChartZData();

            xyzDataset.setValue( DefaultXYZDataset.ZDATA,
                discriminator,
                chartZData - 1,
                seriesName,
                v,
                format );
        }
        else if ( column.getChartAnnotation() != -1 )
        {
            int chartAnnotation = column.getChartAnnotation();

            // Annotations use the value's text, or the linked document's caption for a non-null
            // document link.
            String caption = value == null ? null : value.stringValue();

            // document link
            if ( value != null && value.getType() == Value.DOCUMENT_LINK && !value.isNull() )
            {
                caption = application.getCaption( value.documentLinkValue(), false );
            }

            xyzDataset.setAnnotation( chartAnnotation - 1, discriminator, caption );
        }
        else if ( column.isChartDiscriminator() )
        {
            // A discriminator column sets its series colour from the background of the matching
            // value format; a null colour is passed on when no format matches.
            Color color = format == null ? null : format.getBackgroundColor();

            xyzDataset.setSeriesColor( 0, discriminator, color );
        }

        // Every path reports one column consumed.
        return 1;
    }


    private SimpleFastIdGenerator getIdGenerator()
    {
        if ( idGenerator == null )
        {
            idGenerator = new SimpleFastIdGenerator();
        }

        return idGenerator;
    }


    @Override
    protected String getFileSuffix()
    {
        // The suffix matches the format chosen in printReportFooter.
        if ( definition.getChartFileFormat() == PNG )
        {
            return ".png";
        }

        return ".jpg";
    }


    @Override
    protected String getFileHeader()
    {
        return "";
    }


    @Override
    protected String getFileFooter()
    {
        return "";
    }


    /**
     * The chart is a single image, so the report is never split into pages.
     */
    @Override
    protected boolean multiPage()
    {
        return false;
    }


    /**
     * Null values become "", document links their caption, and collections a recursive ", "-joined
     * list; e.g. a list of A and B gives "A, B".
     */
    private String createString( Value v )
    {
        if ( v == null || v.isNull() )
        {
            return "";
        }

        byte type = v.getType();

        // document link
        if ( type == Value.DOCUMENT_LINK )
        {
            return application.getCaption( v.documentLinkValue() );
        }

        // list value
        if ( type == Value.COLLECTION )
        {
            ValueList collection = v.collectionValue();

            StringBuffer result = new StringBuffer();

            for ( int i = 0; i < collection.size(); i++ )
            {
                if ( i > 0 )
                {
                    result.append( ", " );
                }

                result.append( createString( collection.get( i ) ) );
            }

            return result.toString();
        }

        return v.stringValue();
    }


    /**
     * No text writer is used, because the image is written directly to the file in
     * printReportFooter.
     */
    @Override
    protected void openWriter() throws IOException
    {
    }


    @Override
    protected void closeWriter() throws IOException
    {
    }


    @Override
    protected void openDocument() throws IOException
    {
    }


    @Override
    protected void closeDocument() throws IOException
    {
    }


    @Override
    protected void printText( String text ) throws IOException
    {
    }


    @Override
    protected void printPageBreak() throws IOException
    {
    }


    @Override
    protected void printExtraHeader( ExtraRowCell cell ) throws IOException
    {
    }

}
