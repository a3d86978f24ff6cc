/*
 * Draws a vertical line through the middle of one named category on a category plot, spanning the
 * whole visible range axis. JFreeChartUtils creates it and adds it to the plot, and the plot calls
 * draw with the current axes and data area each time it paints.
 */
package com.cyteto.v20.util.jfree;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.annotations.CategoryAnnotation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.category.CategoryDataset;

public class CategoryLineAnnotation implements CategoryAnnotation {

    private String category;
    private Color color;
    private float width;

    public CategoryLineAnnotation( String category, Color color, float width ) {
        this.category = category;
        this.color = color;
        this.width = width;
    }

    public void draw( Graphics2D g2,
                      CategoryPlot plot,
                      Rectangle2D dataArea,
                      CategoryAxis domainAxis,
                      ValueAxis rangeAxis ) {
        CategoryDataset dataset = plot.getDataset();
        // The column index comes from the plot's primary dataset, so the category must be a column
        // key of that dataset.
        int catIndex = dataset.getColumnIndex( category );
        int catCount = dataset.getColumnCount();
        int baseX = (int) domainAxis.getCategoryMiddle( catIndex, catCount, dataArea, plot.getDomainAxisEdge() );
        double min = rangeAxis.getMinimumAxisValue();
        double max = rangeAxis.getMaximumAxisValue();

        // The axis bounds are translated, not data values, so the line runs the full height of the
        // data area; the int casts truncate to whole pixels.
        int yMin = (int) rangeAxis.translateValueToJava2D( min, dataArea, plot.getRangeAxisEdge() );
        int yMax = (int) rangeAxis.translateValueToJava2D( max, dataArea, plot.getRangeAxisEdge() );

        g2.setPaint( color );
        g2.setStroke( new BasicStroke( width ) );
        g2.drawLine( baseX, yMin, baseX, yMax );
    }
}
