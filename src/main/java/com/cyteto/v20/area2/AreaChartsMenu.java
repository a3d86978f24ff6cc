/*
 * Builds the chart submenu of one area. setExtraParam supplies the area name, then setApplication
 * fills the menu from that area's chart document types. For each type it reads the chart template
 * and turns each "Action_" property that passes the skip list and the three ACL checks into a
 * ChartMenuEntry. Each entry is stored in two maps: children serves find and size by property
 * name, and sortedChildren gives the display order. The menu hides itself while it has no
 * children, and the remaining MenuPlugin methods return fixed values.
 */
package com.cyteto.v20.area2;

import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.access.DocumentActionAccessManager;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.gui.MenuPlugin;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.tree.TreeNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Dynamically creates charts start entries based on area chart queries.
 */
public class AreaChartsMenu implements MenuPlugin {
    
    /**
     * Expansion state is only stored and returned for the GUI; the menu itself does not act on it.
     */
    private boolean expanded;
    private MenuEntry parent;
    private String name;
    
    /**
     * Keyed by the template property name including its "Action_" prefix; find and size use this
     * map, not sortedChildren.
     */
    private Map<String,MenuEntry> children;
    /**
     * Holds the same entries as children, keyed in load by the constant 1, the localized caption
     * and a counter.
     */
    private SortedMap<SimpleCompoundComparable,MenuEntry> sortedChildren;
    
    
    public AreaChartsMenu() {
        children = new HashMap<>();
        sortedChildren = new TreeMap<>();
    }
    
