/*
 * Declares per-item paint, keyed by dataset, row and column, for XY renderers.
 */
package com.cyteto.v20.util.jfree;

import java.awt.Paint;

import org.jfree.chart.renderer.xy.XYItemRenderer;

public interface MultiColoredItemRenderer extends XYItemRenderer {

    void setItemPaint( int dataset, int row, int column, Paint paint );
}
