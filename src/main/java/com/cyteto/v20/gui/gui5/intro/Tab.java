/*
 * Describes one tab: a title, an ordered list of columns of portlets, and a link to the PortalView
 * that shows it, from which the portal id is derived. A loaded flag is stored for callers, and
 * toString renders the tab as JSON.
 */
package com.cyteto.v20.gui.gui5.intro;

import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.pojo.Pojos;

import java.util.ArrayList;
import java.util.List;

public class Tab  {
    public String title;

    @FieldName("id")
    private String portalId;

    @FieldName("items")
    private List<Column> columns = new ArrayList<Column>();

    private PortalView portal;

    private boolean loaded = false;


    public Tab( ) {
    }

    public Tab( String title ) {
        this.title = title;
    }


    public Column getColumn(int i){
        if(columns.size() > i){
            return columns.get(i);
        }
        return null;
    }

    /**
     * Columns are searched left to right; a missing ref added with addIfMissing goes into a new
     * column of its own on the right.
     */
    public Portlet getPortlet(String ref,boolean addIfMissing){
        for(Column column:columns){
            Portlet portlet = column.getPortlet(ref,false);
            if(portlet!=null){
                return portlet;
            }
        }
        if(addIfMissing){
            return addColumn().addPortlet(ref);
        }
        return null;
    }

    public Column addColumn(){
        Column col = new Column();
        columns.add( col );
        return col;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public PortalView getPortal() {
        return portal;
    }

    public void setPortal(PortalView portal ) {
        this.portal = portal;
        // A portal whose id is 7 gives "tab_7"; clearing the portal clears the id too.
        portalId = portal == null ? null : "tab_" + portal.getId();
    }

    public String getPortalId(){
        return portalId;
    }

    public boolean getLoaded(){
        return loaded;
    }

    public void setLoaded(boolean b){
        this.loaded = b;
    }


    public String toString() {
        return Pojos.createJson( this ).toString();

    }


}
