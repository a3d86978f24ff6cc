/*
 * Answers a tree-load request with a JSON array of child nodes for the requested node, generated
 * at random rather than read from any data source. handleLoad reads the viewid, field and node
 * parameters, lets loadTree fill the array, and writes it as the whole response body.
 */
package com.cyteto.v20.ajax.extjs.tree;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.WebApplicationType;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.HtmlUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TreeMaster {

	public static void handleLoad( 
		HttpServletRequest req,
		HttpServletResponse res )
		throws IOException {

		ServletApplication application = (ServletApplication) WebBasedApplication.getInstance( req, WebApplicationType.FOUR );

		String viewid = req.getParameter( "viewid" );
		String field = req.getParameter( "field" );
		String node = req.getParameter( "node" );

		JSONArray jArray = new JSONArray();
		loadTree( application, viewid, field, node, jArray );

		PrintWriter out = res.getWriter();
		out.println( jArray.toString() );		
		out.close();

	}


	/**
	 * Fills the array with a random number of randomly generated nodes.
	 */
	private static void loadTree( 
		ServletApplication application,
		String viewid, 
		String field, 
		String nodeId,		
		JSONArray array ) {

		// Yields between 0 and 29 nodes, since the product stays below 30 and the cast truncates;
		// an empty array is a valid response.
		int count = (int)(Math.random() * 30.0);
		for( int i = 0; i < count; ++i ) {
			try {
				JSONObject jObject = new JSONObject();
				// Child ids extend the parent id, e.g. parent "root" and i 3 give "root.node_3",
				// or "+root.node_3" when hasAction comes up true.
				String id  = nodeId + ".node_" + i;
				boolean hasAction = Math.random() > 0.5;
				if( hasAction ) {
					id = "+" + id;
				}
				jObject.put( "id", id );
				String caption = HtmlUtils.escapeHtml_Old( "node_" + i );
				jObject.put( "text", caption );
				jObject.put( "qtip", caption );
				jObject.put( "singleClickExpand", true );
				jObject.put( "name", "name_" + i );
				jObject.put( "number", Math.random() * 1000.0 );
				jObject.put( "date", new DateTime( System.currentTimeMillis() + (long)( Math.random() * 1000000.0 ) ).getTime() );
				jObject.put( "age", (int)(Math.random() * 100.0 ) );
				jObject.put( "male", Math.random() > 0.5 );
				jObject.put( "duration", Math.random() * 100.0 );
				jObject.put( "user", "user_" + i );
				jObject.put( "task", "task_" + i );
				jObject.put( "uiProvider", "col" );
				
				boolean isLeaf = Math.random() > 0.5;
				jObject.put( "leaf", isLeaf );
				array.put( jObject );
			} catch( JSONException ex ) {
				// A node that fails to build is logged and skipped, so the array may hold fewer
				// entries than count.
				BsmLogger.logger.fatal( "error building json data", ex );
			}
		}
	}

}
