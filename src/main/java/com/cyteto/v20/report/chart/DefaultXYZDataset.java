package com.cyteto.v20.report.chart;

import com.cyteto.v20.document.format.ValueBasedFormat;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.data.xy.AbstractXYZDataset;

/**
 * Dataset for XY charts with a third Z value per item, plus per-item annotations and colors;
 * series are keyed by a dense index assigned per (series index, discriminator) pair.
 */
public class DefaultXYZDataset extends AbstractXYZDataset implements XYZColorDataset {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Shared and static, but DecimalFormat is not thread-safe, so concurrent getAnnotation calls
	 * can interfere.
	 */
	private static final NumberFormat zValueAnnotationFormat = new DecimalFormat( "0.00" );
	
	
	@SuppressWarnings( "unused" )
	private class ValueAndFormat {
		
		Number value;
		ValueBasedFormat format;
		
		
		ValueAndFormat( Number value, ValueBasedFormat format ) {
			this.value = value;
			this.format = format;
		}
		
		
		@Override
		public String toString() {
			return "" + value;
		}
		
	}
	
	public static final int INDEX = 0;
	public static final int DATA = 1;
	public static final int ZDATA = 2;
	
	private Map<String,Integer> indexes;
	private Map<Integer,List<ValueAndFormat>> indexSeries;
	private Map<Integer,List<ValueAndFormat>> dataSeries;
	private Map<Integer,List<ValueAndFormat>> zDataSeries;
	private Map<Integer,List<String>> annotationSeries;
	private Map<Integer,List<Color>> itemColorSeries;
	private Map<Integer,String> seriesNames;
	private boolean normalizeZ;
	private double maxZToMaxYRatio;
	private double maxY;
	private double maxZ;
	private Map<Integer,Color> seriesColors;
	
	
	public DefaultXYZDataset( boolean normalizeZ, double maxZToMaxYRatio ) {
		indexes = new TreeMap<String,Integer>( );
		indexSeries = new TreeMap<Integer,List<ValueAndFormat>>( );
		dataSeries = new TreeMap<Integer,List<ValueAndFormat>>( );
		zDataSeries = new TreeMap<Integer,List<ValueAndFormat>>( );
		annotationSeries = new TreeMap<Integer,List<String>>( );
		itemColorSeries = new TreeMap<Integer,List<Color>>( );
		seriesNames = new HashMap<Integer, String>( );
		maxY = 0.0;
		maxZ = 0.0;
		this.normalizeZ = normalizeZ;
		this.maxZToMaxYRatio = maxZToMaxYRatio;
		seriesColors = new HashMap<Integer,Color>( );
	}

	
	/**
	 * Items are appended in call order, so X, Y and Z values for one item must be set in the same
	 * position of each list. An unknown type leaves map null and fails at map.get.
	 */
	public void setValue( int type, String discriminator, int seriesIndex, String seriesName, Number value, ValueBasedFormat format ) {
		Map<Integer,List<ValueAndFormat>> map = null;
		if( type == INDEX ) {
			map = indexSeries;
		} else 
		if( type == DATA ) {
			map = dataSeries;
			// maxY tracks the largest absolute Y seen so far, so Z scaling in getZ depends on
			// all values added before reading.
			maxY = Math.max( maxY, Math.abs( value.floatValue( ) ) );
		} else 
		if( type == ZDATA ) {
			map = zDataSeries;
			maxZ = Math.max( maxZ, Math.abs( value.floatValue( ) ) );
		}

		int index = getIndex( seriesIndex, discriminator );
		List<ValueAndFormat> series = map.get( index );
		if( series == null ) {
			series = new ArrayList<ValueAndFormat>( );
			map.put( index, series );
		}
		// The last name given for a series wins.
		seriesNames.put( index, seriesName );
		series.add( new ValueAndFormat( value, format ) );
		
	}
	
	
	public void setAnnotation( int seriesIndex, String discriminator, String text ) {
		int index = getIndex( seriesIndex, discriminator );
		List<String> annotationSeries = this.annotationSeries.get( index );
		if( annotationSeries == null ) {
			annotationSeries = new ArrayList<String>( );
			this.annotationSeries.put( index, annotationSeries );
		}
		annotationSeries.add( text );
	}


	public void setItemColor( int seriesIndex, String discriminator, Color color ) {
		int index = getIndex( seriesIndex, discriminator );
		List<Color> itemColorSeries = this.itemColorSeries.get( index );
		if( itemColorSeries == null ) {
			itemColorSeries = new ArrayList<Color>( );
			this.itemColorSeries.put( index, itemColorSeries );
		}
		itemColorSeries.add( color );
	}

	
	public void setSeriesColor( int seriesIndex, String discriminator, Color color ) {
		int index = getIndex( seriesIndex, discriminator );
		seriesColors.put( index, color );
	}

	
	
