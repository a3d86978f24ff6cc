/*
 * Describes the indexed Values, per-index icons, optional filters and selection behind a select
 * field; Selectfield passes the int returned by add to setSelected as the index.
 */
package com.cyteto.v20.gui.selectfield;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.List;

public interface SelectfieldModel {

   public void setSelected( int index );

   public Value getSelected();
   public int getSelectedIndex();

   public Value get( int index );

   public int size();

   public int add( Object obj );

   public String getIcon( int index );

   public boolean getShowFilters();
   public List<SelectFilter> getFilters();
   public void setSelection( ValueList selection );

}
