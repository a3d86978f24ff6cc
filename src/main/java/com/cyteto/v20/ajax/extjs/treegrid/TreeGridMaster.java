/*
 * Serves tree-grid rows to ExtJS as JSON by delegating to TreeGridLoader callbacks registered per
 * application. register stores a loader under its own id in a map kept in the application's data.
 * handleLoad finds the loader by the loaderId request parameter, asks it for the children of the
 * requested node, and writes one JSON object per row. A loader must be registered, and still
 * referenced elsewhere, before a request names it.
 */
package com.cyteto.v20.ajax.extjs.treegrid;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.JsonUtils;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.WebApplicationType;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.util.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.ReferenceMap;

public class TreeGridMaster {

	private static final String APPDATA_KEY = "bsm.gui.ajax.treegrids";


	@SuppressWarnings("unchecked")
	private static Map<String,TreeGridLoader> getLoaders(
		Application application ) {

		Map<String,TreeGridLoader> lists = (Map<String,TreeGridLoader>) application.getData( APPDATA_KEY );
		if( lists == null ) {
			// hard keys, weak values
			lists = new ReferenceMap( 0, 2 );
			application.putData( APPDATA_KEY, lists );
		}
		return lists;

	}


	/**
	 * Registers a callback, which is able to respond to ajax-requests.
	 */
	public static void register( 
		Application application,
		TreeGridLoader loader ) {

		// A loader with the same id replaces the earlier one.
		getLoaders( application ).put( loader.getLoaderId(), loader );

	}


	/**
	 * Gets the callback for the given loaderId, which has been previously registered.
	 */
	public static TreeGridLoader getLoader( 
		Application application, 
		String loaderId ) {

		// Because values are held weakly, a loader with no other strong reference can be
		// collected, after which this returns null for its id.
		return getLoaders( application ).get( loaderId );

	}


	public static void handleLoad( 
		HttpServletRequest req,
		HttpServletResponse res )
		throws IOException {

		ServletApplication application = (ServletApplication) WebBasedApplication.getInstance( req, WebApplicationType.FOUR );

		String loaderId = req.getParameter( "loaderId" );

		TreeGridLoader loader = getLoader( application, loaderId );
		if( loader == null ) {
			BsmLogger.logger.error( "Cannot find tree grid loader for id: '" + loaderId );
			// Returns without writing a body, so the client receives an empty response.
			return;
		}

		String node = req.getParameter( "node" );
		// The root sentinel is mapped to null, which getRows takes as a request for the root-level
		// rows.
		if( J.equal( node, "_BSM_ROOT_NODE_" ) ) {
			node = null;
		}

		JSONArray jArray = new JSONArray();
		loadTree( application, loader, node, jArray );

		PrintWriter out = res.getWriter();
		out.println( jArray.toString() );		
		out.close();

	}


	private static void loadTree( 
		ServletApplication application,
		TreeGridLoader loader,
		String node, 
		JSONArray jArray ) {

		for( TreeGridRow row : loader.getRows( node ) ) {
			try {
				JSONObject jObject = new JSONObject();
				jObject.put( "id", row.getId() );
				for( String fieldName : row.getFieldNames() ) {
					Value value = row.getValue( fieldName );
					// Field names become JSON keys directly, so a field named "id" replaces the
					// row id put above. Fields named "icon", "leaf" or "uiProvider" are in turn
					// replaced by the keys put below.
					jObject.put( fieldName, JsonUtils.jsonValue( value ) );
				}
				String icon = row.getIcon();
				if( !StringUtils.isEmpty( icon ) ) {
					// The icon is appended to the image alias, e.g. alias "/img/" and icon "a.png"
					// give "/img/a.png".
					jObject.put( "icon", application.getImageAlias() + icon );
				}
				jObject.put( "leaf", row.isLeaf() );
				jObject.put( "uiProvider", "col" );
				jArray.put( jObject );
			} catch( JSONException ex ) {
				BsmLogger.logger.fatal( "error building json data", ex );
			}
		}

	}

}
