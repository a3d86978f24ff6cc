package com.cyteto.v20.util;

import java.util.Hashtable;

/**
 * Hashtable that allows to put two keys and one value into the
 * ds. Allows wildcards, e.g. general group properties. When using
 * two wildcards, one value should be returned (the order is
 * undetermined).
 */
public class DoubleHashtable {



   protected Hashtable base = new Hashtable();


   /**
    * Any null argument makes the put a silent no-op, since Hashtable rejects null keys and values.
    */
   public void put( Object base, Object item, Object value) {
      if (base == null || item == null || value == null)
         return;

      Hashtable itemTable = (Hashtable)this.base.get( base);
      if (itemTable == null) {
         itemTable = new Hashtable();
         this.base.put( base, itemTable);
      }

      itemTable.put( item, value);
   }

   /**
    * Lookup falls back from the exact base to "*" and from the exact item to "*"; e.g.
    * get("g","x") with only ("*","x") stored returns that value.
    */
   public Object get( Object base, String item) {
      if (base == null || item == null)
         return null;

      Hashtable itemTable = (Hashtable)this.base.get( base);

      if (itemTable == null) {
         if (!base.equals( "*"))
            return get( "*", item);
         return null;
      }

      Object o = itemTable.get( item);

      // The item fallback stays within the found base table; it does not also try the "*" base
      // once that table exists.
      if (o == null && !item.equals( "*"))
         return get( base, "*");

      return o;
   }
}
