package com.cyteto.v20.util;

/**
 * Interface for any algorithm distributing values into (partial) buckets.
 *
 * Examples: A value "flows" into some buckets, but some of these buckets have already
 * a certain "level" and can contain just as much. After distributing have overflowed
 * and can be put into some other buckets. This interface allows for such scenarios.
 * It deals with doubles for maximal flexibility.
 * 
 */
public interface Distribution {


   /**
    * Adds a bucket with an overflow threshold of zero, meaning unlimited capacity.
    * 
    * @param discriminator ID to identify the bucket.
    */
   public void addBucket( Object discriminator);

   /**
    * Adds a new bucket.
    * 
    * @param discriminator ID to identify the bucket.
    * @param threshold Overflow threshold. If zero then unlimited.
    */
   public void addBucket( Object discriminator, double threshold);

   /**
    * Distributes the source amount into the buckets.
    *
    * @param source Source amount.
    */
   public void distribute( double source);

   /**
    * @return The amount that has overflown, i.e. the sum exceeding the thresholds.
    */
   public double getOverflow();

   /**
    * Gets a certain bucket. Useful for checking the bucket contents. Depending on the
    * implementation algorithm the bucket value(s) might be final only after all other
    * buckets have been filled up so finding the overflow value(s) needs to be deter-
    * mined first.
    * 
    * @param discriminator ID to identify the bucket.
    * @return The amount contained in the bucket.
    */
   public double getBucket( Object discriminator);
}
