/*
 * Serves one HTTP session of the web GUI: work() takes each request, settles which client is asked
 * for and whether the user is logged in, checks the request size and transaction id, then either
 * runs a direct command, performs a pending URL action, or feeds form input to the interactive
 * tags before it renders the desktop. Tags get ids, with an E or L suffix for early or late
 * performers. Each request moves the tag map aside and starts a new one, so parameters named
 * Id_<id>.… are matched against the tags of the page the user saw. Logins come from
 * container-authenticated single sign-on, submitted credentials, auto login or the login page. The
 * servlet-context map "SSO_login_requested" is shared by all sessions; logout and manual login
 * flip its flag per login name.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.bsm.webgui.guiEntity.InteractiveGuiEntity;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.password.LoginStatus;
import com.cyteto.v20.access.password.gui.PasswordView;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.extjs.AppmenuAdapter;
import com.cyteto.v20.ajax.extjs.GridMaster;
import com.cyteto.v20.ajax.extjs.GuiState;
import com.cyteto.v20.ajax.extjs.NorthbarAdapter;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.LoadManager;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.background.BackgroundCaptions;
import com.cyteto.v20.background.BackgroundTasksView;
import com.cyteto.v20.background.Queue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValidationContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.NavigatorMenuPlugin;
import com.cyteto.v20.gui.OnReturnAction;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.base.RequestSizeException;
import com.cyteto.v20.gui.cgi.impl.Desktop;
import com.cyteto.v20.gui.cgi.impl.MenuPaneTag;
import com.cyteto.v20.gui.cgi.impl.ViewProxy;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.gui.cgi.impl.WindowTag;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;
import com.cyteto.v20.gui.velocity.CustomizedVisuality;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.queue.QueueTasksView;
import com.cyteto.v20.trace.TransactionTrace;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.SimpleLocalIdGenerator;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.map.ReferenceMap;

/**
 * Session-bound web application whose state spans requests: the desktop, the open-view manager,
 * the tag registry and the auto-login result. work() is synchronized, so requests of one instance
 * are processed one at a time.
 */
public class ServletApplication extends WebBasedApplication implements Constants, BackgroundCaptions {
    
    
    /**
     * Performing times of interactive tags: early performers are handled
     * before the normal ones, late performers after them.
     */
    public static final byte EARLY_PERFORMER = -1;
    /**
     * Normal performers get no id suffix from createInteractiveTag. Early performers get "E" and
     * late performers get "L", and digestRequest sorts the submitted tags into its three groups by
     * that last letter.
     */
    public static final byte NORMAL_PERFORMER = 0;
    public static final byte LATE_PERFORMER = 1;
    
    /**
     * Tags registered for the page being built now, keyed by id. work() swaps in a new
     * ReferenceMap with hard keys and weak values on each request and keeps the old map only in a
     * local variable, so a tag stays in it only while something else still references it.
     * infoScreen, showLoginPage and crashingScreen create the map when it is null, because
     * addInteractiveTag writes into it without a check.
     */
    protected Map<String,InteractiveTag> interactiveTags;
    /**
     * Built in work() after a login or when it is still null. showDesktop, printView and the
     * sidebar methods dereference it without a check.
     */
    protected Desktop desktop;
    
    /** if this is set, it means that a file shall be shown */
    protected String fileToShow=null;

    /**
     * Null when the GuiRuntime constructor is used. work() takes that as the signal to log out
     * instead of returning false after an anonymous-login failure.
     */
    protected Servlet servlet;

    /**
     * Filled lazily by getHistoryManager; read it through that method, not directly.
     */
    private OpenViews historyManager;

    /**
     * Static, so it is shared by every session. It maps an "act" request parameter value to the
     * action string that preHandleUserRequest queues.
     */
    private static Map<String,String> externalCommands=new HashMap<String,String>();
    
    /**
     * Created when the class loads; its constructor registers it with ReloadManager.
     */
    static LoginPageApp loginPageApp=new LoginPageApp();
    /**
     * Created lazily by getGuiStateObject. work() saves it at the start of each logged-in request.
     */
    private GuiState guiStateObject;

    /**
     * Entry used by the servlet. The rewriter is set from this first response, and work() sets it
     * again on every later request. The context path is kept for getContextPath.
     */
    public ServletApplication( HttpServletRequest req, HttpServletResponse res, Servlet servlet, GuiLevel guiLevel )
    throws ServletException{
        super(guiLevel,req);
        
        this.servlet=servlet;
        setRewriter(res);
        
        contextPath=req.getContextPath();
        
    }
    
    
    
    /**
     * Builds an already-logged-in application from a running GuiRuntime. The login status must be
     * set before login(). Auto starts are registered before the intro, and both come before the
     * password and license notices. No servlet is stored here, so the servlet field stays null.
     */
    public ServletApplication (
        GuiRuntime guiRuntime,
        User user,
        GuiLevel guiLevel,
        LoginStatus loginStatus
    ) 
    {
        super( guiLevel, guiRuntime.getBSMRequestFacade().getServletRequest() );
        setLoginStatus(loginStatus);
        login(user, guiRuntime);
        registerAutoStarts();
        showIntroAfterLogin();
        showAutoStarts();
        showPasswordWarning();
        showLicenseExpiration();
    }

    /**
     * Only assigns an id with the normal suffix. The tag enters the lookup map only through
     * addInteractiveTag.
     */
    public void registerInteractiveTag( InteractiveTag interactiveTag ){
        createInteractiveTag(interactiveTag,NORMAL_PERFORMER);
    }


    /**
     * Same as above, but the performing time picks the id suffix used to order handling in
     * digestRequest.
     */
    public void registerInteractiveTag( InteractiveTag interactiveTag, byte performingTime ){
        createInteractiveTag(interactiveTag,performingTime);
    }



    /**
     * Supplies the numeric part of every tag id in this application instance.
     */
    SimpleLocalIdGenerator tagIds = new SimpleLocalIdGenerator();
    private String contextPath;
    private AutoLogin autoLogin;
    private MultiSelectPane multiSelectPane;
    private PersonalClipboardTag personalClipboardTag;
    private GridMaster gridMaster;

    
    
    /**
     * Example: if newId() yields 17, EARLY_PERFORMER gives "17E", LATE_PERFORMER gives "17L", and
     * NORMAL_PERFORMER or any other byte gives "17". The id is set on the tag but not stored in
     * interactiveTags.
     */
    public void createInteractiveTag( InteractiveTag interactiveTag, byte performingTime ){
        String id=""+tagIds.newId();
        if( performingTime==EARLY_PERFORMER )
            id+="E";
        else if( performingTime==LATE_PERFORMER ) 
            id+="L";
        interactiveTag.setId(id);
    }
    
    /**
     * Keyed by getId(), so the id must already be set. A second tag with the same id replaces the
     * first.
     */
    public void addInteractiveTag(InteractiveTag interactiveTag){
        interactiveTags.put( interactiveTag.getId(),interactiveTag);
    }
    
