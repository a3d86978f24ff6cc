/*
 * Serves a browser GUI over HTTP through one entry point that reads the "action" parameter and
 * dispatches to handlers. The handlers read a JSON request body, act on the session's
 * Gui5Application (its views, commit buffer, dock, clipboard and user preferences) and fill one
 * shared Reply, which is serialized to JSON at the end. Requests for the page itself get HTML
 * rendered from Velocity templates instead: either a login page or the main page. Each logged-in
 * action runs between the application's start and end transaction calls, and afterwards the
 * changed fields of buffered views are added to the reply. Values the client commits are parked in
 * application data until that step compares them with the view values and clears them.
 */
package com.cyteto.v20.gui.gui5;

import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.authentication.AuthenticationManager;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.ajax.JsonUtils;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.ajax.json.JSONParser;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Clipboard;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.WebApplicationType;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.application.impl.AbstractReloadHook;
import com.cyteto.v20.background.BackgroundUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.document.EarlyLoadException;
import com.cyteto.v20.document.FieldValidity;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.CollectionReturnCode;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.dock.Dock;
import com.cyteto.v20.gui.gui5.json.JSONActionRequest;
import com.cyteto.v20.gui.gui5.json.JSONCaptionsRequest;
import com.cyteto.v20.gui.gui5.json.JSONCloseRequest;
import com.cyteto.v20.gui.gui5.json.JSONCommitRequest;
import com.cyteto.v20.gui.gui5.json.JSONFavoriteRequest;
import com.cyteto.v20.gui.gui5.json.JSONGetRequest;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.json.JSONRequest;
import com.cyteto.v20.gui.gui5.json.JSONSearchRequest;
import com.cyteto.v20.gui.gui5.json.JSONValue;
import com.cyteto.v20.gui.gui5.protocol.Options;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Values;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineAction;
import com.cyteto.v20.gui.gui5.timelineaction.TimelinePerformAction;
import com.cyteto.v20.gui.gui5.views.GlobalDataView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.gui.gui5.views.SearchView;
import com.cyteto.v20.gui.mobile.MguiModule;
import com.cyteto.v20.gui.topbar.TopBar;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.intro.access.IntroActionKey;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.queue.QueueUtils;
import com.cyteto.v20.search.SearchEngine;
import com.cyteto.v20.search.SearchRequest;
import com.cyteto.v20.search.SearchResult;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.NameValuePair;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.thread.TransactionStoppedException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Holds no per-user state of its own, only the cached UTF-8 charset and the static login template;
 * everything user-specific is reached through the Gui5Application bound to the HTTP session or
 * passed in by a caller.
 */
