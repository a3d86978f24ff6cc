/*
 * Splits a total across keyed buckets, visiting them in the order of their sort keys. Each bucket
 * gets the remaining total divided by the number of buckets not yet served, cut down to its cap. A
 * capped bucket's shortfall therefore passes on to the later ones, and whatever cannot be placed
 * is kept as overflow. distribute must run before getBucket.
 */
package com.cyteto.v20.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Distributes a total evenly over buckets; buckets are filled in order of
 * their size, smallest first.
 */
public class EvenDistribution implements Distribution {

   /**
    * Holds the cap for each key, or null for an uncapped bucket.
    */
   private Map buckets = new HashMap();
   private SortedMap bucketsBySize = new TreeMap();
   private Map result;
   private double overflow = 0;


   public void addBucket(Object key) {
      buckets.put(key, null);
      // An uncapped bucket is given Double.MAX_VALUE as its sort size, together with the count of
      // entries so far.
      bucketsBySize.put(
          new SimpleCompoundComparable(
                      new Double(Double.MAX_VALUE),
                      new Integer(bucketsBySize.size())),
          key);
   }


   public void addBucket(Object key, double size) {
      buckets.put(key, new Double(size));
      bucketsBySize.put(
            new SimpleCompoundComparable(
                        new Double(size),
                        new Integer(bucketsBySize.size())),
            key);
   }


   public void distribute(double total) {
      result = new HashMap();
      Iterator i = bucketsBySize.values().iterator();
      while (i.hasNext()) {
         Object key = i.next();
         Double size = (Double) buckets.get(key);

         // Example: total 10 with caps 2, none and none. The first share is 10/3, cut to 2,
         // leaving 8. The next is 8/2 = 4, and the last is 4/1 = 4, so overflow is 0. With caps 1
         // and 2 only, the shares are 1 and 2, giving overflow 7.
         int remaining = buckets.size() - result.size();
         double distribution = total / remaining;
         if (size != null && distribution > size.doubleValue()) {
            distribution = size.doubleValue();
         }
         result.put(key, new Double(distribution));
         total -= distribution;
      }
      overflow = total;
   }


   public double getBucket(Object key) {
      // Throws NullPointerException for a key that was not distributed, or when distribute has not
      // yet run.
      return ((Double) result.get(key)).doubleValue();
   }


   public double getOverflow() {
      return overflow;
   }

}
