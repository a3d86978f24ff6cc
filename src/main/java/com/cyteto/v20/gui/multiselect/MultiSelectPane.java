/*
 * Shows a stack of selection panes in which only the top entry is rendered and acted on. Each
 * MultiSelect pushed by addSelection gets a StackData entry whose collection document and list tag
 * are built lazily. hide pops the top entry, remove drops a given selection from anywhere in the
 * stack, and reload rebuilds the current entry's list. show lays out a title row, an action table
 * and the list only while elementCount() is zero, and reload ends with clear(). Datastore change,
 * create and delete events all go through checkReloadAll, which refreshes every stacked entry
 * whose selection asks for it.
 */
package com.cyteto.v20.gui.multiselect;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.common.Constants;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.datastore.filter.FilterExecution;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractTag;
import com.cyteto.v20.gui.cgi.html.Button;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.Table;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.impl.MenuPaneTag;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.config.TemplateBasedListConfig;
import com.cyteto.v20.gui.cgi.list.impl.ListController;
import com.cyteto.v20.gui.cgi.list.impl.ListTag;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.base.TemplateBasedButtons;
import com.cyteto.v20.intro.base.StandardSearchAction;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.NumberUtils;

import java.util.Stack;

import org.apache.velocity.VelocityContext;

public class MultiSelectPane
        extends AbstractTag
        implements ApplicationComponent, DatastoreListener {

    /**
     * Supplies the background colour of the title row built in show.
     */
    private VisualConfig visualConfig;
    /**
     * Sidebar visibility saved by addSelection when the first selection opens on a hidden pane,
     * and given back by hide once the last entry is popped.
     */
    private boolean lastSidebarState;

    /**
     * Per-selection state: listTag and document stay null until getListTag and getDocument build
     * them, and nulling listTag makes the next getListTag build a fresh one.
     */
    private class StackData {

        ListTag listTag;
        CollectionDocument document;
        MultiSelect multiSelect;

        public StackData( final MultiSelect MULTI_SELECT ) {
            multiSelect = MULTI_SELECT;
        }


        @Override
        public String toString( ) {
            return multiSelect != null ? multiSelect.getSource( ).getTitle( ).toString( ) : "no source";
        }

    }

    /**
     * The top entry is the current selection, and an empty stack means nothing is shown
     * (currentData returns null). remove swaps in a new Stack instance, so no reference to this
     * object should be held across that call.
     */
    private Stack<StackData> stack = new Stack<StackData>( );

    /**
     * Created on first use in getController.
     */
    private MultiSelectController controller;


    /**
     * Registers with the datastore event manager so that wasChanged, wasCreated and wasDeleted
     * reach this pane, and starts hidden until addSelection.
     */
    public MultiSelectPane(
            final ServletApplication APPLICATION, final VisualConfig VISUAL_CONFIG,
            final DatastoreEventManager DATASTORE_EVENT_MANAGER ) {
        super( APPLICATION, null );
        visualConfig = VISUAL_CONFIG;
        DATASTORE_EVENT_MANAGER.addListener( this );
        setVisible( false );
    }


    @Override
    public Controller getController( ) {
        if ( controller == null ) {
            controller = new MultiSelectController( application, this );
        }
        return controller;
    }


    @Override
    public void show(
            GuiRuntime guiRuntime, final VelocityContext PARENT_CONTEXT, final String TEXT,
            final boolean SUPPORT_GUI4 )
            throws GuiRuntimeException {
        ServletApplication application = (ServletApplication)this.application;

        MultiSelect multiSelect = getMultiSelect( );

        // The layout is built only while the pane has no child elements; otherwise super.show
        // renders the existing children unchanged.
        if ( elementCount( ) == 0 ) {

            ListTag listTag = getListTag( );

            Table table = new Table( );

            // In gui4 the outer table is sized from getWidth(), currently 800.
            if ( application.gui4( ) ) {
                table.setWSize( NumberUtils.formatInt( getWidth( ) ) );
            }

            add( table );

            Geometry g = new Geometry( );

            String imageUrl = getController( ).createImage( "close_window_b1_red_16.gif" );
            String ACTION_URL = getController( ).createInputAction( "Close" );

            Table t = new Table( );
            t.setCellpadding( 2 );
            t.setBgcolor( visualConfig.getListHeaderColor( ) );

            table.addCell( g, t );

            // Outside gui4 the title row starts with a close image button, and the title text
            // moves one cell right.
            Geometry gw = new Geometry( );
            if ( ! application.gui4( ) ) {
                t.addCell( gw, new ImageButton( ACTION_URL, imageUrl ) );
                gw = gw.next( );
            }
            t.addCell( gw, new Text( "<nobr>" + application.system( "Current selection" ) + ": " + getSource( ).getTitle( ).toString( application ) + "</nobr>" ) );

            g = g.newLine( );

            table.addCell( g, Text.NEWLINE );

            g = g.newLine( );

            Table actionTable = new Table( );
            actionTable.setCellpadding( 4 );

            table.addCell( g, actionTable );

            g = g.newLine( );

            // ag walks down the action table: createButton fills the current row and returns that
            // row's geometry, and each newLine starts the next row.
            Geometry ag = new Geometry( );

            // Toggle filter appears only when a filter definition exists; the filter inputs and
            // the Clear and Perform buttons appear only while the filter is visible; Remove
            // appears only while the source is actually filtered.
            if ( multiSelect.getFilter( ) != null ) {
                ag = createButton( "ToggleFilter", "filter_b1_lightgray_22.gif", ag, actionTable, application.system( "Toggle filter" ) );
                ag = ag.newLine( );
            }

            if ( multiSelect.getFilterVisible( ) ) {
                actionTable.addCell( new Geometry( 2, 1, ag.getX( ), ag.getY( ) ), getMultiSelect( ).getFilterTag( application ) );
                ag = ag.newLine( );

                ag = createButton( "ClearFilter", "new_b1_lightgray_22.gif", ag, actionTable, application.system( "Clear filter" ) );
                ag = ag.newLine( );

                ag = createButton( "PerformFilter", "perform_b1_lightgray_22.gif", ag, actionTable, application.system( "Filter now" ) );
                ag = ag.newLine( );

                if ( getSource( ).isFiltered( ) ) {
                    ag = createButton( "RemoveFilter", "cancel_b1_red_22.gif", ag, actionTable, application.system( "Remove filter" ) );
                    ag = ag.newLine( );
                }

                actionTable.addCell( new Geometry( 2, 1, ag.getX( ), ag.getY( ) ), new Text( "<hr>" ) );
                ag = ag.newLine( );
            }

            LocalizeableObject extraMessage = multiSelect.getExtraMessage( );
            if ( extraMessage != null ) {
                actionTable.addCell( new Geometry( 2, 1, ag.getX( ), ag.getY( ) ), new Text( extraMessage.toString( application ) ) );
                ag = ag.newLine( );
            }

            // The New button follows the list configuration's buttons, which MultiSelectUtils
            // turns off through ShowNew=false.
            if ( listTag.getConfig( ).getButtons( ).getNew( ) ) {
                ag = createButton( "AddEntry", "new_b1_lightgray_22.gif", ag, actionTable, application.tooltip( "New document" ) );
                ag = ag.newLine( );
            }

            if ( multiSelect.getShowReload( ) ) {
                ag = createButton( "Reload", "reload_b1_lightgray_22.gif", ag, actionTable, application.tooltip( "Reload" ) );
                ag = ag.newLine( );
            }

            // A target that allows several includes gets an Include button, plus a Close button
            // outside gui4; any other target gets only an instruction line.
            if ( multiSelect.getIncludeTarget( ) != null ) {
                if ( multiSelect.getIncludeTarget( ).allowMultipleIncludes( ) ) {
                    ag = createButton( "Include", null, ag, actionTable, application.system( "Include selection" ) );
                    ag = ag.newLine( );
                    if ( ! application.gui4( ) ) {
                        ag = createButton( "Close", "close_window_b1_red_22.gif", ag, actionTable, application.system( "Close" ) );
                        ag = ag.newLine( );
                    }
                } else {
                    actionTable.addCell( new Geometry( 2, 1, ag.getX( ), ag.getY( ) ), new Text( application.system( "Please select entry from list below" ) ) );
                    ag = ag.newLine( );
                }
            }

            // The suffix is the action's position in getActions(), so the third action gets the
            // action name UserAction_2.
            int actionIndex = 0;
            for ( Action ACTION : multiSelect.getActions( ) ) {
                ag = createButton( "UserAction_" + actionIndex, ACTION.getIcon( ) + "_b1_lightgray_22.gif", ag, actionTable, ACTION.getCaption( ).toString( application ) );
                ag = ag.newLine( );
                actionIndex++;
            }

            table.addCell( g, listTag );
        }

        // Always reached, whether or not the layout was just built.
        super.show( guiRuntime, PARENT_CONTEXT, TEXT, SUPPORT_GUI4 );
    }


    /**
     * With an image, the image button takes the current cell and ag moves one cell right before
     * the text button is added; with a null image, the text button takes the first cell. Both
     * buttons share one action URL, and the returned geometry is the last cell used.
     */
    private Geometry createButton(
            final String ACTION, final String IMAGE, Geometry ag, final Table ACTION_TABLE, final String TOOLTIP ) {

        String ACTION_URL = getController( ).createInputAction( ACTION );

        if ( IMAGE != null ) {
            String imageUrl = getController( ).createImage( IMAGE );
            final ImageButton BUTTON = new ImageButton( ACTION_URL, imageUrl );
            ACTION_TABLE.addCell( ag, BUTTON );
            ag = ag.next( );
        }

        final Button BUTTON2 = new Button( TOOLTIP, ACTION_URL );
        BUTTON2.setShowAsText( true );
        ACTION_TABLE.addCell( ag, BUTTON2 );

        return ag;
    }


    @Override
    public void wasChanged( final Document DOCUMENT ) {
        checkReloadAll( DOCUMENT );
    }


    @Override
    public void wasCreated( final Document DOCUMENT ) {
        checkReloadAll( DOCUMENT );
    }


    @Override
    public void wasDeleted( final Document DOCUMENT ) {
        checkReloadAll( DOCUMENT );
    }


    /**
     * Reloads every stacked selection affected by the document; lower entries drop their list tag,
     * reload their source and refresh their document's entries, while the top entry does a full
     * reload that also refreshes the shown document.
     */
    private void checkReloadAll( final Document DOCUMENT ) {
        // The current entry is skipped here because it is handled by the reload() call at the end,
        // which also clears the rendered pane.
        StackData currentData = currentData( );
        for ( StackData data : stack ) {
            if ( data == currentData ) {
                continue;
            }
            if ( data.multiSelect.needReloadOnChange( DOCUMENT ) ) {
                data.listTag = null;
                data.multiSelect.getSource( ).reload( );
                if ( data.document != null ) {
                    data.document.setValue( "Entries", data.multiSelect.getSource( ).getCollection( ) );
                }
            }
        }
        if ( needReloadOnChange( DOCUMENT ) ) {
            reload( );
        }
    }


    /**
     * Needs at least one stacked selection, because getMultiSelect returns null when the stack is
     * empty.
     */
    public MultiSelectSource getSource( ) {
        return getMultiSelect( ).getSource( );
    }


    public void reload( ) {
        reload( true );
    }


    /**
     * On an empty stack it hides instead of reloading. Otherwise it drops the current list tag so
     * that it is rebuilt from the refreshed Entries value. RELOAD_SOURCE=false is used by the
     * filter methods, whose source already holds the new collection.
     */
    public void reload( final boolean RELOAD_SOURCE ) {
        StackData currentData = currentData( );
        if ( currentData == null ) {
            hide( );
            return;
        }
        currentData.listTag = null;
        if ( RELOAD_SOURCE ) {
            getSource( ).reload( );
        }
        getDocument( ).setValue( "Entries", getSource( ).getCollection( ) );
        clear( );
    }


    /**
     * Does nothing unless the pane is visible. Popping the top entry makes the entry below it
     * current; only when the stack becomes empty is the pane hidden and the saved sidebar state
     * restored. The menu pane is redisplayed in both cases.
     */
    public void hide( ) {
        if ( visible ) {
            if ( stack.size( ) > 0 ) {
                stack.pop( );
            }
            clear( );
            if ( stack.size( ) == 0 ) {
                visible = false;
                ServletApplication application = (ServletApplication)this.application;
                application.setSidebarVisible( lastSidebarState, false );
            }

            MenuPaneTag menuPaneTag = application.getComponentOfType( MenuPaneTag.class );
            menuPaneTag.redisplay( );
        }
    }


    /**
     * Built once per stack entry; when the include target names a captions category, it is set as
     * the CaptionsCategory property of the Entries field. MultiSelectUtils also reads this
     * document directly.
     */
    CollectionDocument getDocument( ) {
        StackData currentData = currentData( );
        if ( currentData.document == null ) {
            currentData.document = new CollectionDocument( application );

            IncludeTarget includeTarget = currentData.multiSelect.getIncludeTarget( );

            if ( includeTarget != null ) {

                String captionsCategory = includeTarget.getCaptionsCategory( );

                if ( captionsCategory != null ) {
                    currentData.document.setProperty( "Entries", "CaptionsCategory", captionsCategory );
                }

            }
        }
        return currentData.document;
    }


    /**
     * Built once per stack entry from the Entries field of the current document, with buttons
     * taken from that field's template and session context. When the selection has no column
     * config, search-result columns are configured on the document instead.
     */
    public ListTag getListTag( ) {

        StackData currentData = currentData( );

        if ( currentData.listTag == null ) {

            CollectionDocument document = getDocument( );
            Buttons buttons = new TemplateBasedButtons( document.getField( "Entries" ) ).noApp( );
            TemplateBasedListConfig listConfig = new TemplateBasedListConfig( document, "Entries", buttons );


            // Passed to the list tag only in gui4, which also takes its page size from the default
            // collection template where there is one; otherwise a compact scrolling list is used.
            MultiSelectPane multiSelect = null;
            if ( application.gui4( ) ) {
                multiSelect = this;
                DocumentTemplate collection = application.getTemplate( "Default", "Collection" );
                Value property = collection == null ? null : collection.getField( "Entries" ).getProperty( "PageSize" );
                if ( property != null ) {
                    listConfig.setPageSize( property.intValue( ) );
                }
            } else {
                // Outside gui4 the list scrolls by 7 and uses the slim display.
                listConfig.setScrollAmount( 7 );
                listConfig.setSlimDisplay( true );
            }

            ColumnConfig columnConfig = getMultiSelect( ).getColumnConfig( );

            if ( columnConfig == null ) {
                StandardSearchAction.configureSearchResultColumns( application, document, document, "Entries" );
            }

            currentData.listTag = ListTag.create( application, document, "Entries", Constants.SessionContext.SESSION, listConfig, columnConfig, multiSelect, ListStyle.List, null, null );

        }

        return currentData.listTag;
    }


    /**
     * Passes the checked entries to the include target and then pops this selection, so any
     * selection beneath it becomes current. It needs an include target to be set.
     */
    public void includeSelection( ) {
        ValueList selectedCollection = getSelectedValues( );

        getMultiSelect( ).getIncludeTarget( ).include( selectedCollection );

        hide( );
    }


    public DocumentField getCollectionField( ) {
        return getDocument( ).getField( "Entries" );
    }


    /**
     * Delegates to the list tag's own controller, building the list tag first if needed.
     */
    public void actAddEntry(
            final Request REQUEST, final String ARG, final String IGNORE ) {
        ListController listController = ( (ListController)getListTag( ).getController( ) );
        listController.actAddEntry( REQUEST, ARG, IGNORE );
    }


    /**
     * Returns false on an empty stack, so datastore events arriving while no selection is open
     * trigger no reload.
     */
    private boolean needReloadOnChange( final Document DOCUMENT ) {
        if ( stack.size( ) > 0 ) {
            return getMultiSelect( ).needReloadOnChange( DOCUMENT );
        } else {
            return false;
        }
    }


    /**
     * Returns the entries whose boxes are ticked in the current list.
     */
    public ValueList getSelectedValues( ) {
        return getDocument( ).collectionValue( "Entries" ).getSelected( );
    }


    /**
     * ARG is parsed as an index into the current selection's actions, matching the UserAction_n
     * numbering in show.
     */
    public void performUserAction(
            final Request REQUEST, final String ARG, final String IGNORE ) {
        int index = Value.toInt( ARG );
        Action action = getMultiSelect( ).getAction( index );
        action.perform( application );
    }


    public MultiSelect getMultiSelect( ) {
        StackData currentData = currentData( );
        return currentData == null ? null : currentData.multiSelect;
    }


    private StackData currentData( ) {
        return stack.size( ) == 0 ? null : stack.peek( );
    }


    /**
     * Fixed size; show uses the width for the gui4 table.
     */
    public int getWidth( ) {
        return 800;
    }


    public int getHeight( ) {
        return 500;
    }


    public void ensureVisible( ) {

    }


    /**
     * Looks up the pane registered as a component of the application.
     */
    public static MultiSelectPane getInstance( final Application APPLICATION ) {
        return APPLICATION.getComponentOfType( MultiSelectPane.class );
    }


    /**
     * The sidebar state is saved only when the pane is hidden and the stack is empty, so a nested
     * selection cannot overwrite the saved state. The sidebar is then forced visible.
     */
    public void addSelection( final MultiSelect MULTI_SELECT ) {
        if ( !visible && stack.size( ) == 0 ) {
            ServletApplication application = (ServletApplication)this.application;
            lastSidebarState = application.getSidebarVisible( );
            application.setSidebarVisible( true, false );
        }
        StackData currentData = new StackData( MULTI_SELECT );
        stack.push( currentData );
        setVisible( true );

    }


    /**
     * Empties the stack and sets visible to false directly, without the sidebar restore that hide
     * performs.
     */
    public void clearAllSelections( ) {
        stack.clear( );
        clear( );
        visible = false;

        MenuPaneTag menuPaneTag = application.getComponentOfType( MenuPaneTag.class );
        menuPaneTag.redisplay( );
    }


    /**
     * Builds an execution from the selection's filter view and applies it to the source. The
     * filtered collection is pushed into Entries and redisplayed, and reload(false) then drops the
     * list tag and clears the pane without querying the source again.
     */
    public void performFilter( ) {

        FilterExecution fe = getMultiSelect( ).getFilterView( application ).createExecution( );

        getSource( ).applyFilter( fe );

        getDocument( ).setValue( "Entries", getSource( ).getCollection( ) );
        getListTag( ).redisplay( getDocument( ) );
        reload( false );
    }


    /**
     * Mirrors performFilter, but puts back the source's unfiltered collection.
     */
    public void removeFilter( ) {

        getSource( ).removeFilter( );

        getDocument( ).setValue( "Entries", getSource( ).getCollection( ) );
        getListTag( ).redisplay( getDocument( ) );
        reload( false );

    }


    /**
     * Resets only the selection's filter inputs; the source keeps any filter already applied.
     */
    public void clearFilter( ) {
        getMultiSelect( ).clearFilter( );
        reload( false );
    }


    /**
     * The filter view is closed even when the selection is not on the stack. Entries are compared
     * by identity and stack order is kept, and every entry holding this MultiSelect is dropped.
     * reload(false) runs only if something was removed, and on an emptied stack it hides the pane.
     */
    public void remove( final MultiSelect MULTI_SELECT ) {

        MULTI_SELECT.closeFilterView( );

        boolean removed = false;

        Stack<StackData> newStack = new Stack<StackData>( );

        for ( StackData data : stack ) {
            if ( data.multiSelect != MULTI_SELECT ) {
                newStack.push( data );
            } else {
                removed = true;
            }
        }

        if ( removed ) {
            stack = newStack;
            reload( false );
        }

    }

}