    @Override
    public boolean getVisible() {
        // An area without any permitted chart action yields an empty menu, which is then hidden.
        return !isLeaf();
    }
    
    
    @Override
    public boolean getEnabled() {
        return true;
    }
    
    
    @Override
    public LocalizeableObject getCaption() {
        return Loc.name( 2, "Chart");
    }
    
    
    @Override
    public String getImage() {
        return "chart";
    }
    
    
    @Override
    public String getDisabledImage() {
        return null;
    }
    
    
    @Override
    public boolean getChildrenResolved() {
        return true;
    }
    
    
    @Override
    public boolean hasAction() {
        return false;
    }
    
    
    @Override
    public void click() {
    }
    
    
    @Override
    public boolean getSelectable() {
        return false;
    }
    
    
    @Override
    public boolean getSelected() {
        return false;
    }
    
    
    @Override
    public void setSelected( boolean selected) {
    }
    
    
    @Override
    public boolean getExpanded() {
        return expanded;
    }
    
    
    @Override
    public void setExpanded( boolean expanded) {
        this.expanded = expanded;
    }
    
    
    @Override
    public MenuEntryRenderer getRenderer() {
        return null;
    }
    
    
    @Override
    public Scroller getScroller() {
        return null;
    }
    
    
    @Override
    public boolean getExpandable() {
        return true;
    }
    
    
    @Override
    public boolean getBold() {
        return false;
    }
    
    
    @Override
    public String getSecondaryImage() {
        return null;
    }
    
    
    @Override
    public MenuEntry getParent() {
        return parent;
    }
    
    
    @Override
    public void setParent( MenuEntry parent) {
        this.parent = parent;
    }
    
    
    @Override
    public boolean hasSecondaryAction() {
        return false;
    }
    
    
    @Override
    public void clickSecondary() {
    }
    
    
    /**
     * Iterates sortedChildren, so entries are shown in the order of their localized captions.
     */
    @Override
    public Iterator iterator() {
        return sortedChildren.values().iterator();
    }
    
    
    @Override
    public int size() {
        return children.size();
    }
    
    
    @Override
    public void add( TreeNode child) {
        // Children come only from load; adding one from outside is refused with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
    
    
    @Override
    public boolean isLeaf() {
        return size() == 0;
    }
    
    
    @Override
    public TreeNode find( String name) {
        // Expects the template property name including the "Action_" prefix, not the caption.
        return children.get( name);
    }
    
    
    @Override
    public String getName() {
        return name;
    }
    
    
    @Override
    public void setApplication( Application application) {
        // Must follow setExtraParam, because load looks up the area by the name stored there; each
        // call runs load again on the same maps.
        load( application);
    }
    
    
    private void load( Application application) {
        
        Area area = Areas.getInstance().getArea( name);
        
        // An unknown area name, or none set yet, leaves the menu empty and therefore invisible.
        if( area == null) return;
        
        // Right for the area's whole chart menu, checked with the key "<area name>Charts" before
        // any per-type or per-action key.
        if( !isVisible( name + "Charts", application))
            return;
        
        // The property is read on every load; when it is unset the default "true" keeps the menu
        // on, so only a value that Value.toBoolean turns into false disables it.
        if( !Value.toBoolean( System.getProperty( "bsm.gui.menu.showAreaCharts", "true")))
            return;
        
        // Fetched once per load and reused for every chart type below.
        Set<String> creatableDocuments = application.getUser().getCreatableDocuments( application.getAccessManager());
        
        DocumentActionAccessManager documentActionAccess = DocumentActionAccessManager.getInstance( application);

        for( String chartType : area.getChartDocumentTypes()) {
            
            if( !isVisible( "charts.types." + chartType, application))
                continue;
            
            // The datastore and document type are both derived from chartType and used together to
            // fetch the template; the document type alone is checked against creatableDocuments
            // and the action access.
            String datastore = J.beforeFirst( chartType, ".");
            
            String documentType = J.afterFirst( chartType, ".");

            // A user without create rights still gets entries that open charts, only without the
            // secondary create action.
            boolean typeCreatable = creatableDocuments.contains( documentType);

            DocumentTemplate chartTemplate = application.getTemplate( datastore, documentType);
            // A missing template is logged as a RuntimeException without being thrown, and only
            // this chart type is skipped.
            if( chartTemplate == null) {
                BsmLogger.log( new RuntimeException( "Template " + documentType + " not found for datastore " + datastore));
                continue;
            }

            // Each template property whose key starts with "Action_" names a chart action; the
            // text after the prefix is the action name passed on.
            for( String actionName : chartTemplate.getProperties().keySet()) {
                if( actionName.startsWith( "Action_")) {
                    String chartAction = J.after( actionName, "Action_");

                    // These four action names are never offered as chart entries, whatever the ACL
                    // says.
                    if( chartAction.equals( "PerformBackground"))
                        continue;

                    if( chartAction.equals( "TimedAction"))
                        continue;

                    if( chartAction.equals( "ReportDesigner"))
                        continue;
                    
                    if( chartAction.equals( "PerformNow"))
                        continue;

                    // Finest ACL key; for chartType "A.B" and action "C" it is "charts.A.B.C". The
                    // area, type and action checks must all pass.
                    if( !isVisible( "charts." + chartType + "." + chartAction, application))
                        continue;

                    // Asked only for actions that already passed every visibility check.
                    boolean chartCreatable = documentActionAccess.isEnabled( documentType, chartAction);

                    boolean entryCreatable = typeCreatable && chartCreatable;

                    // The entry always opens charts; entryCreatable only decides whether it also
                    // gets the create action.
                    MenuEntry entry = new ChartMenuEntry( this, application, chartTemplate, chartAction, entryCreatable);
                    children.put( actionName, entry);
                    // i is raised until the key is free, so entries with the same localized caption
                    // are all put into sortedChildren.
                    int i = 0;
                    // The caption is turned into a string for this application, so the order
                    // follows the text the user sees; two entries captioned "Sales" get the keys
                    // (1, "Sales", 0) and (1, "Sales", 1).
                    String localizedEntryCaption = entry.getCaption().toString( application);
                    SimpleCompoundComparable scc = new SimpleCompoundComparable( 1, localizedEntryCaption, i);
                    while( sortedChildren.containsKey( scc))
                        scc = new SimpleCompoundComparable( 1, localizedEntryCaption, ++i);
                    sortedChildren.put( scc, entry);
                }
            }
            
        }
        
    }
    
    
    /**
     * Anwendungsrecht prüfen
     */
    private boolean isVisible( String entryKey, Application application) {
        // An entry counts as allowed only when the ACL access for its MenuEntryKey is at least
        // Access.WRITE.
        return application.getAcl().get( new MenuEntryKey( entryKey), true).getAccess() >= Access.WRITE;
    }


    @Override
    public void setExtraParam( String param) {
        // Used by load as the area name to look up, and returned by getName.
        name = param;
    }
    
}
