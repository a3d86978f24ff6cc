/*
 * Collects series of numbers from a SpreadSheet into a JFreeChart category dataset and renders
 * them to an image file. Each addSeries call adds one series labelled by the axis cells. draw then
 * picks the chart kind from a type code, colors the series with the NiceColors palette and writes
 * a PNG or JPEG. The dataset lives as long as the object, so series accumulate across calls and
 * every draw shows all of them.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.locale.Translator;

import java.io.File;
import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.util.TableOrder;

public class GraphicChart implements ChartConstants {

  private SpreadSheet spreadSheet;
  private Selection axis;
  /**
   * Rows are series titles and columns are axis labels; adding under an existing pair replaces
   * that value.
   */
  private DefaultCategoryDataset dataset = new DefaultCategoryDataset();

  public GraphicChart( SpreadSheet spreadSheet, Selection axis ) {
    this.spreadSheet = spreadSheet;
    this.axis = axis;
  }

  /**
   * Adds one series named title. For each index i below axis.size(), the label is axis cell i
   * formatted by translator and the number is selection cell i, both located relative to the
   * sheet's cell at 0, 0. Example: axis labels Jan and Feb with selection numbers 3 and 5 give row
   * title with Jan = 3 and Feb = 5.
   */
  public void addSeries( Translator translator,
                         Selection selection,
                         String title ) {
    Cell origin = spreadSheet.get( 0, 0 );
    int size = axis.size();
    for ( int i = 0; i < size; i++ ) {
      String rowKey = axis.cellAt( i, origin ).format( translator );
      Double value = new Double( selection.cellAt( i, origin ).getValue().doubleValue() );
      dataset.addValue( value, title, rowKey );
    }
  }

  /**
   * Renders the accumulated dataset as a width by height image in file. title, xTitle and yTitle
   * label the chart and its axes, and pie charts use only title. Tooltips and URLs are always off,
   * and an unknown type falls back to a horizontal bar chart. Throws IOException when writing
   * fails.
   */
  public void draw( String title, String xTitle, String yTitle,
                    int width, int height,
                    byte type, boolean showLegend,
                    File file, byte fileFormat ) throws IOException {
    JFreeChart chart = null;

    if ( type == AREA ) {
      chart = ChartFactory.createAreaChart( title, xTitle, yTitle, dataset,
                                            PlotOrientation.VERTICAL, showLegend, false, false );
      // An alpha of 0.65 lets overlapping areas show through one another.
      Plot plot = chart.getPlot();
      plot.setForegroundAlpha( 0.65f );
    }

    else if ( type == STACKED_AREA ) {
      chart = ChartFactory.createStackedAreaChart( title, xTitle, yTitle,
                                                   dataset,
                                                   PlotOrientation.VERTICAL, showLegend, false,
                                                   false );
    }
    else if ( type == BAR_HORIZONTAL ) {
      chart = ChartFactory.createBarChart( title, xTitle, yTitle, dataset,
                                                     PlotOrientation.HORIZONTAL, showLegend, false, false );
    }
    else if ( type == BAR_HORIZONTAL_3D ) {
      chart = ChartFactory.createBarChart3D( title, xTitle, yTitle,
                                                       dataset,
                                                       PlotOrientation.HORIZONTAL, showLegend, false,
                                                       false );
    }
    else if ( type == BAR_VERTICAL ) {
      chart = ChartFactory.createBarChart( title, xTitle, yTitle, dataset,
                                                   PlotOrientation.VERTICAL, showLegend, false, false );
    }
    else if ( type == BAR_VERTICAL_3D ) {
      chart = ChartFactory.createBarChart3D( title, xTitle, yTitle,
                                                     dataset,
                                                     PlotOrientation.VERTICAL, showLegend, false, false );
    }
    else if ( type == LINE ) {
      chart = ChartFactory.createLineChart( title, xTitle, yTitle, dataset,
                                            PlotOrientation.VERTICAL, showLegend, false, false );
    }
    else if ( type == PIE_PER_ROW ) {
      // The pie charts use the same category dataset. Types 7 and 8 differ only in the table
      // order, by row or by column.
      chart = ChartFactory.createMultiplePieChart( title, dataset,
                                           TableOrder.BY_ROW,
                                           showLegend, false, false );
    }
    else if ( type == PIE_PER_COLUMN ) {
      chart = ChartFactory.createMultiplePieChart( title, dataset,
                                           TableOrder.BY_COLUMN,
                                           showLegend, false, false );
    }
    else if ( type == STACKED_BAR_HORIZONTAL ) {
      chart = ChartFactory.createStackedBarChart( title, xTitle, yTitle, dataset,
                                                            PlotOrientation.HORIZONTAL, showLegend, false,
                                                            false );
    }
    else if ( type == STACKED_BAR_VERTICAL ) {
      chart = ChartFactory.createStackedBarChart( title, xTitle, yTitle, dataset,
                                                          PlotOrientation.VERTICAL, showLegend, false,
                                                          false );
    }
    else if ( type == STACKED_BAR_VERTICAL_3D ) {
      chart = ChartFactory.createStackedBarChart3D( title, xTitle, yTitle, dataset,
                                                            PlotOrientation.VERTICAL, showLegend, false,
                                                            false );
    }
    else {
      chart = ChartFactory.createBarChart( title, xTitle, yTitle, dataset,
                                                     PlotOrientation.HORIZONTAL, showLegend, false, false );
    }

    new NiceColors();

    // Colors follow dataset row order, so the first addSeries call gets palette color 0, and
    // indexes past the palette size wrap around in NiceColors.
    if ( type == PIE_PER_ROW || type == PIE_PER_COLUMN ) {
      // The multiple pie plot draws each pie with this one template chart, so coloring its
      // sections colors every pie.
      PiePlot plot = (PiePlot) ( (MultiplePiePlot) chart.getPlot() ).getPieChart().getPlot();
      for ( int i = 0; i < dataset.getRowCount(); i++ ) {
        plot.setSectionPaint( i, NiceColors.getColor( i ) );
      }
    }
    else {
      CategoryPlot plot = chart.getCategoryPlot();
      for ( int i = 0; i < dataset.getRowCount(); i++ ) {
        plot.getRenderer().setSeriesPaint( i, NiceColors.getColor( i ) );
      }
    }

    // Format 1 writes a PNG. Every other value writes a JPEG at full quality.
    if ( fileFormat == PNG ) {
      ChartUtilities.saveChartAsPNG( file, chart, width, height );
    }
    else {
      ChartUtilities.saveChartAsJPEG( file, 1.0f, chart, width, height );
    }
  }
}
