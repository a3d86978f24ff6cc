package com.cyteto.v20.util;

import java.util.BitSet;

/**
 * BitSet with additional methods.
 */

public class ExtendedBitSet extends BitSet {

   private static final long serialVersionUID = -4431276774813984290L;


   /**
    * Create empty BitSet.
    */
   public ExtendedBitSet() {
      super();
   }


   /**
    * Create 0-filled BitSet with specified size.
    */
   public ExtendedBitSet(int size) {
      super(size);
   }


   /**
    * Inserts a bit at specified position; bits
    * at higher positions are shifted. Result
    * is of size size()+1.
    */
   public ExtendedBitSet insertBit(int index, boolean value) {
      ExtendedBitSet result;
      
      // The BitSet size() is its allocated capacity, not the highest set bit, so the result's
      // capacity may grow beyond size()+1.
      result = new ExtendedBitSet(size() + 1);
      for (int i=0; i<index; i++) {
         if (get(i)) {
            result.set(i);
         }
      }
      if (value) {
         result.set(index);
      }
      for (int i=index; i<size(); i++) {
         if (get(i)) {
            result.set(i+1);
         }
      }
      return result;
   }


   /**
    * Removes the bit at specified position; bits
    * at higher positions are shifted down.
    */
   public ExtendedBitSet removeBit(int index) {
      ExtendedBitSet result;
      
      // Gets the same capacity as insertBit, size()+1, even though one bit is removed.
      result = new ExtendedBitSet(size() + 1);
      for (int i=0; i<index; i++) {
         if (get(i)) {
            result.set(i);
         }
      }
      // Every bit above index moves down by one, e.g. bits {1,3} with index 2 become {1,2}.
      for (int i=index+1; i<size(); i++) {
         if (get(i)) {
            result.set(i-1);
         }
      }
      return result;
   }
}
