package com.cyteto.v20.util.jfree;

import com.cyteto.v20.util.SimpleCompoundKey;

import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.labels.XYZToolTipGenerator;
import org.jfree.chart.renderer.xy.XYBubbleRenderer;
import org.jfree.chart.urls.XYZURLGenerator;

/**
 * Bubble renderer that lets single items get their own paint; items without one use the normal
 * series paint.
 */
public class MultiColoredBubbleRenderer extends XYBubbleRenderer
    implements MultiColoredItemRenderer {

    private Map itemPaints = new HashMap();

    /**
     * Default constructor.
     */
    public MultiColoredBubbleRenderer() {
        this( SCALE_ON_BOTH_AXES, null, null );
    }

    /**
     * Creates a new renderer.
     *
     * @param scaleType  the scale type (horizontal, vertical or both).
     * @param toolTipGenerator  the tool tip generator.
     * @param urlGenerator  the URL generator.
     */
    public MultiColoredBubbleRenderer( int scaleType,
                                       XYZToolTipGenerator toolTipGenerator,
                                       XYZURLGenerator urlGenerator ) {
        super( scaleType );
        setToolTipGenerator( toolTipGenerator );
        setURLGenerator( urlGenerator );
    }

    /**
     * The plot draws each dataset with its own renderer, so the items drawn here are those of
     * dataset 0.
     */
    @Override
    public Paint getItemPaint( int row, int column ) {
        return getItemPaint( 0, row, column );
    }

    /**
     * A per-item paint wins over the inherited paint; a null result falls back to the renderer's
     * default.
     */
    public Paint getItemPaint( int dataset, int row, int column ) {
        Object key = createItemKey( dataset, row, column );
        Paint result = (Paint) this.itemPaints.get( key );
        if ( result == null ) {
            result = super.getItemPaint( row, column );
        }
        return result;
    }

    @Override
    public void setItemPaint( int dataset, int row, int column, Paint paint ) {
        Object key = createItemKey( dataset, row, column );
        // Setting null stores a null entry, which getItemPaint treats as no per-item paint.
        this.itemPaints.put( key, paint );
    }

    /**
     * The key combines dataset, row and column, so the same row and column in another dataset are
     * kept apart.
     */
    private Object createItemKey( int dataset, int row, int column ) {
        return new SimpleCompoundKey( new Integer( dataset ), new Integer( row ), new Integer( column ) );
    }

}
