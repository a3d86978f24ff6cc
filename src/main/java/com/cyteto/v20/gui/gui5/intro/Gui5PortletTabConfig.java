/*
 * Bridges a Tab's columns of portlets and the portal grid inherited from AbstractPortalConfig.
 * load rebuilds the grid from the tab, turning each column index into x and each position within
 * the column into y. save copies expanded state and extra config from the grid back onto the tab's
 * portlets and then saves the IntroView. The constructor is private, so the static load is the
 * only way to build one, and the grid is always filled before use.
 */
package com.cyteto.v20.gui.gui5.intro;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.portal.AbstractPortalConfig;
import com.cyteto.v20.gui.portal.PortletConfig;

import java.util.ArrayList;
import java.util.List;

public class Gui5PortletTabConfig extends AbstractPortalConfig {

    private IntroView intro;
    private Tab tab;


    private Gui5PortletTabConfig(IntroView intro, Tab tab ) {
        this.intro = intro;
        this.tab = tab;
    }

    public static Gui5PortletTabConfig load(IntroView intro, Tab tab){
        Gui5PortletTabConfig portletConfig = new Gui5PortletTabConfig( intro, tab );
        portletConfig.load();
        return portletConfig;
    }

    /**
     * Example: the second portlet of the first column gets Geometry(1, 1, 0, 1); every cell is one
     * unit wide and one unit high.
     */
    @Override protected void load() {
        grid.clear();
        int x = 0;
        for(Column column:tab.getColumns()){
            int y = 0;
            for(Portlet portlet:column.getPortlets()){
                Gui5Ref portletRef = new Gui5Ref( portlet.ref );
                // A ref without an instance part maps to instance 0.
                int instanceId = 0;
                if(portletRef.getInstance() != null){
                    instanceId = Value.toInt( portletRef.getInstance() );
                }
                // A missing collapsed flag counts as expanded, and PortletConfig is given the
                // opposite, expanded.
                boolean collapsed = portlet.collapsed == null ? false :portlet.collapsed;
                Geometry geometry = new Geometry( 1, 1, x,y );
                PortletConfig portletConfig = new PortletConfig(portletRef.getEntity(), instanceId, geometry,
                                                                !collapsed, portlet.config
                );
                grid.put( geometry, portletConfig );
                y++;
            }
            x++;
        }
    }

    /**
     * Each tab portlet is matched to a grid entry by factory class and instance index. A copy of
     * the grid values is searched, and each matched entry is removed from it, so one entry cannot
     * be matched twice.
     */
    @Override public void save() {
            List<PortletConfig> portlets = new ArrayList<PortletConfig>(grid.values());
            for(Column column:tab.getColumns()){
                for(Portlet portlet:column.getPortlets()){
                    Gui5Ref portletRef = new Gui5Ref( portlet.ref );
                    int instanceId = 0;
                    if(portletRef.getInstance() != null){
                        instanceId = Value.toInt( portletRef.getInstance() );
                    }
                    for(PortletConfig portletConfig:portlets){
                        if((portletConfig!=null) &&
                            portletConfig.getFactoryClass().equals(portletRef.getEntity()) &&
                            portletConfig.getInstanceIndex() == instanceId){
                            portlet.collapsed = !portletConfig.getExpanded();
                            portlet.config  = portletConfig.getExtraConfig();
                            portlets.remove(portletConfig);
                            break;
                        }
                    }
                }
            }
            intro.save(false);
    }

    /**
     * Ids take the form factory class, then "!", then instance index, the same pair that save
     * matches on.
     */
    @Override public PortletConfig findPortletConfigById(String id) {
        for(PortletConfig portletConfig: grid.values()){
            if(portletConfig != null){
                if(J.equal(id, portletConfig.getFactoryClass() + "!" + portletConfig.getInstanceIndex())){
                    return portletConfig;
                }
            }
        }
        return null;
    }
}
