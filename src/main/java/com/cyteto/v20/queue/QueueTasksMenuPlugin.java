/*
 * Supplies a menu entry that shows a counter of queued print tasks and opens the task list view
 * when clicked. getCaption rebuilds the counter text from the shared Queue only when the queue's
 * dirty stamp is newer than what this entry last saw. In gui5 mode it compares against the
 * application's last request time; otherwise it compares against a stamp kept in this object.
 * click refreshes the view before showing it. The entry is visible only when the queue system
 * property is true, and the remaining MenuEntry and TreeNode methods describe a fixed, childless
 * leaf.
 */
package com.cyteto.v20.queue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.gui.MenuPlugin;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.tree.TreeNode;

import java.util.Iterator;

public class QueueTasksMenuPlugin implements MenuPlugin, ApplicationComponent {

    private Application application;

    /**
     * Cached counter text; it stays null until the first getCaption, and a null value forces that
     * first computation.
     */
    private String counterCaption;
    /**
     * Last queue dirty stamp seen in non-gui5 mode; it starts at 0, so any positive stamp counts
     * as newer.
     */
    private long captionDirty = 0;
    private boolean gui5 = false;

    public QueueTasksMenuPlugin( Application application ) {
        setApplication( application );
    }

    public void setApplication( Application application ) {
        this.application = application;
        // gui5 is fixed whenever the application is set, and it selects both the staleness check
        // and the icon.
        gui5 = application.gui5();
    }

    public void click() {
        QueueTasksView view = QueueTasksView.getInstance( application );
        // update reloads the lists from the Queue, so the view shows the current state before it
        // is shown.
        view.update();
        application.show( view );
    }

    public boolean getBold() {
        return false;
    }

    public LocalizeableObject getCaption() {

        Queue queue = Queue.getInstance();

        boolean update = false;
        if ( gui5 ) {
            // The cast assumes the application is a Gui5Application whenever gui5() is true; the
            // caption is rebuilt if the queue changed after that application's last request.
            update = counterCaption == null ||
                     queue.captionDirty() > ( (Gui5Application)application ).getLastRequest();
        } else {
            // The saved stamp is overwritten on every call, so each change is picked up once: a
            // stamp of 7 against a saved 5 rebuilds and saves 7, and a later call still seeing 7
            // does not.
            long stamp = queue.captionDirty();
            update = counterCaption == null || stamp > captionDirty;
            captionDirty = stamp;
        }

        if ( update ) {
            // The counter text depends on the session id, so the application must also be a
            // WebBasedApplication here.
            counterCaption = queue.getCounterCaption( ( (WebBasedApplication)application ).getSessionId() );
        }

        // Yields the localized PrintTask name, a space, then the counter text.
        return Loc.name( "PrintTask" ).append( " ", counterCaption );

    }

    public boolean getChildrenResolved() {
        return true;
    }

    public String getDisabledImage() {
        return null;
    }

    public boolean getEnabled() {
        return true;
    }

    public boolean getExpandable() {
        return false;
    }

    public boolean getExpanded() {
        return false;
    }

    public String getImage() {
        return gui5 ? QueueTasksView.ICON : "printer_i1_16.gif";
    }

    public MenuEntry getParent() {
        return null;
    }

    public MenuEntryRenderer getRenderer() {
        return null;
    }

    public Scroller getScroller() {
        return null;
    }

    public String getSecondaryImage() {
        return null;
    }

    public boolean getSelectable() {
        return false;
    }

    public boolean getSelected() {
        return false;
    }

    public boolean getVisible() {
        // The property is read on every call, so changing it takes effect without recreating the
        // entry; a missing property counts as false.
        return Value
            .toBoolean( System.getProperty( "bsm.openoffice.queue", "false" ) );
    }

    public boolean hasAction() {
        return true;
    }

    public void setExpanded( boolean flag ) {
    }

    public void setParent( MenuEntry parent ) {
    }

    public void setSelected( boolean s ) {
    }

    public void add( TreeNode node ) {
    }

    public TreeNode find( String value ) {
        return null;
    }

    public String getName() {
        return "QueueTasksMenuPlugin";
    }

    public boolean isLeaf() {
        return true;
    }

    public Iterator iterator() {
        return null;
    }

    public int size() {
        return 0;
    }

    @Override
    public boolean hasSecondaryAction() {
        return false;
    }

    @Override
    public void clickSecondary() {
    }

    @Override
    public void setExtraParam( String param ) {
    }

}
