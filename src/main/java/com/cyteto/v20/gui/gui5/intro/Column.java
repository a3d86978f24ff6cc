/*
 * Keeps one column of portlets as an ordered list that callers can search by position or ref,
 * append to and remove from by ref; Gui5PortletTabConfig reads the list order as grid rows.
 */
package com.cyteto.v20.gui.gui5.intro;

import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.pojo.Pojos;

import java.util.ArrayList;
import java.util.List;

public class Column {
    @FieldName("items")
    public List<Portlet> portlets = new ArrayList<Portlet>( );

    public List<Portlet> getPortlets() {
        return portlets;
    }

    /**
     * Positions at or past the end give null rather than an exception.
     */
    public Portlet getPortlet(int i){
        if(portlets.size()>i){
            return portlets.get(i);
        }
        return null;
    }

    /**
     * The first ref match wins; with addIfMissing a new portlet is appended as the last row.
     */
    public Portlet getPortlet(String ref,boolean addifMissing){
        for(Portlet portlet:portlets){
            if(portlet.ref.equals(ref)){
                return portlet;
            }
        }
        if(addifMissing){
            return addPortlet(ref);
        }else{
            return null;
        }
    }

    public Portlet addPortlet(String ref){
        Portlet p1 = new Portlet( ref );
        portlets.add( p1 );
        return p1;
    }

    public void removePortlet(String ref){
        Portlet removeItem = getPortlet( ref, false );
        if(removeItem!=null){
            portlets.remove( removeItem );
        }
    }

    public String toString() {
        return Pojos.createJson( this ).toString();
    }



}
