/*
 * Serves a multi select source from a value list that subclasses supply, and filters that list in
 * memory. Applying a filter stores the result of running the filter's query over the original
 * list. Clearing the filter drops that result, so getCollection falls back to the original list.
 * isFiltered reports whether a filtered list is held.
 */
package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.filter.FilterExecution;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Abstract class for multi select sources that wrap a
 * {@link ValueList} which they read from somewhere / somehow.
 */
public abstract class AbstractCollectionSource implements MultiSelectSource {
   
   protected LocalizeableObject title;
   
   protected Application application;
   
   /**
    * Null whenever no filter is applied; a non-null value is what marks this source as filtered.
    */
   protected ValueList filteredCollection;
   
   
   public AbstractCollectionSource( LocalizeableObject title, Application application ) {
      this.title = title;
      this.application = application;
   }
   
   
   
   @Override
   public ValueList getCollection() {
      if ( filteredCollection != null ) {
         return filteredCollection;
      } else {
         return getOriginalCollection();
      }
   }


   @Override
   public LocalizeableObject getTitle() {
      return title;
   }



   @Override
   public void applyFilter( FilterExecution filterExecution ) {
      
      // A null filter execution is treated like removeFilter.
      if ( filterExecution == null ) {
         filteredCollection = null;
      } else {
         Query query = filterExecution.getQuery();
         // Always filters the original list, not an earlier filtered result, so each new filter
         // replaces the last one rather than narrowing it further.
         filteredCollection = QueryUtils.filter( getOriginalCollection(), query, application );
      }
  
   }



   @Override
   public void removeFilter() {
      filteredCollection = null;
   }
   
   

   protected abstract ValueList getOriginalCollection();


   @Override
   public boolean isFiltered() {
      return filteredCollection != null;
   }

}
