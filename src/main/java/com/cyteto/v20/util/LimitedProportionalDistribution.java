package com.cyteto.v20.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Proportional distribution in which each bucket has a maximum size, an optional minimum, and the
 * count of buckets that receive anything can be capped.
 */
public class LimitedProportionalDistribution extends ProportionalDistribution {

	
	private Map sizes;
	private Map mins;
	
	private int maxResultSize;
	
	
	public LimitedProportionalDistribution() {
		sizes = new HashMap();
		mins = new HashMap();
	}

	
	/**
	 * must not be used in LimitedProportionalDistribution
	 */
	@Override
	public void addBucket( Object id, double share ) {
		// Every bucket needs a maximum size here, so the two-argument form is refused.
		throw new RuntimeException( "Cannot use addBucket(Object,double) in class LimitedProportionalDistribution" );
	}
	
	
	public void addBucket( Object id, double share, double maxSize ) {
		buckets.put( id, new Double( share ) );
		sizes.put( id, new Double( maxSize ) );
		// Zero minimum means this bucket is never excluded for underrunning.
		mins.put( id, new Double( 0 ) );
	}
	
	
	public void addBucket( Object id, double share, double maxSize, double minSize ) {
		buckets.put( id, new Double( share ) );
		sizes.put( id, new Double( maxSize ) );
		mins.put( id, new Double( minSize ) );
	}
	
	
	@Override
	public void distribute( double totalSum ) {
		
		result = new HashMap();
		overflow = totalSum;
		
		// Starts with every bucket counted as able to grow.
		int unsatisfiedBuckets = buckets.size();
		
		boolean maxMinsOk = false;
		
		Set maxMinExcluded = new HashSet();
		
		for ( Iterator i=buckets.keySet().iterator(); i.hasNext(); ) {
			Object id = i.next();
			result.put( id, new Double( 0 ) );
		}
		
		// repeat until no bucket underruns its minimum and the
		// maximum number of result buckets is respected
		while ( !maxMinsOk ) {
			
			// Each pass hands out the overflow in proportion to shares among buckets still below
			// their maximum. Example: shares 1 and 3, overflow 8, maximums 1 and 100 give chunks 2
			// and 6; the first is cut to 1 and 1 carries over to the next pass.
			while ( overflow > 0 && unsatisfiedBuckets > 0 ) {
			
				// distribute the overflow proportionally among the buckets
				// that can still grow; whatever exceeds a bucket's maximum
				// size becomes the overflow for the next round
				
				double oldOverflow = overflow;
				
				overflow = 0;
				
				double oldShareSum = 0;
				
				// Share sum is taken only over buckets with room left, so chunks of one pass add
				// up to the whole old overflow.
				for ( Iterator i=buckets.keySet().iterator(); i.hasNext(); ) {
					
					Object id = i.next();
					
					if ( maxMinExcluded.contains( id ) ) {
						continue;
					}
					
					double share = buckets.get( id ).doubleValue();
					double size = ( (Double)sizes.get( id ) ).doubleValue();
					
					Double resultSize = result.get( id );
					
					double oldSize = resultSize==null ? 0 : resultSize.doubleValue();
					
					double delta = size-oldSize;
					
					if ( delta > 0 ) {
						
						oldShareSum += share;
						
					}
					
				}
				
				unsatisfiedBuckets = 0;
				
				for ( Iterator i=buckets.keySet().iterator(); i.hasNext(); ) {
					
					Object id = i.next();
					
					if ( maxMinExcluded.contains( id ) ) {
						continue;
					}
					
					double share = buckets.get( id ).doubleValue();
					double size = ( (Double)sizes.get( id ) ).doubleValue();
					
					Double resultSize = result.get( id );
					
					double oldSize = resultSize==null ? 0 : resultSize.doubleValue();
					
					double delta = size-oldSize;
					
					if ( delta > 0 ) {
						
						// If no bucket has room, this loop is skipped, so the zero share sum never
						// divides here.
						double newChunk = ( share/oldShareSum )*oldOverflow;
						
						if ( newChunk > delta ) {
							
							// certain elements' sizes have reached their maximum size:
							
							overflow += newChunk-delta;
							
							newChunk = delta;
							
						}
						
						result.put( id, new Double( oldSize + newChunk ) );
						
						if ( oldSize + newChunk < size ) {
							// still buckets that can grow
							unsatisfiedBuckets++;
						}
						
					}
					
				}
			
			}
			
			double maxBucketUnderrun = 0;
			
			Object maxUnderrunBucket = null;
			
			maxMinsOk = true;
			
			// default distribution calculation has finished; find
			// min underruns in buckets and exclude the one with the
			// biggest underrun and redistribute to reach minimums
			for ( Iterator i=buckets.keySet().iterator(); i.hasNext(); ) {
				
				Object id = i.next();
				
				if ( maxMinExcluded.contains( id ) ) {
					continue;
				}
				
				Double resultSize = result.get( id );
				
				double oldSize = resultSize==null ? 0 : resultSize.doubleValue();
				
				double min = ( (Double)mins.get( id ) ).doubleValue();
				
				double bucketUnderrun = min-oldSize;
				
				if ( bucketUnderrun > maxBucketUnderrun ) {
					maxBucketUnderrun = bucketUnderrun;
					maxUnderrunBucket = id;
					maxMinsOk = false;
				}
				
			}
			
			if ( maxBucketUnderrun > 0 ) {
				
				double size = ( (Double)sizes.get( maxUnderrunBucket ) ).doubleValue();
				
				Double resultSize = result.get( maxUnderrunBucket );
				
				double oldSize = resultSize==null ? 0 : resultSize.doubleValue();
				
				if ( oldSize < size ) {
					// the excluded bucket no longer counts as unsatisfied;
					// all of its resources are returned to the overflow
					unsatisfiedBuckets--;
				}
				
				maxMinExcluded.add( maxUnderrunBucket );
				overflow += oldSize;
				result.put( maxUnderrunBucket, new Double( 0 ) );
				
			}
			
			if ( maxMinsOk ) {
				
				SortedMap bucketsBySize = new TreeMap();
				
				int size = 0;
				
				for ( Iterator i=result.keySet().iterator(); i.hasNext(); ) {
					
					Object id = i.next();
					
					Double resultSize = result.get( id );
					
					double oldSize = resultSize==null ? 0 : resultSize.doubleValue();
					
					Double bucketSize = buckets.get(id);
					
					if ( oldSize > 0 ) {
						
						size++;
						
						// The insertion counter breaks ties so that buckets with equal shares do
						// not overwrite each other in the sorted map.
						Comparable comparable = new SimpleCompoundComparable( bucketSize, new Integer( bucketsBySize.size() ) );
						
						bucketsBySize.put( comparable, id );
						
					}
					
				}
				
				// Drops the buckets with the smallest shares first until at most maxResultSize
				// buckets hold a positive amount; zero or less means no cap.
				for ( Iterator i=bucketsBySize.values().iterator(); maxResultSize > 0 && size > maxResultSize && i.hasNext(); ) {
					
					// one step further: ensure max result sizes
					
					maxMinsOk = false;
					
					Object id = i.next();
					
					double selSize = ( (Double)sizes.get( id ) ).doubleValue();
					
					Double resultSize = result.get( id );
					
					double oldSize = resultSize==null ? 0 : resultSize.doubleValue();
					
					if ( oldSize < selSize ) {
						// the bucket selected for exclusion no longer counts
						// as unsatisfied; all of its resources are returned
						// to the overflow
						unsatisfiedBuckets--;
					}
					
					maxMinExcluded.add( id );
					overflow += oldSize;
					result.put( id, new Double( 0 ) );
					
					--size;
					
				}
				
			}
			
		}
			
	}
	
	
	/**
	 * Set the maximum number of buckets that are supposed to contribute
	 * to the result. Buckets are selected by the ordering based on their bucket size;
	 * if <code>maxResultSize</code> is 1, the result will therefore contain the one
	 * bucket with the biggest <code>bucketSize</code>.
	 * @param maxResultSize the maxResultSize to set
	 */
	public void setMaxResultSize( int maxResultSize ) {
		this.maxResultSize = maxResultSize;
	}
	
	
	/**
	 * Set the maximum number of buckets that are supposed to contribute
	 * to the result. Buckets are selected by the ordering based on their bucket size;
	 * if <code>maxResultSize</code> is 1, the result will therefore contain the one
	 * bucket with the biggest <code>bucketSize</code>.
	 * @return the maxResultSize
	 */
	public int getMaxResultSize() {
		return maxResultSize;
	}


}
