/*
 * Describes what a figure is computed for: a document, a range, an optional interval, an optional
 * start and end date, and a flat flag. It also lazily builds the BasicParamId used as its identity
 * key. The helper factories derive new params for a total, the previous period or another
 * document.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureParamId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BasicParam implements FigureParam {
	
	private Document document;
	private FigureRange range;
	private Date date1;
	private Date date2;
	private FigureParamId id;
	private TimeInterval interval;
	private boolean isFlat;
		
	
	public BasicParam( Document document, FigureRange range, TimeInterval interval, Date date1, Date date2,
			boolean isFlat ) {
		this.document = document;
		this.range = range;
		this.interval = interval;
		this.date1 = date1;
		this.date2 = date2;
		this.isFlat = isFlat;
	}
	
	public BasicParam( Document document, FigureRange range, TimeInterval interval, TimePeriod timePeriod,
			boolean isFlat ) {
		// A null time period leaves both dates null. Otherwise the period's start and end
		// calendars are turned into Dates.
		this(document, range, interval, getStart(timePeriod), getEnd(timePeriod), isFlat);
	}
	
	private static Date getEnd(TimePeriod timePeriod) {
		return timePeriod==null?null:timePeriod.getEnd().getTime();
	}
	
	private static Date getStart(TimePeriod timePeriod) {
		return timePeriod==null?null:timePeriod.getStart().getTime();
	}
	
	public static FigureParam total( Document document, boolean isFlat ) {
		// A total carries no interval and no dates, since the null period maps both dates to null.
		return new BasicParam(document, FigureRange.TOTAL, null, null, isFlat);
	}

	public Document getDocument() {
		return document;
	}

	public FigureRange getRange() {
		return range;
	}

	public Date getDate1() {
		return date1;
	}

	public Date getDate2() {
		return date2;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so toString synchronizes on this shared instance while
	 * using it.
	 */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * The text is the document type and id, then a part chosen by range. TOTAL prints its name,
	 * ACCUMULATED prints its name and the end date if set, and any other range prints whichever of
	 * the start and end dates are present. The flat flag is not shown here.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append( document.getType()+" "+ document.getId() );
		result.append( ' ');
		synchronized( DATE_FORMAT ) {
			if( range==FigureRange.TOTAL ) {
				result.append( range.getName() );
			}
			else if( range==FigureRange.ACCUMULATED ) {
				result.append( range.getName() );
				if( date2!=null ) {
					result.append( " "+DATE_FORMAT.format(date2) );
				}
			}
			else {
				 if( date1!=null ) {
					result.append( DATE_FORMAT.format(date1) );
				}
				if( date2!=null ) {
					result.append( " "+DATE_FORMAT.format(date2) );
				}
			}
		}
		return result.toString();
	}
	
	public FigureParamId getId() {
		// The id is built once and kept. Only setFlat can change a field that feeds it, and
		// setFlat resets the id so it is rebuilt.
		if( id==null ) {
			id = new BasicParamId( document.getId(), range, interval, date1, date2, isFlat );
		}
		return id;
	}

	public TimeInterval getInterval() {
		return interval;
	}

	public boolean isTotal() {
		return range==FigureRange.TOTAL;
	}

	public boolean isAccumulated() {
		return range==FigureRange.ACCUMULATED;
	}

	public static FigureParam previousPeriod(FigureParam figureParam) {
		// The previous period is found from the start date and the interval. Range, document and
		// flat flag are copied unchanged.
		TimePeriod period = DateUtils.findPreviousInterval( figureParam.getDate1(), figureParam.getInterval() );
		return new BasicParam(figureParam.getDocument(), figureParam.getRange(), figureParam.getInterval(), period, figureParam.isFlat());
	}
	
	/**
	 * Create a param based on this document-type specific param and the
	 * given document.
	 */
	public FigureParam forDocument(Document document) {
		// The new param starts with no cached id, so its own id is built from the new document's
		// id.
		return new BasicParam( document, range, interval, date1, date2, isFlat );
	}

	public boolean isFlat() {
		return isFlat;
	}

	public void setFlat(boolean isFlat) {
		if( this.isFlat!=isFlat ) {
			this.isFlat = isFlat;
			id = null;
		}
	}

}