    /**
     * While the password is no longer valid, every view except a PasswordView is held back. An
     * open PasswordView is shown in its place; if none is open, only
     * getComponentOfType(PasswordView.class) is called and the requested view is not shown.
     */
    public void showView( View view, boolean force ){
        if (
            getLoginStatus().getPasswordNoLongerValid()
            &&
            !(view instanceof PasswordView)
        ){
            View passwordView = getHistoryManager().getView( PasswordView.class );
            if (passwordView!=null) {
                getHistoryManager().showView( passwordView, force );
            }
            else {
                getComponentOfType( PasswordView.class );
            }
        }
        else {
            getHistoryManager().showView( view, force );
        }
    }

    /**
     * Lazy lookup, done once per application. Every view operation in this class goes through it.
     */
    private OpenViews getHistoryManager() {
        if (historyManager==null)
            historyManager=getComponentOfType( OpenViews.class );
        return historyManager;
    }

    /**
     * Does nothing when no NavigatorMenuPlugin component is available.
     */
    public void showNavigator(Document document) {
        NavigatorMenuPlugin
            navigatorMenuPlugin = getComponentOfType(NavigatorMenuPlugin.class);
        if (navigatorMenuPlugin!=null)
            navigatorMenuPlugin.showDocument(document);
    }

    public Desktop getDesktop() {
        return desktop;
    }

    /**
     * Cleared by work() when the requested client does not allow logins.
     */
    public boolean isValid() {
        return isValid;
    }
    
    /**
     * Only records the path; the next request carrying cmd=ShowFile streams the file.
     */
    public void showFile(String filename){
        this.fileToShow=filename;
    }

    /**
     * Null when there is no current window, or when the current window holds no view.
     */
    public Document getCurrentDocument() {
        View view=getCurrentView();
        if (view!=null) return view.getDocument();
        return null;
    }


    /**
     * Follows the order of getViews(). Views without a document are skipped. A document open in
     * two views is listed twice, because no duplicates are removed.
     */
    public List<Document> getOpenDocuments() {
        List<Document> result = new ArrayList<Document>();
        List<View> views = getViews();
        for (int i = 0; i<views.size(); i++) {
            View view = views.get(i);
            Document document = view.getDocument();
            if (document!=null) result.add(document);
        }
        return result;
    }    


    /**
     * Reads the visible, loaded windows of the view manager and skips windows that carry no view.
     */
    public List<View> getViews() {
        List<View> views = new ArrayList<View>();
        for ( WindowTag window : getHistoryManager().visibleLoadedStack() ) {
            View view=window.getView();
            if (view!=null) views.add( view );
        }
        return views;
    }

    /**
     * Copies the visible stack into a new list, so the caller may change the result without
     * touching the manager.
     */
    public List<ViewProxy> getViewProxies() {
        List<ViewProxy> viewProxies = new ArrayList<ViewProxy>();
        for ( ViewProxy viewProxy : getHistoryManager().visibleStack() ) {
            viewProxies.add( viewProxy );
        }
        return viewProxies;
    }
    
    /**
     * Null when the view manager has no current window.
     */
    public View getCurrentView() {
        WindowTag window = getHistoryManager().getCurrent();
        if ( window!=null ) return window.getView();
        return null;
    }
    
    /**
     * Runs before the tag map is swapped. "show" becomes "document:<link>" after URL unescaping,
     * the inverse of createExternalDocumentURL. A known "act" value is stored under the same key
     * afterwards, so it wins over "show". Example: with ?show=a&act=x and x registered, the queued
     * action is the one registered for x.
     */
    private void preHandleUserRequest( GuiRuntime guiRuntime ){
        String show = guiRuntime.getBSMRequestFacade().getServletRequest().getParameter("show");
        if (show!=null) {
            show = HtmlUtils.unfixSpecialCharsInUrl(show);
            String action = "document:"+show;
            putData("PerformExternalActionRequest",action);
        }
        String act = guiRuntime.getBSMRequestFacade().getServletRequest().getParameter("act");            
        if (act!=null) {
            String action = externalCommands.get(act);
            if (action!=null)
                putData("PerformExternalActionRequest",action);
        }    

        // Each parameter such as "appmenu_reports" is passed to AppmenuAdapter as "reports", one
        // click per matching parameter.
        for( String appmenu : CollectionUtils.getEntriesStartingWith(guiRuntime.getBSMRequestFacade().getParameterNames(),"appmenu_") ){
            AppmenuAdapter.handleClick( this, StringUtils.after(appmenu,"appmenu_") );
        }
    }
    
