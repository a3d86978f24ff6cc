/*
 * Adds text, horizontal lines and vertical lines to category plots. Horizontal lines are range
 * markers, while vertical lines use CategoryLineAnnotation, which places the line by category key.
 */
package com.cyteto.v20.util.jfree;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

import org.jfree.chart.annotations.CategoryAnnotation;
import org.jfree.chart.annotations.CategoryTextAnnotation;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;

public class JFreeChartUtils {


    public static void addTextToCategoryChart(
            CategoryPlot plot, String text, String category, double value ) {
        // The text is anchored at the category on the domain axis and at value on the range axis.
        CategoryAnnotation catText = new CategoryTextAnnotation(
                text, category, value );
        plot.addAnnotation( catText );
    }

    public static void addHorizontalLineToCategoryChart(
            CategoryPlot plot, double value, Color color, float width ) {
        Stroke stroke = new BasicStroke( width );
        // The same paint and stroke serve as the marker line and its outline, and an alpha of 1f
        // makes it fully opaque.
        Marker marker = new ValueMarker( value, color, stroke, color, stroke, 1f );
        plot.addRangeMarker( marker );
    }

    public static void addVerticalLineToCategoryChart(
            CategoryPlot plot, String category, Color color, float width ) {
        CategoryAnnotation line = new CategoryLineAnnotation( category, color, width );
        plot.addAnnotation( line );
    }

}
