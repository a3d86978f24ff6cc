/*
 * Base GUI node for one drill dimension. Each instance puts a Reload and a Drill down action in
 * its menu, both routed through its own CallbackForwarder to the reload and drillDown methods
 * below. Reload makes this node's dimension the drilling's current dimension and rebuilds the list
 * in the open browse view. Drill down hands the dimension to the static DrillNode.drillDown.
 * Subclasses only supply the parameter view, which is built on first request.
 */
package com.cyteto.v20.controlling.drill.gui;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.impl.CallbackForwarder;
import com.cyteto.v20.action.impl.SimpleCallbackAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.area.impl.AreaSubNode;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.controlling.ControllingAcl;
import com.cyteto.v20.controlling.ControllingArea;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.Drilling;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.browse.BrowseUtils;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;

/**
 * A GUI element that encapsulates a type of dimension
 */
public abstract class AbstractDrillDimensionNode extends AreaSubNode {


    /**
     * The param view
     */
    protected View paramView;


    /**
     * The application
     */
    protected Application application;


    /**
     * The callback names given to the actions below, "reload" and "drillDown", match public
     * methods of this class.
     */
    protected CallbackForwarder callbackForwarder = new CallbackForwarder( this );


    /**
     * The dimension
     */
    protected DrillDimension dimension;


    /**
     * Create a GUI element
     * @param application - The application this element belongs to
     * @param parent - The parent element
     * @param name - The name of the GUI element
     * @param icon - The icon
     * @param caption - The caption
     * @param accessControlKey - The access key
     * @param dimension - The dimension
     */
    public AbstractDrillDimensionNode( Application application,
                                       AreaNode parent,
                                       String name,
                                       String icon,
                                       LocalizedString caption,
                                       AccessControlKey accessControlKey,
                                       DrillDimension dimension ) {
        // The build key nests the given name under the parent's key, so actions added here get
        // keys below that name.
        super( parent,
               new SimpleBuildKey( parent.getKey(), name ),
               icon,
               caption,
               accessControlKey );

        this.application = application;
        this.dimension = dimension;

        ActionBuildNode reload =
                new ActionBuildNode( subKey( "reload" ),
                        new SimpleCallbackAction(
                                ControllingAcl.RELOAD.getName(),
                                "reload",
                                new LocalizedString( "System", "Reload" ),
                                ControllingAcl.RELOAD,
                                callbackForwarder,
                                "reload" ) );
        add( reload );
        // Uses the same factory as DrillNode, so the drill-down action of a dimension node calls
        // this node's drillDown rather than DrillNode's.
        add( DrillNode.createDrillDownAction( this, callbackForwarder ) );

    }


    /**
     * Built lazily; createParamView runs again on each call for as long as it returns null.
     */
    public View getParamView() {

        if ( paramView == null ) {
            paramView = createParamView();
        }

        return paramView;

    }


    /**
     * Create the parameter view
     * @return The parameter view
     */
    protected abstract View createParamView();


    public void drillDown() {
        DrillNode.drillDown( application, this, dimension );
    }


    /**
     * The application must be a ServletApplication or the cast fails. When no browse view is open
     * for the area key, nothing changes, not even the current dimension.
     */
    public void reload() {
        ControllingArea area = (ControllingArea) getArea();
        AreaBrowseView areaBrowseView = BrowseUtils.findAreaBrowseView( (ServletApplication) application,
                                                                        area.getKey() );
        if ( areaBrowseView != null ) {

            Drilling drilling = area.getDrilling();
            // Set before updateList so that the rebuilt list and a later DrillNode.drillDown both
            // see this dimension as the current one.
            drilling.setCurrentDimension( dimension );

            DrillNode.updateList( areaBrowseView );
        }
    }


}
