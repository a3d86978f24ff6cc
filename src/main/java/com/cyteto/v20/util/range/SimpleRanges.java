/*
 * Keeps non-overlapping ranges in a list sorted by Range order. add checks every held range for
 * overlap, then inserts at the binary-search position. free rebuilds the whole list, splitting
 * each overlapped held range into the part below the cut and the part above it.
 */
package com.cyteto.v20.util.range;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * {@link Ranges} backed by a sorted list.
 *
 * @param <T>
 */
public class SimpleRanges<T extends Comparable> implements Ranges<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private List<Range<T>> ranges = new ArrayList<Range<T>>();


	/**
	 * @throws IllegalArgumentException if the range overlaps one already held
	 */
	public void add( Range<T> range ) {
		for( Range<T> held : ranges ) {
			if( held.overlap( range ) )
				throw new IllegalArgumentException( "Range " + range + " overlaps " + held );
		}
		// An empty range overlaps nothing, so it can match an equal held range here. Otherwise the
		// search misses, and -index - 1 turns, for example, -3 into insertion point 2.
		int index = Collections.binarySearch( ranges, range );
		ranges.add( index < 0 ? -index - 1 : index, range );
	}


	public void addAll( Ranges<T> other ) {
		for( Range<T> range : other ) {
			add( range );
		}
	}


	public void free( Range<T> range ) {
		List<Range<T>> result = new ArrayList<Range<T>>();
		for( Range<T> held : ranges ) {
			if( !held.overlap( range ) ) {
				result.add( held );
				continue;
			}
			RangeEnd<T> low = range.getLow();
			RangeEnd<T> high = range.getHigh();
			// Each piece ends just beside the cut, with inclusiveness flipped. For example, held
			// [0, 10] cut by [3, 5) gives [0, 3) below and [5, 10] above.
			Range<T> below = new SimpleRange<T>( held.getLow(),
					new SimpleRangeEnd<T>( low.getValue(), false, !low.isInclusive() ) );
			Range<T> above = new SimpleRange<T>( new SimpleRangeEnd<T>( high.getValue(), true, !high.isInclusive() ),
					held.getHigh() );
			// An unbounded side of the cut leaves nothing on that side. Empty pieces are dropped:
			// held [3, 10] cut by [3, 5] gives the empty [3, 3) below. The pieces lie inside the
			// held range, in order, so the list stays sorted.
			if( low.getValue() != null && !SimpleRange.isEmpty( below ) )
				result.add( below );
			if( high.getValue() != null && !SimpleRange.isEmpty( above ) )
				result.add( above );
		}
		ranges = result;
	}


	public Range<T> get( int index ) {
		return ranges.get( index );
	}


	public int size() {
		return ranges.size();
	}


	public Iterator<Range<T>> iterator() {
		return ranges.iterator();
	}


	@Override
	public String toString() {
		return ranges.toString();
	}

}
