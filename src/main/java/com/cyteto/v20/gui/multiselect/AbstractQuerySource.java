/*
 * Acts as a multi select source that is itself the list of its values, filled by running a query.
 * Subclasses supply the unfiltered query and its result. Applying a filter stores the filter's
 * query with the original query added to it, then reloads. reload refills the list either by
 * performing the stored query through the application or by copying the subclass's unfiltered
 * result.
 */
package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.filter.FilterExecution;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Abstract multi select source whose values are the result of a query.
 */
public abstract class AbstractQuerySource extends ValueList implements MultiSelectSource {
   
   protected Application application;
   
   protected LocalizeableObject title;
   
   protected Query filterQuery; 
   
   
   /**
    * Create an AbstractQuerySource that retrieves values using the given application.
    */
   public AbstractQuerySource(Application application, LocalizeableObject title) {
      this.application = application;
      this.title = title;
   }
   
   


   @Override
   public void applyFilter( FilterExecution filterExecution ) {
      if (filterExecution == null ) {
         this.filterQuery = null;
      } else {
         this.filterQuery = filterExecution.getQuery();
         // Adds the source's own query to the filter query, so filtered results are drawn from the
         // same base query as the unfiltered list.
         filterQuery.add( getOriginalQuery() );
      }
      reload();
   }
   
   
   @Override
   public void removeFilter() {
      filterQuery = null;
      reload();
   }
   
   

   
   protected abstract Query getOriginalQuery();
   
   protected abstract ValueList getOriginalQueryResult();
   
   

   @Override
   public void reload() {
      // Clearing first keeps repeated reloads from appending the same values again.
      clear();
      if ( filterQuery != null ) {
         addAll( application.perform( filterQuery ).getCollection() );
      } else {
         addAll( getOriginalQueryResult() );
      }
      
   }




   @Override
   public ValueList getCollection() {
      // The source is its own collection, so callers holding it see the contents that reload
      // refills.
      return this;
   }
   
   
   
   @Override
   public LocalizeableObject getTitle() {
      return title;
   }


   
   @Override
   public boolean isFiltered() {
      return filterQuery != null;
   }
   
   
}