    /**
     * Returns false only when the requested client forbids logins, or when anonymous handling
     * throws while a servlet is set. Every other path returns true, after something has been
     * written or the session invalidated.
     */
    public synchronized boolean work(
            HttpServletRequest req, HttpServletResponse res )
    throws ServletException,IOException,ApplicationException,GuiRuntimeException {
        
        
        // The response object changes per request, so URL rewriting must be bound to the current
        // one.
        setRewriter(res);
        
        // session timeout
        if (getSessionTimeout()!=null)
            req.getSession().setMaxInactiveInterval(getSessionTimeout()); // in Sek., z.B. 1h=3600
        
        // Wraps this request and response; all later steps read parameters through this runtime.
        GuiRuntime guiRuntime=createRequestInformation(this,req,res,getGuiLevel());
        Request request = guiRuntime.getBSMRequestFacade();
        
        // GUI state is saved before any parameter is handled, so the state of the previous page is
        // kept even if this request fails.
        if (isLoggedIn()) {
            getGuiStateObject().saveAll();
        }
        
        // Starts from the current client. When not logged in and multi-client mode is on,
        // "client=*" clears it and any other value replaces it. Client "0" is never checked.
        // Example: ?client=7 where client 7 does not allow logins marks the application invalid
        // and returns false with nothing written.
        String requestedClient = getClientId();
        if (!isLoggedIn()) {
            if (ClientManager.getInstance().getMultiClientEnabled()) {
                String requestedClientId = req.getParameter("client");
                if (requestedClientId!=null) {
                    if (requestedClientId.equals("*")) {
                        requestedClient = null;
                    }
                    else {
                        requestedClient = requestedClientId;
                    }
                }
                if (requestedClient!=null && !"0".equals(requestedClient)) {
                    Client client = ClientManager.getInstance().get(requestedClient);
                    if (client!=null && !client.getAllowLogin()) {
                        isValid = false;
                        return false;
                    }
                }
            }
        }
        
        // A request that is too large gets the crash screen with the exception's localized
        // message. No tags or commands are processed.
        try {
            guiRuntime.checkRequestValidity();
        } catch (RequestSizeException ex) {
            crashingScreen( guiRuntime, null, ex.getMessageObject().toString(this) );
            return true;
        }
        LoadManager.instance.trackIO();

        preHandleUserRequest(guiRuntime);        

        /* save the tags, since interactiveTags is used for the storage of new tags */
        Map<String,InteractiveTag> lastInteractiveTags = interactiveTags;
        // Tags added while this request renders go into the new map. The old one, kept in
        // lastInteractiveTags, is what submitted Id_ parameters are matched against.
        interactiveTags = new ReferenceMap(
                       ReferenceMap.HARD, ReferenceMap.WEAK );
        
        
        // A mutable holder, so handleDirectCommand can report a "Relogin" back to this method.
        Value loginIdentified = new Value(false);

        /* maybe, this is already a relogin? */
        if( !isLoggedIn() ) {
            // Another application stored in the same session under this attribute lends its
            // logged-in user, so no second login is needed.
            Application otherApplication = (Application)req.getSession().getAttribute("de.norvovex.gui.mobile.MServletApplication");
            if( otherApplication!=null ){
                if( otherApplication.isLoggedIn() ){
                    login( otherApplication.getUser() );
                    loginIdentified.setValue(true);
                }
            }
        }

        // Not identified means a login page, an auto-login skip or an unknown command was handled.
        // The session is invalidated unless a kept session was asked for, and work ends with true.
        if (!isLoggedIn()) {
            try {
                HandleAnonymousRequest handleAnonymousRequest = handleAnonymousRequest(guiRuntime,requestedClient);
                loginIdentified.setValue(
                    handleAnonymousRequest.getLoginIdentified()
                );
                if (!loginIdentified.booleanValue())
                {
                    if (!handleAnonymousRequest.getKeepSession()) {
                        req.getSession().invalidate();
                    }
                    return true;
                }
            } catch ( Exception ex ){
                // With a servlet the failure is logged and false returned. Without one the session
                // is logged out and processing continues.
                if (servlet!=null) {
                    log(ex);
                    return false;
                }
                logout(guiRuntime,true);
            }
        }
        // Clears the redisplay buffer that digestRequest replays in its finally block after the
        // tag handlers ran.
        if (getViewManager()!=null)
            getViewManager().clearRedisplayBuffer();
        
        /* notify the tags of the previous request */
        if (lastInteractiveTags!=null) for(
                Iterator<InteractiveTag> i=lastInteractiveTags.values().iterator();
                i.hasNext(); ){
            // Tags of the previous page that implement NotifiableOnRequest learn that a new
            // request arrived, whether or not they were addressed.
            Object interactiveTag=i.next();
            if( interactiveTag instanceof NotifiableOnRequest )
                ((NotifiableOnRequest)interactiveTag).requestArrived(guiRuntime.getBSMRequestFacade().getServletRequest());
        }
        
        // Reset to -1 so coordinates of an earlier click do not carry over. Image-button
        // parameters contain ".Button=" and end in .x or .y; a non-numeric value is ignored.
        // Example: "Id_3.Button=ok.x" with value 12 sets buttonX to 12.
        setButtonX(-1);setButtonY(-1);
        
        for(Iterator<String> i=request.getParameterNames().iterator();i.hasNext(); ){
            String name = i.next();
            if (name.indexOf(".Button=")!=-1) {
                try {
                if (name.endsWith(".x"))
                    setButtonX(Integer.parseInt(request.get(name)));
                if (name.endsWith(".y"))
                    setButtonY(Integer.parseInt(request.get(name)));
                } catch (NumberFormatException e) {}
            }
        }
        
        // Without a "taid" parameter the current id is taken, so such a request passes the check
        // below. A value that fails to convert is logged and leaves taid at 0.
        long taid = 0;
        try {
            String taidString = request.get("taid");
            if (taidString!=null) {
                taid = Value.toLong( taidString );
            }
            else {
                taid = getCurrentTransactionId();
            }
        }
        catch (Exception ex) {
            log(ex);
        }
        // With the system property set, transactionId is overwritten by the submitted id before
        // the comparison.
        if (System.getProperty("preventtaid")!=null)
            transactionId = taid;
        
        /* a stale transaction id - only redisplay the desktop */
        if (!loginIdentified.booleanValue()) {
            // A mismatching id only redisplays the desktop, without handling the submitted input.
            // The check is skipped right after a login.
            if ( getCurrentTransactionId()!=taid ){
                showDesktop(guiRuntime);
                return true;
            }
        }    
        
        // Any non-empty ReloadPage parameter just redisplays.
        if( J.notEmpty(guiRuntime.getBSMRequestFacade().get("ReloadPage")) ){
            showDesktop(guiRuntime);
            return true;
        }

        try {
            
            // True means the response is already written; false lets the normal flow below run,
            // possibly with loginIdentified set.
            if (handleDirectCommand(guiRuntime,loginIdentified))
                return true; /* the request is already finished here */
            
            /*
             * build the desktop if there is none yet,
             * or if a login just occurred
             */
            if( loginIdentified.booleanValue() || ( desktop==null ) ){
                
                // The desktop is rebuilt after a login so that the new user's visual config,
                // preferences and ACL are used.
                visualConfig = getComponentOfType( VisualConfig.class );
                UserPreferences userPreferences = getComponentOfType( UserPreferences.class );
                desktop = new Desktop( this, visualConfig, userPreferences, getAcl() );
                desktop.getMenuPane().redisplay();
            }
            
            // A queued URL action replaces normal input handling: the login notices run, then the
            // action. Its failure is shown to the user, and the key is removed so the action does
            // not repeat on the next request.
            if(
                getData("PerformExternalActionRequest")!=null
                &&
                ((String)getData("PerformExternalActionRequest")).trim().length()>0
            ) {
                /* trigger actions from URL parameters */
                registerAutoStarts();
                showIntroAfterLogin();
                showPasswordWarning();
                showLicenseExpiration();
                try {
                    performAction((String)getData("PerformExternalActionRequest"));
                } catch (Exception ex){
                    show(ex);
                }
                removeData("PerformExternalActionRequest");
            }
            else {
                // After a fresh login only the intro and the auto starts run; otherwise the form
                // input of the previous page is processed.
                if (loginIdentified.booleanValue()) {
                    // show the intro and the auto starts after login
                    showIntroAfterLogin();
                    showAutoStarts();
                }
                else {
                    digestRequest(guiRuntime,lastInteractiveTags);
                }
            }
            // When logout succeeds it has already written the login page or a redirect, so nothing
            // more is written here. When it refuses because a view would not close, the desktop is
            // shown again.
            if( logoutPending )
                if (!logout(guiRuntime,true))
                    showDesktop(guiRuntime);
                else
                    ;
            else
                showDesktop(guiRuntime);
        }
        catch( Exception ex ){
            // Any failure is logged. The desktop is redisplayed when one exists; otherwise the
            // session is logged out.
            log(ex);
            if( desktop!=null ){
                /* make this method robust */
                showDesktop(guiRuntime);
            }
            else
                logout(guiRuntime,true);
        }
        return true;
    }
    
    /**
     * Each auto-start action is guarded on its own, so one Throwable does not stop the rest. The
     * unclean-logout warning comes after all of them.
     */
    private void showAutoStarts() {
        for( Iterator<Action> i=getAutoStartActions().iterator(); i.hasNext(); )
            try {
                Action action=i.next();
                action.perform(this);
            } catch ( Throwable ex ) {
                log(ex,"Error on auto start action");
            }
        warnUncleanLogout();
    }

