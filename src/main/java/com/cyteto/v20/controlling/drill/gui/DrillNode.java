/*
 * Root GUI node of the drill-down feature in the controlling area. Its constructor builds a menu
 * with Recalculate, Drill down and Drill up actions, routed by name through a CallbackForwarder,
 * adds figure and time-period child nodes, and lets a registered DrillBackend add its dimension
 * nodes. A lazily built parameter view holds Start, End and Period fields; before any action on
 * this node or its children, updateModel copies Start and End into the area's Drilling. Each drill
 * or recalculate action finds the open browse view for the area, changes the Drilling, then calls
 * updateList to rebuild the list and its columns.
 */
package com.cyteto.v20.controlling.drill.gui;

import com.cyteto.v20.action.impl.CallbackForwarder;
import com.cyteto.v20.action.impl.SimpleCallbackAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.Area;
import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.area.impl.AreaSubNode;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.controlling.ControllingAcl;
import com.cyteto.v20.controlling.ControllingArea;
import com.cyteto.v20.controlling.drill.DrillBackend;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.Drilling;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.browse.BrowseUtils;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrillNode extends AreaSubNode {

    /**
     * View definition loaded by RapidView when the parameter view is first built; a load failure
     * is logged and turned into a RuntimeException.
     */
    private static final String RAV_FILE = "Drill.rav";


    /**
     * The parameter view
     */
    private View paramView;

    /**
     * The application
     */
    private Application application;


    /**
     * The action listener
     */
    private ActionListenerHelper actionListener = new ActionListenerHelper( this );

    /**
     * Routes the callback names "recalculate", "drillDown" and "drillUp" to the public methods of
     * the same names on this node.
     */
    private CallbackForwarder callbackForwarder = new CallbackForwarder( this );


    /**
     * Constructor
     */
    public DrillNode( ServletApplication application,
                      AreaNode parent ) {

        // Keyed "drill" under the parent, so the sub-keys below read as drill-level actions.
        super( parent,
               new SimpleBuildKey( parent.getKey(), "drill" ),
               "drill",
               new LocalizedString( "Controlling", "Drill down" ),
               ControllingAcl.DRILL );

        this.application = application;

        // The menu:

        ActionBuildNode recalculate =
            new ActionBuildNode( subKey( "recalculate" ),
                                 new SimpleCallbackAction(
                                         ControllingAcl.RECALCULATE.getName(),
                                         "recalculate",
                                         new LocalizedString( "Controlling", "Recalculate" ),
                                         ControllingAcl.RECALCULATE,
                                         callbackForwarder,
                                         "recalculate" ) );
        add( recalculate );

        // Shared factory; here the callback reaches this node's instance drillDown, which uses the
        // drilling's current dimension.
        add( createDrillDownAction( this, callbackForwarder ) );

        ActionBuildNode drillUp =
                new ActionBuildNode( subKey( "drillup" ),
                                     new SimpleCallbackAction(
                                             ControllingAcl.DRILL_UP.getName(),
                                             "drillup",
                                             new LocalizedString( "Controlling", "Drill up" ),
                                             ControllingAcl.DRILL_UP,
                                             callbackForwarder,
                                             "drillUp" ) );
        add( drillUp );

        // Added as children, so their actions run after beforeChildAction has copied Start and End
        // into the Drilling.
        add( new FiguresNode( application, this ) );
        add( new TimePeriodsNode( application, this ) );

        // With no DrillBackend component registered, no dimension nodes are added and only the
        // figure and time-period children exist.
        DrillBackend backend = application.getComponentOfType( DrillBackend.class );
        if ( backend != null ) {
            backend.addDimensions( this );
        }

    }


    /**
     * Used by this class and by AbstractDrillDimensionNode; the action is keyed "drilldown" under
     * the given parent and calls "drillDown" on whatever object the forwarder was built for, so
     * that object needs such a method.
     */
    public static ActionBuildNode createDrillDownAction( AreaNode parent,
                                                         CallbackForwarder callbackForwarder ) {

        return new ActionBuildNode(
                parent.subKey( "drilldown" ),
                new SimpleCallbackAction(
                        ControllingAcl.DRILL_DOWN.getName(),
                        "drilldown",
                        new LocalizedString( "Controlling", "Drill down" ),
                        ControllingAcl.DRILL_DOWN,
                        callbackForwarder,
                        "drillDown" ) );

    }


    /**
     * Built once and then reused. The Start and End fields are filled from the Drilling's current
     * dates at build time, so later changes reach the Drilling only through updateModel.
     */
    public View getParamView() {

        if ( paramView == null ) {

            paramView = new View( application );
            try {
                RapidView rapidView = new RapidView(
                        application, this, RAV_FILE );
                rapidView.install( paramView );
            }
            catch( IOException ex ) {
                application.log( ex );
                throw new RuntimeException(
                        "Cannot load view definition file '" + RAV_FILE + "'" );
            }

            ControllingArea controllingArea = (ControllingArea) getArea();
            Drilling drilling = controllingArea.getDrilling();

            // The three fields are added after the RapidView install, onto the document of the
            // installed view.
            Document paramDoc = paramView.getDocument( true );
            paramDoc.addValue(
                    "Start", new Value( new DateTime( drilling.getStart() ), Value.DATE ), false );
            paramDoc.setProperty( "Start", "ViewDetails", new Value( -2 ) );

            paramDoc.addValue(
                    "End", new Value( new DateTime( drilling.getEnd() ), Value.DATE ), false );
            paramDoc.setProperty( "End", "ViewDetails", new Value( -2 ) );

            // Period selection starts empty; confirming it fills Start and End via confirmPeriod.
            paramDoc.addValue(
                    "Period", new Value( Value.STRING ), false );
            paramDoc.setProperty(
                    "Period", "Collection", new Value( "NamedPeriod" ) );
            paramDoc.setProperty(
                    "Period", "OnConfirm", new Value( "actionEvent:ConfirmPeriod" ) );

            // Without this listener the Period confirmation would not reach confirmPeriod and
            // Start and End would stay unchanged.
            paramView.setActionListener( actionListener );

        }

        return paramView;
    }


    /**
     * Area nodes here do not hold the area themselves; it is always taken from the parent chain.
     */
    public Area getArea() {
        return getParent().getArea();
    }


    /**
     * Removes the last restriction and refreshes the list; does nothing when no browse view is open
     * for the area.
     */
    public void drillUp() {
        ControllingArea area = (ControllingArea) getArea();

        AreaBrowseView areaBrowseView = BrowseUtils.findAreaBrowseView(
                (ServletApplication) application, area.getKey() );
        if ( areaBrowseView == null ) {
            return;
        }
        // The drilling is read from the browse view's area, after the null check, so the call
        // cannot run without an open view.
        Drilling drilling =
                ( (ControllingArea) areaBrowseView.getArea() ).getDrilling();

        // Drops the last restriction; updateList then shows the level above.
        drilling.up();

        updateList( areaBrowseView );
    }


    public void drillDown() {

        ControllingArea area = (ControllingArea) getArea();

        AreaBrowseView areaBrowseView = BrowseUtils.findAreaBrowseView(
                (ServletApplication) application, area.getKey() );
        if ( areaBrowseView == null ) {
            return;
        }
        Drilling drilling =
                ( (ControllingArea) areaBrowseView.getArea() ).getDrilling();

        // The current dimension is set by a dimension node's reload, so a user must reload some
        // dimension before drilling down from here; otherwise only an error is shown.
        if ( drilling.getCurrentDimension() == null ) {
            areaBrowseView.showError( new LocalizedString( "Controlling", "Please select a dimension" ) );
        }
        else {
            drillDown( application, this, drilling.getCurrentDimension() );
        }
    }


    /**
     * Start and End are copied into the Drilling first so the rebuilt list uses the dates
     * currently in the parameter view; with no open browse view only the model is updated.
     */
    public void recalculate() {

        updateModel();

        ControllingArea area = (ControllingArea) getArea();

        AreaBrowseView areaBrowseView = BrowseUtils.findAreaBrowseView(
                (ServletApplication) application, area.getKey() );

        if ( areaBrowseView != null ) {
            updateList( areaBrowseView );
        }
    }


    /**
     * Builds the list from Drilling.createList and configures the view's columns from the first
     * row: every field that is both visible and descriptive becomes a column, joined with ", ", so
     * fields "Month" and "Total" give "Month, Total". With no rows no column is listed. A
     * DataNotFoundException is shown in the browse view instead of being thrown.
     */
    public static void updateList( AreaBrowseView areaBrowseView ) {

        try {
            Drilling drilling =
                    ( (ControllingArea) areaBrowseView.getArea() ).getDrilling();

            CollectionDocument list = drilling.createList();

            List allFields = new ArrayList();

            if ( list.getDocumentCount() > 0 ) {
                Document document0 = list.getDocument( 0 );
                for ( int i = 0; i < document0.size(); i++ ) {
                    if ( document0.isVisible( i ) && document0.isDescriptive( i ) ) {
                        allFields.add( document0.getName( i ) );
                    }
                }
            }

            Document areaViewDocument = areaBrowseView.getDocument();
            // These properties restrict the browse view to drilling documents and hide the list
            // controls that do not apply to a computed list.
            areaViewDocument.setProperty( "Collection", "AllowedDocumentType", "Drilling.Drilling" );
            areaViewDocument.setProperty( "Collection", "ShowListTag", new Value( true ) );
            areaViewDocument.setProperty( "Collection", "ShowCut", new Value( false ) );
            areaViewDocument.setProperty( "Collection", "ShowCopy", new Value( false ) );
            areaViewDocument.setProperty( "Collection", "ShowQuicksearch", new Value( false ) );
            areaViewDocument.setProperty( "Collection", "ShowTree", new Value( false ) );

            areaViewDocument.setProperty(
                    "Collection",
                    "ColumnConfig",
                    CollectionUtils.toString( allFields, ", " ) );

            // Reloaded after ColumnConfig is set and before the collection is replaced, so the new
            // rows are shown with the new columns.
            areaBrowseView.reloadColumnConfiguration( null, "Collection" );

            areaBrowseView.setCollection( list.getCollection() );
        }
        catch ( DataNotFoundException ex ) {
            areaBrowseView.show( ex );
        }
    }


    /**
     * Turns the chosen Period name into a NamedPeriod, builds that period around the application's
     * current local time and writes its bounds into Start and End. If forName throws
     * ClassNotFoundException, the error is only logged and both dates stay as they were.
     */
    public void confirmPeriod( ActionEvent actionEvent, View view ) {
        Document document = view.getDocument();
        try {
            NamedPeriod period = NamedPeriod.forName(
                    document.stringValue( "Period" ) );
            TimePeriod timePeriod =
                    DateUtils.createPeriod(
                            period, application.getLocalTime().now() );
            document.setValue( "Start", timePeriod.getStart() );
            document.setValue( "End", timePeriod.getEnd() );
        }
        catch ( ClassNotFoundException ex ) {
            application.log( ex );
        }
    }


    /**
     * Runs before this node's own actions so each of them reads the dates currently entered in the
     * parameter view.
     */
    protected void beforeAction() {
        updateModel();
    }


    /**
     * Same for actions of child nodes such as figures and time periods.
     */
    protected void beforeChildAction() {
        updateModel();
    }


    /**
     * Copies only non-null dates, so clearing Start or End in the view leaves the Drilling's
     * previous value in place. The first call builds the parameter view, which itself was filled
     * from the Drilling, so nothing changes then.
     */
    private void updateModel() {

        ControllingArea area = (ControllingArea) getArea();
        Drilling drilling = area.getDrilling();

        Document paramDoc = getParamView().getDocument();
        if ( !paramDoc.getValue( "Start" ).isNull() ) {
            drilling.setStart( paramDoc.dateValue( "Start" ).getTime() );
        }
        if ( !paramDoc.getValue( "End" ).isNull() ) {
            drilling.setEnd( paramDoc.dateValue( "End" ).getTime() );
        }

    }



    /**
     * Drill down on the selected element
     * @param application - The application object
     * @param entry - Refer to the area node that encapsulates the wanted
     * drill down operation
     * @param dimension - The dimension to restrict to
     */
    public static void drillDown( Application application, AreaNode entry, DrillDimension dimension ) {

        // 1.) Determine the Drilling from the ControllingArea

        ControllingArea area = (ControllingArea) entry.getArea();

        // Silently does nothing when no browse view is open for the area.
        AreaBrowseView areaBrowseView = BrowseUtils.findAreaBrowseView(
                (ServletApplication) application, area.getKey() );
        if ( areaBrowseView != null ) {
            // The selected rows of the current list become the instances that restrict the
            // dimension.
            ValueList selected = areaBrowseView.getCollection().getSelected();

            // An empty selection leaves the Drilling unchanged and only shows a warning.
            if ( selected.size() == 0 ) {
                areaBrowseView.showWarning(
                        "Error",
                        "Please select at least one entry" );
            }
            else {
                // The Drilling is taken from the area of the given node, not from the browse view.
                Drilling drilling = area.getDrilling();

                // 2.) Restrict

                drilling.restrict( dimension, selected );

                // 3.) Update GUI

                if ( !( entry instanceof DrillNode ) ) {
                    // For a request from a dimension node, the browse view is moved up one level
                    // before the list is rebuilt; from DrillNode itself it stays where it is.
                    areaBrowseView.up( 1 );
                }
                // Rebuilds the rows and columns for the new restriction.
                updateList( areaBrowseView );
            }
        }

    }


}
