/*
 * Immutable key for a figure parameter. It compares and hashes document id, range and flat flag,
 * and for non-total ranges also the two dates. The interval is stored but takes part in neither
 * equals nor hashCode. toString renders the same fields for display.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.figures.FigureParamId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BasicParamId implements FigureParamId {
	
	private DocumentId documentId;
	public FigureRange range;
	private Date date1;
	private Date date2;
	private int hashCode;
	private TimeInterval interval;
	private boolean isFlat;
	
	public BasicParamId( DocumentId documentId, FigureRange range, TimeInterval interval, Date date1, Date date2,
			boolean isFlat ) {
		super();
		this.documentId = documentId;
		this.range = range;
		this.interval = interval;
		this.date1 = date1;
		this.date2 = date2;
		this.isFlat = isFlat;
		// The hash is fixed at construction. For TOTAL it leaves out the dates, matching equals,
		// which ignores dates for TOTAL, so equal total ids always hash alike.
		if( range==FigureRange.TOTAL ) {
			hashCode = new SimpleCompoundKey(documentId, range, new Boolean(isFlat)).hashCode();
		}
		else {
			hashCode = new SimpleCompoundKey(documentId, range, new Boolean(isFlat), date1, date2).hashCode();
		} 
	}
	
	public static FigureParamId total(Document document, boolean isFlat) {
		return new BasicParamId(document.getId(), FigureRange.TOTAL, null, null, null, isFlat);
	}

	public DocumentId getDocumentId() {
		return documentId;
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

	public int hashCode() {
		return hashCode;
	}
	
	public boolean equals(Object obj) {
		// Any FigureParamId implementation can compare equal, since the other side is read only
		// through its getters.
		if( !( obj instanceof FigureParamId ) ) return false;
		FigureParamId other = (FigureParamId)obj;
		// Two TOTAL ids match on flag and document id alone. Their dates and interval may differ.
		if( range==FigureRange.TOTAL ) {
			return isFlat==other.isFlat()
				&& other.getDocumentId().equals(documentId)
				&& other.getRange()==FigureRange.TOTAL;
		}
		else {
			return isFlat==other.isFlat()
				&& other.getDocumentId().equals(documentId)
				&& range==other.getRange()
				&& DateUtils.equal(other.getDate1(), date1)
				&& DateUtils.equal(other.getDate2(), date2);
		}
	}

	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append( documentId.toString() );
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
		// The flat flag appears only as a trailing marker. For example, a flat total prints as the
		// document id, the range name and " (flat)".
		if( isFlat ) {
			result.append( " (flat)" );
		}
		return result.toString();
	}

	public TimeInterval getInterval() {
		return interval;
	}

	public boolean isFlat() {
		return isFlat;
	}

}