    /** fish external command request parameter
     * @return true if already replied something
     */
    private boolean handleDirectCommand(
            GuiRuntime guiRuntime,
            Value loginIdentified
    )
    throws IOException,ServletException,GuiRuntimeException {
        // A non-empty "profiler" parameter is handled before any "cmd" and always ends the
        // request. "status" prints the history as plain text; an unknown value prints the usage
        // lines.
        String profiler=guiRuntime.getBSMRequestFacade().get("profiler");
        if( J.notEmpty( profiler ) ) {
            if( J.equal( "status", profiler ) ){
                guiRuntime.getOut().println(getProfilerHistory());
            }
            else if( J.equal( "on", profiler ) ) {
                transactionProfiling = true;
                bubble( "Profiling was activated." );
                showDesktop(guiRuntime);
            }
            else if( J.equal( "off", profiler ) ) {
                transactionProfiling = false;
                bubble( "Profiling was deactivated." );
                showDesktop(guiRuntime);
            }
            else {
                guiRuntime.getOut().println( "?profiler=on ...... Activate profiling" );
                guiRuntime.getOut().println( "?profiler=off ..... Deactivate profiling" );
                guiRuntime.getOut().println( "?profiler=status .. Show profiling result" );
            }
            return true;
        }
        // Without "cmd" the normal flow continues.
        String cmd = guiRuntime.getBSMRequestFacade().get("cmd");
        if( cmd==null ) return false;
        
        HttpServletResponse res = guiRuntime.getServletResponse();
        try {
            
            // Later branches only run when this one does not match.
            if( cmd.equals("Intro") ){
                desktop.getController().showIntro();
                showDesktop(guiRuntime);
                return true;
            }
            // Matched case-insensitively. It sets a JVM-wide system property, reloads the version
            // instance and clears this session, then falls through to return true.
            if( cmd.toLowerCase().equals("gui5") ){
                System.setProperty( "gui5", "1" );
                BsmVersion.reloadInstance();
                HttpSession session = guiRuntime.getSession();
                WebBasedApplication.clearSession(session,res);
            }
            else if( cmd.equals("ShowFile") && fileToShow!=null ){
                File file = new File(fileToShow);
                if( fileToShow.trim().toUpperCase().endsWith(".RTF") )
                    res.setContentType("application/msword");
                else if( fileToShow.trim().toUpperCase().endsWith(".PDF") )
                    res.setContentType("application/pdf");
                else if(
                        fileToShow.trim().toUpperCase().endsWith(".HTM")||
                        fileToShow.trim().toUpperCase().endsWith(".HTML")
                )
                    res.setContentType("text/html");
                else if(
                        fileToShow.trim().toUpperCase().endsWith(".CSV")||
                        fileToShow.trim().toUpperCase().endsWith(".CSV")
                )
                    res.setContentType("text/plain");
    
                log(WARN,"\n\n\n******************************\nshowing file="+file);
                FileInputStream is=new FileInputStream(file);
                OutputStream sout=res.getOutputStream();
                byte buf[]=new byte[2048]; int n;
                try {
                    while( (n=is.read(buf))>0 ){
                        sout.write(buf,0,n);
                        System.out.write(buf,0,n);
                    }
                }
                finally {
                    is.close();
                }
                return true;
            }
            else if( cmd.equals("Logout") || cmd.equals("LogoutAndClose") ){
                if (!logout(guiRuntime,cmd.equals("LogoutAndClose")))
                    showDesktop(guiRuntime);
                return true;
            }
            else if( cmd.equals("Fullscreen") ){
                printView(guiRuntime);
                return true;
            }
            else if( cmd.equals("Relogin") ){
                loginIdentified.setValue(true);
                return false;
            }
            else if( cmd.equals("ResetGui") ){
                getGuiStateObject().clear();
                return false;
            }
            else if( cmd.startsWith("drop:") ){
                getGridMaster().dragdrop(this,cmd);
                return false;
            }
            else if( cmd.equals("gc") ){
                System.gc();
                return false;
            }
            else if( cmd.equals("userlist")){
                if (getUser().getAdministrativeAccess()) {
                    res.setContentType( "text/html" );
                    PrintWriter out=res.getWriter();
                    out.println( "<html><head></head><body><pre>" );
                    out.println( "user / login of client "+getClientId() );
                    out.println( "" );
                    SortedMap<Integer,User> sorted=new TreeMap<Integer,User>();
                    for( Iterator<User> i=getAccessManager().getUsers(getClientId()); i.hasNext(); ) {
                        User user=i.next();
                        if( user.getActive() ) {
                            sorted.put(user.getId(),user);
                        }
                    }
                    for( User user : sorted.values() ){
                        out.println( ""+user.getId()+" "+user.getLogin() );
                    }
                    out.println( "</pre></body></html>" );
                    return true;
                } else {
                    showMessage(Phrase.noAccessTo(Loc.name("Userlist")));
                    return false;
                }
            }
        } catch (Exception ex) {
            log(ex);
            return true;
        }
        // Unknown command values end here, so work() returns without rendering.
        return true;
    }
    
    /**
     * Background-task results are checked first and queue-task results only if there are none. A
     * task view is shown only when update() reports something new. The desktop must already exist.
     */
    private void showDesktop(GuiRuntime guiRuntime) throws GuiRuntimeException {
        if (Queue.getInstance().hasFinishedTasks(getSessionId())) {
            BackgroundTasksView
                finishedTasksView = BackgroundTasksView.getInstance(this);
            if (finishedTasksView.update()) {
                finishedTasksView.redisplay();
                show(finishedTasksView);
            }
        }
        else if( com.cyteto.v20.queue.Queue.getInstance().hasFinishedTasks( getSessionId() ) ){
            QueueTasksView
                finishedTasksView = QueueTasksView.getInstance(this);
            if (finishedTasksView.update()) {
                finishedTasksView.redisplay();
                show(finishedTasksView);
            }
        }
        getHistoryManager().removeViews();
        desktop.show( guiRuntime, null, null, true );
    }