	/**
	 * Returns the number of series in the dataset.
	 * 
	 * @return The series count.
	 */
	public int getSeriesCount( ) {
		if( indexSeries == null ) {
			return 0;
		} else {
			return indexSeries.size( );
		}
	}


	/**
	 * Returns the name of a series.
	 * 
	 * @param series
	 *            the series index (zero-based).
	 * 
	 * @return The name of the series.
	 */
	public String getSeriesName( int series ) {
		return seriesNames.get( series );
	}


	/**
	 * Returns the number of items in the specified series.
	 * 
	 * @param seriesIndex
	 *            the series index (zero-based).
	 * 
	 * @return The number of items in the series.
	 */
	public int getItemCount( int seriesIndex ) {
		List<ValueAndFormat> series = indexSeries.get( seriesIndex );
		if( series == null ) {
			return 0;
		}
		return series.size( );
	}


	/**
	 * Returns the x-value for an item in a series.
	 * 
	 * @param seriesIndex
	 *            the series index (zero-based).
	 * @param item
	 *            the item index (zero-based).
	 * 
	 * @return The x-value.
	 */
	public Number getX( int seriesIndex, int item ) {
		List<ValueAndFormat> series = indexSeries.get( seriesIndex );
		if( series == null ) {
			return null;
		} else {
			return series.get( item ).value;
		}
	}


	/**
	 * Returns the y-value for an item in a series.
	 * 
	 * @param seriesIndex
	 *            the series index (zero-based).
	 * @param item
	 *            the item index (zero-based).
	 * 
	 * @return The y-value.
	 */
	public Number getY( int seriesIndex, int item ) {
		List<ValueAndFormat> series = dataSeries.get( seriesIndex );
		if( series == null ) {
			return null;
		} else {
			return series.get( item ).value;
		}
	}

	/**
	 * When normalizing, Z is scaled so the largest Z maps to maxY times maxZToMaxYRatio. Example:
	 * maxY 50, maxZ 10, ratio 0.2 gives factor 1.0, so Z 10 becomes 10. A null Z stays null.
	 */
	public Number getZ( int seriesIndex, int item ) {
		Number result = getZValueInternal( seriesIndex, item );
		if( result != null && normalizeZ && maxY != 0.0 ) {
			// A zero maxZ keeps the factor at 1 to avoid dividing by zero.
			double yzRatio = ( maxZ == 0.0 ? 1.0 : maxY / maxZ );
			result = new Double( result.doubleValue( ) * yzRatio * maxZToMaxYRatio );
		}
		return result;
	}

	public Number getZValueInternal( int seriesIndex, int item ) {
		List<ValueAndFormat> series = zDataSeries.get( seriesIndex );
		if( series == null ) {
			return null;
		} else {
			return series.get( item ).value;
		}
	}

	/**
	 * With normalization on, the raw unscaled Z is appended in two decimals, for example "Sales
	 * (12.50)", so users see the real value behind the scaled bubble.
	 */
	public String getAnnotation( int seriesIndex, int item ) {
		List<String> series = annotationSeries.get( seriesIndex );
		if( series != null ) {
			String annotation = series.get( item );
			if( normalizeZ ) {
				Number zValue = getZValueInternal( seriesIndex, item );
				if( zValue != null ) {
					if( annotation == null ) {
						annotation = "";
					}
					annotation = annotation + " (" + zValueAnnotationFormat.format( zValue ) + ")"; 
				}
			}
			return annotation;
		} else {
			return null;
		}
	}
	
	/**
	 * Keys are "seriesIndex:discriminator" or just the series index; a new key gets the next
	 * number (current map size), so indices run 0, 1, 2 in first-use order and getters must be
	 * called with that index, not the caller's seriesIndex.
	 */
	private int getIndex( int seriesIndex, String discriminator ){ 
		String hash = null;
		if( discriminator != null ) {
			hash = seriesIndex + ":" + discriminator; 
		} else {
			hash = "" + seriesIndex;
		}
		Integer result = indexes.get( hash );
		if( result == null ) {
			result = indexes.size( );
			indexes.put( hash, result );
		}
		return result;
	}

	public Color getItemColor( int seriesIndex, int item ) {
		List<Color> series = itemColorSeries.get( seriesIndex );
		if( series != null ) {
			return series.get( item );
		} else {
			return null;
		}
	}
	
	public Color getSeriesColor( int seriesIndex ) {
		return seriesColors.get( seriesIndex );
	}

}
