package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.filter.FilterDefinition;
import com.cyteto.v20.datastore.filter.gui.FilterView;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A MultiSelect serves two purposes:
 * <ul>
 *  <li>as a "cookbook" for the {@link MultiSelectPane} (what to show and how to show it)
 *  <li>as a temporary storage for non-standard elements and transient inputs
 * </ul>
 * The cookbook is used when constructing the multi select pane, but after construction, its
 * purpose is (nearly) at an end. After construction, the MultiSelect "lives" inside the MultiSelectPane,
 * an manages the current content of the multi select pane.
 */
public class MultiSelect {
	
	
	
	
	private List<Action> actions;
	
	private MultiSelectSource source;
	
	private FilterDefinition filter;
	
	private boolean filterVisible = false;
	
	private ViewTag filterTag;
	
	private FilterView filterView;

	private LocalizeableObject extraMessage;
	
	private boolean showReload = false;
	
	private IncludeTarget includeTarget;
	
	private ColumnConfig columnConfig;


	/**
	 * Create a new MultiSelect.
	 */
	public MultiSelect( MultiSelectSource source ) {
		this.source = source;
		actions = new ArrayList<Action>();
	}
	
	
	
	public void addAction( Action a ) {
		actions.add( a );
	}
	
	
	public Iterable<Action> getActions() {
		return actions;
	}
	
	
	public MultiSelectSource getSource() {
		return source;
	}
	

	/**
	 * False when there is no source; otherwise the source decides whether a change to this
	 * document requires a reload.
	 */
	public boolean needReloadOnChange( Document changed ) {
	   return source != null && source.needReloadOnChange( changed );
	}
	
	
	
	/**
	 * Get an action by index (0=first action).
	 */
	public Action getAction( int i ) {
		// Index must be within the added actions, or the list throws.
		return actions.get( i );
	}
	
	
	
	public IncludeTarget getIncludeTarget() {
		return includeTarget;
	}
	
	
	public void setIncludeTarget( IncludeTarget t ) {
		includeTarget = t;
	}
	
	
	
   public ColumnConfig getColumnConfig() {
      return columnConfig;
   }



   public void setColumnConfig( ColumnConfig columnConfig ) {
      this.columnConfig = columnConfig;
   }

   
   
   public LocalizeableObject getExtraMessage() {
      return extraMessage;
   }


   public void setExtraMessage( LocalizeableObject extraMessage ) {
      this.extraMessage = extraMessage;
   }

   
   
   public FilterDefinition getFilter() {
      return filter;
   }


   public void setFilter( FilterDefinition f ) {
      this.filter = f;
   }
   
   
   
   /**
    * Only flips visibility; the filter view and tag are kept until clearFilter is called.
    */
   public void toggleFilter() {
      filterVisible = ! filterVisible;
   }
   
   
   
   public boolean getFilterVisible() {
      return filterVisible;
   }
   
   
   
   /**
    * Created lazily from the filter view and cached until clearFilter, so the same tag is reused
    * across requests.
    */
   public ViewTag getFilterTag( ServletApplication application ) {
      if ( filterTag == null ) {
         filterTag = ViewTag.createView( application, getFilterView( application ), false );
      }
      return filterTag;
   }
   
   
   
   /**
    * Created lazily with the filter definition current at that time; setting a new filter later
    * has no effect until clearFilter discards this view.
    */
   public FilterView getFilterView( Application application ) {
      if ( filterView == null ) {
         filterView = new FilterView( application, filter, true );
      }
      return filterView;
   }
   
   
   
   public boolean getShowReload() {
      return showReload;
   }
   
   
   
   public void setShowReload( boolean show ) {
      showReload = show;
   }
   
   
   
   /**
    * Closes multi selects opened inside the filter view; does nothing if the view was never
    * created.
    */
   public void closeFilterView() {
      if ( filterView != null ) {
         filterView.closeMultiSelects();
      }
   }
   
   
   
   /**
    * Discards the filter view and filter tag, so that they are
    * created anew when next requested.
    */
   public void clearFilter() {
      filterTag = null;
      filterView = null;
   }
   
}
