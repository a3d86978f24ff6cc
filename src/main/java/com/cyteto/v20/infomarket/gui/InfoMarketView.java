/*
 * Builds the main InfoMarket screen from a view definition file and keeps its dynamic parts in
 * step with the market client. The constructor loads the layout, adds query fields to the view
 * document, registers the view as its own action listener and renders once. Action methods
 * (search, statistics, filterByCategory, reload) set shared state such as the search result,
 * detailed statistics and search expression, then call update. Update rebuilds the result panel,
 * the counters, the three top-list columns configured per column, and the create-new panel.
 * actionPerformed hides the previous result before handing each event to the controller and then
 * to the helper.
 */
package com.cyteto.v20.infomarket.gui;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.SearchMode;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.impl.SimpleLinkTag;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ContainerComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.infomarket.DetailedStatistics;
import com.cyteto.v20.infomarket.InfoMarketClient;
import com.cyteto.v20.infomarket.InfoMarketConfig;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.SearchTarget;
import com.cyteto.v20.infomarket.Statistics;
import com.cyteto.v20.infomarket.TopListMode;
import com.cyteto.v20.infomarket.Visitable;
import com.cyteto.v20.infomarket.access.InfoMarketAcl;
import com.cyteto.v20.infomarket.base.Factory;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringList;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

/**
 * View that implements the main InfoMarket interface.
 */
public class InfoMarketView extends AbstractInfoMarketView implements InfoMarketViewIf, ExtendedActionListener {
    
    /**
     * Market client looked up from the application; it supplies the config, server statistics, top
     * lists, searches, loading and node creation.
     */
    private InfoMarketClient market;
    
    private InfoMarketConfig config;
    
    /**
     * Receives every event in actionPerformed, after the controller has seen it.
     */
    private ActionListenerHelper actionHelper = new ActionListenerHelper(this);
    
    /**
     * Used by format for Date values: day, month and four-digit year separated by dots.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    
    private InfoMarketController controller;
        
    /**
     * Refreshed on every update with the flag false, and by reloadData with the flag true.
     */
    private Statistics statistics;
    
    /** typically null. Set by search(). */
    private SortedSet result;
    
    /**
     * Set only by statistics(); update renders it once and then resets it to null, so the next
     * update shows the search result or hides the panel.
     */
    private DetailedStatistics detailedStatistics;
    
    /**
     * Last text read from SearchString; it is kept across updates, so the create panel reappears
     * on each update while nothing loads for it.
     */
    private String searchExpression;
    