    /**
     * Tries, in order: container single sign-on, submitted credentials, auto login, and clearing
     * auto login. The result tells work() whether a user is now logged in and whether the session
     * must be kept.
     */
    private HandleAnonymousRequest handleAnonymousRequest(GuiRuntime guiRuntime,String requestedClient) {
        HandleAnonymousRequest handleAnonymousRequest = new HandleAnonymousRequest();
        HttpServletRequest req = guiRuntime.getBSMRequestFacade().getServletRequest();
        
        SystemConfig systemConfig = getComponentOfType( SystemConfig.class );

        // Shared by all sessions. A true value for a login means that user logged out explicitly,
        // so single sign-on is skipped until a manual login sets it back to false.
        Map<String,Boolean> sso_login_requestedMap = (Map<String,Boolean>) servlet.getServletContext().getAttribute("SSO_login_requested");
        if (!isLoggedIn()) {
            if (!logoutPending) {
              if (systemConfig.getUseNTLMBasedSSOAuthentication()) {
                User user=null;
                
                logDebug( "NTLM-authentication: INIT (user-Login is retrieved via Servlet-API: HttpServletRequest.getRemoteUser() )" );
                String remoteLogin = req.getRemoteUser(); // login authenticated by the container
                if ((remoteLogin!=null) && (remoteLogin.trim().length()>0)) {
                  // strip the domain part
                  if (remoteLogin.indexOf("\\")!=-1)
                      remoteLogin = remoteLogin.substring(remoteLogin.indexOf("\\")+1);
                  logDebug( "NTLM-authentication: identified User-Login: '"+remoteLogin+"'" );

                  // skip the automatic login if this user has requested a manual login
                  boolean sso_login_requested = false;
                  if (sso_login_requestedMap!=null) {
                    // containsKey guards the unboxing of get(), which would fail for a missing
                    // login.
                    sso_login_requested = (sso_login_requestedMap.containsKey(remoteLogin) && sso_login_requestedMap.get(remoteLogin));
                  }
                  if (!sso_login_requested) {
                    // The user only has to exist for the requested client. No password is checked,
                    // because the container has already authenticated the request.
                    user = getAccessManager().userExists(remoteLogin, requestedClient);
                    if (user!=null) {
                        loggedIn(user, guiRuntime);
                        logDebug( "NTLM-authentication: user '"+remoteLogin+"' has been successfully logged in" );
                    }
                  }
                  else {
                    logDebug( "NTLM-authentication: identified User-Login is ignored since manual login has been requested by user" );
                  }
                }
                else {
                  logDebug( "NTLM-authentication: no NTLM-authenticated user found" );
                }
                logDebug( "NTLM-authentication: FINISHED" );

                if (user!=null) {
                    handleAnonymousRequest.setLoginIdentified(true);
                    return handleAnonymousRequest;
                }

              } //if (systemConfig.getUseNTLMBasedSSOAuthentication())
            } //if !logoutPending
        } //if !isLoggedIn

        // Any parameter "external.<cmd>…" sets the command to its second dot-separated part; when
        // there are several, the last one enumerated wins. Example: "external.autoLogin.x" gives
        // "autoLogin". Only the key set of params is read below.
        Enumeration<?> i = req.getParameterNames();
        String command = null;
        Map<String,Object> params = new HashMap<String,Object>();
        while (i.hasMoreElements()) {
            String name = (String)i.nextElement();
            if (name.startsWith("external.")) {
                String[] parts = name.split("[.]");
                command = parts[1];
            }
            params.put(name, req.getAttribute(name));
        }
        // With no command, the page starts with all error flags off and the greeting shown.
        if (command==null || command.equals("loginOK")) {
            
            LoginPage loginProps = new LoginPage(this,false, requestedClient);
            if (command==null) {
                loginProps.showWrongPasswordMessage = false;
                loginProps.showLoginLockedMessage = false;
                loginProps.showContactAdminMessage = false;
                loginProps.showLoginMessage = true;
            }
            
            /* try the submitted credentials */
            boolean ok = false;
            // Credentials are tried only when both parameters are present. On failure the entered
            // login is kept, and a locked account shows the lock and contact-admin notes instead
            // of the wrong-password note.
            if (params.containsKey( "login" ) && params.containsKey( "password" ) ){
                String login = req.getParameter( "login" );
                String password = req.getParameter( "password" );
                ok = login( login, password, requestedClient, guiRuntime );
                if (!ok) {            
                    loginProps.login = login;
                    if( getLoginStatus().getLoginLocked() ){
                        loginProps.showLoginLockedMessage = true;
                        loginProps.showContactAdminMessage = true;
                    }
                    else
                        loginProps.showWrongPasswordMessage = true;
                    loginProps.showLoginMessage = false;
                }
            }
            else
                ok=false;
            // A "logout" parameter forces the login screen. showLoginPage returns true when auto
            // login may skip the page; the session is then kept so that the next request can log
            // the user in.
            if (!ok) {
                if (params.containsKey("logout"))
                    {loginProps.setForceLoginScreen(true);}
                /* show the login page */
                
                if( showLoginPage(guiRuntime,false,loginProps) )
                    handleAnonymousRequest.setKeepSession(true);
                
            }
            else {
                // After a manual login the cached auto login is discarded. With single sign-on,
                // the login's flag is set to false under a lock on the servlet context, so that
                // reading, creating and storing the shared map happen as one step across sessions;
                // otherwise the application is registered in the session.
                autoLogin=null;
                
                // remember that this user has logged in manually
                if (systemConfig.getUseNTLMBasedSSOAuthentication()) {
                    synchronized (servlet.getServletContext()) {
                        sso_login_requestedMap = (Map<String,Boolean>) servlet.getServletContext().getAttribute("SSO_login_requested");
                        if (sso_login_requestedMap==null) {
                            sso_login_requestedMap = Collections.synchronizedMap(new HashMap<String,Boolean>());
                        }
                        sso_login_requestedMap.put(getUser().getLogin(), new Boolean(false));
                        servlet.getServletContext().setAttribute("SSO_login_requested", sso_login_requestedMap);
                    }
                }
                else {
                    registerInSession(req.getSession());
                }
                handleAnonymousRequest.setLoginIdentified(true);
            }
        }
        else if (command!=null && (command.equals("autoLogin"))) {
            // The auto-login result is fetched only once per application and then reused. It is
            // logged in the usage log when found.
            if (autoLogin==null) {
                autoLogin = getAuthenticationManager().autoLogin(guiRuntime.getBSMRequestFacade().getServletRequest(),requestedClient);
                if (autoLogin!=null)
                    UsageLog.logger.fatal("auto login "+this);
            }
            if (autoLogin!=null) {
                loggedIn( autoLogin.getUser(), guiRuntime );
                handleAnonymousRequest.setLoginIdentified(true);
            }
        }
        else if (command==null || (command.equals("clearAutoLogin"))) {
            LoginPage loginProps = new LoginPage(this,true, requestedClient);
            autoLogin = null;
            getAuthenticationManager().clearAutoLogin(guiRuntime.getServletResponse(),requestedClient);
            loginProps.showLoginMessage = true;
            showLoginPage(guiRuntime,true,loginProps);
        }
        return handleAnonymousRequest;
    }

