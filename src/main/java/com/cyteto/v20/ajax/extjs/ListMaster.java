/*
 * Serves the Ext JS ajax requests for select lists and filter trees of a session. Each application
 * keeps a map from loader id to ListLoader in its application data, and the createLoader variants
 * build a SimpleListLoader or ListLoaderForLinks and register it under its own id. handleLoad
 * looks up the loader named by the id parameter, applies or clears a filter and returns the rows
 * matching the query as count and rows, with prefix matches first. handleTreeClick returns the
 * child filters of a tree node as an array of tree nodes.
 */
package com.cyteto.v20.ajax.extjs;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.WebApplicationType;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionSource;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.StandardCollectionSource;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.selectfield.ListLoaderForLinks;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.gui.selectfield.SimpleListLoader;
import com.cyteto.v20.gui.selectfield.filter.ClearFilter;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.image.ImageUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.ReferenceMap;

public class ListMaster {

    private static final String APPDATA_KEY = "bsm.gui.ajax.lists";

    /**
     * Shared row placed first in every list requested without search text, so an empty value can
     * be picked. Its _value is -1 rather than a BSMINDEX_ value.
     */
    private static JSONObject emptyRow;

    static {
        emptyRow = new JSONObject();
        try {
            emptyRow.put("_value", -1);
            emptyRow.put("_caption", "");
            emptyRow.put("_icon", "empty.gif");
            emptyRow.put("_group", "");
        } catch (JSONException e) {
            // shouldn't happen
        }
    }

    public static void handleLoad(HttpServletRequest req, HttpServletResponse res) throws IOException {

        // Every exception, JSON errors included, is logged and swallowed. In that case, and for an
        // unknown id, no body is written.
        try {

            ServletApplication application = (ServletApplication)WebBasedApplication.getInstance(req, WebApplicationType.FOUR);
            
            if (application != null) {
                String id = req.getParameter("id");

                ListLoader loader = getLists(application).get(id);
                if (loader != null) {
                    
                    
                    ArrayList<JSONObject> array = new ArrayList<JSONObject>();
                    String query = req.getParameter("query");
                    // -1 tells getRows that no grid row started the request. Only a query starting
                    // with bsm_grid_row: replaces it, taking a row number and the remaining search
                    // text from the rest of that query.
                    int gridRow = -1;
                    if (query != null && query.startsWith("bsm_grid_row:")) {
                        query = J.after(query, "bsm_grid_row:");
                        gridRow = Value.toInt(J.beforeFirst(query, ":"));
                        query = J.afterFirst(query, ":");
                    }
                    
                    // An empty or missing query matches every row.
                    if (StringUtils.isEmpty(query)) {
                        query = null;
                        
                        // always return an empty row when there is no query
                        array.add(emptyRow);
                    }

                    String filterPath = req.getParameter("filter");
                    // The same loader object serves repeated requests, so each request either sets
                    // the filter for the given path or resets it with a ClearFilter.
                    if (!StringUtils.isEmpty(filterPath)) {
                        SelectFilter filter = loader.getFilter(filterPath);
                        loader.filter(filter);
                    } else {
                        loader.filter(new ClearFilter());
                    }

                    ArrayList<JSONObject> sortedArray = new ArrayList<JSONObject>();

                    for (ListRow row : loader.getRows(gridRow)) {

                        JSONObject jObject = new JSONObject();
                        // Line breaks become spaces before both matching and output.
                        String caption = row.getCaption();
                        // replace line breaks
                        caption = caption.replace('\n', ' ');
                        
                        if (query == null || StringUtils.contains(caption, query, true)) {
                            // The client gets the row index, not the row value, with the BSMINDEX_
                            // prefix.
                            jObject.put("_value", "BSMINDEX_" + NumberUtils.formatInt(row.getIndex()));

                            jObject.put("_caption", EncodingManager.getInstance().unicode2browser(caption));
                            String image = ImageUtils.imageFromIcon(row.getIcon());
                            if (J.isEmpty(image)) {
                                image = "empty.gif";
                            }
                            jObject.put("_icon", image);
                            jObject.put("_group", row.getGroup());

                            // Captions that start with the query go to sortedArray; other matches
                            // go to array.
                            if (query != null && StringUtils.startsWith(caption, query, true)) {
                                sortedArray.add(jObject);
                            } else {
                                array.add(jObject);
                            }
                        }
                    }

                    // Puts prefix matches ahead of the other rows. Example: query "ab" with
                    // captions "xab" then "abc" gives abc, then xab. Without a query every row
                    // lands in array, after the empty row.
                    sortedArray.addAll(array);

                    JSONObject container = new JSONObject();
                    // count includes the empty row when one was added.
                    container.put("count", sortedArray.size());
                    container.put("rows", sortedArray);

                    PrintWriter out = res.getWriter();
                    out.println(container.toString());
                    out.close();
                }
            } else {
                BsmLogger.logger.fatal("ajax request on deleted session");
            }
        } catch (Exception ex) {
            BsmLogger.logger.fatal(ex.getMessage(), ex);
        }
    }

    /**
     * Created lazily on first use. Keys are held strongly and loaders weakly, so a loader with no
     * other reference can be collected, and its id then finds nothing.
     */
    private static Map<String, ListLoader> getLists(Application application) {
        Map<String, ListLoader> lists = (Map<String, ListLoader>) application.getData(ListMaster.APPDATA_KEY);
        if (lists == null) {
            lists = new ReferenceMap(ReferenceMap.HARD, ReferenceMap.WEAK);
            application.putData(ListMaster.APPDATA_KEY, lists);
        }
        return lists;
    }

