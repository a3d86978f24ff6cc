/*
 * Serves CalDAV with the Milton library. init starts the Server and wires HTTP/1.1, WebDAV, CalDAV
 * and ACL protocol handlers around the resource Factory into one HttpManager, and service passes
 * requests to it. A GET whose URI ends in "/cal" is answered instead with an HTML overview
 * rendered from the Velocity template "caldav". While Caldav.isAvailable() is false, every request
 * throws. service relies on the httpManager that init creates.
 */
package com.cyteto.v20.collab.caldav;

import com.bradmcevoy.http.AuthenticationService;
import com.bradmcevoy.http.HandlerHelper;
import com.bradmcevoy.http.HttpExtension;
import com.bradmcevoy.http.HttpManager;
import com.bradmcevoy.http.ProtocolHandlers;
import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Response;
import com.bradmcevoy.http.http11.Http11Protocol;
import com.bradmcevoy.http.webdav.DefaultWebDavResponseHandler;
import com.bradmcevoy.http.webdav.WebDavProtocol;
import com.bradmcevoy.http.webdav.WebDavResourceTypeHelper;
import com.ettrema.http.acl.ACLProtocol;
import com.ettrema.http.acl.AccessControlledResourceTypeHelper;
import com.ettrema.http.caldav.CalDavProtocol;
import com.ettrema.http.caldav.CalendarResourceTypeHelper;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.collab.caldav.milton.Factory;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.exception.ExceptionUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class CalendarServlet extends HttpServlet {
			
			
	private static final long serialVersionUID = 1L;
	
	
	private ServletConfig config;
    /**
     * Created once in init and shared by all requests to this servlet instance.
     */
    protected HttpManager httpManager;
    /**
     * Created lazily by getTemplateManager on the first overview request.
     */
    private TemplateManager templateManager;
        

    @Override
    public void init( ServletConfig config ) throws ServletException {
    	
        this.config = config;
    		
        // The Server is started before the Factory is fetched and before any request is handled.
        Server.startServer();
    	
        Factory demoResourceFactory = Factory.getInstance();
        
        WebDavResourceTypeHelper rth = new WebDavResourceTypeHelper();
        // The type helpers are chained, so CalDAV resource types build on the ACL and plain WebDAV
        // ones. The same helper feeds both the response handler and the WebDAV protocol.
        CalendarResourceTypeHelper crth = new CalendarResourceTypeHelper( new AccessControlledResourceTypeHelper( rth ) );


        // One AuthenticationService is shared by the handler helper and the response handler.
        AuthenticationService authService = new AuthenticationService(); 
        HandlerHelper hh = new HandlerHelper( authService );
        DefaultWebDavResponseHandler whr = new DefaultWebDavResponseHandler( authService, crth );

        Http11Protocol http11 = new Http11Protocol( whr, hh );
        WebDavProtocol webdav = new WebDavProtocol( hh, crth, whr, new ArrayList<>() );
        CalDavProtocol caldav = new CalDavProtocol( demoResourceFactory, whr, hh, webdav );
        ACLProtocol acl = new ACLProtocol( webdav );
        // The HttpExtension cast makes Arrays.asList produce a List<HttpExtension> from the mixed
        // protocol objects, listed as HTTP/1.1, WebDAV, CalDAV, ACL.
        ProtocolHandlers protocols = new ProtocolHandlers( Arrays.asList( (HttpExtension) http11, webdav, caldav, acl ) );
        
        httpManager = new HttpManager( demoResourceFactory, whr, protocols );
    }
    
    
    /**
     * Nothing is released here; the Server started in init keeps running.
     */
    @Override
    public void destroy() {
    }
			
			
    /**
     * Overriding service itself bypasses HttpServlet's doGet/doPost dispatch, so every HTTP method
     * reaches this code. The casts assume an HTTP container.
     */
    public void service( ServletRequest servletRequest, ServletResponse servletResponse ) throws ServletException, IOException {
    	
    	HttpServletRequest req = (HttpServletRequest) servletRequest;
    	
    	CaldavLog.log.debug(
    		"request from: " + req.getRemoteAddr() + 
    		" client: " + req.getHeader("user-agent"));
    	// credentials are not logged, only whether they were sent
    	CaldavLog.log.debug("auth: " + (req.getHeader("Authorization") != null ? "present" : "none"));
    	
        HttpServletResponse resp = (HttpServletResponse) servletResponse;
        // Checked on every request, though Caldav reads its system property only on the first call
        // and caches it.
        if (Caldav.isAvailable()) {
        
	        try {
	            
	        	com.bradmcevoy.http.ServletRequest request = new com.bradmcevoy.http.ServletRequest( req );
	
	        	// The method is compared in lower case. Only a GET to a URI ending in "/cal" gets
	        	// the overview; every other request goes to httpManager.
	        	if (req.getMethod().toLowerCase().equals("get") && 
	        	req.getRequestURI().endsWith("/cal")) {
	        	
	        		// get overview for caldav access
	        		
	        		HttpSession session = req.getSession();
	        		
	        		Application application = 
	        			WebBasedApplication.getInstance(session, null);
	        		
	        		TemplateManager templateManager = getTemplateManager();
	        		
	        		String html;
	        		
		        	try {
		        		
		        		Template template = templateManager.get("caldav", GuiLevel.FIVE);
		        		
			        	Map<Object, Object> contextData = new HashMap<Object, Object>();
			        	contextData.put("templates", templateManager);
			        	// The template gets the application only if one exists and is logged in,
			        	// and null otherwise, so the template must handle a missing application.
			        	contextData.put("application", application != null && application.isLoggedIn() ? application : null);
			        	contextData.put("request", req);
			        	
			        	VelocityContext context = new VelocityContext(contextData);


				        Writer writer = new StringWriter();
				        template.merge(context, writer );				        
				        html = writer.toString();
			        	
		        	} catch (Exception ex) {
		        		
		        		html = "<pre>" + ExceptionUtils.getStackTrace(ex) + "</pre>";
		        		
		        	}
		        	
		        	// Content type and UTF-8 charset are set before the output stream is fetched,
		        	// and the writer encodes in UTF-8 explicitly, so the bytes match the declared
		        	// charset.
		        	resp.setContentType("text/html");
		        	resp.setCharacterEncoding("utf-8");
		        	Reader in = new StringReader(html);
		        	Writer out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8));
		        	FileUtils.pipe(in, out);
		        	in.close();
		        	out.close();
		        	
	        	} else {
		            
		            // httpManager receives the wrapped request and response and handles the
		            // request according to the protocol handlers built in init.
		            Response response = new com.bradmcevoy.http.ServletResponse(resp);
		            
		            httpManager.process( request, response ); 
	            
	        	}
	            
	        } catch (Exception ex) {
	        	
	        	BsmLogger.log(ex);
	        	// The error status is sent only while nothing is committed; once headers are out,
	        	// the status cannot change and sendError would throw IllegalStateException.
	        	if (!resp.isCommitted()) {
	        		resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	        	}
	            
	        } finally {
	        	
	            // The finally block flushes on every path through the try, including after an
	            // error.
	            servletResponse.getOutputStream().flush();
	            servletResponse.flushBuffer();
	            
	        }

        } else {
        	
        	// An unavailable service reaches the container as a RuntimeException, not as a status
        	// code chosen here.
        	throw new RuntimeException("Caldav service not available");
        	
        }
        
    }	
		

    private TemplateManager getTemplateManager() {
		
    	if (templateManager == null) {
    		// Built on first use and reused for later overview requests.
    		templateManager = TemplateManager.getInstance(new ComponentApplication("0"));
    	}

    	return templateManager;
    	
	}


	public String getServletInfo() {
            return "CaldavMiltonServlet";
    }

            
    @Override
    public ServletConfig getServletConfig() {
        // Returns the config stored in init; init does not call super.init(config), so this
        // override is what supplies it.
        return config;
    }

}