    /** Perform the appropriate interactive tags by comparing the parameter names of the request
     * with the previously registered interactive tags.
     */
    private synchronized void digestRequest( GuiRuntime guiRuntime, Map<String,InteractiveTag> lastInteractiveTags )
    throws Exception 
    {
        // The view that was current when the previous page was rendered.
        View currentView=getCurrentView();

        // Finds the previous tag that rendered the current view; if several match, the last one
        // iterated wins.
        InteractiveTag currentViewTag=null;
        if (lastInteractiveTags!=null) {
            for( String x : lastInteractiveTags.keySet() ) {
                InteractiveTag it = lastInteractiveTags.get(x);
                if (it instanceof ViewTag) {
                    if (((ViewTag)it).getView()==currentView)
                        currentViewTag = it;
                }
            }
        }
        boolean currentViewTagFound = false;
        
        Request request = guiRuntime.getBSMRequestFacade();

        // One map per performer group, filled from the submitted parameter names and keyed by tag
        // id.
        StrictMap<String,InteractiveTag>
            interactiveTagsEarlyPerformer = new StrictHashMap<String,InteractiveTag>();
        StrictMap<String,InteractiveTag>
            interactiveTagsDefault = new StrictHashMap<String,InteractiveTag>();
        StrictMap<String,InteractiveTag>
            interactiveTagsLatePerformer = new StrictHashMap<String,InteractiveTag>();
        try {
            for( String name : request.getParameterNames() ){

                /* get the interactive component (Id_nnnn.Name_mmmm) */
                if( name.startsWith("Id_") ){
                    String id = name.substring(3,name.indexOf("."));
                    InteractiveTag interactiveTag=lastInteractiveTags.get(id);
                    if( interactiveTag!=null ) {
                        if (interactiveTag==currentViewTag)
                            currentViewTagFound = true;
                        if( id.endsWith("E") )
                            interactiveTagsEarlyPerformer.put(id,interactiveTag);
                        else if( id.endsWith("L") )
                            interactiveTagsLatePerformer.put(id,interactiveTag);
                        else
                            interactiveTagsDefault.put(id,interactiveTag);
                    }
                }
            }
        } catch ( NullPointerException ex ) {
            // A null lastInteractiveTags surfaces here as a NullPointerException; it is logged and
            // the method returns before any tag is handled.
            log(ex);
            return;
        }
        // The current view's tag also runs when the form addressed none of its fields. It is put
        // into all three groups under a timestamp key, so it passes each phase once per group.
        if (!currentViewTagFound && currentViewTag!=null) {
            String key = ""+System.currentTimeMillis();
            interactiveTagsEarlyPerformer.put( key,currentViewTag );
            interactiveTagsDefault.put( key,currentViewTag );
            interactiveTagsLatePerformer.put( key,currentViewTag );
        }
        
        // Three phases, each going through early, then normal, then late tags: all preHandle
        // calls, then all handle calls, then all postHandle calls. Only ExtendedInteractiveTag
        // gets pre and post. Within a group the order follows map iteration, not id order.
        try {
            for (Iterator<InteractiveTag> e = interactiveTagsEarlyPerformer.values().iterator(); e.hasNext(); ) {
                InteractiveTag interactiveTag = e.next();
                if( interactiveTag instanceof ExtendedInteractiveTag )
                    ((ExtendedInteractiveTag)interactiveTag).preHandle(request);
            }
            for (Iterator<InteractiveTag> e = interactiveTagsDefault.values().iterator(); e.hasNext(); ) {
                InteractiveTag interactiveTag = e.next();
                if( interactiveTag instanceof ExtendedInteractiveTag )
                    ((ExtendedInteractiveTag)interactiveTag).preHandle(request);
            }
            for (Iterator<InteractiveTag> e = interactiveTagsLatePerformer.values().iterator(); e.hasNext(); ) {
                InteractiveTag interactiveTag = e.next();
                if( interactiveTag instanceof ExtendedInteractiveTag )
                    ((ExtendedInteractiveTag)interactiveTag).preHandle(request);
            }

            for (Iterator<InteractiveTag> e = interactiveTagsEarlyPerformer.values().iterator(); e.hasNext(); ) {
                InteractiveTag interactiveTag = e.next();
                interactiveTag.handle(request);
            }
            for (Iterator<InteractiveTag> e = interactiveTagsDefault.values().iterator(); e.hasNext(); ) {
                InteractiveTag interactiveTag = e.next();
                interactiveTag.handle(request);
            }
            for (Iterator<InteractiveTag> e = interactiveTagsLatePerformer.values().iterator(); e.hasNext(); ) {
                InteractiveTag interactiveTag = e.next();
                interactiveTag.handle(request);
            }
            
            for (Iterator<InteractiveTag> e = interactiveTagsEarlyPerformer.values().iterator(); e.hasNext(); ) {
                InteractiveTag interactiveTag = e.next();
                if( interactiveTag instanceof ExtendedInteractiveTag )
                    ((ExtendedInteractiveTag)interactiveTag).postHandle(request);
            }
            for (Iterator<InteractiveTag> e = interactiveTagsDefault.values().iterator(); e.hasNext(); ) {
                InteractiveTag interactiveTag = e.next();
                if( interactiveTag instanceof ExtendedInteractiveTag )
                    ((ExtendedInteractiveTag)interactiveTag).postHandle(request);
            }
            for (Iterator<InteractiveTag> e = interactiveTagsLatePerformer.values().iterator(); e.hasNext(); ) {
                InteractiveTag interactiveTag = e.next();
                if( interactiveTag instanceof ExtendedInteractiveTag )
                    ((ExtendedInteractiveTag)interactiveTag).postHandle(request);
            }
    
            // When an "ReturnWasPressed.x…" parameter arrives together with a focus field, the
            // current view's onReturn action for that field is performed after all tags have been
            // handled.
            String currentFocusField = guiRuntime.getBSMRequestFacade().get("CurrentFocusField");
            if(
                CollectionUtils.getEntriesStartingWith(
                    guiRuntime.getBSMRequestFacade().getParameterNames(),
                    "ReturnWasPressed.x"
                ).size()>0
                && currentFocusField!=null
                && currentView!=null
            ){
                /* return was pressed: perform the view's onReturn action */
                OnReturnAction onReturnAction = currentView.getOnReturnAction(currentFocusField);
                if( onReturnAction!=null )
                    performViewAction( onReturnAction.getView(), onReturnAction.getAction() );
            }
            // The focus field is remembered even when Return was not pressed.
            if (currentView!=null && currentFocusField!=null)
                currentView.setLastFocus(currentFocusField);
            
            // Northbar clicks run after the tags. Each parameter name is recorded in the
            // transaction trace when a trace exists.
            TransactionTrace trace = currentTransaction().transactionTrace;
            for( String northbar : CollectionUtils.getEntriesStartingWith(guiRuntime.getBSMRequestFacade().getParameterNames(),"northbar_") ){
                if (trace!=null)
                    trace.setAction(northbar);
                NorthbarAdapter.handleClick( this, StringUtils.after(northbar,"northbar_"), guiRuntime.getBSMRequestFacade() );
            }
        } catch (Exception ex) {
            // The finally block still runs for a failure, so the redisplays buffered by tag
            // handlers are always released, pairing with clearRedisplayBuffer in work().
            throw ex;
        } finally {
            /* important: now perform the buffered redisplay requests to all listeners */
            if (getViewManager()!=null)
                getViewManager().unbufferRedisplays();
        }
    }

    @Override
    public void infoScreen( GuiRuntime guiRuntime, String message ) {
        if (interactiveTags==null) interactiveTags = new ReferenceMap( ReferenceMap.HARD,ReferenceMap.WEAK );
        super.infoScreen( guiRuntime, message );
    }

    /**
     * Replaces the last path segment of the request URL with the given servlet name, e.g.
     * ".../app/gui" with "login" becomes ".../app/login". With null the URL is kept. The result
     * passes through encodeURL.
     */
    public static String thisURL(String servlet,HttpServletRequest req, HttpServletResponse res){
        String url = new String(req.getRequestURL());
        if (servlet!=null)
            url = url.substring(0,url.lastIndexOf("/")+1)+servlet;
        
        return res.encodeURL(url);
    }
    