    /**
     * Requires the InfoMarketClient component to be registered, since its config is read right
     * after the lookup.
     */
    public InfoMarketView(Application application, Factory factory) {
        super(application, factory, new Gui5Ref(InfoMarketView.class));
        
        this.market = application.getComponentOfType(InfoMarketClient.class);
        this.config = market.getConfig();
        controller = application.getComponentOfType(InfoMarketController.class);
        
        try {
            // A missing or unreadable InfoMarketView.rav is logged and turned into a
            // RuntimeException, so the view is never built without its layout.
            RapidView rapidView = new RapidView(application, this, "InfoMarketView.rav");
            rapidView.install(this);
        }
        catch (IOException ex) {
            application.log(ex);
            throw new java.lang.RuntimeException(
                "Cannot load view definition file 'InfoMarketView.rav'");
        }
        
        
        Document viewDoc = getDocument(true);
        
        viewDoc.addValue("KeyWord", com.cyteto.v20.document.Value.create("InfoMarket"), true);
        viewDoc.addValue("QueryFullText", new com.cyteto.v20.document.Value(true), false);
        
        // QueryMode is a select box over the InfoMarket_SearchModes collection, with the add,
        // paste and remove controls turned off; it starts at ANY, and search reads it back through
        // SearchMode.forName.
        viewDoc.addValue("QueryMode", new com.cyteto.v20.document.Value(Value.STRING), false);
        viewDoc.setProperty("QueryMode", "Collection", new com.cyteto.v20.document.Value("InfoMarket_SearchModes"));
        viewDoc.setProperty("QueryMode", "IsSelectbox", new com.cyteto.v20.document.Value("1"));
        viewDoc.setProperty("QueryMode", "ShowRemove", new com.cyteto.v20.document.Value("0"));
        viewDoc.setProperty("QueryMode", "ShowPaste", new com.cyteto.v20.document.Value("0"));
        viewDoc.setProperty("QueryMode", "ShowAdd", new com.cyteto.v20.document.Value("0"));
        viewDoc.setProperty("QueryMode", "CaptionsCategory", new com.cyteto.v20.document.Value("Value.InfoMarket_SearchModes"));
        viewDoc.setValue("QueryMode", SearchMode.ANY.toString());
        
        // Categories chosen here filter every top-list column that has no fixed category of its
        // own in the config.
        viewDoc.addValue("QueryCategories", new com.cyteto.v20.document.Value(Value.COLLECTION), false);
        viewDoc.setProperty("QueryCategories", "Collection", new com.cyteto.v20.document.Value("InfoMarket_Categories"));
        viewDoc.setProperty("QueryCategories", "ShowCut", new com.cyteto.v20.document.Value("0"));
        viewDoc.setProperty("QueryCategories", "ShowDelete", new com.cyteto.v20.document.Value("0"));
        viewDoc.setProperty("QueryCategories", "ShowCopy", new com.cyteto.v20.document.Value("0"));
        viewDoc.setProperty("QueryCategories", "ShowPaste", new com.cyteto.v20.document.Value("0"));
        viewDoc.setProperty("QueryCategories", "ShowNew", new com.cyteto.v20.document.Value("0"));
        viewDoc.setProperty("QueryCategories", "ShowFind", new com.cyteto.v20.document.Value("0"));
        viewDoc.setProperty("QueryCategories", "ShowInvert", new com.cyteto.v20.document.Value("0"));
        viewDoc.setProperty("QueryCategories", "CaptionsCategory", new com.cyteto.v20.document.Value("Value.InfoMarket_Categories"));
        
                
        // Registers the view itself, so its actionPerformed gets the events.
        setActionListener(this);
        
        // First render, so counters and top lists are filled before the view is shown.
        update();
    }
    
    
    /**
     * Updates all dynamic content.
     */
    private void update() {
        
        // Detailed statistics win over a search result; a null or empty result hides the result
        // panel.
        if (detailedStatistics != null) {
            ((LabelComponent)get("l5")).setCaption("Statistics");
            
            // Clears the old result content before the statistics text is put in.
            ContainerComponent resultEntries = (ContainerComponent)get("RESULT_ENTRIES");
            resultEntries.setData(null);
        
            AccessManager accessManager = application.getAccessManager();
            
            // Collects the statistics lines, which toString below turns into a single Text.
            StringList caption = new StringList("<br>");
            caption.add("<b>" + application.getCaption("InfoMarket", "User") + "</b>");
            for (Iterator i = detailedStatistics.getUserTopList().iterator(); i.hasNext(); ) {
                Integer userId = (Integer)i.next();
                int count = detailedStatistics.getNodeCountForUser(userId);
                User user = accessManager.getUserById(application.getClientId(), userId);
                // Users the access manager can't find are skipped, so the list may be shorter than
                // the top list.
                if (user != null) {
                    caption.add(count + " " + escapeHtml(market.getUserName(user)));
                }
            }
            // Blank entry between the user section and the category section.
            caption.add("");
            caption.add("<b>" + application.getCaption("InfoMarket", "Categories") + "</b>");
            for (Iterator i = detailedStatistics.getCategoryTopList().iterator(); i.hasNext(); ) {
                String category = (String)i.next();
                int count = detailedStatistics.getNodeCountForCategory(category);
                // A null category is listed as "- - -", for example "4 - - -".
                caption.add(count + " " + (category == null ? "- - -" : escapeHtml(category)));
            }
            resultEntries.setData(new Text(caption.toString()));
            // Reset so the statistics appear only once; any later update falls through to the
            // search result.
            detailedStatistics = null;
            
            get("SEARCH_RESULT").setVisible(true);
        }
        else if (result != null && result.size() > 0) {
        
            ((LabelComponent)get("l5")).setCaption("Search result");
            
            // One link per found keyword; its action is "ShowKeyWord:" plus the keyword, with this
            // view as the listener.
            Pane pane = new PaneImpl();
            
            ContainerComponent resultEntries = (ContainerComponent)get("RESULT_ENTRIES");
            resultEntries.setData(pane);
            resultEntries.setCaption(null);
                        
            for (Iterator i = result.iterator(); i.hasNext(); ) {
                KeyWord keyWord = (KeyWord)i.next();
                String caption = "<nobr>" + escapeHtml(keyWord.getKeyWord());
                pane.add(new SimpleLinkTag((ServletApplication)application, caption, "ShowKeyWord:" + keyWord.getKeyWord(), this));
                pane.add(Text.NEWLINE);
            }
            
            get("SEARCH_RESULT").setVisible(true);
        }
        else {
            get("SEARCH_RESULT").setVisible(false);
        }
        
        get("Statistics").setVisible(application.getAcl().enabledOrNull(InfoMarketAcl.STATISTICS, true));
        get("EditCategories").setVisible(application.getAcl().enabledOrNull(InfoMarketAcl.EDIT_CATEGORIES, true));
                
        // Counters are fetched again on every update, whether or not reloadData has just fetched
        // them.
        statistics = market.getServer().getStatistics(application.getClientId(), false);
        ((LabelComponent)get("KeyWordCount")).setCaption("" + statistics.getKeyWordCount());
        ((LabelComponent)get("InfoNodeCount")).setCaption("" + statistics.getInfoNodeCount());
        ((LabelComponent)get("SoftLinkCount")).setCaption("" + statistics.getSoftLinkCount());
        
        // The selected categories are turned into strings, for the columns that have no fixed
        // category.
        List<String> categories = new ArrayList<>();
        for (Iterator i = getDocument().collectionValue("QueryCategories").iterator(); i.hasNext(); ) {
            categories.add( ((Value)i.next()).toString() );
        }
        
        
        // Upper bound on the rows shown in each column.
        int maxListSize = config.getTopListSizeView();
        
        // Columns 0 to 2 are bound to components by suffix, such as lblTop0 and TOP0_ENTRIES; each
        // getter below throws for any other index.
        for (int c = 0; c <  3; ++c) {
           
           ViewComponent label = get("lblTop" + c);
           ((LabelComponent)label).setCaption( getCaption(c) );
           // The header uses a darker shade of the column colour than its rows do.
           label.setBackgroundColor( getColor(c).darker() );
           
           // A fixed column category overrides the user's choice: category "News" for column 1
           // lists only that, while null uses the selected categories.
           String columnCategory = getCategory(c);
           List columnCategories = categories;
           if (columnCategory != null) {
               columnCategories = Collections.singletonList(columnCategory);
           }
           
                      
           // A fresh pane replaces the column's old content on each update.
           Pane topListPane = new PaneImpl();
           ((ContainerComponent)get("TOP" + c + "_ENTRIES")).setData(topListPane);
             
           TopListMode topListMode = getTopListMode(c);
           // The loop stops at the shorter of the list and the limit: 25 entries with a limit of
           // 10 give rows 0 to 9.
           List topList = market.getTopList(topListMode, columnCategories);
           topListPane.add(new Text("<table border=0 cellspacing=1 cellpadding=2 bgcolor=#ffffff>"));
           // Turns the column colour into the value for each cell's bgcolor attribute.
           String bgColor = HtmlUtils.format( getColor(c) );
           for (int t = 0; t < topList.size() && t < maxListSize; ++t) {
               KeyWord keyWord = (KeyWord)topList.get(t);
               topListPane.add(new Text("<tr><td bgcolor=" + bgColor + ">"));
               String caption = "<nobr>" + escapeHtml(keyWord.getKeyWord()) + "</nobr>";
               topListPane.add(new SimpleLinkTag((ServletApplication)application, caption, "ShowKeyWord:" + keyWord.getKeyWord(), this));
               topListPane.add(new Text("</td><td bgcolor=" + bgColor + " align=right><nobr>"));
               if (keyWord instanceof KeyWord) {
                   // Count for this column's own list mode, rendered by format.
                   caption = "<nobr>" + format(keyWord.getCount(topListMode)) + "</nobr>";
               }
               else {
                   caption = "";
               }
               topListPane.add(new Text(caption));
           }
           topListPane.add(new Text("</table>"));
        }
        
        // If a search expression is set but loads nothing, the CREATE panel shows it as the
        // Creatable caption, where createNew reads it back.
        Visitable v = market.load(searchExpression);
        if (searchExpression != null && v == null) {
            get("CREATE").setVisible(true);
            ((LabelComponent)get("Creatable")).setCaption(searchExpression);
            
        }
        else {
            get("CREATE").setVisible(false);
        }
        
        // Redisplays once every component has been updated.
        redisplay();
    }

    
    
