/*
 * Checks SimpleRange's open, inclusive and unbounded ends and how SimpleRanges keeps a set of
 * non-overlapping ranges, built through the range helper with null for an unbounded end.
 */
package com.cyteto.v20.util.range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimpleRangesTest {


    private static Range<Double> range( Double low, boolean lowInclusive, Double high, boolean highInclusive ) {
        return new SimpleRange<Double>( low, lowInclusive, high, highInclusive );
    }


    @Test
    public void endsDecideInsideAndOverlap() {
        // below runs up to 20 exclusive and above from 20 inclusive, so 20 lies only in above and
        // the two touch without overlapping; a null low end admits -1e300.
        Range<Double> below = range( null, true, 20.0, false );
        Range<Double> above = range( 20.0, true, null, true );
        assertFalse( below.isInside( 20.0 ) );
        assertTrue( below.isInside( -1e300 ) );
        assertTrue( above.isInside( 20.0 ) );
        assertFalse( below.overlap( above ) );
        assertTrue( above.overlap( range( 10.0, true, 20.0, true ) ) );
        assertEquals( 0, range( 5.0, true, 5.0, true ).getLow().compareTo( range( 5.0, true, 5.0, true ).getHigh() ) );
        assertTrue( below.compareTo( above ) < 0 );
    }


    @Test
    public void freeCutsTheSpanOutOfHeldRanges() {
        Ranges<Double> ranges = new SimpleRanges<Double>();
        ranges.add( range( 0.0, true, 100.0, true ) );
        Range<Double> middle = range( 20.0, false, 50.0, true );
        // Freeing (20, 50] from [0, 100] leaves [0, 20] and (50, 100]; adding it back gives three
        // ranges in ascending order.
        ranges.free( middle );
        ranges.add( middle );
        assertEquals( 3, ranges.size() );
        assertEquals( range( 0.0, true, 20.0, true ), ranges.get( 0 ) );
        assertEquals( middle, ranges.get( 1 ) );
        assertEquals( range( 50.0, false, 100.0, true ), ranges.get( 2 ) );
        // A span covering every held range removes them all.
        ranges.free( range( -1.0, true, 200.0, true ) );
        assertEquals( 0, ranges.size() );
    }


    @Test( expected = IllegalArgumentException.class )
    public void addRejectsOverlap() {
        Ranges<Double> ranges = new SimpleRanges<Double>();
        ranges.add( range( 0.0, true, 10.0, true ) );
        // [0, 10] and [10, 20] share the point 10, which counts as overlap, so add throws.
        ranges.add( range( 10.0, true, 20.0, true ) );
    }

}