    /**
     * Returns false and changes nothing except logoutPending when a view refuses to close.
     * Otherwise the old session is cleared, and then either a new session gets a new application
     * showing the login page, or the browser is redirected to the logout URL.
     */
    private boolean logout(GuiRuntime guiRuntime,boolean close) throws ServletException,IOException,GuiRuntimeException {
        logoutPending = false;
        if( !getHistoryManager().closeAll( false ) ){
            return false;
        }
        HttpServletRequest req = guiRuntime.getBSMRequestFacade().getServletRequest();
        HttpServletResponse res = guiRuntime.getServletResponse();
        HttpSession session=req.getSession(true);
        try {
            beforeLogout();
            cleanup();
            WebBasedApplication.clearSession(session,res);
            session=null;
            if (!close){
                session=req.getSession(true);
                ServletApplication application = new ServletApplication(req,res,servlet,getGuiLevel());
                application.showLoginPage(guiRuntime,false,new LoginPage(application,true,getClientId()));
                application.registerInSession(session);
            }
            else {
                guiRuntime.getServletResponse().sendRedirect(getLogoutURL());
            }
        }
        catch ( NullPointerException ex ) {
            // let's be robust
            ExceptionFormatter.handle( this, ex );
        }
        
        // Marks the login as explicitly logged out in the shared map, so the next anonymous
        // request skips single sign-on and shows the login form. The lock has the same purpose as
        // in handleAnonymousRequest.
        SystemConfig systemConfig = getComponentOfType( SystemConfig.class );
        if (systemConfig.getUseNTLMBasedSSOAuthentication()) {
            // mark this user as logged out explicitly, so the next login is a manual one
            synchronized (servlet.getServletContext()) {
                Map<String,Boolean> sso_login_requested = (Map<String,Boolean>) servlet.getServletContext().getAttribute("SSO_login_requested");
                if (sso_login_requested==null) {
                    sso_login_requested = Collections.synchronizedMap(new HashMap<String,Boolean>());
                }
                sso_login_requested.put(getUser().getLogin(), new Boolean(true));
                servlet.getServletContext().setAttribute("SSO_login_requested", sso_login_requested);
            }
        }
        
        return true;
    }
    
    /** @return true if the user does not need to see the page */
    private boolean showLoginPage( GuiRuntime guiRuntime, boolean clearAutoLogin, LoginPage loginProps ) {
        // Same guard as in infoScreen, because the page registers an interactive entity.
        if (interactiveTags==null) interactiveTags = new ReferenceMap( ReferenceMap.HARD,ReferenceMap.WEAK );
        // In the uni-login branch autoLogin is left untouched, so the return value below depends
        // on the value from earlier requests.
        if (SystemConfig.getInstance().useUniLogin()) {
            try {
                HttpServletRequest request = guiRuntime.getBSMRequestFacade().getServletRequest();
                Servlet.showUniLogin(request, guiRuntime.getServletResponse(),clearAutoLogin,loginProps.getClientId(),loginProps.showLoginLockedMessage);
            }
            catch (IOException ex) {
                log(ex);
            }
        }
        else {
            try {
                String guiState = "";

                VisualConfig visualConfig = VisualConfig.getInstance(this);
                
                // Built as a late performer, so it is handled after the other tags of the next
                // request.
                InteractiveGuiEntity loginPage =
                    new InteractiveGuiEntity( this, "login", LATE_PERFORMER );
                
                ClientManager clientManager = getComponentOfType( ClientManager.class );
                
                loginPage.put( "visualConfig", visualConfig );
                loginPage.put( "visual", new CustomizedVisuality(visualConfig) );
                loginPage.put("config",loginProps);
                loginPage.put("guiState",guiState);
                loginPage.put("templateManager",getVelocityTemplateManager());
                loginPage.put("templates",getVelocityTemplateManager());
                loginPage.put("resources","resources/");
                loginPage.put("applicationTitle",getFullApplicationTitle());
                loginPage.put("applicationName",System.getProperty("application.name"));
                loginPage.put("applicationVersion",System.getProperty("application.version"));
                loginPage.put("bsmVersion",BsmVersion.getName());
                loginPage.put("bsmBuildNumber",BsmVersion.getBuildNumber());
                loginPage.put("extVersion",BsmVersion.getExtVersion());
                loginPage.put("ext4Version",BsmVersion.getExt4Version());
                loginPage.put("applicationTitle",Server.getServer().getApplicationTitle());
                loginPage.put("systemConfig",getSystemConfig());
                loginPage.put("application",this);
                loginPage.put("clientManager",clientManager);
                loginPage.put("request",guiRuntime.getBSMRequestFacade().getServletRequest());
                loginPage.put("show",guiRuntime.getBSMRequestFacade().get("show"));
                loginPage.put("act",guiRuntime.getBSMRequestFacade().get("act"));
                loginPage.put("ieDocumentMode",System.getProperty("bsm.gui.ie.documentMode", "IE=9"));
                
                // Unless cleared, the authentication manager is asked again. Its skip flag goes
                // into the page settings before the response is committed, so the template can act
                // on it.
                if (clearAutoLogin) {
                    autoLogin = null;
                }
                else {
                    autoLogin = getAuthenticationManager().autoLogin(guiRuntime.getBSMRequestFacade().getServletRequest(),loginProps.getClientId());
                    if (autoLogin!=null) {
                        loginProps.setSkipLogin(autoLogin.getSkipLogin());
                    }
                    if (autoLogin!=null)
                        UsageLog.logger.fatal("auto login "+this);
                }
                
                guiRuntime.commitResponse( loginPage, ""+this, gui4() );
            }
            catch (GuiRuntimeException ex) {
                log(ex);
            }
        }
        
        // True only when auto login found a user and allows skipping the page.
        if (autoLogin!=null && autoLogin.getSkipLogin())
            return true;
        return false;
    }

    /**
     * Public access to the lazily created view manager.
     */
    public OpenViews getGuiHistoryManager() {
        return getHistoryManager();
    }
    
    /**
     * Closes without forcing.
     */
    public boolean close(View view){
        return close(view,false);
    }
    
    public boolean close(View view, boolean force){
        return getHistoryManager().close(view,force,true);
    }
    
    public String getImageAlias(){
        return "images/";
    }
    
    public boolean hasMenu(){
        return true;
    }
    
    /** The URL to document through "external" document link */
    public String createExternalDocumentURL(DocumentLink link) {
        return rewrite(getServletURL()+"?show="+HtmlUtils.fixSpecialCharsInUrl(link.toString()));
    }
    
    public String getContextPath(){
        return contextPath;
    }
    
    /**
     * Null unless an auto login was found and not discarded since.
     */
    public User getAutoLoginUser(){
        return autoLogin!=null?autoLogin.getUser():null;
    }
    
    /**
     * login and remember the user name in the session
     */
    @Override
    public boolean login( String login, String password, String clientId, GuiRuntime guiRuntime ) {
        // Logs and stores this application's string form as "UserName" in the session whether or
        // not the login succeeded.
        boolean result = super.login( login, password, clientId, guiRuntime );
        UsageLog.logger.fatal("login "+this);
        guiRuntime.getSession().setAttribute( "UserName", ""+this );
        return result;
    }
    
    public void toggleSidebar() {
        // The new state is saved.
        setSidebarVisible( !getSidebarVisible(), true );

    }
    
    public boolean getSidebarVisible() {
        // The sidebar counts as visible only in window view mode.
        return desktop.getViewmode()==Desktop.VIEWMODE_WINDOW;
    }
    
    public void setSidebarVisible( boolean visible , boolean saveState) {
        // Changes the view mode and the menu pane together.
        desktop.setViewmode( visible?Desktop.VIEWMODE_WINDOW:Desktop.VIEWMODE_SINGLE_WINDOW );
        MenuPaneTag menupane = desktop.getMenupane();
        menupane.setVisible( visible, saveState );
    }
    