    /**
     * String.valueOf turns null into "null"; the five HTML special characters become entities, so
     * "a<b" gives "a&lt;b".
     */
    private static String escapeHtml(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ++i) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
    
    
    
    /**
     * Null gives "???", a Date uses dateFormat, and anything else uses its toString.
     */
    private String format(Object value) {
        if (value == null) {
            return "???";
        }
        else if (value instanceof Date) {
            return dateFormat.format((Date)value);
        }
        else if (value instanceof Integer) {
            return value.toString();
        }
        else {
            return value.toString();
        }
    }
    
    
    
    /**
     * The old result is cleared before the event is dispatched, so a search action starts from an
     * empty panel and sets its own result and update.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) throws Exception {
        hideSearchResult();
        redisplay();
        controller.actionPerformed(actionEvent);
        actionHelper.handle(actionEvent);
    }
    
    /**
     * Drops the result so the next update won't show it again; detailedStatistics is left as it
     * is.
     */
    private void hideSearchResult() {
        get("SEARCH_RESULT").setVisible(false);
        result = null;
        get("CREATE").setVisible(false);
    }
    
    
    /**
     * The expression comes from the caption that update set. With no caption nothing happens;
     * otherwise the new node is opened in the controller for editing.
     */
    public void createNew(ActionEvent actionEvent, View view) {
        String expression = ((LabelComponent)get("Creatable")).getCaption();
        if (expression != null) {
            InfoNode node = market.createNode(expression, application, factory);
            controller.editInfoNode(node, true);
        }
    }

        
    public void reload(ActionEvent actionEvent, View view) {
        reloadData();
        
    }
    
