/*
 * Answers the browser's asynchronous requests for a servlet GUI session. GET requests go to
 * doPost, which looks up the session's ServletApplication, reads the "cmd" parameter and passes
 * the request to a handler chosen by it. Handlers read more request parameters and call the
 * application's grid, portal, plugin, list, tree, history or drill components, then write a JSON
 * or HTML reply to the response writer. Many handlers open a named transaction with
 * application.startTransaction and close it with endTransaction in a finally block, so every start
 * is matched even on error. Most errors are logged rather than thrown, so a failing command can
 * leave the response body empty or partial.
 */
package com.cyteto.v20.ajax;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.drill.DrillData;
import com.cyteto.v20.ajax.drill.DrillManager;
import com.cyteto.v20.ajax.drill.DrillRow;
import com.cyteto.v20.ajax.extjs.AppmenuAdapter;
import com.cyteto.v20.ajax.extjs.GridMaster;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.ajax.extjs.plugin.ExtPlugin;
import com.cyteto.v20.ajax.extjs.plugin.ExtPlugins;
import com.cyteto.v20.ajax.extjs.tree.TreeMaster;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.WebApplicationType;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.cgi.ExtendedInteractiveTag;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Table;
import com.cyteto.v20.gui.cgi.impl.Desktop;
import com.cyteto.v20.gui.cgi.list.impl.ListEntry;
import com.cyteto.v20.gui.cgi.list.impl.ListTag;
import com.cyteto.v20.gui.history.GuiAction;
import com.cyteto.v20.gui.history.GuiHistory;
import com.cyteto.v20.gui.portal.PortalConfig;
import com.cyteto.v20.gui.portal.PortalManager;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.intro.base.IntroConfiguration;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.trace.TransactionTrace;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class AjaxServlet extends HttpServlet {
    
    private static final long serialVersionUID = -4697141284101896457L;

    /**
     * GET is handled exactly like POST, so commands and their arguments can come from the query
     * string or the form body alike.
     */
    public void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        doPost(httpServletRequest, httpServletResponse);
    }

    /**
     * Each branch sets its own Content-Type before writing. Several branches write nothing at all,
     * and the client then gets an empty body.
     */
    public void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {

        // JSON replies go out as text/plain unless the system property bsm.gui.json_mimetype_html
        // is "1", in which case they go out as text/html. Every JSON branch appends ";
        // charset=iso-8859-1" to this type.
        String jsonMimeType = "text/plain";
        if(System.getProperty("bsm.gui.json_mimetype_html", "0").equals("1")) {
            jsonMimeType = "text/html";
        }

        // Looks up the application bound to this request for WebApplicationType.FOUR. A null
        // result is treated as a session that no longer exists.
        ServletApplication application = (ServletApplication)WebBasedApplication.getInstance(httpServletRequest, WebApplicationType.FOUR);

        // Returning here means no later branch is reached with a null application. The client
        // receives a small JSON-like object carrying a text message instead.
        if(application == null) {

            httpServletResponse.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");
            BsmLogger.logger.fatal("ajax request on deleted session");
            PrintWriter out = httpServletResponse.getWriter();
            out.println("{ text: 'no valid session' }");
            out.close();
            return;

        }

        // The value of cmd picks exactly one branch below. A command that matches no branch
        // produces no output.
        String cmd = httpServletRequest.getParameter("cmd");

        if(StringUtils.equal("stmgr", cmd, true, true, false)) {

            httpServletResponse.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");
            // The GUI state object reads the request and writes the reply itself.
            application.getGuiStateObject().handleState(httpServletRequest, httpServletResponse);

        } else if(StringUtils.equal("appmenu", cmd, true, true, false)) {

            httpServletResponse.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");
            AppmenuAdapter.handleLoad(httpServletRequest, httpServletResponse);

        } else if(StringUtils.equal("grid", cmd, true, true, false)) {

            httpServletResponse.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");
            application.getGridMaster().handleLoad(httpServletRequest, httpServletResponse);

        } else if(StringUtils.equal("grid_preview", cmd, true, true, false)) {

            // Preview output is HTML, so this branch ignores jsonMimeType.
            httpServletResponse.setHeader("Content-Type", "text/html; charset=iso-8859-1");
            application.getGridMaster().handlePreview(httpServletRequest, httpServletResponse);

        } else if(StringUtils.equal("tree", cmd, true, true, false)) {

            httpServletResponse.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");
            TreeMaster.handleLoad(httpServletRequest, httpServletResponse);

        } else if(StringUtils.equal("list", cmd, true, true, false)) {

            httpServletResponse.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");
            // Loading a list is recorded as the transaction "Ajax_Load_List". The finally block
            // closes it even if ListMaster throws.
            application.startTransaction("Ajax_Load_List");
            try {
                ListMaster.handleLoad(httpServletRequest, httpServletResponse);
            } finally {
                application.endTransaction();
            }

        } else if(StringUtils.equal("listfilter", cmd, true, true, false)) {

            httpServletResponse.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");
            ListMaster.handleTreeClick(httpServletRequest, httpServletResponse);

        } else if(StringUtils.equal("setSelectedTab", cmd, true, true, false)) {

            // Any Throwable from reading the parameters or storing the tab is logged and
            // swallowed. This branch never writes a body, whether it succeeds or fails.
            try {

                httpServletResponse.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");
                String viewId = httpServletRequest.getParameter("tabStateId");
                // The tab index is converted with Value.toInt. The stored index is later read back
                // by setDefaultIntroTab under the id "IntroTabs".
                int tabIndex = Value.toInt(httpServletRequest.getParameter("tabIndex"));
                application.getGuiStateObject().setSelectedTab(viewId, tabIndex);
            
            } catch(Throwable t) {
                BsmLogger.log("Error in ajax backend: setSelectedTab(...)", t);
            }

        } else if(StringUtils.equal("expandPortlet", cmd, true, true, false) ||
                  StringUtils.equal("collapsePortlet", cmd, true, true, false) ||
                  StringUtils.equal("removePortlet", cmd, true, true, false) ||
                  StringUtils.equal("reloadPortlet", cmd, true, true, false) ||
                  StringUtils.equal("toggleProperties", cmd, true, true, false)) {

            // Five portlet commands share one handler, and portletAction compares cmd again to
            // pick the PortalView operation.
            portletAction(application, cmd, httpServletRequest, httpServletResponse, jsonMimeType);

        } else if(StringUtils.equal("calculateText", cmd, true, true, false)) {

            calculateText(application, httpServletRequest, httpServletResponse, jsonMimeType);

        } else if(StringUtils.equal("toggleTable", cmd, true, true, false)) {

            toggleTable(application, httpServletRequest, httpServletResponse, jsonMimeType);

        } else if(StringUtils.equal("submitAction", cmd, true, true, false)) {

            submitAction(application, httpServletRequest, httpServletResponse, jsonMimeType);

        } else if(StringUtils.equal("performRowAction", cmd, true, true, false)) {

            performRowAction(application, httpServletRequest, httpServletResponse, jsonMimeType);

        } else if(StringUtils.equal("performListAction", cmd, true, true, false)) {

            performListAction(application, httpServletRequest, httpServletResponse, jsonMimeType);

        } else if(StringUtils.equal("setDefaultIntroTab", cmd, true, true, false)) {

            setDefaultIntroTab(application, httpServletRequest, httpServletResponse);

        } else if(StringUtils.equal("gridUpdate", cmd, true, true, false)) {

            gridUpdate(application, httpServletRequest, httpServletResponse, jsonMimeType);

        } else if(StringUtils.equal("setColumnCount", cmd, true, true, false)) {

            setColumnCount(application, httpServletRequest, httpServletResponse, jsonMimeType);

        } else if(StringUtils.equal("addPortlet", cmd, true, true, false)) {

            addPortlet(application, httpServletRequest, httpServletResponse, jsonMimeType);

        } else if(StringUtils.equal("savePortal", cmd, true, true, false)) {

            savePortal(application, httpServletRequest, httpServletResponse, jsonMimeType);

        } else if(cmd.startsWith("tab_")) {
            
            // The text after "tab_" is the tab index. For example, "tab_2" renders
            // BorderView.tabRegionName(2) of the desktop content window as HTML.
            httpServletResponse.setHeader("Content-Type", "text/html; charset=iso-8859-1");
        
            if(application != null) {
                int tabIndex = Value.toInt(StringUtils.after(cmd, "tab_"));
                // The GuiRuntime wraps this request and response, and its output stream is where
                // rendering writes. It is built before the transaction starts.
                GuiRuntime guiRuntime = ServletApplication.createRequestInformation(application, httpServletRequest, httpServletResponse, application.getGuiLevel());
                application.startTransaction("Ajax_Tab " + cmd);
                try {
                    Desktop desktop = application.getDesktop();
                    boolean supportGui4 = application.getCurrentView().getSupportGui4();
                    // The Velocity context is seeded from the desktop's context map, with the
                    // current view's Gui4 support flag passed along.
                    Map<String, Object> map = desktop.getContext(supportGui4, httpServletResponse, guiRuntime);
                    VelocityContext velocityContext = new VelocityContext(map);
                    desktop.getContentWindow().show(
                            guiRuntime, 
                            velocityContext, 
                            BorderView.tabRegionName(tabIndex), 
                            supportGui4);
                } catch(GuiRuntimeException e) {
                    // A rendering failure is printed as a stack trace into the HTML sent to the
                    // client instead of being logged.
                    e.printStackTrace(guiRuntime.getOut());
                } finally {
                    application.endTransaction();
                }
            }

        } else if(cmd.equals("lastactions")) {

            // The reply is JSON but is labelled text/html. Each history action becomes a row with
            // a 1-based _index, its icon and its localised caption. For example, three actions
            // give _index 1, 2 and 3 and a count of 3.
            httpServletResponse.setHeader("Content-Type", "text/html; charset=iso-8859-1");
            if(application != null) {
                try {
                    GuiHistory guiHistory = GuiHistory.getInstance(application);
                    JSONArray jArray = new JSONArray();
                    int index = 0;
                    for(GuiAction action : guiHistory) {
                        JSONObject jObject = new JSONObject();
                        jObject.put("_index", index + 1);
                        jObject.put("_icon", action.getIcon());
                        jObject.put("_caption", action.getCaption().toString(application));
                        jArray.put(jObject);
                        index++;
                    }
                    JSONObject container = new JSONObject();
                    // After the loop, index holds the number of actions, so count always equals
                    // the length of rows.
                    container.put("count", index);
                    container.put("rows", jArray);
                    PrintWriter out = httpServletResponse.getWriter();
                    out.println(container.toString());
                    out.close();
                } catch(Exception e) {
                    // Any exception is logged as fatal, and the client may get nothing or a
                    // truncated body.
                    BsmLogger.logger.fatal(e.getMessage(), e);
                }
            }

        } else if(cmd.equals("closeMultiselect")) {

            // Only hides the multi-select pane. No Content-Type is set and no body is written.
            application.getMultiSelectPane().hide();

        } else if(cmd.startsWith("portlet_")) {

            // The rest of the command after "portlet_" is split at ":" into the portal id and the
            // portlet id, so "portlet_main:p7" selects portlet "p7" of portal "main".
            cmd = J.after(cmd, "portlet_");
            String portalId = StringUtils.beforeFirst(cmd, ":");
            String portletId = StringUtils.afterFirst(cmd, ":");

            // The view, the portlet config and the portlet must all be found. If any one is
            // missing, nothing is written and no Content-Type is set.
            PortalView portalView = PortalManager.getInstance(application).getPortalView(portalId);
            if(portalView != null) {
                PortletConfig portletConfig = portalView.getPortalConfig().findPortletConfigById(portletId);
                if(portletConfig != null) {

                    // The portlet is found by the x and y of its configured geometry, not by its
                    // id.
                    Portlet portlet = portalView.getPortlet(
                            portletConfig.getGeometry().getX(),
                            portletConfig.getGeometry().getY());

                    if(portlet != null) {
                        httpServletResponse.setHeader("Content-Type", "text/html; charset=iso-8859-1");
                        GuiRuntime guiRuntime = ServletApplication.createRequestInformation(application, httpServletRequest, httpServletResponse, application.getGuiLevel());
                        try {
                            Desktop desktop = application.getDesktop();
                            boolean supportGui4 = application.getCurrentView().getSupportGui4();
                            Map<String, Object> map = desktop.getContext(supportGui4, httpServletResponse, guiRuntime);
                            VelocityContext velocityContext = new VelocityContext(map);
                            // Renders only this portlet's tag, with a null region name. Unlike the
                            // tab branch, no transaction is opened here.
                            portlet.getPortletTag().show(guiRuntime, velocityContext, null, supportGui4);
                        } catch (GuiRuntimeException e) {
                            e.printStackTrace(guiRuntime.getOut());
                        }
                    }

                }
            }

        } else if(StringUtils.equal("ext-plugin", cmd, true, true, false)) {
            
            // Each plugin request, whatever its action, runs inside the transaction
            // "Ajax_Extjs_Plugin".
            application.startTransaction("Ajax_Extjs_Plugin");
            try {
                extPlugin(application, httpServletRequest, httpServletResponse);
            } finally {
                application.endTransaction();
            }

        } else if(StringUtils.equal("drill", cmd, true, true, false)) {

            // Drill requests do not use the session application. Drill data is looked up by number
            // through DrillManager.
            handleDrill(httpServletRequest, httpServletResponse, jsonMimeType);

        }

    }



    /**
     * Stores the expanded or collapsed state of a table under expandStateId. "expanded" counts as
     * true only when J.equal matches it to "true". The client receives no reply body.
     */
    private void toggleTable(
            ServletApplication application,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse,
            String jsonMimeType) {
        String expandStateId = httpServletRequest.getParameter("expandStateId");
        boolean expanded = J.equal(httpServletRequest.getParameter("expanded"), "true");
        Table.setExpandState(application, expandStateId, expanded);
    }



    /**
     * The "action" parameter selects the step. An empty action renders the plugin page, "json" and
     * "commit" hand over to the backend, and "close" releases it. Any other action writes nothing.
     */
    private void extPlugin(
            ServletApplication application,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) {

        // Every action starts with an HTML Content-Type. The json and commit branches do not
        // change it, so only the backend can set a different one.
        httpServletResponse.setHeader("Content-Type", "text/html; charset=iso-8859-1");

        String action = httpServletRequest.getParameter("action");
        String name = httpServletRequest.getParameter("plugin");

        // The GuiRuntime is created once, before branching, and each branch writes through its
        // output stream.
        GuiRuntime guiRuntime = ServletApplication.createRequestInformation(application, httpServletRequest, httpServletResponse, application.getGuiLevel());

        if(J.isEmpty(action)) {

            // "no-store" keeps the browser from reusing a cached copy of the plugin page.
            guiRuntime.getServletResponse().setHeader("Cache-Control", "no-store");
            guiRuntime.getServletResponse().setContentType("text/html");
            try {
                String jsonid = httpServletRequest.getParameter("jsonid");
                // The backend is resolved from the plugin name and the jsonid. When it is null
                // nothing is rendered, but the finally block still closes the output.
                ExtPlugin backend = ExtPlugins.getBackend(name, application, jsonid, null);
                if(backend != null) {

                    Template template = application.getVelocityTemplateManager().get("ext-plugin", application.getGuiLevel());
                    VelocityContext velocityContext = new VelocityContext();
                    velocityContext.put("application", application);
                    // The context is put into itself so the template can reach the context object
                    // by name.
                    velocityContext.put("context", velocityContext);
                    velocityContext.put("backend", backend);
                    velocityContext.put("jsonid", jsonid);

                    String applicationUrl = application.getApplicationURL();
                    velocityContext.put("applicationUrl", applicationUrl);
                    // The base URL is the application URL up to its last "/start". For example,
                    // "/ctx/start" gives "/ctx", and the template then receives the rewritten
                    // "/ctx/ajax" as its Ajax endpoint.
                    String applicationBaseUrl = StringUtils.beforeLast(applicationUrl, "/start");
                    velocityContext.put("applicationBaseUrl", applicationBaseUrl);
                    velocityContext.put("ajaxRequest", application.rewrite(applicationBaseUrl + "/ajax"));
                    velocityContext.put("rewrittenURL", guiRuntime.getEncodedURI());
                    // The timeout comes from the system property bsm.ajax.timeout, defaulting to
                    // "600". It is handed to the template formatted as an integer string.
                    long ajaxTimeout = Value.toLong(System.getProperty("bsm.ajax.timeout", "600"));
                    velocityContext.put("ajaxTimeout", NumberUtils.formatInt(ajaxTimeout));
                    velocityContext.put("templates", TemplateManager.getInstance(application));
                    velocityContext.put("resources", "resources/");
                    velocityContext.put("plugin", name);
                    // J.onNull falls back to the plugin name when the backend reports no folder of
                    // its own.
                    velocityContext.put("pluginFolder", J.onNull(backend.getFolder(), name));

                    // Writes the merged HTML to the runtime's output. If merging fails, the output
                    // gets a red error span instead, and the exception goes to the application
                    // log.
                    template.merge(velocityContext, guiRuntime.getOut());
                }
            } catch(Exception e) {
                application.log(e, "Error while rendering GUI-entity.");
                guiRuntime.getOut().println("<span style=\"color:red\">Error while rendering GUI-entity.</span>");
            } finally {
                // Closing in finally ends the response in all three outcomes: rendered, no
                // backend, or error.
                guiRuntime.getOut().close();
            }
        } else if(action.equals("json")) {
            
            String jsonid = httpServletRequest.getParameter("jsonid");
            ExtPlugin backend = ExtPlugins.getBackend(name, application, jsonid, null);
            if(backend != null) {
                try {
                    // The json path catches any Throwable, while commit below catches only
                    // Exception. On error, both write a JSON-like object whose text holds the
                    // exception message.
                    backend.json(jsonid, httpServletRequest, httpServletResponse, guiRuntime);
                } catch(Throwable t) {
                    application.log(t, "Error while rendering GUI-entity.");
                    guiRuntime.getOut().println("{ text: 'error: " + t.getMessage() + "' }");
                } finally {
                    guiRuntime.getOut().close();
                }
            }

        } else if(action.equals("commit")) {

            String jsonid = httpServletRequest.getParameter("jsonid");
            ExtPlugin backend = ExtPlugins.getBackend(name, application, jsonid, null);
            if(backend != null) {
                try {
                    backend.commit(jsonid, httpServletRequest, httpServletResponse, guiRuntime);
                } catch(Exception e) {
                    application.log(e, "Error while rendering GUI-entity.");
                    guiRuntime.getOut().println("{ text: 'error: " + e.getMessage() + "' }");
                } finally {
                    guiRuntime.getOut().close();
                }
            }

        } else if(action.equals("close")) {

            String jsonid = httpServletRequest.getParameter("jsonid");
            // closeBackend's result decides who answers. When it returns false, this method writes
            // { close: true } and closes the output; when it returns true, nothing is written or
            // closed here.
            if(!ExtPlugins.closeBackend(application, jsonid, guiRuntime)) {
                guiRuntime.getOut().println("{ close: true }");
                guiRuntime.getOut().close();
            }

        }

    }



    /**
     * Rebuilds a portal's layout from "columns", a comma-separated list of positioned portlet ids,
     * and saves it. Portlets left out of the list are gone from the layout after the rebuild, and
     * unknown ids are skipped. The client receives no reply body.
     */
    private void savePortal(
            ServletApplication application,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse, String jsonMimeType) {
        String portalId = httpServletRequest.getParameter("portalId");
        String columns = httpServletRequest.getParameter("columns");

        application.startTransaction("Ajax_Save_Portal PortalId: " + portalId);
        try {

            PortalManager portalManager = PortalManager.getInstance(application);
            PortalView portalView = portalManager.getPortalView(portalId);
            if(portalView != null) {

                PortalConfig portalConfig = portalView.getPortalConfig();
                // The id index must be built before clearPortlets, because the configs are read
                // from the portal config that is about to be emptied.
                Map<String, PortletConfig> byId = new HashMap<String, PortletConfig>();
                for(PortletConfig portletConfig : portalConfig) {
                    if(portletConfig != null) {
                        byId.put(portletConfig.getPortletId(), portletConfig);
                    }
                }
                portalConfig.clearPortlets();

                // each entry has the form "<x>x<y>:<portletId>"
                for(String portlet : J.tokenize(columns, ",")) {
                    // Splitting "1x0:b" gives x = 1, then the rest "0:b", then y = 0 and the id
                    // "b". Because both numbers go through Value.toInt, entries with missing parts
                    // are still converted rather than rejected.
                    int x = Value.toInt(J.beforeFirst(portlet, "x"));
                    portlet = J.afterFirst(portlet, "x");
                    int y = Value.toInt(J.beforeFirst(portlet, ":"));
                    String portletId = J.afterFirst(portlet, ":");

                    // If an id appears twice, the same config is added twice and keeps the
                    // geometry of its last entry.
                    PortletConfig portletConfig = byId.get(portletId);
                    if(portletConfig != null) {
                        // Each placed portlet gets a fresh Geometry(1, 1, x, y). The same object
                        // is set on the config and used as its key when it is added back.
                        Geometry newGeometry = new Geometry(1, 1, x, y);
                        portletConfig.setGeometry(newGeometry);
                        portalConfig.add(newGeometry, portletConfig);
                    }
                }
                // The layout is saved only after every entry is placed.
                portalConfig.save();

            }

        } catch(Throwable t) {
            // If an error occurs after clearPortlets and before save, the in-memory config stays
            // partly rebuilt and unsaved, and the error is only logged.
            BsmLogger.log("Error in ajax backend: savePortal(...)", t);
        } finally {
            application.endTransaction();
        }
    }


    

    /**
     * Adds a portlet of the requested class to the portal view, saves the portal config and
     * replies with the new portlet's JSON. An unknown portal id makes portalView null, and the
     * resulting exception is logged with no reply written.
     */
    private void addPortlet(
            ServletApplication application,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse,
            String jsonMimeType) {

        try {

            String portalId = httpServletRequest.getParameter("portalId");
            String portletClassId = httpServletRequest.getParameter("portletClassId");

            // The transaction starts inside the try block, so the finally block below always ends
            // it.
            application.startTransaction("Ajax_Add_Portlet " + portletClassId);

            PortalManager portalManager = PortalManager.getInstance(application);
            PortalView portalView = portalManager.getPortalView(portalId);
            PortletConfig portletConfig = portalView.addPortlet(portletClassId);
            portalView.getPortalConfig().save();

            JSONObject json = portletConfig.toJson();
            PrintWriter out = httpServletResponse.getWriter();
            out.println(json.toString());
            out.close();

        } catch(Throwable t) {
            BsmLogger.log("Error in dwr backend: addPortlet(...)", t);
        } finally {
            application.endTransaction();
        }

    }


    /**
     * Changes the column count of a portal and saves it, without writing a reply. The transaction
     * is named after the portal id before any work starts.
     */
    private void setColumnCount(
            ServletApplication application,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse,
            String jsonMimeType) {

        String portalId = httpServletRequest.getParameter("portalId");
        application.startTransaction("Ajax_Portal_Set_Column_Count PortalId:" + portalId);

        try {

            // The count is converted with Value.toInt, and the result goes straight to
            // setColumnCount unchecked.
            int columnCount = Value.toInt(httpServletRequest.getParameter("columnCount"));
            PortalManager portalManager = PortalManager.getInstance(application);
            PortalView portalView = portalManager.getPortalView(portalId);

            PortalConfig portalConfig = portalView.getPortalConfig();
            portalConfig.setColumnCount(columnCount);
            portalConfig.save();

         } catch(Throwable t) {
             BsmLogger.log("Error in dwr backend: setColumnCount(...)", t);
         } finally {
             application.endTransaction();
         }

    }


    /**
     * Applies one edited cell value through GridMaster and replies with the action result plus
     * "gridRow", the row re-rendered after the edit. Only JSON and I/O errors are caught here; any
     * other exception leaves this method after the transaction ends.
     */
    private void gridUpdate(ServletApplication application, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String jsonMimeType) {

        httpServletResponse.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");
        application.startTransaction("Ajax_Grid_Update");

        try {
            String gridId = httpServletRequest.getParameter("gridId");
            int rowIndex = Value.toInt(httpServletRequest.getParameter("rowIndex"));
            String field = httpServletRequest.getParameter("field");
            String inputValue = httpServletRequest.getParameter("inputValue");
            GridMaster gridMaster = GridMaster.getInstance(application);
            // The update runs before the row is read back, so "gridRow" shows the cell value after
            // the edit.
            ActionReply actionReply = gridMaster.updateCell(gridId, rowIndex, field, inputValue);
            JSONObject json = actionReply.toJson();
            Map<String, Value> variables = application.getApplicationValues();
            ListTag loader = gridMaster.getLoader(gridId);
            // When the grid has no loader, both loader and row are null and are passed to
            // createRow as they are.
            ListEntry row = loader == null ? null : loader.getRow(rowIndex);
            JSONObject jsonRow = GridMaster.createRow(loader, row, rowIndex, variables);
            json.put("gridRow", jsonRow);
            PrintWriter out = httpServletResponse.getWriter();
            out.println(json.toString());
            out.close();

        } catch(JSONException e) {
            BsmLogger.logger.fatal(e);
        } catch(IOException e) {
            BsmLogger.logger.fatal(e);
        } finally {
            application.endTransaction();
        }

    }


    /**
     * Runs a named list action on the rows given in "selectedRows". That string is passed to
     * GridMaster unparsed. The reply is the action result as JSON.
     */
    private void performListAction(ServletApplication application, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String jsonMimeType) {

        httpServletResponse.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");
        application.startTransaction("Ajax_List_Action");

        try {
            String gridId = httpServletRequest.getParameter("gridId");
            String selectedRows = httpServletRequest.getParameter("selectedRows");
            String actionName = httpServletRequest.getParameter("actionName");
            // currentTransaction is the one opened just above. Its trace is null when the
            // transaction is not traced, so the action name is recorded only when tracing is on.
            TransactionTrace trace = application.currentTransaction().transactionTrace;
            if(trace != null) {
                trace.setDetailInfo(actionName);
            }
            ActionReply actionReply = application.getGridMaster().performListAction(gridId, selectedRows, actionName);
            JSONObject json = actionReply.toJson();
            PrintWriter out = httpServletResponse.getWriter();
            out.println(json.toString());
            out.close();

        } catch(JSONException e) {
            BsmLogger.logger.fatal(e);
        } catch(IOException e) {
            BsmLogger.logger.fatal(e);
        } finally {
            application.endTransaction();
        }

    }


    /**
     * Runs the row action identified by "icon" on one grid row and replies with the action result
     * as JSON.
     */
    private void performRowAction(ServletApplication application, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String jsonMimeType) {

        httpServletResponse.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");
        application.startTransaction("Ajax_Perform_Grid_Row_Action");

        try {
            String gridId = httpServletRequest.getParameter("gridId");
            int rowIndex = Value.toInt(httpServletRequest.getParameter("rowIndex"));
            String icon = httpServletRequest.getParameter("icon");
            TransactionTrace trace = application.currentTransaction().transactionTrace;
            if(trace != null) {
                trace.setDetailInfo(icon);
            }

            ActionReply actionReply = application.getGridMaster().performRowAction(gridId, rowIndex, icon);
            // A null result from GridMaster is replaced by a Submit reply with no message and Info
            // severity, so the client always gets a reply object.
            if(actionReply == null) {
                actionReply = new ActionReply(
                        ReloadInfo.Submit,
                        null,
                        Severity.Info
                );
            }
            JSONObject json = actionReply.toJson();
            PrintWriter out = httpServletResponse.getWriter();
            out.println(json.toString());
            out.close();

        } catch(JSONException e) {
            BsmLogger.logger.fatal(e);
        } catch(IOException e) {
            BsmLogger.logger.fatal(e);
        } finally {
            application.endTransaction();
        }

    }


    /**
     * Reports how many characters of "max" are left after "text" is converted to its browser form.
     * Length is counted on the converted text, so each entity counts in full. When the limit is
     * exceeded, "cutOff" gives how many characters of the original text fit.
     */
    private void calculateText(ServletApplication application, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String jsonMimeType) {
        try {

            httpServletResponse.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");
    
            String text = httpServletRequest.getParameter("text");
            // A missing or non-numeric "max" makes parseInt throw. The outer catch logs it, and
            // nothing is written.
            int max = Integer.parseInt(httpServletRequest.getParameter("max"));
            String result = EncodingManager.getInstance().unicode2browser(text);
            // For example, if conversion yields "ab&amp;c" (8 characters) with max 5, charsLeft is
            // 5 - 8 = -3.
            int charsLeft = max - result.length();
            JSONObject json = new JSONObject("{charsLeft:" + charsLeft + "}");

            if(charsLeft < 0) {
                
                int cutOff = max;

                // When conversion changed nothing, each original character is one browser
                // character, so cutting at max is exact.
                if(!text.equals(result)) {
                    String maxText = result.substring(0, max);

                    // do not cut an html entity in half
                    String lastText = StringUtils.afterLast(maxText, '&');
                    String firstText;
                    if(result.substring(max).contains(";")) {
                        firstText = StringUtils.beforeFirst(result.substring(max), ';');
                    } else {
                        firstText = null;
                    }

                    if(lastText == null || firstText == null || !EncodingManager.getInstance().containsHtml("&" + lastText + firstText + ";")) {

                        // When no entity was split, the truncated text is decoded back, and its
                        // length is the number of original characters that fit.
                        cutOff = EncodingManager.getInstance().browser2unicode(maxText).length();
                        
                    } else {

                        cutOff = EncodingManager.getInstance().browser2unicode(StringUtils.beforeLast(maxText, '&')).length();
                        
                    }
                }

                json.put("cutOff", cutOff);

            }

            PrintWriter out = httpServletResponse.getWriter();
            out.println(json.toString());
            out.close();

        } catch(Exception e) {
            BsmLogger.logger.fatal(e);
        }

    }


    /**
     * Replays a submit of the control named by "submitAction". A fresh Request is built with that
     * name set to "1", and the matching interactive tag handles it, with pre- and post-handling
     * for extended tags. The reply is the ActionReply the handling left on the current
     * transaction.
     */
    private void submitAction(ServletApplication application, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String jsonMimeType) {

        httpServletResponse.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");
        String action = httpServletRequest.getParameter("submitAction");
        application.startTransaction("Ajax_SubmitAction " + action);

        ActionReply actionReply = null;
        try {

            Request request = new Request();
            request.setParameter(action, "1");
            InteractiveTag interactiveTag = application.getInteractiveTag(action);
            if(interactiveTag instanceof ExtendedInteractiveTag) {
                ((ExtendedInteractiveTag)interactiveTag).preHandle(request);
            }
            interactiveTag.handle(request);
            if(interactiveTag instanceof ExtendedInteractiveTag) {
                ((ExtendedInteractiveTag)interactiveTag).postHandle(request);
            }
            // The reply is read from the transaction before endTransaction runs in finally,
            // because it is stored on that transaction.
            actionReply = application.currentTransaction().getActionReply();
            if(actionReply == null) {
                // When handling set no reply, the client gets a Submit reply with no message and
                // Info severity.
                actionReply = new ActionReply(
                        ReloadInfo.Submit,
                        null,
                        Severity.Info
                );
            }
            JSONObject json = actionReply.toJson();
            PrintWriter out = httpServletResponse.getWriter();
            out.println(json.toString());
            out.close();

        } catch(JSONException e) {
            BsmLogger.logger.fatal(e);
        } catch(IOException e) {
            BsmLogger.logger.fatal(e);
        } finally {
            application.endTransaction();
        }

    }


    /**
     * Applies one portlet command to a portal view and writes no body. "removePortlet" maps to
     * closePortlet. An unknown portal id is ignored, and any Throwable is logged under the
     * command's name.
     */
    private void portletAction(ServletApplication application, String cmd, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String jsonMimeType) {

        try {

            httpServletResponse.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");
            String portalId = httpServletRequest.getParameter("portalId");
            String portletId = httpServletRequest.getParameter("portletId");
            
            PortalManager portalManager = PortalManager.getInstance(application);
            PortalView portalView = portalManager.getPortalView(portalId);
            if(portalView != null) {
                if(cmd.equals("expandPortlet")) {
                    portalView.expandPortlet(portletId);
                } else if(cmd.equals("collapsePortlet")) {
                    portalView.collapsePortlet(portletId);
                } else if(cmd.equals("removePortlet")) {
                    portalView.closePortlet(portletId);
                } else if(cmd.equals("reloadPortlet")) {
                    portalView.reloadPortlet(portletId);
                } else if(cmd.equals("toggleProperties")) {
                    portalView.toggleProperties(portletId);
                }
            }

        } catch(Throwable t) {
            BsmLogger.log("Error in ajax backend: " + cmd + "(...)", t);
        }

    }



    /**
     * Makes the currently selected intro tab the default and saves the intro configuration. The
     * client gets a NoReload reply carrying a localised success message.
     */
    private void setDefaultIntroTab(ServletApplication application, HttpServletRequest httpServletRequest, HttpServletResponse httpResponse) {

        httpResponse.setHeader("Content-Type", "text/html; charset=iso-8859-1");
        application.startTransaction("Ajax_Set_Default_Intro_Tab");

        try {
            // The index read here is the one stored earlier through the setSelectedTab command
            // under "IntroTabs".
            int index = application.getGuiStateObject().getSelectedTab("IntroTabs");
            IntroConfiguration introConfiguration = IntroConfiguration.getInstance(application);
            introConfiguration.setDefaultTab(index);
            introConfiguration.save();

            ActionReply actionReply = new ActionReply(
                    ReloadInfo.NoReload,
                    Phrase.wasSuccesful(Loc.system("Set as default")).toString(application),
                    Severity.Info
            );
            JSONObject json = actionReply.toJson();
            PrintWriter out = httpResponse.getWriter();
            out.println(json.toString());
            out.close();

        } catch(JSONException e) {
            BsmLogger.logger.fatal(e);
        } catch(IOException e) {
            BsmLogger.logger.fatal(e);
        } finally {
            application.endTransaction();
        }

    }


    /**
     * The "sub" parameter selects the reply. "page" returns the drill HTML page, while "structure"
     * and "data" return JSON for a known drill id. An unknown id gives an error object, and any
     * other sub with a known id prints "null", because result stays null.
     */
    private void handleDrill(HttpServletRequest req, HttpServletResponse res, String jsonMimeType) throws IOException {

        String sub = req.getParameter("sub");
        String drillId =  req.getParameter("drillId");

        String result = null;

        if(J.equal("page", sub)) {

            res.setHeader("Content-Type", "text/html; charset=iso-8859-1");
            PrintWriter out = res.getWriter();
            // The page is read line by line from the classpath resource and copied to the
            // response.
            BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/bsm-resources/drill/drill.html")));
            for(String line = in.readLine(); line != null; line = in.readLine()) {
                if(line.indexOf("${drillId}") != -1) {
                    // The id is converted through Value.toLong before it replaces "${drillId}", so
                    // the page receives its numeric form rather than the raw parameter text.
                    line = J.replace(line, "${drillId}", String.valueOf(Value.toLong(drillId)));
                }
                out.println(line);
            }
            out.close();

        } else {

            res.setHeader("Content-Type", jsonMimeType + "; charset=iso-8859-1");

            try {

                long drillNumber = Value.toLong(drillId);
                DrillData drillData = DrillManager.getDrillData(drillNumber);
                if(drillData == null) {
                    result = "{ error: \"unknown drill id: " + drillNumber + "\"}";
                } else {
                    if(J.equal("structure", sub)) {
                        // "structure" serialises the whole DrillData object to JSON through Pojos.
                        result = Pojos.createJson(drillData).toString();
                    } else if(J.equal("data",  sub)) {
                        String nodeId = req.getParameter("node");
                        // "data" returns the child rows of the node named by the "node" parameter,
                        // wrapped under "children".
                        List<DrillRow> children = drillData.getChildren(nodeId);
                        JSONObject json = new JSONObject();
                        json.put("children", Pojos.createJson(children));
                        result = json.toString();
                    }
                }
            } catch (JSONException e) {
                // A JSON failure is rethrown unchecked, so nothing is written and the exception
                // leaves doPost.
                throw new RuntimeException(e);
            }
            PrintWriter out = res.getWriter();
            out.println(result);
            out.close();

        }

    }


}
