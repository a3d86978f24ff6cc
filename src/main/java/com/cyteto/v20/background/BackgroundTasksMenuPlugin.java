/*
 * Adds a single leaf menu entry that opens the background-task view and shows a counter for this
 * session next to its caption. The counter text is cached and is refreshed from the shared Queue
 * only when the queue reports a change. Gui5 applications compare that change marker with the time
 * of their last request; other applications compare it with a stored value. Clicking loads the
 * view, reloads its lists and shows it. Child, selection and expansion methods are fixed no-ops
 * because the entry never has children.
 */
package com.cyteto.v20.background;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.gui.MenuPlugin;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.tree.TreeNode;

import java.util.Iterator;

public class BackgroundTasksMenuPlugin
        implements MenuPlugin, ApplicationComponent {

    private Application application;
    /**
     * Cached counter text from the queue for this session; reused until the update check in
     * getCaption fires.
     */
    private String counterCaption;
    /**
     * Compared with queue.captionDirty() when the application is not gui5.
     */
    private long captionDirty = 0;
    private boolean gui5 = false;


    public BackgroundTasksMenuPlugin( Application application ) {
        setApplication( application );
    }


    @Override
    public void setApplication( Application application ) {
        this.application = application;
        // The gui5 flag is captured here, so the icon and the caption refresh path follow the
        // application set most recently.
        gui5 = application.gui5();
    }


    @Override
    public String getName() {
        return "BackgroundTasksMenuPlugin";
    }


    @Override
    public boolean isLeaf() {
        return true;
    }


    @Override
    public Iterator iterator() {
        // Returns null rather than an empty iterator; isLeaf reports true and size reports 0.
        return null;
    }


    @Override
    public int size() {
        return 0;
    }


    @Override
    public void add( TreeNode child ) {
    }


    @Override
    public TreeNode find( String name ) {
        return null;
    }


    @Override
    public boolean getVisible() {
        // Hidden unless the static background-task support setting is above zero.
        return Application.getSupportBackgroundTasks() > 0;
    }


    @Override
    public boolean getEnabled() {
        return true;
    }


    @Override
    public LocalizeableObject getCaption() {

        Queue queue = Queue.getInstance();
        boolean update;
        if (gui5) {
            // Refreshes when no counter has been fetched yet, or when the queue changed after the
            // application's last request.
            update = counterCaption == null || queue.captionDirty() > ((Gui5Application) application).getLastRequest();
        } else {
            update = queue.captionDirty() > captionDirty;
        }
        if (update) {
            // The counter is looked up per session id, which requires the application to be a
            // WebBasedApplication.
            counterCaption = queue.getCounterCaption( ((WebBasedApplication) application).getSessionId() );
        }
        return Loc.name( 2, BackgroundCaptions.BACKGROUND_TASK ).append( " ", counterCaption );
    }


    @Override
    public String getImage() {
        // Gui5 uses an icon name, the other GUI uses an image path.
        return gui5 ? "fff_cup" : "famfamfam/cup.png";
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
        return true;
    }


    @Override
    public void click() {

        // Same sequence as BackgroundTasksAction.createView: take the registered view, reload it,
        // then show it.
        BackgroundTasksView view = BackgroundTasksView.getInstance( application );
        view.update();
        application.show( view );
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
    public void setSelected( boolean selected ) {
    }


    @Override
    public MenuEntry getParent() {
        return null;
    }


    @Override
    public void setParent( MenuEntry parent ) {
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
        return false;
    }


    @Override
    public boolean getExpanded() {
        return false;
    }


    @Override
    public void setExpanded( boolean expanded ) {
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
    public boolean hasSecondaryAction() {
        return false;
    }


    @Override
    public void clickSecondary() {
    }


    @Override
    public void setExtraParam( String extraParam ) {
    }
}