    /**
     * Calls setAllTopListTimestamps on the server before the top lists are rebuilt with the
     * current category selection.
     */
    public void filterByCategory(ActionEvent actionEvent, View view) {
        market.getServer().setAllTopListTimestamps();
        update();
    }
        
    /**
     * An empty SearchString gives a null result, so the panel is hidden. The QueryFullText flag
     * picks FULLTEXT or KEYWORDS. An unknown QueryMode name is logged and ANY is used.
     */
    public void search(ActionEvent actionEvent, View view) {
        Document d = getDocument();
        searchExpression = d.stringValue("SearchString");
        if (searchExpression == null) {
            result = null;
        }
        else {
            SearchTarget searchTarget = d.booleanValue("QueryFullText") ?
                SearchTarget.FULLTEXT : SearchTarget.KEYWORDS;
            SearchMode searchMode = SearchMode.ANY;
            try {
                searchMode = SearchMode.forName(d.stringValue("QueryMode"));
            }
            catch (ClassNotFoundException ex) {
                application.log(ex);
            }
            result = market.findByContent(searchExpression, searchTarget, searchMode);
        }
        
        update();
    }
    
    
    public void statistics(ActionEvent actionEvent, View view) {
        detailedStatistics = market.getServer().getDetailedStatistics(application.getClientId());
        update();
    }
    
    
    /**
     * Opens the InfoMarket_Categories collection document with access control off; a BsmException
     * is shown in this view.
     */
    public void editCategories(ActionEvent actionEvent, View view) {
        DocumentLink link = new DocumentLink("Collections", "Collection", new com.cyteto.v20.document.Value("InfoMarket_Categories"));
        link.setAccessControl(false);
        try {
            application.show(application.getDocument(link));
        }
        catch (BsmException ex) {
            show(ex);
        }
    }
    
    /**
     * Goes through reload, and so reloadData, which refreshes statistics and top lists.
     */
    public void infoNodeWasUpdated(InfoNode infoNode) {
        // UI action in essence, thus works with null args
        reload(null, null);
    }
    
    
    
    
    
    
    /**
     * Maps column index 0, 1 or 2 to its configured header caption; any other index throws.
     */
    private String getCaption(int c) {
        if (c == 0) {
            return config.getCaption0();
        }
        else if (c == 1) {
            return config.getCaption1();
        }
        else if (c == 2) {
            return config.getCaption2();
        }
        
        throw new RuntimeException("Assertion failed: column index must be one of 1,2,3");
    }
    
    
    /**
     * Same mapping for the column colour.
     */
    private Color getColor(int c) {
        if (c == 0) {
            return config.getColor0();
        }
        else if (c == 1) {
            return config.getColor1();
        }
        else if (c == 2) {
            return config.getColor2();
        }
        
        throw new RuntimeException("Assertion failed: column index must be one of 1,2,3");
    }
    
    
    /**
     * Same mapping for the top-list mode, which sets both the list order and the count shown.
     */
    private TopListMode getTopListMode(int c) {
        if (c == 0) {
            return config.getTopListMode0();
        }
        else if (c == 1) {
            return config.getTopListMode1();
        }
        else if (c == 2) {
            return config.getTopListMode2();
        }
        
        throw new RuntimeException("Assertion failed: column index must be one of 1,2,3");
    }
    
    
    /**
     * Same mapping for the fixed category; null means the column follows QueryCategories.
     */
    private String getCategory(int c) {
        if (c == 0) {
            return config.getCategory0();
        }
        else if (c == 1) {
            return config.getCategory1();
        }
        else if (c == 2) {
            return config.getCategory2();
        }
        
        throw new RuntimeException("Assertion failed: column index must be one of 1,2,3");
    }

    
    /**
     * Returns true if obj is a InfoMarketView.
     */
    @Override
    public boolean equals(Object obj) {
        // Every InfoMarketView equals every other one; hashCode below keeps to this by using the
        // class hash.
        return obj instanceof InfoMarketView;
    }
    
    @Override
    public int hashCode() {
        return InfoMarketView.class.hashCode();
    }
    
    /**
     * Reloads all statistical info and all top lists.
     */
    public void reloadData() {
        
        // Fetches statistics with the flag true and clears the top-list cache; update then fetches
        // statistics again with false and rebuilds the lists.
        statistics = market.getServer().getStatistics(application.getClientId(), true);
        market.clearTopListCache();
        update();
    }
    
}