    /**
     * Registers under the given id; a loader already registered with that id is replaced.
     */
    public static void register(Application application, String id, ListLoader loader) {
        getLists(application).put(id, loader);
    }

    /**
     * Uses the loader's own id, which every createLoader variant relies on.
     */
    public static void register(Application application, ListLoader loader) {
        getLists(application).put(loader.getListLoaderId(), loader);
    }

    public static void handleTreeClick(HttpServletRequest req, HttpServletResponse res) {

        try {

            ServletApplication application = (ServletApplication) WebBasedApplication.getInstance(req, WebApplicationType.FOUR);
            if (application != null) {
                String id = req.getParameter("id");

                ListLoader loader = getLists(application).get(id);
                if (loader != null) {

                    JSONArray array = new JSONArray();

                    // The node parameter is a filter path, which the loader resolves to the filter
                    // whose children are listed.
                    String nodeId = req.getParameter("node");
                    SelectFilter filter = loader.getFilter(nodeId);

                    Collection<SelectFilter> children = filter.getChildren(loader);
                    for (SelectFilter child : children) {

                        try {

                            JSONObject jObject = new JSONObject();

                            // Child ids extend the path: node root with child open gives
                            // root.open, which a later click sends back as the node.
                            String childId = nodeId + "." + child.getName();
                            jObject.put("id", childId);
                            String caption = child.getCaption().toString(application);
                            jObject.put("text", caption);
                            jObject.put("qtip", caption);
                            jObject.put("singleClickExpand", true);
                            // Nodes without children are sent as leaves, so the tree offers no
                            // expansion for them.
                            jObject.put("leaf", !child.hasChildren());

                            array.put(jObject);

                        } catch (JSONException ex) {
                            // A child that fails to build is logged and skipped; the rest are
                            // still sent.
                            BsmLogger.logger.fatal("error building json data", ex);
                        }
                    }

                    PrintWriter out = res.getWriter();
                    out.println(array.toString());
                    out.close();
                }
            }
        }

        catch (Exception ex) {
            BsmLogger.logger.fatal(ex.getMessage(), ex);
        }
    }

    /**
     * creates a list loader without a load context
     */
    public static ListLoader createLoader(Application application, DocumentField field) {
        return createLoader(application, field, null);
    }

    /**
     * The plain field loader; the load context may be null.
     */
    public static ListLoader createLoader(Application application, DocumentField field, LoadContext loadContext) {
        ListLoader listLoader = new SimpleListLoader(application, field, loadContext);
        register(application, listLoader);
        return listLoader;
    }

    /**
     * forceReload reaches the loader unchanged, and valueFormat may be null.
     */
    public static ListLoader createLoader(Application application, ValueFormat valueFormat, CollectionSource collectionSource, LoadContext context,
            boolean forceReload) {
        ListLoader listLoader = new SimpleListLoader(application, collectionSource, context, valueFormat, forceReload);
        register(application, listLoader);
        return listLoader;
    }

    public static ListLoaderForLinks createListLoaderForLinks(Application application, boolean showDocumentType,
        CollectionSource collectionSource, LoadContext context, boolean forceReload) {
        ListLoaderForLinks listLoader = new ListLoaderForLinks(application, showDocumentType, collectionSource, context, forceReload);
        register(application, listLoader);
        return listLoader;
    }

    /**
     * Links get a ListLoaderForLinks that hides document types. Any other value type gets a
     * SimpleListLoader without a ValueFormat, and the cast selects that overload.
     */
    public static ListLoader createLoader(Application application, CollectionSource collectionSource, LoadContext context, boolean forceReload) {
        // value type 8: links
        if (collectionSource.getValueType() == Value.DOCUMENT_LINK) {
            return createListLoaderForLinks(application, false, collectionSource, context, forceReload);
        } else {
            return createLoader(application, (ValueFormat) null, collectionSource, context, forceReload);
        }
    }

    /**
     * creates a list loader, setting context and set force reload
     */
    public static ListLoader createLoader(Application application, DocumentField field, LoadContext context, boolean forceLoadOnExpand) {
        // Stays null when field is null or has neither a Query nor a Collection property.
        ListLoader listLoader = null;
        if (field != null) {
            Value queryProperty = field.getProperty("Query");
            Value collectionProperty = field.getProperty("Collection");
            if (J.notNull(queryProperty) || J.notNull(collectionProperty)) {
                CollectionSource collectionSource = null;
                // A Query property wins over Collection. It becomes the source only if the query
                // manager finds it for the client and it is context-sensitive.
                if (J.notNull(queryProperty)) {
                    Query query = application.getQueryManager().getQuery(application.getClientId(), queryProperty.stringValue());
                    if (query != null && query.isContextSensitive()) {
                        collectionSource = new StandardCollectionSource(query);
                    }
                } else if (J.notNull(collectionProperty) && collectionProperty.stringValue().startsWith("bshclass:")) {
                    collectionSource = StandardCollectionSource.namedCollection(collectionProperty.stringValue());

                }
                // Without a source the plain field loader is built, and forceLoadOnExpand goes
                // unused.
                if (collectionSource == null) {
                    listLoader = ListMaster.createLoader(application, field, context);
                } else {

                    if (field.getType() == Value.DOCUMENT_LINK) {
                        listLoader = ListMaster.createListLoaderForLinks(application, false, collectionSource, context, forceLoadOnExpand);
                    } else {
                        // The field itself is passed as the ValueFormat of the new loader.
                        listLoader = ListMaster.createLoader(application, field, collectionSource, context, forceLoadOnExpand);
                    }
                }
            }
        }
        return listLoader;
    }

}
