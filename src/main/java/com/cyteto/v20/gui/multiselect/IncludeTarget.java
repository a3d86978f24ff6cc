package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

/**
 * The target where {@link Value}s selected in a {@link MultiSelect} shall be included.
 *
 */
public interface IncludeTarget {

   
   /**
    * Includes several values at once, as chosen in the multi select pane.
    */
   public void include( ValueList values );
   
   /**
    * Includes a single value, such as the currently opened entry.
    */
   public void include( Value value );

   /**
    * If false, the {@link MultiSelectPane} is hidden after including one value. If true,
    * it stays visible. For an IncludeTarget that supports multiselect of values,
    * this method must return true.
    */
   boolean allowMultipleIncludes();
   
   
   /**
    * The category where {@link DescriptiveValueList}s included in this
    * include target shall be stored.
    */
   String getCaptionsCategory();

}
