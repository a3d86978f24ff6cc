package com.cyteto.v20.ajax.extjs;

import com.cyteto.v20.gui.cgi.list.impl.ListModel;
import com.cyteto.v20.gui.selectfield.SelectFilter;

import java.util.List;

/**
 * Supplies rows for an ajax list or tree, registered with ListMaster under its id.
 */
public interface ListLoader {
    public String getListLoaderId();

    /**
     * returns a list of rows
     * 
     * @param row the grid row originating the request, -1 if there is none
     * @return list of rows
     */
    public List<ListRow> getRows(int row);

    /**
     * Returns the filter for a path; the same path form is used for tree node ids.
     */
    public SelectFilter getFilter(String id);

    /**
     * Called before getRows on every load; a ClearFilter is passed when no filter is requested.
     */
    public void filter(SelectFilter filter);

    public boolean showDocumentTypes();
    
    /**
     * Lets the loader set additional properties or settings on the model.
     * 
     * @param listModel the ListModel
     */
    public void updateModel (ListModel listModel);
}