    /** the menu pane should not be shown, if a document is printed */
    public void printView(GuiRuntime guiRuntime) throws GuiRuntimeException {
        if( J.equal("1",guiRuntime.getBSMRequestFacade().get("Window")) ){
            transactionId--;
        }

        desktop.getMenuPane().setVisible( false );
        desktop.setViewmode( Desktop.VIEWMODE_CONTENT_ONLY );
        desktop.usePrintPreview(true);
        showDesktop(guiRuntime);
        desktop.usePrintPreview(false);
        desktop.getMenuPane().setVisible( true );
        
    }

    /**
     * Global for all sessions; a second registration of the same command replaces the first.
     */
    public static void registerExternalCommand( String command, String action ){
        externalCommands.put( command, action );
    }
    
    /**
     * Raised and lowered by ajaxPending and ajaxFinished; waitForAjaxToFinish polls it.
     */
    private int ajaxPending=0;

    /**
     * Numbers the HTTP transactions of this application; the third call yields "Http Request 3".
     */
    private AtomicInteger httpRequestCounter = new AtomicInteger();
    
    public MultiSelectPane getMultiSelectPane(){
        // Looked up once, then cached.
        if( multiSelectPane==null ){
            multiSelectPane = getComponentOfType( MultiSelectPane.class );
        }
        return multiSelectPane;
    }
    
    public PersonalClipboardTag getPersonalClipboardTag() {
        // Looked up once, then cached.
        if( personalClipboardTag==null ){
            personalClipboardTag=getComponentOfType( PersonalClipboardTag.class );
        }
        return personalClipboardTag;
    }
    
    public GridMaster getGridMaster() {
        // Looked up once, then cached; the "drop:" command uses it.
        if( gridMaster==null ){
            gridMaster=getComponentOfType( GridMaster.class );
        }
        
        return gridMaster;
    }
    
    
    /**
     * Result of handleAnonymousRequest, with both flags false at first. loginIdentified true lets
     * work() go on; false with keepSession true ends the request without invalidating the session.
     */
    private class HandleAnonymousRequest {
        
        private boolean loginIdentified = false;
        
        public boolean getLoginIdentified() {
            return this.loginIdentified;
        }

        public void setLoginIdentified(boolean loginIdentified) {
            this.loginIdentified = loginIdentified;
        }
        
        private boolean keepSession = false;

        public boolean getKeepSession() {
            return this.keepSession;
        }

        public void setKeepSession(boolean keepSession) {
            this.keepSession = keepSession;
        }
    }

    public GuiState getGuiStateObject() {
        // Created once, with the user preferences component.
        if( guiStateObject==null )
            guiStateObject=new GuiState(this,getComponentOfType(UserPreferences.class));
        return guiStateObject;
    }

    public List<Message> getBubbles( boolean clear ){
        // Per-transaction list under "ExtjsBubbles". Null when nothing was added in this
        // transaction; clear removes it after reading.
        List<Message> bubbles = (List<Message>)currentTransaction().get("ExtjsBubbles");
        if( clear ) currentTransaction().remove("ExtjsBubbles");
        return bubbles;
    }
    
    public void addBubble( String message ){
        // Info severity by default.
        addBubble( Severity.Info, message );
    }
    
    public void addBubble( Severity severity, String message) {
        // The text is wrapped as untranslated.
        addBubble(
            new Message( severity, BSM.untranslated( message ) )
        );
    }
    
    public void addBubble( Message message ){
        // Creates the list on first use in a transaction.
        List<Message> messages = (List<Message>)currentTransaction().get("ExtjsBubbles");
        if( messages==null ){
            messages=new ArrayList<>();
            currentTransaction().put("ExtjsBubbles",messages);
        }
        messages.add(message);
    }

    /**
     * Unlike digestRequest, this looks in the map of the page being built. Example: "Id_7L.foo"
     * looks up "7L". Names without the "Id_" prefix give null.
     */
    public InteractiveTag getInteractiveTag( String name ) {
        if( name.startsWith("Id_") ){
            String id = name.substring(3,name.indexOf("."));
            return interactiveTags.get(id);
        }
        return null;
    }

    public void ajaxPending() {
        ajaxPending++;
    }

    public void ajaxFinished() {
        ajaxPending--;
    }
    
    /**
     * wait a maximum of 100 seconds until all ajax calls have finished
     */
    private void waitForAjaxToFinish(){
        long timeout=100000;
        long t0=System.currentTimeMillis();
        try {
            while( ajaxPending>0 && (System.currentTimeMillis()-t0)<timeout ){
                Thread.sleep(100);
                if( ajaxPending==0 )
                    Thread.sleep(100); // it could have started again
            }
        } catch ( InterruptedException e ) {
            // never mind
        }
        ajaxPending=0;
    }

    /**
     * Holds a client "0" application used for the login page and drops it when a reload is
     * signalled, so the next getApplication builds a new one.
     */
    static class LoginPageApp implements ReloadHook {
        
        private Application application;

        public LoginPageApp() {
            ReloadManager.register(this);
        }
        
        public String getUniqueId() {
            // Its canonical class name identifies it to ReloadManager.
            return getClass().getCanonicalName();
        }

        public int compareTo( ReloadHook o ) {
            return Integer.MIN_VALUE;
        }

        public void reload() {
            application=null;
        }
        
        Application getApplication() {
            // Created lazily after each reload.
            if( application==null ){
                application=new ComponentApplication("0");
            }
            return application;
        }
        
    }

    public void startHttpTransaction(){
        // Opens a transaction named with the next request number.
        startTransaction("Http Request "+httpRequestCounter.incrementAndGet());
    }

    public ValidationContext findValidationContext( Document document ) {
        // Searches the views of the document's own application, depth first through the sub-views,
        // for one showing this exact instance. Without a match, the context is built from the
        // document alone.
        Application application=document.getApplication();
        if( application!=null && application.hasGui() ) for( View view : J.iterable(application.getViews()) ){
            ValidationContext context = check(view,document);
            if( context!=null ) return context;
        }
        return new Gui4ValidationContext(document);
    }

    private ValidationContext check( View view, Document document ) {
        // Identity comparison: an equal but different document instance does not match. The first
        // match found in the sub-views is returned.
        if( view.getDocument()==document) return new Gui4ValidationContext(view);
        for( View subView : view.getSubViews(true) ) {
            ValidationContext context = check(subView,document);
            if( context!=null ) return context;
        }
        return null;
    }

    public Collection<View> getViewsImplementing( Class<? extends View> viewClass ){
        // Delegates to the view manager.
        return getGuiHistoryManager().getViewsImplementing(viewClass);
    }

    public void crashingScreen( GuiRuntime guiRuntime, Throwable ex, String message ) throws IOException {
        // Same guard as in infoScreen.
        if (interactiveTags==null) interactiveTags = new ReferenceMap( ReferenceMap.HARD,ReferenceMap.WEAK );
        super.crashingScreen( guiRuntime, ex, message );
    }

    public void replace( View view, View newView ){
        // Delegates to the view manager.
        getGuiHistoryManager().replace( view, newView );
    }

}
