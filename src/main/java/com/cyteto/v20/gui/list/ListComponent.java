/*
 * A view component of kind LIST that holds a list model and a list configuration. Both start null
 * and are stored by their setters unchecked, so callers must set them before any code reads them.
 */
package com.cyteto.v20.gui.list;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.impl.ListModel;
import com.cyteto.v20.gui.view.AbstractViewComponent;

/**
 * Component that displays a list.
 * 
 */
public class ListComponent
    extends AbstractViewComponent
{

    private ListModel listModel;
    private ListConfig listConfig;
    
    /**
     * @param name
     * @param geometry
     */
    public ListComponent( String name, Geometry geometry )
    {
        // The LIST constant passed to the superclass marks the kind of this component.
        super( LIST, name, geometry );
    }

    public ListModel getListModel() {
		return listModel;
	}

	public void setListModel(ListModel listModel) {
		this.listModel = listModel;
	}

	public ListConfig getListConfig() {
		return listConfig;
	}

	public void setListConfig(ListConfig listConfig) {
		this.listConfig = listConfig;
	}

}
