/*
 * Holds the watch results that a view shows, under the template name "watch". Results are appended
 * one at a time through addWatch, and getWatches hands back that same list for rendering.
 */
package com.cyteto.v20.report.watch;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.AbstractViewComponent;
import com.cyteto.v20.gui.view.VelocityBasedComponent;
import com.cyteto.v20.watch.WatchResult;

import java.util.ArrayList;
import java.util.List;

public class WatchComponent
extends AbstractViewComponent
implements VelocityBasedComponent {


    public static final String TEMPLATE_NAME = "watch";

    private List<WatchResult> watches = new ArrayList<>();

    public WatchComponent(String name, Geometry geometry) {
        super((byte) 19, name, geometry);
    }


    @Override
    public String getTemplateName() {
        return TEMPLATE_NAME;
    }


    public void addWatch(WatchResult watch) {
        watches.add(watch);
    }


    /**
     * Returns the live list, not a copy, so a caller that changes it changes what the component
     * holds.
     */
    public List<WatchResult> getWatches() {
        return watches;
    }
}
