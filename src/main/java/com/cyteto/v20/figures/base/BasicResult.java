/*
 * A figure value with a timestamp, a validity type and an outdated flag. add merges another result
 * into this one: it sums the values and keeps the older timestamp. getAge reports hours since the
 * timestamp.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.ExpressionOperator;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BasicResult implements Result {
	
	private ResultId id;
	private ResultType type;
	private DatedValue value;
	
	public BasicResult( ResultId id, DatedValue value ) {
		// A result built without a type counts as Valid.
		this( id, value, ResultType.Valid );
	}
	
	public BasicResult( ResultId id, DatedValue value, ResultType type ) {
		this.id = id;
		this.value = value;
		this.type = type;
	}

	public DatedValue getValue() {
		return value;
	}

	public ResultId getId() {
		return id;
	}
	
	public ResultType getType() {
		return type;
	}
	
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
	
	public String toString() {
		String date;
		synchronized( DATE_FORMAT ) {
			date = DATE_FORMAT.format( value.getTimestamp() );
		}
		return value.getValue() + " ("+date + ")";
	}

	public void add(Result result) {
		// Any non-Valid type on the added result overwrites this one, so one invalid part marks
		// the whole sum invalid. Adding a Valid result never resets an earlier non-Valid type.
		if( result.getType()!=ResultType.Valid ) {
			type = result.getType();
		}
		if( result.getValue()!=null ) {
			// The sum is applied in place to this result's own Value object. The timestamp then
			// becomes the earlier of the two, so the merged result looks as old as its oldest
			// input. A null value on the other result leaves the value and timestamp unchanged.
			this.value.getValue().apply(ExpressionOperator.ADD, result.getValue().getValue());
			Date timeStamp = DateUtils.getMin( this.value.getTimestamp(), result.getValue().getTimestamp() );
			this.value = new SimpleDatedValue(this.value.getValue(), timeStamp );
		}
	}
	
	public double getAge( long now ) {
		// now is in epoch milliseconds. For example, a timestamp 7,200,000 ms before now gives an
		// age of 2 hours, assuming getHours converts milliseconds to hours.
		return DateUtils.getHours( now - value.getTimestamp().getTime() );
	}
	
	private boolean outdated = false;
	
	public boolean getOutdated() {
		return outdated;
	}
	
	public void setOutdated( boolean outdated ) {
		this.outdated = outdated;
	}

}
