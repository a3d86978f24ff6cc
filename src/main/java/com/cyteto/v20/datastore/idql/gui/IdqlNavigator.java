/*
 * Builds a view for browsing saved IDQL queries: a tree on top holds fixed entries plus one
 * browser node per document type found in the queries, and a read-only Queries table below lists
 * what the chosen node selects. Type nodes call showQueriesOfType, the latest entry calls
 * showLatestQueries, and the reload entry rebuilds the tree first and then calls it. Both list
 * methods clear and refill the same Queries collection of the view document, set the Selection
 * label caption and redisplay. Opening a row runs selectQuery, which shows the search result and
 * records the query in LatestQueries, the source of the latest list.
 */
package com.cyteto.v20.datastore.idql.gui;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.gui.QueryManagerAction;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.datastore.idql.LatestQueries;
import com.cyteto.v20.datastore.idql.access.IdqlTypeKey;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.browse.BrowseContext;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.browse.SimpleBrowseContext;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.dropmenu.ActionMenuEntry;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.BrowseComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.StringList;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The "Query Manager" view.
 *
 **/
public class IdqlNavigator
        extends View
        implements ApplicationComponent, InstantiatingComponent {

    /**
     * Caption of the tree root, returned by IdqlBrowserRoot.getCaption.
     */
    public static LocalizedString OVERVIEW_CAPTION =
            new LocalizedString(
                    "System",
                    "Overview queries"
            );

    /**
     * Caption shared by this view, IdqlNavigatorAction and QueryManagerMenuPlugin; its
     * untranslated message also becomes the view name in the constructor.
     */
    public static LocalizedString VIEW_CAPTION =
            new LocalizedString(
                    "Menu",
                    "Query Manager"
            );

    /**
     * Source of query names, parsed finders and query documents for both list methods, selectQuery
     * and the tree rebuild.
     */
    private IdqlQueryManager idqlQueryManager;

    /**
     * Given to setActionListener at the end of the constructor, so events from the table reach
     * this view.
     */
    private ActionListenerHelper actions = new ActionListenerHelper(this);

    /**
     * Action behind the tree's fixed edit queries entry.
     */
    private QueryManagerAction queryManagerAction;

    /**
     * Kept so ReloadAction can rebuild the same tree in place.
     */
    private IdqlBrowserRoot rootNode;

    /**
     * Label above the table naming what the table currently shows; both list methods set its
     * caption.
     */
    private LabelComponent selection;

    private VisualConfig visualConfig;

    /**
     * History that showLatestQueries reads and selectQuery adds to after a query is run.
     */
    private LatestQueries latestQueries;

    /**
     * Create new instance.
     *
     * @param idqlQueryManager Query manager
     * @param queryManagerAction Action to start real query manager
     */
    public IdqlNavigator(
            Application application,
            IdqlQueryManager idqlQueryManager,
            QueryManagerAction queryManagerAction,
            UserPreferences userPreferences,
            VisualConfig visualConfig,
            LatestQueries latestQueries
    ) {

        super(application, new Gui5Ref(IdqlNavigator.class));

        this.idqlQueryManager = idqlQueryManager;

        this.queryManagerAction = queryManagerAction;

        this.visualConfig = visualConfig;

        this.latestQueries = latestQueries;

        // The caption is localized for the application, while the name set next keeps the
        // untranslated message.
        setCaption( VIEW_CAPTION.toString(application) );

        setName( VIEW_CAPTION.getMessage() );

        setIcon( "find" );

        getDocument(true);

        // Row 1 will have a browse component and then the queries table

        Geometry g = new Geometry();

        // Create the type browser from the query tree

        rootNode = new IdqlBrowserRoot(idqlQueryManager);

        BrowseContext browseContext = new SimpleBrowseContext(rootNode);

        BrowseComponent typeBrowser = new BrowseComponent(
                "TypeBrowser",
                g,
                browseContext
        );

        add(typeBrowser, null, null);

        g = g.newLine();

        // Prepare the queries table

        document.addValue("Queries", Value.COLLECTION);

        // The Queries collection holds links to Settings.IDQLQuery documents; both list methods
        // clear and refill it rather than replacing it.
        document.setProperty("Queries",
                "AllowedDocumentType",
                "Settings.IDQLQuery");

        document.setProperty(
                "Queries",
                "ShowListTag",
                true
        );

        // ColumnConfig names the template's descriptive fields in template order, built with ", "
        // as separator; e.g. fields Name (descriptive), Text (not) and Type (descriptive) give
        // Name, Type. Without the template no ColumnConfig is set.
        DocumentTemplate template =
                application.getTemplate("Settings", "IDQLQuery");

        if (template != null) {

            StringList columnConfig = new StringList(", ");

            for (int i=0; i<template.size(); i++) {

                DocumentField field = template.getField(i);

                if (field.isDescriptive()) {

                    columnConfig.add( field.getName() );
                }
            }

            document.setProperty(
                    "Queries",
                    "ColumnConfig",
                    columnConfig.toString()
            );

        }

        // The table is display-only: editing is off and the new, copy, paste, report and invert
        // buttons and the row check boxes are turned off below, so opening a row is the only
        // interaction.
        document.setProperty(
                "Queries",
                "Enabled",
                false
        );

        // Opening a row fires the SelectQuery event, the name matching the selectQuery handler of
        // this view.
        document.setProperty(
                "Queries",
                "OpenAction",
                "actionEvent:" +
                "SelectQuery"
        );

        document.setProperty(
                "Queries",
                "ShowNew",
                false
        );

        document.setProperty(
                "Queries",
                "ShowCopy",
                false
        );

        document.setProperty(
                "Queries",
                "ShowPaste",
                false
        );

        document.setProperty(
                "Queries",
                "ShowReport",
                false
        );

        document.setProperty(
                "Queries",
                "ShowInvert",
                false
        );

        document.setProperty(
                "Queries",
                "ListShowCheckBox",
                false
        );

        // New line for the queries table

        addSpace(g);

        // Layout: the first row holds the type browser followed by a spacer; the next row holds
        // QueriesTable, with the Selection label above the Queries list inside it.
        g = g.newLine();

        // A label component to display the selected query type

        TableComponent table = addTable(
                "QueriesTable",
                g
        );

        table.setComponentSpacing(3);

        Geometry gq = new Geometry();

        // The label must exist before showLatestQueries runs at the end of the constructor, since
        // that sets its caption.
        selection = new LabelComponent("Selection", gq);

        add(selection, "QueriesTable", null);

        gq = gq.newLine();

        // Then, the queries table

        addField(gq, "Queries", "QueriesTable");

        gq = gq.newLine();

        // Registered once the table is built; the list is then filled with the latest queries, so
        // the view opens on the history.
        setActionListener(actions);

        showLatestQueries();
    }

    /**
     * Show all, or only the queries of a certain type.
     *
     * @param type Query type (document type) or null
     */
    public void showQueriesOfType(String type) {

        // A TreeMap keyed by query name gives alphabetical order and keeps one entry per name.
        SortedMap<String,Value> sortedByName = new TreeMap<String,Value>();

        for (String s : idqlQueryManager.getNames(true, true)) {

            try {

                DocumentFinder query = idqlQueryManager.get(s);

                // With a type, only queries whose finder lists that type stay; e.g. type Person
                // keeps a query over Person and Company and drops one over Company only. A null
                // type keeps every query that parses.
                if (type != null &&
                    !query.getTypes().contains(type)) {

                    continue;
                }

                // The row stores a link to the query's IDQL document, from which selectQuery later
                // takes the name again.
                Document idqlDocument = idqlQueryManager.getIdqlDocument(s);

                sortedByName.put(s, new Value(new DocumentLink(idqlDocument)));

            } catch (ParseException ex) {
                // Skip queries that cannot be parsed
            }
        }

        // The collection is cleared and refilled in place, so the table keeps the same ValueList.
        ValueList list = document.collectionValue("Queries");

        list.clear();

        list.addAll(sortedByName.values());

        if (type == null) {

            selection.setCaption(
                    new LocalizedString(
                            "System",
                            "All queries"
                    ).toString(application)
            );

        } else {

            // The type is localized as a document name and inserted for $0.
            selection.setCaption(
                    new LocalizedString(
                            "System",
                            "Queries of type $0",
                            new LocalizedString("Document", type)
                    ).toString(application)
            );
        }

        redisplay();
    }

    /**
     * Fills the table with the LatestQueries entries in the order given, without sorting, and sets
     * the caption to Latest queries.
     */
    public void showLatestQueries() {

        ValueList list = getDocument().collectionValue("Queries");

        list.clear();

        for (DocumentLink link2idql : latestQueries.getLatestQueries()) {

            try {

                // A link stays only if its first key, the query name, still yields a query
                // document; null links and deleted queries are skipped here, and this method does
                // not remove them from LatestQueries.
                if (link2idql != null &&
                    idqlQueryManager.getIdqlDocument(
                            Links.getFirstKey(application, link2idql)) != null) {

                    list.add(new Value(link2idql));
                }

            } catch (DataNotFoundException ex) {
                // Query has been deleted, ignore
            }
        }

        selection.setCaption(
                new LocalizedString(
                        "System",
                        "Latest queries"
                ).toString(application)
        );

        redisplay();
    }

    /**
     * Select a query, perform it, display the result.
     */
    public void selectQuery(ActionEvent actionEvent, View view) {

        // The opened row comes from the application's CurrentlyOpenedEntry component, not from the
        // event; with no row value the method returns without a message.
        CurrentlyOpenedEntry currentlyOpenedEntry =
                application.getComponentOfType(CurrentlyOpenedEntry.class);

        Value v = currentlyOpenedEntry.getCurrentlyOpenedValue();

        if (v == null || v.isNull()) {

            return;
        }

        try {

            // The query name is the first key of the row's document link, the same key
            // showLatestQueries checks.
            String queryName = Links.getFirstKey(
                    application,
                    v.documentLinkValue()
            );

            Document idqlDocument = idqlQueryManager.getIdqlDocument(queryName);

            // A missing query or an access level below 2 gives only a message; in that case the
            // query is not run and is not added to the history.
            if (idqlDocument == null || idqlDocument.getAccess() < Access.READ) {

                application.showMessage(
                        Phrase.noAccessTo(
                                Loc.local("Query", queryName)
                        )
                );

            } else {

                // Errors while building or showing the search result are shown and caught here, so
                // the query is still recorded in the history below.
                try {

                    application.show(QueryManager.createSearchResult(idqlDocument));

                } catch (Exception ex) {

                    application.show(ex);
                }

                // Records the row's link, the same link form showLatestQueries later reads back.
                latestQueries.wasPerformed(
                        v.documentLinkValue()
                );
            }

        } catch (DataNotFoundException ex) {

            // A DataNotFoundException from resolving the link or loading the query is shown in
            // place of a result, and nothing is recorded.
            application.show(ex);
        }
    }

    @Override
    public boolean equals(Object o) {

        // Equality ignores all state: any IdqlNavigator equals any other.
        return o instanceof IdqlNavigator;
    }

    /**
     * Root of the type tree: a list keeps display order, and a map from name to node serves
     * getChild.
     */
    class IdqlBrowserRoot implements Browseable {

        /**
         * Keys are the names of the fixed entries plus document type names; used for getChild and
         * to avoid duplicate type nodes.
         */
        Map<String, Browseable> types = new HashMap<String, Browseable>();

        List<Browseable> children = new ArrayList<Browseable>();

        public IdqlBrowserRoot(IdqlQueryManager idqlQueryManager) {

            reloadQueries();
        }

        /**
         * Reload the list of queries from {@link IdqlQueryManager}.
         */
        public void reloadQueries() {

            // Both collections are rebuilt from scratch: four fixed entries (edit queries, all
            // queries, latest, reload), a separator, then one browser per distinct type in order
            // of first appearance.
            children.clear();

            types.clear();

            ActionMenuEntry queryManagerView =
                    new ActionMenuEntry("Edit queries", queryManagerAction);

            // Fixed entries share the shaded background from VisualConfig; type nodes never get
            // one set, so theirs stays null.
            queryManagerView.setBackgroundColor(
                    visualConfig.getShaded2Color()
            );

            children.add( queryManagerView );

            types.put( queryManagerView.getName(), queryManagerView );

            // The "All queries" browser

            IdqlTypeBrowser allTypes = new IdqlTypeBrowser();

            allTypes.setBackgroundColor(
                    visualConfig.getShaded2Color()
            );

            children.add(allTypes);

            types.put(allTypes.getName(), allTypes);

            // The "Latest queries" browser

            ActionMenuEntry latestEntry =
                    new ActionMenuEntry("latest queries", new LatestAction());

            latestEntry.setBackgroundColor(
                    visualConfig.getShaded2Color()
            );

            children.add(latestEntry);

            types.put( latestEntry.getName(), latestEntry );

            // Reload queries from query manager

            ActionMenuEntry reloadEntry =
                    new ActionMenuEntry("reload queries", new ReloadAction());

            reloadEntry.setBackgroundColor(
                    visualConfig.getShaded2Color()
            );

            children.add(reloadEntry);

            types.put(reloadEntry.getName(), reloadEntry);

            // The separator goes into children only, not into types, so getChild never returns it.
            children.add(new Separator());

            // And now, all types

            for (String name : idqlQueryManager.getNames(true, true)) {

                try {

                    DocumentFinder query = idqlQueryManager.get(name);

                    for (String t : query.getTypes()) {

                        if (!types.containsKey(t)) {

                            IdqlTypeBrowser type = new IdqlTypeBrowser(t);

                            children.add(type);

                            types.put(t, type);
                        }
                    }

                } catch (ParseException ex) {

                    BsmLogger.log(ex);
                }
            }
        }

        /**
         * The root is open to everyone; each type node carries its own IdqlTypeKey.
         */
        public AccessControlKey getAccessControlKey() {
            return StaticAccessKey.FULL_KEY;
        }

        public Action getAction() {
            return null;
        }

        public LocalizedString getCaption() {
            return OVERVIEW_CAPTION;
        }

        public Browseable getChild(String name) {
            return types.get(name);
        }

        public List<Browseable> getChildren() {
            return children;
        }

        public boolean getHighlight() {
            return false;
        }

        public String getIcon() {
            return "find";
        }

        public String getName() {
            return "IdqlQueries";
        }

        public boolean isSeparator() {
            return false;
        }

        public Color getBackgroundColor() {
            return null;
        }

        public boolean isNewLine() {
            return false;
        }

        public String getGroup() {
            return null;
        }

        public boolean hasChildren() {
            // True after every reloadQueries, since the fixed entries are added unconditionally.
            return children.size() > 0;
        }

        @Override
        public boolean getAjax() {
            return false;
        }
    }

    /**
     * Represents a document type, or an action that displays all queries.
     */
    class IdqlTypeBrowser implements Browseable, Action {

        /**
         * Null for the all-queries node; passed as is to showQueriesOfType, where null means no
         * filter.
         */
        private String type;

        /**
         * An IdqlTypeKey for a type node, or the full key for the all-queries node.
         */
        private AccessControlKey ack;

        private LocalizedString caption;

        private String icon;

        private Color backgroundColor;

        /**
         * @param type Document type this browser shows queries for
         */
        public IdqlTypeBrowser(String type) {

            this.type = type;

            caption = new LocalizedString("Document", type);

            // The icon is looked up for this type in the application's current datastore.
            icon = DocumentUtils.getIcon(
                    application,
                    application.getCurrentDatastoreName(),
                    type
            );

            ack = new IdqlTypeKey(type);
        }

        /**
         * A pseudo-browser on the top level to show all queries.
         */
        public IdqlTypeBrowser() {

            caption = new LocalizedString(
                    "System",
                    "All queries"
            );

            icon = "folder";

            ack = StaticAccessKey.FULL_KEY;
        }

        @Override
        public AccessControlKey getAccessControlKey() {
            return ack;
        }

        @Override
        public Action getAction() {
            return this;
        }

        @Override
        public LocalizedString getCaption() {
            return caption;
        }

        @Override
        public Browseable getChild(String name) {
            return null;
        }

        @Override
        public List<Browseable> getChildren() {
            return null;
        }

        @Override
        public boolean getHighlight() {
            return false;
        }

        @Override
        public String getIcon() {
            return icon;
        }

        @Override
        public String getName() {
            // Also the key under which the root's types map stores this node.
            return type == null ? "all types" : type;
        }

        @Override
        public void perform(Application application) {

            // Delegates to the enclosing navigator, which refills the table, sets the caption and
            // redisplays.
            IdqlNavigator.this.showQueriesOfType(type);
        }

        @Override
        public boolean isSeparator() {
            return false;
        }

        @Override
        public boolean isNewLine() {
            return false;
        }

        @Override
        public Color getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(Color backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        @Override
        public String getGroup() {
            return null;
        }

        @Override
        public boolean hasChildren() {
            return false;
        }

        private boolean ajax = false;

        private boolean confirmOnFrontend = false;


        @Override
        public boolean getAjax() {
            return ajax;
        }

        public void setAjax(boolean ajax) {
            this.ajax = ajax;
        }


        @Override
        public boolean getConfirmOnFrontend() {
            return confirmOnFrontend;
        }

        public void setConfirmOnFrontend(boolean confirmOnFrontend) {
            this.confirmOnFrontend = confirmOnFrontend;
        }


    }

    /**
     * Tree entry that rebuilds the type tree from the query manager, then switches the table back
     * to the latest queries.
     */
    class ReloadAction extends AbstractAction {

        public ReloadAction() {

            super(
                    StaticAccessKey.FULL_KEY.getName(),
                    "reload",
                    new LocalizedString(
                            "Tooltip",
                            "Reload"
                    ),
                    StaticAccessKey.FULL_KEY
            );
        }

        @Override
        public void perform(Application application) {

            // The tree is rebuilt first, so the redisplay below shows added and removed types
            // together with the refreshed list.
            rootNode.reloadQueries();
            showLatestQueries();
            redisplay();
        }

    }

    /**
     * Tree entry that switches the table to the latest queries.
     */
    class LatestAction extends AbstractAction {

        public LatestAction() {

            super(
                    StaticAccessKey.FULL_KEY.getName(),
                    "history",
                    new LocalizedString(
                            "System",
                            "Latest queries"
                    ),
                    StaticAccessKey.FULL_KEY
            );

        }

        @Override
        public void perform(Application application) {

            showLatestQueries();
        }
    }

    /**
     * Tree entry that returns null or false for every property except isNewLine, which is true, so
     * it only starts a new line after the fixed entries.
     */
    class Separator implements Browseable {

        @Override
        public AccessControlKey getAccessControlKey() {
            return null;
        }

        @Override
        public Action getAction() {
            return null;
        }

        @Override
        public LocalizedString getCaption() {
            return null;
        }

        @Override
        public Browseable getChild(String name) {
            return null;
        }

        @Override
        public List<Browseable> getChildren() {
            return null;
        }

        @Override
        public boolean getHighlight() {
            return false;
        }

        @Override
        public String getIcon() {
            return null;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public boolean isSeparator() {
            return false;
        }

        @Override
        public Color getBackgroundColor() {
            return null;
        }

        @Override
        public boolean isNewLine() {
            return true;
        }

        @Override
        public String getGroup() {
            return null;
        }

        @Override
        public boolean hasChildren() {
            return false;
        }

        @Override
        public boolean getAjax() {
            return false;
        }
    }

    private boolean ajax = false;

    private boolean confirmOnFrontend = false;


    public boolean getAjax() {
        return ajax;
    }

    public void setAjax(boolean ajax) {
        this.ajax = ajax;
    }


    public boolean getConfirmOnFrontend() {
        return confirmOnFrontend;
    }

    public void setConfirmOnFrontend(boolean confirmOnFrontend) {
        this.confirmOnFrontend = confirmOnFrontend;
    }


}
