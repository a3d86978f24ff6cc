/*
 * Represents a point in a work schedule as a calendar day plus a fraction of that day's working
 * time, clamped to 0.0..1.0. Comparison treats 1.0 on one day as 0.0 on the next. diff and add
 * work in day units, where the whole part moves days and the fraction moves time, and
 * createRealTime maps the fraction onto clock times.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.MathUtils;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class PersonDayTime 
	implements Comparable<PersonDayTime>, Serializable {


	private static final long serialVersionUID = 1L;
	
	
	private Date day;
	private double personTime;
	
	
	public PersonDayTime( Date day, double personTime ) {
		setDay( day );
		// Out-of-range fractions are clamped, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
		this.personTime = Math.max( 0.0, Math.min( 1.0, personTime ) );
	}

	
	public PersonDayTime( DateTime day, double personTime ) {
		setDay( day );
		this.personTime = Math.max( 0.0, Math.min( 1.0, personTime ) );
	}

	
	public PersonDayTime( int year, int month, int day, double personTime ) {
		this( new DateTime( year, month, day, 0, 0, 0, 0 ).getTime(), personTime );
	}
	

	public PersonDayTime( PersonDayTime time ) {
		this( time.day, time.personTime );
	}

	
	public PersonDayTime( Date date, PersonTime time ) {
		this( date, time.getTime() );
	}
	
	
	@Override
	public int compareTo( PersonDayTime other ) {

		// An end-of-day value is first moved to 0.0 on the next day, so D at 1.0 and D+1 at 0.0
		// compare as equal; the recursive call handles this side and the else branch handles the
		// other side.
		if ( personTime == 1 ) {
			return normalize().compareTo( other );
		} else if ( other.personTime == 1 ) {
			other = other.normalize();
		}
		
		int result = day.compareTo( other.getDay() );
		
		if ( result == 0 ) {
			
			// Fractions that MathUtils.equal treats as zero at 1.0E-6 leave result at 0; otherwise
			// only the sign of the difference counts.
			double diff = personTime - other.getPersonTime();
			if ( !MathUtils.equal( diff, 0, 1.0E-6 ) ) {

				if ( diff < 0 ) {
					result = -1;
				} else {
					result = 1;
				}
				
			}
			
		}
		
		return result;
		
	}
	
	
	public PersonDayTime normalize() {
		if ( personTime == 1 ) {
			DateTime date = new DateTime( day );
			date.add( 5, 1 );
			return new PersonDayTime( date.getTime(), 0.0 );
		} else {
			return new PersonDayTime( this );
		}
	}

	
	public int compareDay( PersonDayTime other ) {
		return this.day.compareTo( other.getDay() );
	}
	
	
	public static PersonDayTime getMin( PersonDayTime day1, PersonDayTime day2 ) {
		
		if ( day1 == null ) {
			return day2;
		}
		
		if ( day2 == null ) {
			return day1;
		}

		// compareTo can return 0 for different days (D at 1.0 against D+1 at 0.0); the tie-break
		// then picks the earlier day here, while getMax picks the later one.
		if ( day1.compareTo( day2 ) < 0 ) {
			return day1;
		} else if ( day1.compareTo( day2 ) > 0 ) {
			return day2;
		} else {
			
			// All times are equal, but we return the one
			// on the earlier day
			if ( day1.compareDay( day2 ) < 0 ) {
				return day1;
			} else {
				return day2;
			}
		}
		
	}
	

	public static PersonDayTime getMax( PersonDayTime day1, PersonDayTime day2 ) {
		
		if ( day1 == null ) {
			return day2;
		}
		
		if ( day2 == null ) {
			return day1;
		}

		if ( day1.compareTo( day2 ) > 0 ) {
			return day1;
		} else if ( day1.compareTo( day2 ) < 0 ) {
			return day2;
		} else {
			
			// All times are equal, but we return the one
			// on the later day
			if ( day1.compareDay( day2 ) > 0 ) {
				return day1;
			} else {
				return day2;
			}
		}
		
	}
	
	
	public Date getDay() {
		return day;
	}
	
	
	public double getPersonTime() {
		return personTime;
	}
	
	
	public PersonTime getTime() {
		return new PersonTime( personTime );
	}
	
	
	@Override
	public String toString() {
		return new DateTime( day ).getDateString() + " + " + 
		 	   Value.round( personTime, 2 );
	}
	

	public boolean after( PersonDayTime time ) {
		return compareTo( time ) > 0;
	}
	
	
	public boolean before( PersonDayTime time ) {
		return compareTo( time ) < 0;
	}
	
	
	public Date createRealTime( Time workDayBegin, Time workDayEnd ) {
		
		long millis = 
			workDayEnd.getMilliSinceMidnight() - 
			workDayBegin.getMilliSinceMidnight();

		// Scales the fraction onto the working span: with begin 8:00 and end 16:00 the span is 8
		// hours, so 0.5 maps to 8:00 + 4:00 = 12:00 on this day.
		return new Time( workDayBegin.getMilliSinceMidnight() + 
						 (long)( personTime * millis ) )
					.createDate( day );
	 			
	}

	
	@Override
	public boolean equals( Object o ) {
		if ( !( o instanceof PersonDayTime ) ) return false;
		return compareTo( (PersonDayTime)o ) == 0;
	}

	
	@Override
	public int hashCode() {
		
		return new HashCodeBuilder( 17, 37 )
			.append( day.getTime() )
			.append( personTime )
			.toHashCode();
		
	}
	

	private void setDay( Date day ) {
		setDay( day == null ? null : new DateTime( day ) );
	}
	
	
	private void setDay( DateTime day ) {
		
		if ( day == null ) {
			this.day = null;
		} else {
			day = new DateTime( day );
			day.setMidnight( false );
			this.day = day.getTime();
		}
		
	}
	

	public double diff( PersonDayTime date ) {
		
		double result;
		boolean negative = false;

		DateTime counterDate = new DateTime( day );
		counterDate.setMidnight( false );
		double counterTime = personTime;
		
		DateTime targetDate = new DateTime( date.getDay() );
		targetDate.setMidnight( false );
		double targetTime = date.personTime;
		
		// Counting always runs from the earlier value to the later one, and the result is negated
		// at the end if the two were swapped.
		if ( date.before( this ) ) {
			negative = true;
			DateTime temp = counterDate;
			counterDate = targetDate;
			targetDate = temp;
			double tempTime = counterTime;
			counterTime = targetTime;
			targetTime = tempTime;
		}
		
		result = 0.0;
		
		// Counts day steps from the earlier day up to the later one; a step counts only if it
		// lands on or before the target.
		while ( counterDate.compare( targetDate ) < 0 ) {
			counterDate.add( 5, 1 );
			if ( counterDate.compare( targetDate ) <= 0 ) {
				result = result + 1;
			}
		}
		
		// Example: from D at 0.25 to D+2 at 0.75 is 2 days plus 0.5, giving 2.5, and the reverse
		// call gives -2.5.
		double diff = targetTime - counterTime;
		result = result + diff;
		
		if ( negative ) {
			return -result;
		} else {
			return result;
		}
	}
	
	
	public PersonDayTime add( double diff ) {
		
		DateTime resultDay = new DateTime( day );
		resultDay.setMidnight( false );

		// The cast truncates toward zero, so -1.5 moves back one day and leaves -0.5 for the time
		// part.
		int days = (int)diff;
		resultDay.add( 5, days );
		
		double timeDiff = diff - days;
		
		double time = personTime + timeDiff;
		
		// Carries into the neighbouring day when the time leaves 0..1: D at 0.75 plus 1.5 gives
		// D+1 at 1.25, which becomes D+2 at 0.25, and D at 0.25 plus -1.5 becomes D-2 at 0.75.
		// Exactly 1.0 stays on the same day.
		if ( time > 1.0 ) {
			resultDay.add( 5, 1 );
			time = time - 1.0;
		} else if ( time < 0.0 ) {
			resultDay.add( 5, -1 );
			time = time + 1.0;
		}
		
		return new PersonDayTime( resultDay, time );
		
	}
	
	
}