public class Gui5Servlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Login page template, loaded lazily by getTemplate through a TemplateManager built for client
	 * "0" and then shared by every servlet instance; once set it is only read.
	 */
	private static Template loginTemplate;

	/**
	 * Created on first use by getUTF8 and reused for every byte conversion in this servlet.
	 */
	private Charset utf8;


	/**
	 * Registers an AbstractReloadHook named after this class, so that the application's reload
	 * cycle reaches reloadGui5Servlet through the hook's reload method.
	 */
	public Gui5Servlet () {

		// gui5 reload cycle
		new AbstractReloadHook ( Gui5Servlet.class.getSimpleName(), true ) {

			@Override
			public void reload () {
				reloadGui5Servlet ();
			}

		};

	}


	@Override
	public void doGet ( HttpServletRequest request,
			HttpServletResponse response )
	throws ServletException, IOException {

		// GET is handled exactly like POST, so every action can be sent either way; only the page
		// branch in doPost looks at the HTTP method.
		doPost ( request, response );

	}

	@Override
	public void doPost ( HttpServletRequest request,
			HttpServletResponse response )
	throws ServletException,
	IOException {

		// Passing null as the application makes the overload resolve it from the session.
		doPost ( request, response, request.getSession (), null );

	}

	/**
	 * Overload that takes an explicit session and application so a caller can dispatch with an
	 * application it already holds. When application is null it is looked up from the session as a
	 * FIVE web application, and it may still be null afterwards when the session has none.
	 */
	public void doPost ( HttpServletRequest request,
			HttpServletResponse response,
			HttpSession session, Gui5Application application )
	throws ServletException,
	IOException {

		// Collects problems, values, captions and flags for the client; it may be replaced by
		// startAjaxTransaction, and the replacement is what the catch blocks and replyWithJson
		// use.
		Reply reply = new Reply ();
		// Becomes true only for uploads; replyWithJson then sends text/html and wraps the JSON in
		// an html body element.
		boolean wrapJsonInHtml = false;

		try {
			String cmd = request.getParameter ( "cmd" );

			// Stays false when there is no application, so any action other than css, login,
			// logout and the page request ends in the "Session invalid" branch.
			boolean loggedIn = false;

			if ( application == null ) {
				application = ( Gui5Application ) WebBasedApplication
						.getInstance ( session, WebApplicationType.FIVE );
			}

			String action = request.getParameter ( "action" );

			// The stop request is sent before this request opens its own transaction, so it is
			// aimed at work that is already running for the same application.
			if ( J.equal ( "stop", action ) && application != null ) {
				ThreadUtils.sendStopResuest ( application );
			}

			if ( application != null ) {
				// Both transactions opened here are closed in the finally block, ajax first and
				// then the plain one, on every path including the early returns.
				application.startTransaction ();
				// The reply returned here replaces the local one; later handlers and the catch
				// blocks must use this instance.
				reply = application.startAjaxTransaction ( reply );
				loggedIn = application.isLoggedIn ();
			}

			String contentType = request.getHeader ( Request.CONTENT_TYPE );

			// Any multipart form post is treated as an upload, whatever action parameter was sent
			// with it.
			if ( contentType != null && contentType
					.startsWith ( Request.MULTIPART_FORM_DATA ) ) {
				action = "upload";
			}

			// This branch answers with an HTML page instead of JSON, so it returns before
			// replyWithJson and before the isPageReload reset at the end of doPost.
			if ( J.isEmpty ( action ) || J.equal ( action, "login2" ) ) {

				// With the system property bsm.gui5.prg set to "1", a POST for the page is
				// answered with a redirect to the same URI, so the browser loads the page with a
				// GET.
				if ( "POST".equals ( request.getMethod () )
						&& "1".equals ( System.getProperty ( "bsm.gui5.prg" ) ) ) {
					// post-redirect-get pattern
					response.sendRedirect ( request.getRequestURI () );
					return;
				} else {
					// sendPage sets isPageReload to true, and because this return skips the reset
					// at the end of doPost, the flag survives into the next JSON request, where
					// addChangedFieldsToReply reads it for the dock update.
					sendPage ( application, response, request, cmd );
					return;
				}

			} else if ( J.equal ( action, "css" ) ) {

				// The stylesheet is rendered from the css5 template and written as raw UTF-8
				// bytes, bypassing the JSON reply entirely.
				response.setContentType ( "text/css" );
				response.setCharacterEncoding ( "utf-8" );

				OutputStream out = response.
						getOutputStream ();

				String css = getCss ( application, request );

				out.write ( css.getBytes ( getUTF8 () ) );
				out.close ();
				return;

			} else if ( J.equal ( action, "login" ) ) {

				// A non-Ajax login writes a whole HTML page; once the response is committed
				// nothing more may be written, so the JSON reply is skipped.
				actionLogin ( request, response, session, application,
						reply );

				// For an Ajax login the response is still open and execution falls through to
				// replyWithJson with the login result.
				if ( response.isCommitted () ) {
					return;
				}

			} else if ( J.equal ( action, "logout" ) ) {

				// Logout is handled before the login check, so it also answers when the session
				// has no application.
				actionLogout ( request, response, session, application,
						reply );

			} else if ( ! loggedIn ) {

				// Not logged in: the client is told to reload, which brings it back to the page
				// request and thus to the login page.
				reply.addProblem ( new Problem (
						"Session invalid", Severity.Info ) );
				reply.reload = true;

			} else {

				// The application's session timeout is applied to the HTTP session on every
				// logged-in request; a null timeout leaves the container setting untouched.
				if ( application.getSessionTimeout () != null ) {
					session.setMaxInactiveInterval (
							application.getSessionTimeout () );
				}

				// The handlers below write their results into reply rather than into the response;
				// most of them read their JSON input from the request body, while show and dialog
				// take the ref from a query parameter.
				if ( J.equal ( action, "show" ) ) {

					actionShow ( request, response, session, application,
							reply );

				} else if ( J.equal ( action, "dialog" ) ) {

					actionDialog ( request, response, session, application,
							reply );

				} else if ( J.equal ( action, "get" ) ) {

					actionGet ( request, response, session, application,
							reply );

				} else if ( J.equal ( action, "selections" ) ) {

					actionSelections ( request, response, session, application,
							reply );

				} else if ( J.equal ( action, "options" ) ) {

					actionOptions ( request, response, session, application,
							reply );

				} else if ( J.equal ( action, "commit" ) ) {

					actionCommit ( request, response, session, application,
							reply );

				} else if ( J.equal ( action, "action" ) ) {

					actionAction ( request, response, session, application,
							reply );

				} else if ( J.equal ( action, "find" ) ) {

					actionSearch ( request, response, session, application,
							reply );

				} else if ( J.equal ( action, "captions" ) ) {

					actionCaptions ( request, response, session, application,
							reply );

				} else if ( J.equal ( action, "favorite" ) ) {

					actionFavorite ( request, response, session, application,
							reply );

				} else if ( J.equal ( action, "close" ) ) {

					actionClose ( request, response, session, application,
							reply );

				} else if ( J.equal ( action, "currentView" ) ) {

					actionCurrentView ( request, response, session, application,
							reply );

				} else if ( J.equal ( action, "upload" ) ) {

					// The upload answer is sent as text/html with the JSON inside an html body
					// element.
					wrapJsonInHtml = true;
					actionUpload ( application, request, reply );

				} else if ( J.equal ( action, "copy" ) ) {

					actionCopy ( request, application, reply );

				} else if ( J.equal ( action, "paste" ) ) {

					actionPaste ( request, application, reply );

				} else if ( J.equal ( action, "pasteEntry" ) ) {

					actionPasteEntry ( request, application, reply );

				} else if ( J.equal ( action, "state" ) ) {

					actionState ( request, application, reply );

				} else if ( J.equal ( action, "findOptions" ) ) {
					
					actionFindOptions ( request, application, reply );
					
				} else {

					// An unknown action only yields an Info problem; the redisplay, queue and
					// changed-field steps below still run.
					reply.addProblem ( new Problem (
							"Unknown action: '" + action + "'", Severity.Info ) );

				}

				// unbufferRedisplays is called here and again inside addChangedFieldsToReply after
				// updateReloadedViews.
				application.getCommitBuffer ().unbufferRedisplays ();

				// if required, update background queue views
				updateBackgroundQueues ( application );

				// The redisplay flag is cleared after every logged-in action, so it only covers
				// the request in which it was set.
				if ( application.doRedisplay ) {
					application.doRedisplay = false;
				}

				// Must come after the action and the queue updates so that field changes made by
				// them reach the client in this reply.
				addChangedFieldsToReply ( reply, application );

			}

			// Reached by every branch that answers with JSON, including the not-logged-in branch
			// and an Ajax login.
			replyWithJson ( reply, response, wrapJsonInHtml );

		} catch ( TransactionStoppedException ex ) {
			// A stopped transaction is reported as an Info problem with its localized message, not
			// treated as an error.
			reply.addProblem ( new Problem ( ex.getMessageObject ()
					.toString ( application ), Severity.Info ) );
			replyWithJson ( reply, response, wrapJsonInHtml );
		} catch ( Throwable ex ) {

			// Any other failure is logged to the application, when there is one, and to the global
			// log, and is answered as a problem inside a normal JSON reply rather than an HTTP
			// error status.
			if ( application != null ) {
				application.log ( ex );
			}

			BsmLogger.log ( ex );

			reply.addProblem ( new Problem ( ex, application ) );
			replyWithJson ( reply, response, wrapJsonInHtml );

		} finally {

			// Runs even for the page, css and committed-login returns, so the transactions opened
			// above are always ended.
			if ( application != null ) {
				application.endAjaxTransaction ();
				application.endTransaction ();
			}

		}

		// Cleared only after a JSON answer; page answers return from inside the try and leave the
		// flag set for the following request.
		if ( application != null ) {
			application.putData ( "isPageReload", null );
		}

	}

	/**
	 * Refreshes the context views of background jobs and queues for this application after each
	 * logged-in action.
	 */
	private void updateBackgroundQueues ( Gui5Application application ) {

		BackgroundUtils.updateContextView ( application );
		QueueUtils.updateContextView ( application );

	}

	/**
	 * Renders the main page for a logged-in application and the login page otherwise, and marks
	 * isPageReload so the next changed-field pass sends the dock as for a fresh page.
	 */
	private void sendPage ( Application application,
			HttpServletResponse response, HttpServletRequest request,
			String cmd )
	throws IOException {

		if ( application != null ) {
			application.putData ( "isPageReload", true );
		}

		response.setContentType ( "text/html" );
		response.setCharacterEncoding ( "utf-8" );

		// do not cache the main page
		response.setHeader ( "Cache-Control", "no-cache, no-store, must-revalidate" );
		response.setHeader ( "Pragma", "no-cache" );
		response.setDateHeader ( "Expires", 0 );

		OutputStream out = response.getOutputStream ();

		// An application that exists but is not logged in is handed on as null, which makes
		// getGui5html render a login page.
		String html = getGui5html ( application != null
				&& application.isLoggedIn () ? application : null, request,
						cmd, response );

		out.write ( html.getBytes ( getUTF8 () ) );
		out.close ();

	}

	/**
	 * Parses the multipart body with no size limit, finds the target view from the "ref" part and
	 * the field from the "name" part, then handles every part whose name starts with "file_". Each
	 * such file replaces the files stored for that field and the field is set to the file's base
	 * name. Because deleteFiles runs before each newFile, when two file parts arrive only the
	 * second remains attached and named in the field.
	 */
	private void actionUpload ( Gui5Application application,
			HttpServletRequest request, Reply reply )
					throws DataNotFoundException,
					AccessException,
					MalformedDocumentLinkException,
					ApplicationException,
					UnknownRefException,
					IOException {

		Request uploadRequest = new Request ( request, Long.MAX_VALUE );
		Gui5Ref ref = new Gui5Ref ( uploadRequest.get ( "ref" ) );
		Gui5EnabledView view = application.getView ( ref, true );
		Document document = view.getDocument ();
		String fieldname = uploadRequest.get ( "name" );
		FileManager fileManager = Server.getServer ().getFileManager ();

		for ( String parameter : uploadRequest.getParameterNames () ) {
			if ( parameter.startsWith ( "file_" ) ) {
				File file = uploadRequest.getFile ( parameter );
				if ( file != null ) {
					String fileName = uploadRequest.get ( parameter );
					// re-decode the file name as UTF-8
					fileName = new String ( fileName.getBytes (), "UTF-8" );
					// Drops any client-side directory part so only the file name is stored in the
					// field.
					fileName = getBaseName ( fileName );
					fileManager.deleteFiles ( document, fieldname );
					fileManager.newFile ( document, fieldname, file, fileName );
					document.set ( fieldname, fileName );
				}
			}
		}

		// An AfterUpload property on the field names a view action that runs after the files are
		// stored; if it fails the upload is kept and the failure is only reported as a problem.
		Value afterUpload = document.getProperty ( fieldname, "AfterUpload" );

		if ( J.notNull ( afterUpload ) ) {
			try {
				application.performViewAction ( ( View ) view, afterUpload
						.stringValue () );
			} catch ( Exception ex ) {
				reply.addProblem ( new Problem ( ex, application ) );
			}
		}

	}

	/**
	 * Takes the text after whichever of '/' or '\\' comes last. For example "C:\\docs\\a.pdf"
	 * gives "a.pdf"; a name without any separator has index -1, so substring(0) returns it
	 * unchanged.
	 */
	private static String getBaseName ( String fileName ) {

		int separator = Math.max ( fileName.lastIndexOf ( '/' ),
				fileName.lastIndexOf ( '\\' ) );
		return fileName.substring ( separator + 1 );

	}

	/**
	 * Records which view the client is showing and which one is pinned; a missing "pinned" entry
	 * sets the pinned ref to null.
	 */
	private void actionCurrentView ( HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			Gui5Application application, Reply reply )
					throws IOException {

		try {
			String content = FileUtils.getText ( request.getInputStream () );
			JSONObject json = parse ( content );
			JSONRequest jsonRequest = new JSONRequest ( json );

			Gui5Ref newRef = new Gui5Ref ( jsonRequest.getString ( "ref" ) );
			application.setCurrentRef ( newRef );

			String pinned = jsonRequest.getString ( "pinned" );
			application.setPinnedRef ( pinned == null ? null
					: new Gui5Ref ( pinned ) );

		} catch ( JSONException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		}

	}

	/**
	 * For every ref in the request, asks the existing view whether it may close, passing false.
	 * Refs without a view are closed without asking, and a refusal leaves the view open. Any
	 * failure other than a parse error is wrapped in a RuntimeException, which stops the remaining
	 * refs and reaches the generic handler in doPost.
	 */
	private void actionClose ( HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			Gui5Application application, Reply reply )
					throws IOException {

		try {
			String content = FileUtils.getText ( request.getInputStream () );
			JSONObject json = parse ( content );
			JSONCloseRequest closedRequest = new JSONCloseRequest ( json );

			CommitBuffer commitBuffer = application.getCommitBuffer ();

			for ( Gui5Ref ref : closedRequest.getAllRefs () ) {
				try {
					// With false as the second argument the lookup may yield null, which the check
					// below handles.
					Gui5EnabledView view = application.getView ( ref, false );
					boolean allowClose = true;

					if ( view != null ) {
						allowClose = view.requestClose ( false );
					}

					if ( allowClose ) {
						// Closes caused by the client neither update the dock nor force the
						// removal from the commit buffer.
						close ( application, commitBuffer, reply, ref, false, false );
					}
				} catch ( Exception ex ) {
					throw new RuntimeException ( ex );
				}
			}
		} catch ( JSONException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		}

	}

	/**
	 * Notify the application to remove the view of the
	 * given reference from the commit buffer.
	 * 
	 * @param ref The reference
	 * @param updateDock Whether to also update the dock depending on the ref
	 */
	public static void close ( Gui5Application application,
			Gui5Ref ref, boolean updateDock, boolean force ) {

		// Uses the application's current transaction as the reply, so the close is announced in
		// the answer to the request being processed.
		close ( application, application.getCommitBuffer (), application
				.getCurrentTransaction (), ref,  updateDock, force );

	}

	/**
	 * Detaches the ref from the global data view, clears client problems for it and its children,
	 * removes it from the commit buffer and tells the client to close it, then optionally
	 * refreshes the dock entries.
	 */
	private static void close ( Gui5Application application,
			CommitBuffer commitBuffer, Reply reply, Gui5Ref ref,
			boolean updateDock, boolean force ) {

		commitBuffer.removeChild ( GlobalDataView.REF, ref );
		// The children are read while the entry still exists in the buffer, before remove below,
		// so that both the problem clearing and the dock update can include them.
		Set<Gui5Ref> children = commitBuffer.getChildren ( ref );
		clearProblems ( ref, reply, children );

		commitBuffer.remove ( ref, force );
		reply.close ( ref );

		if ( updateDock ) {
			updateDock ( ref, application.getDock (), children );
		}

	}

	/**
	 * Refreshes the dock entry for the open action of the ref and of each child; with null
	 * children only the ref itself is updated.
	 */
	private static void updateDock ( Gui5Ref ref, Dock dock, Set<Gui5Ref> children ) {

		dock.update ( ActionString.open ( ref ) );

		if ( children != null ) {
			for ( Gui5Ref child : children ) {
				dock.update ( ActionString.open ( child ) );
			}
		}

	}

	/**
	 * Notify the client to clear any problem for this given reference
	 * and its children.
	 * <br><br>
	 * This is needed e.g. when the view is closed.
	 * 
	 * @param ref The reference
	 */
	public static void clearProblems ( Gui5Ref ref, Reply reply, Set<Gui5Ref> children ) {

		// A set is used so that a child equal to the ref is only sent once.
		Set<Gui5Ref> refs = new HashSet<Gui5Ref> ();
		refs.add ( ref );

		if ( children != null ) {
			refs.addAll ( children );
		}

		reply.clearProblems ( refs );

	}

	/**
	 * For each ref in the request, loads that view and writes the requested field values into the
	 * reply. A failure for one ref becomes a problem tied to that ref and the other refs are still
	 * served; only a malformed JSON body stops the whole request.
	 */
	private void actionGet ( HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			Gui5Application application, Reply reply )
					throws IOException {

		String content = FileUtils.getText ( request.getInputStream () );

		try {
			JSONObject json = parse ( content );
			JSONGetRequest getRequest = new JSONGetRequest ( json );

			for ( Gui5Ref ref : getRequest.getRefs () ) {
				List<String> fields = JsonUtils.toStringList ( getRequest
						.getFields ( ref ) );
				try {
					Gui5EnabledView view = application.getView ( ref, true );
					view.getValues ( application, ref, fields, reply );
				} catch ( DataNotFoundException ex ) {
					reply.addProblem ( new Problem ( ex, ref, application ) );
				} catch ( AccessException ex ) {
					reply.addProblem ( new Problem ( ex, ref, application ) );
				} catch ( MalformedDocumentLinkException ex ) {
					reply.addProblem ( new Problem ( ex, ref, application ) );
				} catch ( UnknownRefException ex ) {
					reply.addProblem ( new Problem ( ex, ref, application ) );
				} catch ( ApplicationException ex ) {
					reply.addProblem ( new Problem ( ex, ref, application ) );
				}
			}
		} catch ( JSONException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		}

	}

	/**
	 * Answers two kinds of caption requests: plain caption keys through sendStringCaptions, and
	 * document link texts, whose captions are resolved by the application. Link texts that cannot
	 * be parsed are logged and left out of the answer.
	 */
	private void actionCaptions ( HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			Gui5Application application, Reply reply )
					throws IOException {

		String content = FileUtils.getText ( request.getInputStream () );

		try {
			JSONObject json = parse ( content );
			JSONCaptionsRequest captionsRequest = new JSONCaptionsRequest ( json );

			sendStringCaptions ( application, captionsRequest.getCaptions (), reply );

			// process links
			Map<String, String> captionsReply = reply.getCaptions ();
			for ( String linkText : captionsRequest.getLinks () ) {
				try {
					DocumentLink link = new DocumentLink ( linkText );
					String linkCaption = application.getCaption ( link, false );
					captionsReply.put ( linkText, linkCaption );
				} catch ( MalformedDocumentLinkException ex ) {
					application.log ( ex );
				}
			}

		} catch ( JSONException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		}

	}

	/**
	 * Translates each requested text into the application's language and stores it under the
	 * original requested text. Texts containing '|' have their category and caption derived
	 * through J; all others are looked up in the Document category.
	 */
	private void sendStringCaptions ( Application application,
			Iterable<String> requestedCaptions, Reply reply ) {

		Map<String, String> captionsReply = reply.getCaptions ();
		Captions captions = Captions.getInstance ();
		String languageName = application.getLanguage ();

		for ( String requestedCaption : requestedCaptions ) {
			String caption = requestedCaption;
			String captionsCategory = "Document";

			if ( caption.indexOf ( '|' ) != -1 ) {
				captionsCategory = J.beforeFirst ( caption, "|" );
				caption = J.afterFirst ( caption, "|" );
			}

			String translation = captions.get ( captionsCategory, caption,
					languageName );

			captionsReply.put ( requestedCaption, translation );
		}

	}

	/**
	 * For each ref, sends option lists for the listed fields. An UnknownRefException becomes a
	 * problem on that ref, while the other failures are handled inside sendOptions.
	 */
	private void actionOptions ( HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			Gui5Application application, Reply reply )
					throws IOException {

		String content = FileUtils.getText ( request.getInputStream () );

		try {
			JSONObject json = parse ( content );
			JSONGetRequest getRequest = new JSONGetRequest ( json );

			for ( Gui5Ref ref : getRequest.getRefs () ) {
				String[] fields = JsonUtils.toStringArray ( getRequest
						.getFields ( ref ) );
				try {
					sendOptions ( ref, J.iterable ( fields ), application, reply );
				} catch ( UnknownRefException ex ) {
					reply.addProblem ( new Problem ( ex, ref, application ) );
				}
			}
		} catch ( JSONException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		}

	}

	/**
	 * Same request shape as actionOptions, but answers with the fields' current selections;
	 * sendSelections handles its own failures, so only a JSON parse error stops the loop.
	 */
	private void actionSelections ( HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			Gui5Application application, Reply reply )
					throws IOException {

		String content = FileUtils.getText ( request.getInputStream () );

		try {
			JSONObject json = parse ( content );
			JSONGetRequest getRequest = new JSONGetRequest ( json );

			for ( Gui5Ref ref : getRequest.getRefs () ) {
				String[] fields = JsonUtils.toStringArray ( getRequest
						.getFields ( ref ) );
				sendSelections ( ref, J.iterable ( fields ), application, reply );
			}
		} catch ( JSONException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		}

	}

	/**
	 * Single place where request bodies are parsed; a JSONException reaches each handler's catch
	 * block, which turns it into a problem in the reply.
	 */
	private JSONObject parse ( String content ) throws JSONException {

		return JSONParser.parse ( content );

	}

	/**
	 * Toggles the favorite flag of each listed action in the dock, so sending the same action
	 * twice restores its first state.
	 */
	private void actionFavorite ( HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			Gui5Application application, Reply reply )
					throws IOException {

		try {
			String content = FileUtils.getText ( request.getInputStream () );
			JSONObject json = parse ( content );
			JSONFavoriteRequest favoriteRequest = new JSONFavoriteRequest ( json );

			Dock dock = application.getDock ();

			for ( ActionString action : favoriteRequest.getActions () ) {
				dock.toggleFavorite ( action );
			}
		} catch ( JSONException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		} catch ( UnsupportedValueTypeException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		}

	}

	/**
	 * Runs a search built from the JSON body, applies two system-property rules for searches
	 * without a category, stores the search as recent and sends the result list. Both properties
	 * default to false. For example, with no category, pattern "abc", RestrictFreeSearch true and
	 * SearchRequiresDocumentType false, the search is allowed, because only a search without a
	 * pattern is blocked by the first rule.
	 */
	private void actionSearch ( HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			Gui5Application application, Reply reply )
					throws IOException, ApplicationException {

		String content = FileUtils.getText ( request.getInputStream () );

		try {
			JSONObject json = parse ( content );

			SearchEngine searchEngine = new SearchEngine ( application );

			SearchRequest searchRequest = new JSONSearchRequest ( json )
					.getSearchRequest ();

			if ( ! searchRequest.hasCategory () ) {
				if ( ! searchRequest.hasPattern () && application
						.getSystemProperty ( "RestrictFreeSearch",
								new Value ( false ) ).booleanValue () ) {
					reply.addProblem ( new Problem ( application.getCaption ( "System",
							"Searching without neither document type nor search text is not permitted" ),
							Severity.Error ) );
					return;
				}

				if ( application.getSystemProperty ( "SearchRequiresDocumentType",
						new Value ( false ) ).booleanValue () ) {
					reply.addProblem ( new Problem ( application.getCaption ( "System",
							"Searching without document type is not permitted" ),
							Severity.Error ) );
					return;
				}
			}

			// A problem reported by the search engine replaces the result: nothing is stored as
			// recent and no list is shown.
			SearchResult searchResult = searchEngine.search ( searchRequest );

			if ( searchResult.getProblem () != null ) {

				reply.addProblem ( searchResult.getProblem () );

			} else {

				// Failing to store the recent search is only logged, so the results are still
				// delivered.
				try {
					SearchView searchView = SearchView.getInstance ( application );
					searchView.storeRecent ( searchRequest, application, reply );
				} catch ( Exception ex ) {
					application.log ( ex );
				}

				// open a single search result or return a list of search results
				CollectionDocument documents = searchResult.getCollectionDocument ();

				// With exactly one hit and OpenSingleSearchResult enabled, that document is opened
				// directly, and the result list is still sent afterwards.
				if ( documents.getDocumentCount () == 1 && VisualConfig
						.getInstance ( application ).getOpenSingleSearchResult () ) {
					application.show ( documents.getDocument ( 0 ) );
				}

				application.showListDocument ( reply, searchResult, null );

			}
		} catch ( JSONException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		}

	}
	
	/**
	 * Expects "Ref", "Name" and an optional "Pattern", and shows the options of that view field as
	 * a list titled with the localized "Options", followed by the quoted pattern when one is given
	 * (pattern ab gives Options: 'ab'). A body without "Ref", or a missing view or field, produces
	 * nothing. A BsmException is only logged, so the client gets no problem for it.
	 */
	private void actionFindOptions (HttpServletRequest request, Gui5Application application, Reply reply)
			throws IOException, ApplicationException {

		String content = FileUtils.getText(request.getInputStream());
		
		try {
			JSONObject json = parse(content);
			
			if (json.has("Ref")) {
				Gui5Ref ref = new Gui5Ref(json.getString("Ref"));
				String name = json.getString("Name");
				String pattern = json.optString("Pattern");
				
				try {
					Gui5EnabledView view = application.getView(ref, false);
					if (view != null && view.hasField(name)) {
						ValueList options = view.getOptions(name);
						String captionsCategory = view.getCaptionsCategory(name);
						
						String title = Loc.name("Options").toString(application);
						if (J.notEmpty(pattern)) {
							title += ": '" + pattern + "'";
						}
						
						application.showList(reply, options, pattern, true, title, captionsCategory, view.getGridColumns(name));
						
						// If the field's view is not the client's current view, it is shown as
						// well, so the list appears next to the view it belongs to.
						if (!ref.equals(application.getCurrentRef())) {
							application.show(view);
						}
					}
				} catch (BsmException e) {
					application.log(e);
				}
			}
		} catch (JSONException ex) {
			reply.addProblem(new Problem(ex, application));
		}
	}
	
	/**
	 * DataNotFound and access failures become problems on the ref. Malformed links and application
	 * errors are wrapped in a RuntimeException that reaches doPost's generic handler, while
	 * UnknownRefException is left for actionOptions.
	 */
	private void sendOptions ( Gui5Ref ref, Iterable<String> fields,
			Gui5Application application, Reply reply )
					throws UnknownRefException {

		try {
			Gui5EnabledView view = application.getView ( ref, true );
			Options.sendOptions ( application, view, ref, fields, reply );
		} catch ( DataNotFoundException ex ) {
			reply.addProblem ( new Problem ( ex, ref, application ) );
		} catch ( AccessException ex ) {
			reply.addProblem ( new Problem ( ex, ref, application ) );
		} catch ( MalformedDocumentLinkException ex ) {
			throw new RuntimeException ( ex );
		} catch ( ApplicationException ex ) {
			throw new RuntimeException ( ex );
		}

	}

	/**
	 * Unlike sendOptions, unknown refs and application errors become problems on the ref here;
	 * only a malformed link escapes, wrapped in a RuntimeException.
	 */
	private void sendSelections ( Gui5Ref ref, Iterable<String> fields,
			Gui5Application application, Reply reply ) {

		try {
			Gui5EnabledView view = application.getView ( ref, true );
			JSONMaker.formatSelectionsForGui5 ( application, view, ref, fields,
					reply );
		} catch ( DataNotFoundException ex ) {
			reply.addProblem ( new Problem ( ex, ref, application ) );
		} catch ( AccessException ex ) {
			reply.addProblem ( new Problem ( ex, ref, application ) );
		} catch ( MalformedDocumentLinkException ex ) {
			throw new RuntimeException ( ex );
		} catch ( UnknownRefException ex ) {
			reply.addProblem ( new Problem ( ex, ref, application ) );
		} catch ( ApplicationException ex ) {
			reply.addProblem ( new Problem ( ex, ref, application ) );
		}

	}

	/**
	 * Applies client edits through commitValues; their effect reaches the client later, when
	 * addChangedFieldsToReply runs in doPost.
	 */
	private void actionCommit ( HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			Gui5Application application, Reply reply )
					throws IOException {

		String content = FileUtils.getText ( request.getInputStream () );

		try {
			JSONObject json = parse ( content );
			JSONCommitRequest commitRequest = new JSONCommitRequest ( json );
			commitValues ( commitRequest, reply, application );
		} catch ( JSONException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		}

	}

	/**
	 * Has two modes. With a ref, runs a named field action on that view; COMMIT_MONEY is handled
	 * here by sendFormattedNumber instead of by the view. Without a ref, the request is turned
	 * into an action string, which is given to the demo wall handler and then, when it maps to a
	 * TimelinePerformAction, executed.
	 */
	private void actionAction ( HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			Gui5Application application, Reply reply )
					throws IOException {

		String content = FileUtils.getText ( request.getInputStream () );

		// Declared outside the try so the catch blocks can attach the ref to the problem; it is
		// still null for failures in the ref-less mode or before the ref was read.
		Gui5Ref ref = null;

		try {
			JSONObject json = parse ( content );
			final JSONActionRequest actionRequest = new JSONActionRequest ( json );

			if ( actionRequest.hasRef () ) {
				ref = actionRequest.getRef ();
				final Gui5EnabledView view = application.getView ( ref, true );
				final String fieldName = actionRequest.getFieldName ();
				final String action = actionRequest.getActionName ();
				final Map<String, Value> params = actionRequest.getParams ();

				if ( action.equals ( "COMMIT_MONEY" ) ) {
					sendFormattedNumber ( application, view, fieldName, params, reply );
				} else {
					view.performAction ( application, action, ref, fieldName, params, 
							reply );
				}
			} else {
				final ActionString actionString = actionRequest.createActionString ();
				
				// Runs for every ref-less action before the timeline lookup; action names it does
				// not know are ignored there.
				handleHome ( actionString );
				
				TimelineAction timelineAction = Refs.getTimelineAction ( 
						actionString );
				
				// Only TimelinePerformAction instances are executed; other timeline actions and
				// unmapped action strings have no effect here.
				if ( timelineAction != null && 
						timelineAction instanceof TimelinePerformAction ) {
					( ( TimelinePerformAction ) timelineAction ).perform ( 
							application, actionString.getParameters (), reply );
				}
			}
		} catch ( JSONException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		} catch ( MalformedDocumentLinkException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		} catch ( DataNotFoundException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		} catch ( AccessException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		} catch ( UnknownRefException ex ) {
			reply.addProblem ( new Problem ( ex, ref, application ) );
		} catch ( ApplicationException ex ) {
			reply.addProblem ( new Problem ( ex, ref, application ) );
		} catch ( UnsupportedValueTypeException ex ) {
			reply.addProblem ( new Problem ( ex, ref, application ) );
		}

	}

	/**
	 * Prefix for the user preference names that hold client GUI state; actionState strips it when
	 * reading the state back.
	 */
	public static final String USERPREF_PREFIX = "gui5_";
	/**
	 * State key for the time of the last save; as a preference it is stored under the prefix plus
	 * this name, which is "gui5__date".
	 */
	public static final String USERPREF_DATENAME = "_date";

	/**
	 * Map kept in application data under "gui5CommittedValues" and created on first use: ref to
	 * (field name to the value returned by the commit buffer). commitValues fills it, and
	 * addChangedFieldsToReply consumes and clears it at the end of the same request.
	 */
	@SuppressWarnings("unchecked")
	private Map<Gui5Ref, Map<String, Value>> getCommittedValues ( Gui5Application application ) {
		Map<Gui5Ref, Map<String, Value>> values = ( Map<Gui5Ref, Map<String, Value>> ) application
				.getData ( "gui5CommittedValues" );
		if ( values == null ) {
			values = new HashMap<Gui5Ref, Map<String, Value>> ();
			application.putData ( "gui5CommittedValues", values );
		}
		return values;
	}

	/**
	 * For each ref in the request, finds or creates its commit buffer entry, sets each sent value,
	 * moves the buffer key if the view now reports a different ref, records what was committed,
	 * applies selections and updates the dock. A failure for one ref becomes a problem and the
	 * loop continues with the next ref.
	 */
	private void commitValues ( JSONCommitRequest commitRequest, Reply reply,
			Gui5Application application ) throws IOException, JSONException {

		Map<Gui5Ref, Map<String, Value>> committedValues = getCommittedValues ( application );

		for ( Gui5Ref ref : commitRequest.getRefs () ) {
			Gui5Ref requestRef = ref;
			CommitBufferEntry entry = null;
			Map<String, Value> committed = new HashMap<String, Value> ();

			try {
				CommitBuffer commitBuffer = application.getCommitBuffer ();
				entry = commitBuffer.get ( ref );

				// A ref not yet in the buffer gets a view created for it and buffered, so commits
				// can target views the buffer does not hold yet.
				if ( entry == null ) {
					Gui5EnabledView view = Refs.createView ( application, ref );
					entry = commitBuffer.put ( view );
				}

				for ( JSONValue value : commitRequest.getValues ( ref ) ) {
					String fieldName = value.getName ();
					// The value returned by entry.set is stored, not the raw client value;
					// addChangedFieldsToReply compares it with the view's field value to choose
					// the kind of answer.
					committed.put ( fieldName, entry.set ( fieldName, value
							.getValue () ) );
				}

				Gui5Ref newRef = entry.getView ().getRef ();

				// If setting values changed the view's ref, the buffer key moves from the
				// cleaned-up old ref to the new one, and the committed values and dock action
				// below use the new ref.
				if ( ! Refs.cleanup ( ref ).equals ( newRef ) ) {
					application.getCommitBuffer ().changeKey ( Refs.cleanup ( ref ),
							newRef );
					ref = newRef;
				}

				// Nothing is recorded for a ref that sent no values, and a failure inside the
				// value loop skips this line, leaving those values out of the map.
				if ( ! committed.isEmpty () ) {
					committedValues.put ( ref, committed );
				}

				// update selections
				for ( JSONValue value : commitRequest.getSelections ( requestRef ) ) {
					entry.getView ().setSelection ( value );
				}

			} catch ( MalformedDocumentLinkException ex ) {
				reply.addProblem ( new Problem ( ex, application ) );
			} catch ( DataNotFoundException ex ) {
				reply.addProblem ( new Problem ( ex, application ) );
			} catch ( AccessException ex ) {
				reply.addProblem ( new Problem ( ex, application ) );
			} catch ( UnknownRefException ex ) {
				reply.addProblem ( new Problem ( ex, ref, application ) );
			} catch ( ApplicationException ex ) {
				reply.addProblem ( new Problem ( ex, ref, application ) );
			}

			// Built from the possibly renamed ref; the dock changes only when something was
			// committed and the view appears in the timeline.
			ActionString action = ActionString.open ( ref );

			if ( ! committed.isEmpty () && entry != null
					&& entry.getView ().showInTimeline () ) {
				application.getDock ().update ( action );
			}
		}

	}
	
	/**
	 * Handles the demo wall commands newMsg (requires "text", with optional "parentRef"), delMsg,
	 * likeMsg and dislikeMsg; any other action name leaves the wall unchanged.
	 */
	private void handleHome ( ActionString action ) {
		
		String name = action.getActionName ();
		if ( name != null ) {
			Map<String, Value> params = action.getParameters ();
			if ( name.equals ( "newMsg" ) ) {
				Value text = params.get ( "text" );
				Value parentRef = params.get ( "parentRef" );
				if ( J.notNull ( text ) ) {
					String pRef = null;
					if ( parentRef != null ) {
						pRef = parentRef.stringValue ();
					}
					addMsg ( pRef, text.stringValue () );
				}
			} else if ( name.equals ( "delMsg" ) ) {
				Value ref = params.get ( "ref" );
				// The delete and vote commands require a "ref" parameter.
				delMsg ( ref.stringValue () );
			} else if ( name.equals ( "likeMsg" ) ) {
				Value ref = params.get ( "ref" );
				voteMsg ( ref.stringValue (), true );
			} else if ( name.equals ( "dislikeMsg" ) ) {
				Value ref = params.get ( "ref" );
				voteMsg ( ref.stringValue (), false );
			}
		}
		
	}
	
	/**
	 * One wall message. ref has the form "Event|n", parent is null for a top-level message or the
	 * ref of the message replied to, and like and dislike count votes.
	 */
	private class HomeMsg {
		
		public String ref;
		public String parent;
		public String image;
		public String text;
		public int like;
		public int dislike;
		
	}
	
	/**
	 * Seeds an empty wall with a single top-level message with ref "Event|0".
	 */
	private void initMsgs ( List<HomeMsg> msgs ) {
		
		HomeMsg msg = new HomeMsg ();
		msg.ref = "Event|0";
		msg.image = "bsm-resources/gui5/images/woman.png";
		msg.text = "Willkommen bei Projectile";
		msgs.add ( msg );
		
	}
	
	/**
	 * The list lives in server-wide data under "HomeMsgs", so all sessions see and change the same
	 * wall; the methods that use it synchronize on this servlet instance.
	 */
	private synchronized List<HomeMsg> getMsgs () {

		// Created and stored on first access, so later calls return the same list instance.
		List<HomeMsg> messages = ( List<HomeMsg> ) Server.getServer ()
				.getData ( "HomeMsgs" );
		
		if ( messages == null ) {
			messages = new ArrayList<HomeMsg> ();
			Server.getServer ().putData ( "HomeMsgs", messages );
		}
		
		return messages;
		
	}
	
	/**
	 * The new ref is built from the current list size; with three messages present, the new
	 * message gets "Event|3". parentRef may be null, which makes it a top-level message.
	 */
	private synchronized void addMsg ( String parentRef, String text ) {
		
		List<HomeMsg> msgs = getMsgs ();
		HomeMsg msg = new HomeMsg ();
		msg.ref = "Event|" + msgs.size ();
		msg.parent = parentRef;
		msg.image = "bsm-resources/gui5/images/peter.png";
		msg.text = text;
		msgs.add ( msg );
		
	}
	
	/**
	 * Removes the first message with the given ref; for a top-level message its direct replies are
	 * removed too. The loop returns right after removing, so the for-each does not continue over
	 * the list it just changed.
	 */
	private synchronized void delMsg ( String ref ) {
		
		List<HomeMsg> msgs = getMsgs ();
		// The reply map is built from the full list before anything is removed.
		Map<String, List<HomeMsg>> children = getChildren ( msgs );
		
		for ( HomeMsg msg : msgs ) {
			if ( msg.ref.equals ( ref ) ) {
				msgs.remove ( msg );
				if ( msg.parent == null ) {
					List<HomeMsg> childMsgs = children.get ( msg.ref );
					if ( childMsgs != null ) {
						msgs.removeAll ( childMsgs );
					}
				}
				return;
			}
		}
		
	}
	
	/**
	 * A vote counts only while the message has no votes, so after one like or dislike further
	 * votes on it are ignored and each counter stays at 0 or 1.
	 */
	private synchronized void voteMsg ( String ref, boolean like ) {
		
		List<HomeMsg> msgs = getMsgs ();
		for ( HomeMsg msg : msgs ) {
			if ( msg.ref.equals ( ref ) &&
					msg.like == 0 &&
					msg.dislike == 0 ) {
				if ( like ) {
					msg.like ++;
				} else {
					msg.dislike ++;
				}
			}
		}
		
	}
	
	/**
	 * Adds four protocol values under the message's own ref: title, image, like and dislike.
	 */
	private void sendMsg ( Values values, HomeMsg msg ) {
		Gui5Ref ref = new Gui5Ref ( msg.ref );
		com.cyteto.v20.gui.gui5.protocol.Value eventTitle = new com.cyteto.v20.gui.gui5.protocol.Value ();
		eventTitle.name = "title";
		eventTitle.value = msg.text;
		values.addValue ( ref, eventTitle );
		com.cyteto.v20.gui.gui5.protocol.Value eventImage = new com.cyteto.v20.gui.gui5.protocol.Value ();
		eventImage.name = "image";
		eventImage.value = msg.image;
		values.addValue ( ref, eventImage );
		com.cyteto.v20.gui.gui5.protocol.Value eventLike = new com.cyteto.v20.gui.gui5.protocol.Value ();
		eventLike.name = "like";
		eventLike.value = msg.like;
		values.addValue ( ref, eventLike );
		com.cyteto.v20.gui.gui5.protocol.Value eventDislike = new com.cyteto.v20.gui.gui5.protocol.Value ();
		eventDislike.name = "dislike";
		eventDislike.value = msg.dislike;
		values.addValue ( ref, eventDislike );
	}
	
	/**
	 * Groups replies by their parent ref in list order; top-level messages are not included as
	 * children, and a message without replies has no key.
	 */
	private Map<String, List<HomeMsg>> getChildren ( List<HomeMsg> msgs ) {
		
		Map<String, List<HomeMsg>> map = new HashMap<String, List<HomeMsg>> ();
		
		for ( HomeMsg msg : msgs ) {
			if ( msg.parent != null ) {

				List<HomeMsg> children = map.get ( msg.parent );
				if ( children == null ) {
					children = new ArrayList<HomeMsg> ();
					map.put ( msg.parent, children );
				}

				children.add ( msg );
				
			}
		}
		
		return map;
	}
	
	/**
	 * Active only when the system property bsm.gui5.intro.wall.demo is true. Under the ref "Home"
	 * it sends "Events", the list of top-level refs marked expanded, plus, for every message,
	 * "Events/<ref>" with its replies and the message's own values. For example, with Event|0 at
	 * top level and Event|1 replying to it: Events holds Event|0, Events/Event|0 holds Event|1,
	 * and Events/Event|1 is an empty list.
	 */
	private synchronized void sendHome ( Values values ) {
		
		if ( !Value.toBoolean ( System.getProperty ( "bsm.gui5.intro.wall.demo", "false" ) ) ) {
			return;
		}
		
		List<HomeMsg> msgs = getMsgs ();
		
		if ( msgs.isEmpty () ) {
			initMsgs ( msgs );
		}

		Map<String, List<HomeMsg>> children = getChildren ( msgs );
		
		// create top level events
		com.cyteto.v20.gui.gui5.protocol.Value events = new com.cyteto.v20.gui.gui5.protocol.Value ();
		events.name = "Events";
		List<String> eventRefs = new ArrayList<String> ();
		for ( HomeMsg msg : msgs ) {

			if ( msg.parent == null ) {
				eventRefs.add ( "{ref:\"" + msg.ref + "\", expanded:true}" );
			}
			
			com.cyteto.v20.gui.gui5.protocol.Value event1 = new com.cyteto.v20.gui.gui5.protocol.Value ();
			event1.name = "Events/" + msg.ref;
			List<String> event1Refs = new ArrayList<String> ();
			
			List<HomeMsg> list = children.get ( msg.ref );
			if ( list != null ) {
				for ( HomeMsg child : list ) {
					event1Refs.add ( "{ref:\"" + child.ref + "\"}" );
				}
			}
			
			event1.value = event1Refs;
			values.addValue ( new Gui5Ref ( "Home" ), event1 );
			
			sendMsg ( values, msg );
			
		}
		
		events.value = eventRefs;
		values.addValue ( new Gui5Ref ( "Home" ), events );
		
	}

	/**
	 * Builds the field updates for the client after an action. Every buffered view that checks for
	 * changes reports its changed fields, and each one is sent either as a plain value or with
	 * grid columns, grid data and possibly options. Committed values that no changed field
	 * confirmed are sent back marked dirty and logged. The committed map is then emptied for the
	 * next request.
	 */
	private void addChangedFieldsToReply ( Reply reply,
			Gui5Application application ) {

		CommitBuffer commitBuffer = application.getCommitBuffer ();
		Map<Gui5Ref, Map<String, Value>> committedValues = getCommittedValues ( application );

		// Reloaded views are refreshed before the redisplays are unbuffered, so the changed fields
		// below reflect both.
		commitBuffer.updateReloadedViews ();
		commitBuffer.unbufferRedisplays ();

		Values values = reply.getValues ();

		// Wall values go into the same values collection as the field updates.
		sendHome ( values );

		boolean isPageReload = application.getData ( "isPageReload" ) != null;
		// isPageReload is still set after a page request, so the dock is sent as for a fresh page
		// on the first JSON request after it.
		application.getDock ().update ( isPageReload, reply );

		// Iterates over a copy of the entries so that changes to the buffer made while views
		// produce their values do not disturb the loop.
		for ( Map.Entry<Gui5Ref, CommitBufferEntry> e : new HashSet<Map.Entry<Gui5Ref, CommitBufferEntry>> (
				commitBuffer.getEntries () ) ) {

			CommitBufferEntry entry = e.getValue ();
			if ( entry.getView ().getCheckForChanges () ) {
				Gui5Ref ref = e.getKey ();
				Gui5EnabledView view = entry.getView ();

				Map<String, Value> committed = committedValues.get ( ref );

				Collection<String> changedFields = entry
						.getChangedFields ( true, committed );
				for ( String name : changedFields ) {
					com.cyteto.v20.gui.gui5.protocol.Value value = null;

					// Removing the committed value marks it as confirmed; whatever remains after
					// this loop is treated as unconfirmed below.
					Value commit = committed == null ? null : committed.remove ( name );

					// When the view still holds exactly the value the commit produced and the
					// field is not bulk loaded, a plain value is enough; otherwise the field is
					// sent with grid columns, grid data and the reply, so options can be refreshed
					// too.
					if ( view.getFieldValue ( name ).equals ( commit )
							&& ! commitBuffer.isBulkLoad ( ref, name ) ) {

						// normal commit
						value = JSONMaker.createJSON ( view, name );

					} else {

						// possibly also getting new options...
						value = JSONMaker.createJSON ( view, name, reply, view
								.getRef (), view.getGridColumns ( name ),
								view.getGridData ( name ) );

					}

					// Merges with any value for the same ref and field already in the reply, such
					// as one added by the action, instead of replacing it.
					value.merge ( values.getValue ( ref, name ) );
					values.addValue ( ref, value );

					// Drops the ref once all of its committed fields have been confirmed.
					if ( committed != null && committed.isEmpty () ) {
						committedValues.remove ( ref );
					}

					// reset filtered list
					view.resetFilteredList ( name );

				}
			}
		}

		// Committed fields that no changed field confirmed are sent back marked dirty, without a
		// value, and logged as a warning.
		for ( Gui5Ref ref : committedValues.keySet () ) {
			Map<String, Value> committed = committedValues.get ( ref );
			for ( String name : committed.keySet () ) {
				com.cyteto.v20.gui.gui5.protocol.Value value = new com.cyteto.v20.gui.gui5.protocol.Value ();
				value.name = name;
				value.dirty = true;
				value.merge ( values.getValue ( ref, name ) );
				values.addValue ( ref, value );
				application.log ( "WARNING: Value was not confirmed properly: Ref:'"
						+ ref + "', Name:'" + name + "'" );
			}
		}

		// Emptied so that the next request starts with no pending commits.
		committedValues.clear ();

	}

	/**
	 * Create a list of problems from the given validity. This is needed for
	 * instance to show validation errors in gui5 problems list.
	 * 
	 * @param application The application
	 * @param ref The ref of the view to be checked, it is used to read the
	 * view caption
	 * @param fields The fields to check validity
	 * @param validity The validity to examine
	 */
	public static List<Problem> createProblemsForValidity (
			Gui5Application application, Gui5Ref ref,
			Iterable<String> fields, DocumentValidity validity ) {
		// Builds the problems in order: one per document-level validity with no field name, then
		// one per listed field that has a comment or a severity other than VALID.
		List<Problem> problems = new ArrayList<Problem> ();

		// Stays null when the view is absent or the lookup throws; the problems are then created
		// without a view caption.
		String viewCaption = null;

		// try to get the view caption, if view is available
		try {
			Gui5EnabledView view = application.getView ( ref, false );
			
			if ( view != null ) {
				viewCaption = view.getCaption ( true );
			}
		} catch (Exception e) {
			// ignore
		}

		// add general problems
		for ( FieldValidity documentValidity : validity
				.getDocumentValidities () ) {
			// Document-level problems carry the ref but no field name, so the client shows them
			// for the view as a whole.
			Problem problem = new Problem ();

			problem.ref = ref;
			problem.message = documentValidity.getLocalizedComment ().toString (
					application );
			// convert a severity enum
			problem.setSeverity ( Severity.forDocumentValidity ( documentValidity
					.getValidity () ) );
			problem.setProblemViewCaption ( viewCaption );

			problems.add ( problem );
		}

		Language language = new Language ( application.getLanguage () );

		// add field specific problems
		for ( String fieldName : fields ) {
			// Example: a VALID field with a comment still yields a problem carrying that comment,
			// while a VALID field without a comment is skipped.
			String comment = validity.getComment ( fieldName, language );
			byte severity = validity.getValidity ( fieldName );

			if ( ! J.notEmpty ( comment ) && severity == DocumentValidityTypes.VALID ) {
				// no problem info to be displayed
				continue;
			}

			Problem problem = new Problem ();

			problem.ref = ref;
			problem.name = fieldName;
			
			problem.setProblemViewCaption ( viewCaption );
			problem.setProblemFieldCaption (
					validity.getCaption ( fieldName ) );

			problem.setSeverity ( severity );

			// An invalid field without a comment keeps an unset message; only the severity and
			// captions describe it.
			if ( J.notEmpty ( comment ) ) {
				problem.message = comment;
			}

			// convert a severity enum
			problem.setSeverity ( Severity.forDocumentValidity ( severity ) );

			problems.add ( problem );
		}

		return problems;
	}

	/** 
	 * Reply with problem messages and add a bubble summarizing the first
	 * of them
	 * 
	 * @param application The application
	 * @param ref The ref of the view to be checked, it is used to read the
	 * view caption
	 * @param fields The fields to check validity
	 * @param validity The validity to examine
	 * @param reply The reply instance to be filled
	 */
	public static void replyWithValidity (
			Gui5Application application, Gui5Ref ref,
			Iterable<String> fields, DocumentValidity validity,
			Reply reply) {

		// After adding every problem, sends one bubble summarising the first three as "field
		// caption: message" entries separated by blank lines. With five problems the bubble lists
		// three and ends with the localized "$0 further messages" filled with 2. The bubble's
		// severity comes from the overall validity, not from the listed problems.
		List<Problem> problems = createProblemsForValidity ( application, 
				ref, fields, validity );

		// add created problems to reply
		for ( Problem problem : problems ) {
			reply.addProblem ( problem );
		}

		if ( ! problems.isEmpty () ) {
			Problem result = new Problem ();
			
			result.ref = ref;
			
			// convert a severity enum
			result.setSeverity ( Severity.forDocumentValidity ( validity
					.getValidity () ) );

			int size = problems.size ();
			
			// collect only some errors
			for ( int i = 0; i < size && i < 3; i++ ) {
				Problem problem = problems.get ( i );
				
				if ( result.message == null ) {
					result.message = validity.getCaption (
							problem.name ) + ": "
							+ problem.message;
				} else {
					result.message += "<br><br>"
							+ validity.getCaption (
									problem.name ) + ": "
							+ problem.message;
				}
			}

			if ( size > 3 ) {
				// append further messages
				result.message += "<br><br>"
						+ new LocalizedString ( "System",
								"$0 further messages", size - 3 )
								.toString ( application );
			}

			reply.getBubbles ().add ( result, application );
		}

	}

	/**
	 * Only fields with SubType MONEY are handled. The amount is taken from the "value" parameter,
	 * or else from the current field value, and is written back to the field. Unless
	 * ShowSecondCurrency, default "1", reads as false, the amount is also converted into each
	 * currency in "units" other than the source and returned in the reply's answer keyed by
	 * currency.
	 */
	private void sendFormattedNumber ( Gui5Application application,
			Gui5EnabledView view, String fieldName,
			Map<String, Value> params, Reply reply ) {

		DocumentField field = view.getDocumentField ( fieldName );
		Value subType = field.getProperty ( "SubType" );
		if ( subType != null && subType.stringValue ().equals ( "MONEY" ) ) {
			double amount = params.get ( "value" ) != null ? params
					.get ( "value" ).doubleValue () : view.getFieldValue (
							fieldName ).doubleValue ();
			view.setFieldValue ( fieldName, new Value ( amount ) );

			if ( Value.toBoolean ( System.getProperty ( "ShowSecondCurrency", "1" ) ) ) {

				MoneyExchange exchange = application.getComponentOfType (
						MoneyExchange.class );

				// The source currency is the "unit" parameter, or else the exchange's default
				// currency.
				String source = params.get ( "unit" ) != null ? params.get (
						"unit" ).stringValue () : exchange.getDefaultCurrency ();

				// Conversion uses today's date unless the document has a DateSource property
				// naming a date field, whose value is used instead.
				DateTime date = application.getLocalTime ().today ();
				Value dateSource = view.getDocument ().getProperty ( "DateSource" );
				if ( dateSource != null ) {
					date = view.getDocument ().dateValue ( dateSource.stringValue () );
				}

				// Example: amount 100 with unit EUR and units [EUR, USD] puts only the USD figure
				// into the answer; a missing rate adds a problem, and the other currencies are
				// still converted.
				for ( Value param : params.get ( "units" ).collectionValue () ) {
					try {
						String target = param.stringValue ();

						if ( ! source.equals ( target ) ) {
							double converted = exchange.convert ( amount, source,
									target, date );
							reply.getAnswer ().put ( target, converted );
						}
					} catch ( NoExchangeRateException ex ) {
						reply.addProblem ( new Problem ( ex, application ) );
					}
				}
			}
		}
	}

	/**
	 * Shows the view named by the "ref" query parameter. A ref rejected by the null check sets
	 * success false with a message. A lookup failure, a missing view or an access level below READ
	 * all lead to the same "Cannot open view" message.
	 */
	private void actionShow ( HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			Gui5Application application, Reply reply )
					throws IOException {

		Gui5Ref ref = new Gui5Ref ( request.getParameter ( "ref" ) );

		if ( J.isNull ( ref ) ) {
			reply.message = "empty value parameter";
			reply.success = false;
		} else {

			Gui5EnabledView view = null;

			try {
				// Lookup failures are swallowed here so that they fall through to the "Cannot open
				// view" message below.
				view = application.getView ( ref, true, application
						.getGlobalDataView (), false );
			} catch ( BsmException e ) {
				// ignore
			}

			if ( view == null || view.getDocument ().getAccess () < Access.READ ) {

				application.showMessage ( new LocalizedString ( "Error",
						"Cannot open view '$0'", ref ) );

			} else {

				try {
					application.show ( view, reply, true );
				} catch ( ApplicationException ex ) {
					reply.addProblem ( new Problem ( ex, application ) );
				} catch ( JSONException ex ) {
					reply.addProblem ( new Problem ( ex, application ) );
				}

			}
		}

		// Auto-start views and the password and licence warnings are triggered after every show
		// request, whether or not the view could be opened.
		application.showAutoStarts ();

		application.showPasswordWarning ();
		application.showLicenseExpiration ();

	}

	/**
	 * Same lookup and access rule as actionShow, but opens the view as a dialog and does not
	 * trigger the auto-start views or warnings.
	 */
	private void actionDialog ( HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			Gui5Application application, Reply reply )
					throws IOException {

		Gui5Ref ref = new Gui5Ref ( request.getParameter ( "ref" ) );

		if ( J.isNull ( ref ) ) {
			reply.message = "empty value parameter";
			reply.success = false;
		} else {
			Gui5EnabledView view = null;

			try {
				view = application.getView ( ref, true, application
						.getGlobalDataView (), false );
			} catch ( BsmException e ) {
				//ignore
			}

			if ( view == null || view.getDocument ().getAccess () < Access.READ ) {
				application.showMessage ( new LocalizedString ( "Error",
						"Cannot open view '$0'", ref ) );
				return;
			}

			application.showDialog ( view, true );
		}

	}

	/**
	 * First asks every displayed view marked close-on-logout to close, passing true. A view that
	 * refuses is shown instead and cancels the logout, while the remaining views are still
	 * processed. Only when all agree are beforeLogout and the session clearing run, and the client
	 * is given the logout URL. Without an application the client is simply told to reload.
	 */
	private void actionLogout ( HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			Gui5Application application, Reply reply )
					throws IOException {

		boolean ok = true;

		// clean up application state
		if ( application != null ) {
			for ( View view : application.getViews () ) {
				if ( view.getCloseOnLogout ()
						&& application.getCommitBuffer ().
						isDisplayed ( view.getRef () ) ) {
					if ( view.requestClose ( true ) ) {
						application.close ( view );
					} else {
						application.show ( view );
						ok = false;
					}
				}
			}
		}

		if ( ! ok ) {
			return;
		}

		// tell client what to do next
		reply.success = true;

		if ( application != null ) {
			application.beforeLogout ();
			WebBasedApplication.clearSession ( session, response );
			reply.logoutUrl = application.getLogoutURL ();
		} else {
			// just reload
			reply.reload = true;
		}

	}

	/**
	 * Cleans up any previous application and always logs in with a fresh Gui5Application built
	 * from the request, storing the result in reply.success. A request with isAjax explicitly
	 * false gets an HTML page, which shows the main page only on success. Otherwise the answer is
	 * JSON: on success with the two captions needed at startup, on failure with "Login failed".
	 * The new application is registered in the session only on success.
	 */
	private void actionLogin ( HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			Gui5Application application, Reply reply )
					throws IOException {

		String login = request.getParameter ( "login" );
		String password = request.getParameter ( "password" );
		String clientId = request.getParameter ( "clientId" );
		Value isAjax = new Value ( request.getParameter ( "isAjax" ) );

		// clean up previous application if there is one
		if ( application != null ) {
			application.cleanup ();
		}

		// login
		application = new Gui5Application ( request );

		reply.success = application.login ( login, password, clientId );

		// A missing isAjax parameter counts as Ajax; only an explicit false value leads to the
		// HTML page.
		if ( ! isAjax.isNull () && ! isAjax.booleanValue () ) {
			if ( reply.success ) {
				application.registerInSession ( session );
			}

			sendPage ( application, response, request, null );
		} else {
			if ( reply.success ) {
				application.registerInSession ( session );

				List<String> requestedCaptions = new ArrayList<String> ();

				// initially needed captions
				requestedCaptions.add ( "Error" );
				requestedCaptions.add ( "No reply from server" );

				sendStringCaptions ( application, requestedCaptions, reply );

			} else {

				reply.message = "Login failed";

			}

		}

	}

	/**
	 * Replaces the clipboard contents with the sent "values", converting each value that yields a
	 * document link to the DOCUMENT_LINK type. When the request has a ref, the source document and
	 * field are recorded with each value, otherwise both are null. An empty list leaves the
	 * clipboard untouched, because clear is only called when there is something to copy.
	 */
	private void actionCopy ( HttpServletRequest request,
			Gui5Application application, Reply reply )
					throws IOException {

		String content = FileUtils.getText ( request.getInputStream () );

		try {
			JSONObject json = parse ( content );
			JSONActionRequest actionRequest = new JSONActionRequest ( json );

			Map<String, Value> params = actionRequest.getParams ();
			ValueList values = params.get ( "values" ).collectionValue ();

			Document document = null;
			String fieldName = null;

			if ( actionRequest.hasRef () ) {
				Gui5Ref ref = actionRequest.getRef ();
				Gui5EnabledView view = application.getView ( ref, true );
				fieldName = actionRequest.getFieldName ();
				document = view.getDocument ();
			}

			int len = values.size ();

			if ( len > 0 ) {
				Clipboard clipboard = application.getClipboard ();
				clipboard.clear ();

				for ( int i = 0; i < len; i ++ ) {
					Value value = values.get ( i );

					if ( value.documentLinkValue () != null ) {
						value.convertTo ( Value.DOCUMENT_LINK );
					}

					clipboard.add ( value );
					clipboard.setSource ( value, document, fieldName );
				}
			}
		} catch ( JSONException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		} catch ( BsmException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		}

	}

	/**
	 * Pastes the clipboard into a view field. For a collection field each entry is checked and
	 * appended, and the whole list is written back. For a document link field exactly one
	 * clipboard entry is required and is checked against the allowed document type and,
	 * optionally, the field's options. Problems come back as a bubble message rather than as reply
	 * problems.
	 */
	private void actionPaste ( HttpServletRequest request,
			Gui5Application application, Reply reply )
					throws IOException {

		String content = FileUtils.getText ( request.getInputStream () );

		try {
			JSONObject json = parse ( content );
			JSONActionRequest actionRequest = new JSONActionRequest ( json );

			if ( actionRequest.hasRef () ) {
				Gui5Ref ref = actionRequest.getRef ();
				Gui5EnabledView view = application.getView ( ref, true );
				String fieldName = actionRequest.getFieldName ();

				Document document = view.getDocument ();
				int index = document.getIndex ( fieldName );
				byte type = document.getType ( index );

				Clipboard clipboard = application.getClipboard ();

				Message message = null;

				if ( type == Value.COLLECTION ) {
					// Works on a copy of the field's list, so each checkAdd also sees entries
					// added earlier in the loop, and the field changes only through setFieldValue.
					ValueList list = new ValueList ( document.collectionValue ( index ) );

					FieldProperties fieldProperties = document.getField ( index )
							.getProperties ();

					// When the document has a template, the template's field properties take
					// precedence over the document field's own.
					if ( document.getTemplate () != null ) {
						fieldProperties = document.getTemplate ().getField ( index )
								.getProperties ();
					}

					boolean showSuccessMessage = Value.toBoolean ( System.
							getProperty ( "bsm.gui5.showPasteSuccessBubble",
									"false" ) );

					// only the last message is shown
					for ( Value value : clipboard ) {

						CollectionReturnCode returnCode = DocumentUtils
								.checkAdd ( list, document, index, value, false,
										fieldProperties );

						if ( returnCode == CollectionReturnCode.OK ) {
							// The clipboard decides whether an entry is duplicated for this
							// document and field or added as it is; either way it records the
							// target and stores the entry in the view.
							if ( clipboard.needDuplicate ( value, document,
									fieldName ) ) {
								Value newValue = clipboard.duplicate ( value,
										application, document, index );
								list.add ( newValue );
							} else {
								list.add ( value );
							}

							clipboard.addTarget ( value, document,
									fieldName );
							clipboard.storeInView ( value, ( View ) view );

							if ( showSuccessMessage ) {
								message = new Message ( Severity.Info,
										new LocalizedString ( "Application",
												"Entry included" ) );
							}
						} else {
							message = new Message ( returnCode.getSeverity (),
									returnCode.createMessage ( fieldProperties ) );
						}
					}

					// The list is written back even when every entry was rejected.
					view.setFieldValue ( fieldName, new Value ( list ) );
				} else if ( type == Value.DOCUMENT_LINK ) {
					if ( clipboard.size () == 0 ) {
						message = new Message ( Severity.Error,
								new LocalizedString ( "Error",
										"CLIPBOARD_IS_EMPTY" ) );
					} else if ( clipboard.size () > 1 ) {
						message = new Message ( Severity.Error,
								new LocalizedString ( "Error",
										"MORE_THAN_ONE_DOCUMENT_ON_THE_CLIPBOARD" ) );
					} else {
						DocumentLink link = clipboard.get ( 0 ).documentLinkValue ();

						// Pasting the link the field already holds returns at once, without
						// setting the field or sending a message.
						if ( link.equals ( document.documentLinkValue ( index ) ) ) {
							// no change
							return;
						}

						if ( document.getProperty ( index, "AllowedDocumentType" )
								!= null
								&& ( link.getDocumentType () == null
								|| ! link.getDocumentType ()
								.equals ( document.getProperty ( index,
										"AllowedDocumentType" ).stringValue () ) ) ) {
							message = new Message ( Severity.Error,
									new LocalizedString ( "Error",
											"Wrong document type" ) );
						} else {
							// PasteOnlySelectionEntries defaults to true: when the field has
							// options, a link that is not among them is refused. A field without
							// options accepts any link of the allowed type.
							boolean pasteOnlySelectionEntries = true;
							Value property = document.getProperty ( index,
									"PasteOnlySelectionEntries" );

							if ( property != null ) {
								pasteOnlySelectionEntries = property.booleanValue ();
							}

							ValueList options = view.getOptions ( fieldName );
							Value value = new Value ( link );

							if ( pasteOnlySelectionEntries && options != null
									&& ! options.contains ( value ) ) {
								message = new Message ( Severity.Error, new LocalizedString (
										"Error", "Document is no element of the selection" ) );
							} else {
								view.setFieldValue ( fieldName, value );
							}
						}
					}
				}

				if ( message != null ) {
					reply.getBubbles ().add ( message, application );
				}
			}
		} catch ( JSONException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		} catch ( BsmException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		}

	}

	/**
	 * Like actionPaste, but pastes a single "entry" string sent with the request instead of the
	 * clipboard. A collection field with an allowed document type receives the entry as a document
	 * link. A document link field checks only the allowed document type, not the field's options.
	 */
	private void actionPasteEntry ( HttpServletRequest request,
			Gui5Application application, Reply reply )
					throws IOException {

		String content = FileUtils.getText ( request.getInputStream () );

		try {
			JSONObject json = parse ( content );
			JSONActionRequest actionRequest = new JSONActionRequest ( json );

			if ( actionRequest.hasRef () ) {
				Gui5Ref ref = actionRequest.getRef ();
				Gui5EnabledView view = application.getView ( ref, true );
				String fieldName = actionRequest.getFieldName ();
				Value entry = new Value ( actionRequest.getString ( "entry" ) );

				Document document = view.getDocument ();
				int index = document.getIndex ( fieldName );
				byte type = document.getType ( index );

				Message message = null;

				if ( type == Value.COLLECTION ) {
					ValueList list = new ValueList ( document.collectionValue ( index ) );

					FieldProperties fieldProperties = document.getField ( index )
							.getProperties ();

					if ( document.getTemplate () != null ) {
						fieldProperties = document.getTemplate ().getField ( index )
								.getProperties ();
					}

					if ( fieldProperties.hasAllowedDocumentType () ) {
						entry = new Value ( entry.documentLinkValue () );
					}

					CollectionReturnCode returnCode = DocumentUtils
							.checkAdd ( list, document, index, entry, false,
									fieldProperties );

					if ( returnCode == CollectionReturnCode.OK ) {
						list.add ( entry );

						if ( Value.toBoolean ( System.getProperty (
								"bsm.gui5.showPasteSuccessBubble", "false" ) ) ) {
							message = new Message ( Severity.Info,
									new LocalizedString ( "Application",
											"Entry included" ) );
						}
					} else {
						message = new Message ( returnCode.getSeverity (),
								returnCode.createMessage ( fieldProperties ) );
					}
					view.setFieldValue ( fieldName, new Value ( list ) );
				} else if ( type == Value.DOCUMENT_LINK ) {
					DocumentLink link = entry.documentLinkValue ();

					if ( link.equals ( document.documentLinkValue ( index ) ) ) {
						// no change
						return;
					}

					if ( document.getProperty ( index, "AllowedDocumentType" ) != null
							&& ( link.getDocumentType () == null
							|| ! link.getDocumentType ()
							.equals ( document.getProperty ( index,
									"AllowedDocumentType" ).stringValue () ) ) ) {
						message = new Message ( Severity.Error, new LocalizedString (
								"Error", "Wrong document type" ) );
					} else {
						view.setFieldValue ( fieldName, entry );
					}
				}

				if ( message != null ) {
					reply.getBubbles ().add ( message, application );
				}
			}
		} catch ( JSONException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		} catch ( BsmException ex ) {
			reply.addProblem ( new Problem ( ex, application ) );
		}

	}

	/**
	 * With an empty body, returns all preferences named with the prefix, with the prefix removed;
	 * "gui5_layout" comes back as "layout" and the save time as "_date". With a JSON body, stores
	 * each member as a string preference under the prefix plus the save time in milliseconds, and
	 * replies with only that time. A malformed body is only logged and yields no problem.
	 */
	private void actionState ( HttpServletRequest request,
			Gui5Application application, Reply reply )
					throws IOException {

		String content = FileUtils.getText ( request.getInputStream () );

		try {

			Map<String, String> state = new HashMap<String, String> ();
			UserPreferences prefs = application.getUserPreferences ();

			if ( content.isEmpty () ) {

				CollectionDocument all = prefs.getAll ();
				for ( Document pref : all ) {
					String name = pref.stringValue ( "Name" );
					if ( name.startsWith ( USERPREF_PREFIX ) ) {
						state.put ( name.substring ( USERPREF_PREFIX.length () ),
								prefs.get ( name ).stringValue () );
					}
				}

				reply.state = state;

			} else {

				JSONObject json = parse ( content );

				for ( String name : JSONObject.getNames ( json ) ) {
					String value = json.getString ( name );
					prefs.set ( USERPREF_PREFIX + name, new Value ( value ) );
				}

				String date = "" + System.currentTimeMillis ();
				prefs.set ( USERPREF_PREFIX + USERPREF_DATENAME,
						new Value ( date ) );

				state.put ( USERPREF_DATENAME, date );

				// reply with the new state
				reply.state = state;

			}

		} catch ( JSONException e ) {
			application.log ( e );
		}

	}

	/**
	 * Serializes the cleaned-up reply and writes it as application/json, or as text/html wrapped
	 * in an html body element for uploads, always declaring UTF-8 and closing the stream.
	 */
	private void replyWithJson ( Reply reply, HttpServletResponse response,
			boolean wrapJsonInHtml )
					throws IOException {

		reply.cleanUp ();

		JSONEntity json = Pojos.createJson ( reply );

		if ( wrapJsonInHtml ) {
			response.setContentType ( "text/html" );
			response.setCharacterEncoding ( "utf-8" );
		} else {
			response.setContentType ( "application/json" );
			response.setCharacterEncoding ( "utf-8" );
		}

		ServletOutputStream out = response.getOutputStream ();

		if ( wrapJsonInHtml ) {
			out.print ( "<html><head></head><body>" );
		}

		String jsonString = json.toString ();

		// When the backend is not UTF-8, the JSON is encoded to UTF-8 bytes here instead of being
		// printed as text.
		if ( ! BsmVersion.isBackendUTF8 () ) {
			// write the UTF-8 bytes directly
			out.write ( jsonString.getBytes ( getUTF8 () ) );
		} else {
			out.println ( jsonString );
		}

		if ( wrapJsonInHtml ) {
			out.print ( "</body></html>" );
		}

		out.close ();

	}

	/**
	 * Created on first use; concurrent first calls would each obtain an equivalent charset object.
	 */
	private Charset getUTF8 () {

		if ( utf8 == null ) {
			utf8 = Charset.forName ( "UTF-8" );
		}

		return utf8;

	}

	/**
	 * Renders the css5 template with the same context data as the pages.
	 */
	private String getCss ( Application application,
			HttpServletRequest request ) {

		return mergeTemplate ( application, "css5", request );

	}

	/**
	 * Without an application the login page is rendered: with cmd login2 through showUniLogin for
	 * the "client" parameter, otherwise from the login5 template with a ComponentApplication for
	 * that client id. A logged-in application gets the main5 template.
	 */
	private String getGui5html ( Application application,
			HttpServletRequest request, String cmd, 
			HttpServletResponse response )
	{

		if ( application == null ) {

			boolean login2 = J.equal ( "login2", cmd );

			String result = null;

			String clientId = request.getParameter ( "client" );

			if ( login2 ) {
				result = showUniLogin ( request, response, false, clientId,
						false );
			} else {
				ComponentApplication application2 = new ComponentApplication (
						clientId );
				result = mergeTemplate(application2, "login5", request);
			}

			return result;

		} else {

			return mergeTemplate ( application, "main5", request );

		}

	}

	/**
	 * Fills the data for the login52 template: client selection when multi-client is enabled,
	 * version and branding values, captions shown in all languages, extra links, the status
	 * message and auto-login details. The page is returned as a string, and any failure is
	 * returned as an error text with a stack trace instead of being thrown.
	 */
	public static String mergeLogin ( HttpServletRequest request,
			HttpServletResponse response, boolean clearAutoLogin,
			String clientId, boolean isLocked ) {

		try {

			Template template = getTemplate ();

			Map<Object, Object> data = new HashMap<Object, Object> ();

			ClientManager clientManager = ClientManager.getInstance ();

			if ( clientManager.getMultiClientEnabled () ) {

				List<LoginClient> selectableClients = new ArrayList<LoginClient> ();
				List<String> selectableClientIds = new ArrayList<String> ();
				List<String> possibleClientIds = new ArrayList<String> ();

				for ( Client client : clientManager.getClients () ) {
					try {
						// With no client requested, the first standard client becomes the
						// candidate, even if logins to it are not allowed.
						if ( clientId == null && client.isStandardClient () ) {
							clientId = client.getId ();
						}
						if ( client.getAllowLogin () ) {
							selectableClients.add ( new LoginClient ( client ) );
							selectableClientIds.add ( client.getId () );

							if ( client.isInitialized () ) {
								possibleClientIds.add ( client.getId () );
							}
						}
					} catch ( Exception ex ) {
						Throwable root = ExceptionUtils.findRootCause ( ex );

						// Clients failing with an EarlyLoadException at the root are skipped
						// silently; other failures are logged and the loop continues with the next
						// client.
						if ( root != null && root instanceof EarlyLoadException ) {
							continue;
						}

						BsmLogger.log ( ex );
					}
				}

				// A requested client that cannot be selected is replaced by the first initialized
				// selectable client, or by "0" when there is none. Example: requested "7" with
				// selectable clients 2 (not initialized) and 3 (initialized) gives "3".
				if ( ! selectableClientIds.contains ( clientId ) ) {
					if ( ! possibleClientIds.isEmpty () ) {
						clientId = possibleClientIds.get ( 0 );
					} else {
						clientId = "0";
					}
				}
				
				for ( LoginClient client : selectableClients ) {
					client.setCurrent ( clientId );
				}

				// The client list is offered only when there is more than one selectable client.
				if ( selectableClients.size () > 1 ) {
					data.put ( "Clients", selectableClients );
					data.put ( "clientsText", getAllCaptions ( "System",
							"All clients", " / " ) );
					data.put ( "clientNotInitText",
							Loc.local ( "MultiClient", "Not initialized" ) );
					data.put ( "clientDefaultText", Loc.name ( "default" ) );
				}
			}

			data.put ( "bsmBuildNumber", BsmVersion.getBuildNumber () );

			// Without multi-client support and with no client requested, the page uses client id
			// "0".
			data.put ( "ClientId", J.onNull ( clientId, "0" ) );

			data.put ( "ApplicationName", System
					.getProperty ( "application.name" ) );
			data.put ( "ApplicationVersion", System
					.getProperty ( "application.version" ) );
			data.put ( "BsmVersion", BsmVersion.getName () );

			data.put ( "ApplicationTitle", Server.getServer ().getApplicationTitle () );

			data.put ( "Url", "start" );

			data.put ( "LoginDesc", getAllCaptions ( "System",
					"Login", ", " ) );

			data.put ( "PasswordDesc", getAllCaptions ( "System",
					"Password", ", " ) );

			data.put ( "Login", EncodingManager.getInstance ().uni2html (
					getAllCaptions ( "System", "Log in", " / " ) ) );

			data.put ( "ImageAlias", "images/" );

			data.put ( "LogoName", Server.getServerProperty ( "Logo" )
					.stringValue () );

			SystemProperties systemProperties = SystemProperties.getInstance ();
			data.put ( "Image", VisualConfig
					.getLoginImage ( systemProperties ) );
			data.put ( "LoginBackground", VisualConfig
					.getLoginBackground ( systemProperties ) );
			data.put ( "LoginBackgroundFull", VisualConfig
					.getLoginBackgroundFull ( systemProperties ) );
			data.put ( "BackgroundRepeat", VisualConfig
					.getLoginBackgroundRepeat ( systemProperties ) );

			data.put ( "allowGuiSelection", Value.toBoolean ( System
					.getProperty ( "bsm.login.guiselection", "0" ) ) );

			GuiLevel systemGuiLevel = BsmVersion.getSystemGuiLevel ();
			data.put ( "hasGui4", systemGuiLevel != GuiLevel.THREE );
			data.put ( "hasGui5", systemGuiLevel == GuiLevel.FIVE );

			data.put ( "hasMobileGui", MguiModule.isAvailable () );
			data.put ( "mobileVersionCaption", getAllCaptions ( "System",
					"Mobile version", "/" ) );
			data.put ( "mobileUrl", "m" );

			data.put ( "ieDocumentMode", System.getProperty (
					"bsm.gui5.ie.documentMode", "IE=edge" ) );

			List<LoginLink> links = new ArrayList<LoginLink> ();

			SystemConfig config = SystemConfig.getInstance ();

			for ( String entry : config.getLoginExtraLinks () ) {
				NameValuePair pair = NameValuePair.parse ( entry );
				links.add ( new LoginLink ( pair.getValue (), pair.getName () ) );
			}

			data.put ( "Links", links );

			// The message depends on the request: a "dologin" parameter means a failed attempt,
			// showing the locked text when isLocked is set or else the wrong password text;
			// action=logout confirms the logout; otherwise the page asks the user to log in.
			String message = getAllCaptions ( "System", "Please log in", "<br />" );

			if ( request.getParameter ( "dologin" ) != null ) {

				if ( isLocked ) {
					message = getAllCaptions ( "System", 
							"This login was locked due to too many failed login attempts.", 
							"<br />" ) + "<br /><br />"
						+ getAllCaptions ( "System", "Please contact your administrator.",
								"<br />");
				} else {
					message = getAllCaptions ( "System",
							"Wrong password, please try again", "<br />" );
				}

			} else if ( "logout".equals ( request.getParameter ( "action" ) ) ) {
				message = getAllCaptions ( "System",
						"Application was correctly logged out", "<br />" );
			}

			data.put ( "Message", message );

			String infoMessage = System.getProperty ( "LoginInfo" );

			if ( J.notEmpty ( infoMessage ) ) {
				// The LoginInfo system property is HTML-escaped before it goes into the page.
				infoMessage = HtmlUtils.escapeHtml ( infoMessage );
				data.put ( "LoginInfo", infoMessage );
			}

			// Auto-login is looked up unless the caller asked to clear it.
			if ( ! clearAutoLogin ) {

				AutoLogin autoLogin = AuthenticationManager.getInstance ()
						.autoLogin ( request, clientId );

				if ( autoLogin != null ) {

					// With skipLogin, and no "logout" parameter present, the page gets a URL back
					// to this URI for the auto-login user's client with external.autoLogin=1,
					// passed through WebBasedApplication.rewrite with the response.
					if ( autoLogin.getSkipLogin () && request.getParameter ( "logout" ) == null ) {
						data.put ( "skipLogin", autoLogin.getSkipLogin () );
						String skipUrl = request.getRequestURI () + "?client="
								+ autoLogin.getUser ().getClientId ()
								+ "&external.autoLogin=1";
						skipUrl = WebBasedApplication.rewrite ( response, skipUrl );
						data.put ( "skipUrl", skipUrl );
					}

					data.put ( "AutoLoginCaption", getAllCaptions ( "System",
							"Automatic login for:", "<br />" ) );
					data.put ( "AutoLogin", autoLogin.getUser ().getDescription () );

					data.put ( "ClearAutoLoginCaption", getAllCaptions (
							"Tooltip", "Logout", "<br />" ) );

				}
			}

			VelocityContext context = new VelocityContext ( data );

			Writer writer = new StringWriter ();
			template.merge ( context, writer );

			return writer.toString ();

		} catch ( GuiRuntimeException ex ) {

			String message = org.apache.commons.lang.exception.ExceptionUtils
					.getFullStackTrace ( ex );
			return "Problems loading template\n" + message;

		} catch ( ResourceNotFoundException ex ) {

			String message = org.apache.commons.lang.exception.ExceptionUtils
					.getFullStackTrace ( ex );
			return "Problems loading ressource\n" + message;

		} catch ( ParseErrorException ex ) {

			String message = org.apache.commons.lang.exception.ExceptionUtils
					.getFullStackTrace ( ex );
			return "Problems parsing velocity code\n" + message;

		} catch ( MethodInvocationException ex ) {

			String message = org.apache.commons.lang.exception.ExceptionUtils
					.getFullStackTrace ( ex );
			return "Problems invoking java method from velocity code\n" + message;

		} catch ( Exception ex ) {

			String message = org.apache.commons.lang.exception.ExceptionUtils
					.getFullStackTrace ( ex );
			return "Unknown problems merging velocity template\n" + message;

		}

	}

	/**
	 * Loads the login52 template once through a TemplateManager for client "0" and returns the
	 * cached template afterwards.
	 */
	private static Template getTemplate () throws GuiRuntimeException {

		if ( loginTemplate == null ) {
			TemplateManager templateManager = 
					TemplateManager.getInstance(new ComponentApplication("0"));

			loginTemplate = templateManager.get ( "login52", GuiLevel.FIVE );
		}

		return loginTemplate;

	}

	/**
	 * Combines all captions that Captions.getAllCaptions returns for the key into one string using
	 * the given separator, as used for texts such as " / " joined labels on the login page.
	 */
	private static String getAllCaptions ( String category, String caption,
			String seperator ) {

		Captions captions = Captions.getInstance ();
		return new StringList ( captions.getAllCaptions ( category, caption ),
				seperator ).toString ();

	}

	/**
	 * A map rather than a bean so the template can read the keys url, text and isMailto directly;
	 * isMailto is true only for a non-null URL starting with "mailto:".
	 */
	public static class LoginLink extends HashMap<String, Object> {

		private static final long serialVersionUID = 1L;


		public LoginLink ( String url, String text ) {

			super ( 3 );

			put ( "url", url );
			put ( "text", text );
			put ( "isMailto", url != null && url.startsWith ( "mailto:" ) );

		}

	}

	/**
	 * Template-facing map describing one selectable client: id, a "?client=<id>" URL, description,
	 * and initialized and standard flags; isCurrent is added later by setCurrent.
	 */
	public static class LoginClient extends HashMap<String, Object> {

		private static final long serialVersionUID = 1L;

		/**
		 * Kept separately so setCurrent can compare against the client's id.
		 */
		private String id;


		public LoginClient ( Client client ) {

			super ( 5 );

			id = client.getId ();
			put ( "id", id );
			put ( "url", "?client=" + client.getId () );
			put ( "text", client.getDescription () );
			put ( "isInit", client.isInitialized () );
			put ( "isDefault", client.isStandardClient () );

		}

		public void setCurrent ( String current ) {

			// True only when current equals this client's id; a null current gives false.
			put ( "isCurrent", current != null && current.equals ( id ) );

		}

	}

	/**
	 * Builds the context shared by the main, css and login5 templates: version data, client name,
	 * application and configuration objects, request data, the user preference date and ACL flags.
	 * Gui5Application instances additionally get the initial data JSON and the intro demo flag.
	 * Failures are returned as error text with a stack trace.
	 */
	private String mergeTemplate ( Application application, String templateName,
			HttpServletRequest request ) {

		TemplateManager templateManager = TemplateManager.getInstance ( application );

		try {
			Template template = templateManager.get ( templateName, GuiLevel.FIVE );

			Map<Object, Object> contextData = new HashMap<Object, Object> ();

			contextData.put ( "templates", templateManager );

			Captions captions = Captions.getInstance ();


			contextData.put ( "bsmVersion", BsmVersion.getName () );
			contextData.put ( "bsmBuildNumber", BsmVersion.getBuildNumber () );

			String clientName = "";
			ClientManager clientManager = ClientManager.getInstance ();

			/*
			 * append the current client name
			 */
			if ( clientManager.getMultiClientEnabled () ) {
				// With multi-client enabled, the name becomes a space followed by the client's
				// description, or, for an unknown client "4", the text "4 - - -".
				String clientId = application.getClientId ();
				Client client = clientManager.get ( clientId );
				if ( client != null ) {
					clientName += " " + client.getDescription ();
				} else {
					clientName += clientId + " - - -";
				}
			}

			contextData.put ( "clientName", clientName );

			contextData.put ( "app", application );
			contextData.put ( "ApplicationTitle", Server.getServer ().getApplicationTitle () );
			contextData.put ( "VisualConfig", VisualConfig
					.getInstance ( application ) );
			contextData.put ( "captions", captions );
			contextData.put ( "systemProperties", System.getProperties () );

			contextData.put ( "extVersion", BsmVersion.getExtVersion () );
			contextData.put ( "ext4Version", BsmVersion.getExt4Version () );

			contextData.put ( "resources", "resources/" );
			contextData.put ( "applicationName", System
					.getProperty ( "application.name" ) );
			contextData.put ( "applicationVersion", System
					.getProperty ( "application.version" ) );
			contextData.put ( "applicationTitle", Server
					.getServer ().getApplicationTitle () );
			contextData.put ( "imageAlias", "images/" );

			contextData.put ( "timestamp", System.currentTimeMillis () );

			contextData.put ( "request", request );
			contextData.put ( "requestURI", request.getRequestURI () );
			contextData.put ( "requestURL", request.getRequestURL () );
			contextData.put ( "ieDocumentMode", System.getProperty (
					"bsm.gui5.ie.documentMode", "IE=edge" ) );

			Value prefDate = application.getUserPreferences ().get ( USERPREF_PREFIX + USERPREF_DATENAME );
			// Save time of the client state stored by actionState, or "0" when the user never
			// saved any state.
			contextData.put ( "userPrefDate", prefDate != null ? prefDate.stringValue () : "0" );

			contextData.put ( "showCreate", application.getAcl ()
					.enabledOrNull ( TopBar.CREATE, true ) );
			contextData.put ( "showFind", application.getAcl ()
					.enabledOrNull ( TopBar.SEARCH, true ) );

			AccessControlList acl = application.getAcl ();
			contextData.put ( "allowPortletTools", acl.enabledOrNull (
					new IntroActionKey ( "PortletTools" ), true ) );
			contextData.put ( "allowPortletEdit", acl.enabledOrNull (
					new IntroActionKey ( "PortletEdit" ), true ) );

			// Only a Gui5Application gets the initial data and the intro demo flag; the
			// ComponentApplication used for login5 does not.
			if ( application instanceof Gui5Application ) {
				contextData.put ( "initData", 
						getInitData ( ( Gui5Application ) application ) );

				boolean introDemo = Value.toBoolean ( System.getProperty ( 
						"gui5IntroDemo", "0" ) );

				if ( introDemo ) {
					String introDemoUser = System.getProperty ( 
							"gui5IntroDemo.user" );

					// With gui5IntroDemo enabled, the demo stays on when no gui5IntroDemo.user is
					// set or when that property matches the user id.
					introDemo = J.isEmpty ( introDemoUser ) || 
							introDemoUser.equals ( "" 
							+ application.getUserId () );
				}

				contextData.put ( "gui5IntroDemo", introDemo );
			}

			VelocityContext context = new VelocityContext ( contextData );

			Writer writer = new StringWriter ();
			template.merge ( context, writer );

			return writer.toString ();

		} catch ( GuiRuntimeException ex ) {

			String message = org.apache.commons.lang.exception.ExceptionUtils
					.getFullStackTrace ( ex );
			return "Problems loading template\n" + message;

		} catch ( ResourceNotFoundException ex ) {

			String message = org.apache.commons.lang.exception.ExceptionUtils
					.getFullStackTrace ( ex );
			return "Problems loading ressource\n" + message;

		} catch ( ParseErrorException ex ) {

			String message = org.apache.commons.lang.exception.ExceptionUtils
					.getFullStackTrace ( ex );
			return "Problems parsing velocity code\n" + message;

		} catch ( MethodInvocationException ex ) {

			String message = org.apache.commons.lang.exception.ExceptionUtils
					.getFullStackTrace ( ex );
			return "Problems invoking java method from velocity code\n" + message;

		} catch ( Exception ex ) {

			String message = org.apache.commons.lang.exception.ExceptionUtils
					.getFullStackTrace ( ex );
			return "Unknown problems merging velocity template\n" + message;

		}

	}

	/**
	 * Builds a standalone reply holding the global data view's values, the startup captions and
	 * the number separators, and returns it as JSON text for the page. A BsmException reaches the
	 * generic catch of mergeTemplate, which then renders error text.
	 */
	@SuppressWarnings("boxing")
	private String getInitData ( Gui5Application application )
	throws BsmException {

		Reply reply = new Reply ();
		Gui5Ref ref = new Gui5Ref ( "GlobalDataView" );
		Gui5EnabledView view =  application.getView ( ref, true );

		JSONMaker.formatValuesForGui5 ( application, view, ref, null, reply );
		addCaptions ( application, reply.getCaptions () );
		addFormats ( application, reply.getFormats () );

		return Pojos.createJson ( reply ).toString ();

	}

	/**
	 * Resolves a fixed set of caption keys. A key with '|' is split once by String.split with
	 * limit 2 into category and name, so "WeekdayShort|3" reads name "3" in category WeekdayShort,
	 * while "Tasks" reads from Document. Each caption is stored under the full key.
	 */
	private void addCaptions ( Application application,
			Map<String, String> captions ) {

		String[] list = {
				"WeekdayShort|0", "WeekdayShort|1", "WeekdayShort|2",
				"WeekdayShort|3", "WeekdayShort|4", "WeekdayShort|5",
				"WeekdayShort|6", "System|CW", "Intro|Search",
				"Tooltip|Mail program", "Workflow|Ballots", "Document|DocumentType",
				"System|No reply from server", "System|Request timeout", "Application|Error",
				"System|New", "System|Cut", "System|Copy", "System|Paste",
				"System|Remove", "System|Invert", "System|Find", "System|Report",
				"System|Sort", "System|Navigator", "System|Upload", "System|Goto",
				"System|Include selection", "System|Create document", "System|Clear",
				"System|Pin window", "System|Unpin window", "System|Close this window",
				"System|Print", "System|ToOverview", "System|SkipHome",
				"System|Process is running", "Phrases|Please wait", 
				"Document|CANCEL", "System|Waiting for cancelling", "System|Today",
				"TeamCalendar2|Advanced selection", "TeamCalendar2|Toggle orientation",
				"Context", "Detail", "Item", "Next", "Overview", "Previous",
				"Tasks", "Value"
		};

		for ( String key : list ) {
			String category = "Document";
			String name;
			String[] parts = key.split ( "\\|", 2 );

			if ( parts.length == 1 ) {
				name = parts[ 0 ];
			} else {
				category = parts[ 0 ];
				name = parts[ 1 ];
			}

			captions.put ( key, application.getCaption ( category, name ) );
		}

	}

	/**
	 * Takes the separators from the application locale's DecimalFormat; a German locale, for
	 * example, gives ',' as decimal separator and '.' for grouping.
	 */
	private void addFormats ( Application application,
			Map<String, String> formats ) {

		DecimalFormat format = ( DecimalFormat ) DecimalFormat.getInstance (
				application.getLocale () );

		DecimalFormatSymbols symbols = format.getDecimalFormatSymbols ();
		formats.put ( "decimalSeparator", "" + symbols.getDecimalSeparator () );
		formats.put ( "thousandSeparator", "" + symbols.getGroupingSeparator () );
		format.getCurrency ();

	}

	private void reloadGui5Servlet () {
	}

	/**
	 * Delegates to mergeLogin with the same arguments.
	 */
	public static String showUniLogin ( HttpServletRequest request,
			HttpServletResponse response, boolean clearAutoLogin, String clientId,
			boolean isLocked ) {

		return mergeLogin ( request, response, clearAutoLogin, clientId, isLocked );

	}

}
