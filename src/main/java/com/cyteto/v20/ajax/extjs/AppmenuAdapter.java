/*
 * Serves an application menu tree to an ExtJS tree over AJAX. handleLoad resolves the node id sent
 * by the client to a menu entry and writes that entry's visible children as a JSON array.
 * handleClick runs a clicked entry's action and stores its id, so later loads mark that node
 * expanded. Node ids are dotted paths of entry names built in loadMenu, with a leading '+' when
 * the entry has an action, and findEntry walks such a path back from the menu root.
 */
package com.cyteto.v20.ajax.extjs;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.WebApplicationType;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.history.MenuAction;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppmenuAdapter {

	public static void handleLoad ( HttpServletRequest req, HttpServletResponse res )
		throws IOException
	{
		ServletApplication application = ( ServletApplication ) WebBasedApplication.getInstance (
			req,
			WebApplicationType.FOUR );

		// Without an application instance for the session, no response body is written.
		if ( application != null ) {
			String node = req.getParameter ( "node" );
			JSONArray jArray = new JSONArray();
			loadMenu ( application, node, jArray );

			PrintWriter out = res.getWriter();
			out.println ( jArray.toString() );
			out.close();
		}
	}

	private static void loadMenu ( ServletApplication application, String nodeId, JSONArray array ) {
		try {
			MenuEntry entry = findEntry ( application, nodeId );
			if ( entry != null && entry.getVisible() ) {
				// Holds the id stored by handleClick, compared below with each child id.
				String lastClicked = ( String ) application.getData ( "appmenu.lastClicked" );
				for ( Iterator<MenuEntry> i = entry.iterator(); i != null && i.hasNext(); ) {
					MenuEntry child = i.next();
					if ( child.getVisible() ) {
						try {
							JSONObject jObject = new JSONObject();
							// A child id extends the parent id, e.g. parent "root" and child
							// "files" give "root.files", or "+root.files" when the child has an
							// action.
							String id = nodeId + "." + child.getName();
							if ( child.hasAction() )
								id = "+" + id;
							jObject.put ( "id", id );
							String caption = HtmlUtils.escapeHtml ( child.getCaption().toString ( application ) );
							jObject.put ( "text", caption );
							jObject.put ( "qtip", caption );
							jObject.put ( "singleClickExpand", true );
							if ( StringUtils.equal ( lastClicked, id, true, true, false ) )
								jObject.put ( "expanded", true );
							String image = child.getImage();
							if ( !StringUtils.isEmpty ( image ) ) {
								jObject.put ( "icon", application.getImageAlias() + child.getImage() );
							}
							jObject.put ( "leaf", child.isLeaf() );
							array.put ( jObject );
						} catch ( JSONException ex ) {
							// A failing child is logged and skipped, so the other children are
							// still sent.
							BsmLogger.logger.fatal ( "error building json data", ex );
						}
					}
				}
			}
		} catch ( Throwable ex ) {
			BsmLogger.logger.fatal ( "error building json data", ex );
		}
	}




	private static MenuEntry findEntry ( ServletApplication application, String nodeId ) {
		MenuEntry entry = application.getMenu().getRoot();

		// Remove heading '+', if existing.
		if ( nodeId.startsWith ( "+" ) )
			nodeId = nodeId.substring ( 1 );

		// The first segment stands for the root itself and is dropped, so "+root.a.b" walks root,
		// then a, then b; an id without a dot resolves to the root.
		if ( nodeId.indexOf ( '.' ) != -1 ) {
			nodeId = nodeId.substring ( nodeId.indexOf ( '.' ) + 1 );
			String[] names = nodeId.split ( "\\." );
			for ( String name : names ) {
				// The walk stops at the first name not found and returns null.
				entry = ( MenuEntry ) entry.find ( name );
				if ( entry == null )
					return entry;
			}

		}
		return entry;
	}


	public static void handleClick ( ServletApplication application, String entryId  ) {
		MenuEntry entry = findEntry ( application, entryId );
		if ( entry != null ) {
			MenuAction.performAndKeep ( entry, MenuAction.Source.APPMENU, application );
			// Stored only after the action ran, for loadMenu to expand this node on the next load.
			application.putData ( "appmenu.lastClicked", entryId );
		}
	}


}
