/*
 * Serves ExtJS grids backed by ListTag objects that are registered per application under a string
 * id. register puts a ListTag into a per-application map. handleLoad answers paging, sorting and
 * quick-search requests with the total count and the rows built by createRow, and handlePreview
 * returns one row's HTML preview. dragdrop, performRowAction, performListAction and updateCell
 * pass client events to the ListTag found under the grid id, so a grid must be registered before
 * any of these calls can find it.
 */
package com.cyteto.v20.ajax.extjs;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.ReloadInfo;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.WebApplicationType;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListCell;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.impl.ListEntry;
import com.cyteto.v20.gui.cgi.list.impl.ListTag;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.image.ImageUtils;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.ReferenceMap;

public class GridMaster implements ApplicationComponent {

	private static final String APPDATA_KEY = "bsm.gui.ajax.lists";
	private static final String EXT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String EXT_NUMBER_FORMAT = "0.00";

	/**
	 * Owning application; handleLoad, getLoader and the action methods look up grids in this
	 * application's map, while handlePreview reads its instance from the request.
	 */
	private ServletApplication application;

	public GridMaster (ServletApplication application) {
		this.application = application;
	}

	public void handleLoad ( HttpServletRequest req, HttpServletResponse res )
		throws IOException
	{

		ListTag loader = null;
		try {

			// A ListTag is found only if register was called with this id for the same
			// application; otherwise nothing is written.
			String id = req.getParameter ( "id" );
			loader = getGrids ( application ).get ( id );

			if ( loader != null ) {
				// The transaction opened here is closed in the finally block, which runs whenever
				// a loader was found, even after an exception.
				loader.getApplication().startTransaction ( "Ajax_Grid_Load " + loader.describe() );

				// Without start and limit parameters every row is sent; a limit below 1 also means
				// no limit.
				int start = 0;
				int limit = Integer.MAX_VALUE;
				String param = null;
				param = req.getParameter ( "start" );
				if ( param != null )
					start = Value.toInt ( param );
				param = req.getParameter ( "limit" );
				if ( param != null ) {
					limit = Value.toInt ( param );
					if ( limit < 1 )
						limit = Integer.MAX_VALUE;
				}

				// An empty query falls back to the loader's last quick search, so paging or
				// sorting keeps the current filter; clear=1 drops the filter instead.
				String quicksearch = req.getParameter ( "query" );
				if ( StringUtils.isEmpty ( quicksearch ) )
					quicksearch = null;
				if ( quicksearch == null )
					quicksearch = loader.getLastQuicksearch();

				String clear = req.getParameter ( "clear" );
				if ( J.equal ( clear, "1" ) )
					loader.clearQuicksearch();
				else
					loader.applyQuicksearch ( quicksearch, true );


				String sort = req.getParameter ( "sort" );
				if ( sort != null ) {
					String dir = req.getParameter ( "dir" );
					// Only a dir matching "DESC" sorts descending; other given values sort
					// ascending.
					SortOrder sortOrder = StringUtils.equal ( "DESC", dir, true, true, true ) ? SortOrder.DESCENDING : SortOrder.ASCENDING;

					// "_description" is the caption field that createRow fills, so it is sorted
					// through its own method rather than as a column.
					if ( sort.equals ( "_description" ) )
						loader.sortByDescription ( sortOrder );
					else
						loader.sort ( sort, sortOrder, false );
				}


				// Columns with a list loader receive the model after filtering and sorting, before
				// any row is formatted.
				for ( int i = 0; i < loader.getColumnCount(); ++i ) {
					ListLoader listLoader = loader.getColumn ( i ).getListLoader();
					if ( listLoader != null )
						listLoader.updateModel ( loader.getModel() );
				}


				JSONArray jArray = new JSONArray();
				int totalCount = loader.getTotalCount();
				Map<String, Value> variables = application.getApplicationValues();

				// Rows are sent from index start onward while below totalCount and while fewer
				// than limit have been sent; e.g. start 20 and limit 10 send model rows 20 to 29.
				// The index also becomes the row's _index in createRow.
				int i = 0;
				for ( ListEntry row : loader.getModel() ) {
					if ( i >= start && i < totalCount && i - start < limit )
						jArray.put ( createRow ( loader, row, i, variables ) );
					++i;
				}

				// The reply has the form {"count": total, "rows": [...]}, and the client pages
				// with the count.
				JSONObject container = new JSONObject();
				container.put ( "count", totalCount );
				container.put ( "rows", jArray );

				PrintWriter out = res.getWriter();
				out.println ( container.toString() );
				out.close();
			}
		} catch ( Exception ex ) {
			// Errors are only logged; the client receives no body.
			BsmLogger.logger.fatal ( ex.getMessage(), ex );
		} finally {
			if ( loader != null )
				loader.getApplication().endTransaction();
		}
	}


	public void handlePreview ( HttpServletRequest req, HttpServletResponse res )
		throws IOException
	{
		// Get the application instance from the session again instead of
		// using the field this.application.
		try {

			ServletApplication application = ( ServletApplication ) WebBasedApplication.getInstance (
				req,
				WebApplicationType.FOUR );
			// A missing application means the session is gone, so only a log entry results.
			if ( application != null ) {

				PrintWriter out = res.getWriter();

				String id = req.getParameter ( "id" );
				ListTag loader = getGrids ( application ).get ( id );

				if ( loader != null ) {
					int rowNumber = Value.toInt ( req.getParameter ( "row" ) );
					// A null row gives an empty reply.
					ListEntry row = loader.getRow ( rowNumber );
					if ( row != null )
						out.println ( row.createHtmlPreview() );
				}

				out.close();
			} else {
				BsmLogger.logger.fatal ( "ajax request on deleted session" );
			}

		} catch ( Exception ex ) {
			BsmLogger.logger.fatal ( ex.getMessage(), ex );
		}
	}

	public void register ( Application application, String id, ListTag loader ) {
		getGrids ( application ).put ( id, loader );
	}

	private static Map<String,ListTag> getGrids ( Application application ) {
		// The map is kept in the application data under APPDATA_KEY and created on first use.
		Map<String,ListTag> lists = ( Map ) application.getData ( APPDATA_KEY );
		if ( lists == null ) {
			// Keys are held strongly and ListTag values weakly, so a grid no longer referenced
			// elsewhere can be collected, after which its id resolves to null.
			lists = new ReferenceMap ( ReferenceMap.HARD, ReferenceMap.WEAK );
			application.putData ( APPDATA_KEY, lists );
		}
		return lists;
	}



	public void dragdrop ( Application application, String cmd ) {
		try {
			// drop:pcmp_list_grid_list_TableRow_132:pcmp_list_grid_list_EntityRow_5901:5901:5335
			cmd = J.after ( cmd, "drop:" );

			String target = StringUtils.beforeFirst ( cmd, ":" );
			target = J.after ( target, "pcmp_list_grid_" );
			cmd = StringUtils.afterFirst ( cmd, ":" );

			ListTag targetLoader = GridMaster.getGrids ( application ).get ( target );

			// The form "target:current" drops the target's current item and has no source.
			if ( cmd.equals ( "current" ) )
				targetLoader.dropCurrent();
			else {

				String source = StringUtils.beforeFirst ( cmd, ":" );
				source = J.after ( source, "pcmp_list_grid_" );
				ListTag sourceLoader = GridMaster.getGrids ( application ).get ( source );

				List<String> dropIds = new ArrayList<String>();

				cmd = StringUtils.afterFirst ( cmd, ":" );
				for ( String recordId : cmd.split ( ":" ) )
					dropIds.add ( recordId );

				targetLoader.drop ( sourceLoader, dropIds );
			}
		} catch ( Exception e ) {
		}

	}

	public static GridMaster getInstance (Application application) {
		return application.getComponentOfType(GridMaster.class);
	}


	public ListTag getLoader(String gridId) {
		return GridMaster.getGrids ( application ).get ( gridId );
	}



	public ActionReply performRowAction( String gridId, int rowIndex, String icon ) {
		// Grid ids arrive with the "pcmp_list_grid_" prefix and icons with "icon-"; both are
		// stripped.
		gridId = J.after ( gridId, "pcmp_list_grid_" );
		icon = J.after ( icon, "icon-" );

		ListTag loader = GridMaster.getGrids ( application ).get ( gridId );
		// The client sends the 1-based _index from createRow, so 1 is subtracted to get the model
		// row.
		return loader.performRowAction(rowIndex-1, icon);
	}

	public ActionReply performListAction(String gridId, String selectedRows, String actionName) {
		// Unlike performRowAction, the grid id is used exactly as given.
		ListTag loader = GridMaster.getGrids ( application ).get ( gridId );
		return loader.performAction(selectedRows, actionName);
	}


	/**
	 * Converts the client's text to the stored form before row.setUserInput. A column value format
	 * parses it first, and empty input becomes "". Then date editors read the ExtJS date form,
	 * number editors without a format read the application locale, and select fields map a caption
	 * to its value. The finally block ends the application transaction whether the update succeeds
	 * or fails.
	 */
	public ActionReply updateCell(String gridId, int rowIndex, String field, String inputValue) {
		try {
			ListTag listTag = getLoader(gridId);
			ListEntry row = listTag.getRow(rowIndex);
			ListColumn listColumn = listTag.getColumn(field);
			ValueFormat valueFormat = listColumn.getValueFormat( row, field);
			if(valueFormat != null)
				inputValue = J.isEmpty(inputValue) ? "" : valueFormat.parse( application, inputValue, rowIndex).toString();
			EditorType editorType = listColumn.getEditorType();

			if(editorType == EditorType.Date ||
					editorType == EditorType.DateTime) {
				// Date editors send text in EXT_DATE_FORMAT; text that fails to parse is stored as
				// received.
				DateFormat dateFormat = new SimpleDateFormat(EXT_DATE_FORMAT);
				try {
					inputValue = new Value(new DateTime(dateFormat.parse(inputValue))).toString();
				} catch(Exception e) {}
			} else if( editorType == EditorType.Number) {
				if(valueFormat == null) {
					// No format has been specified.
					NumberFormat format = DecimalFormat.getInstance(application.getLocale());
					try {
						inputValue = new Value(format.parse(inputValue).doubleValue()).toString();
					} catch(Exception e) {
					}
				}
			} else if(editorType == EditorType.Selectfield) {
				ListLoader listLoader = listColumn.getListLoader();
				if(listLoader != null) {
					boolean showDocumentTypes = listLoader.showDocumentTypes();
					// Converted from browser encoding so it can be compared with the Unicode
					// captions below.
					inputValue = EncodingManager.getInstance().browser2unicode(inputValue);

					// Input matching a row caption is replaced by that row's value; a row with a
					// null value is passed over.
					for(ListRow listRow : listLoader.getRows(rowIndex)) {
						Value listRowValue = listRow.getValue();
						if(listRowValue == null) {
							continue;
						} else {
							String listRowCaption = listRowValue.stringValue();
							// type 8: document link
							if(listRowValue.getType() == Value.DOCUMENT_LINK) {
								// Document links are matched by their display caption, with the
								// type included when the loader asks for it, not by their raw
								// string.
								listRowCaption = application.getCaption(listRowValue.documentLinkValue(), showDocumentTypes);
							}
							// The first matching caption wins; if none matches, the input is
							// stored as typed.
							if(inputValue.equals(listRowCaption)) {
								inputValue = listRowValue.stringValue();
								break;
							}
						}
					}
				}
			}

			row.setUserInput(field, inputValue);
			return new ActionReply( ReloadInfo.NoReload, null, Severity.Info);
		} catch ( Throwable ex ) {
			BSM.fatal ( ex, "Error in dwr backend: gridUpdate(...)" );
			// Failures reply with the exception message at Error severity, while success replies
			// with no message.
			return new ActionReply( ReloadInfo.NoReload, ex.getMessage(), Severity.Error);
		} finally {
			application.endTransaction();
		}

	}

	/**
	 * Builds one grid record. Fields starting with '_' carry row metadata, and each column adds
	 * its formatted value under the column name, plus optional name_readonly, name_color and
	 * "Sum"+name entries. A null loader yields an empty object.
	 */
	public static JSONObject createRow ( ListTag loader, ListEntry row, int rowIndex, Map<String, Value> variables ) throws JSONException {
		JSONObject jObject = new JSONObject();

		if ( loader != null ) {

			Application application = loader.getApplication();
			// Read-only flags for rows and cells are sent only for EditorGrid lists, but
			// access-denied cells are marked read-only in every style.
			boolean editable = loader.getListStyle() == ListStyle.EditorGrid;
			ListConfig listConfig = loader.getConfig();

			jObject.put ( "_selected", row.getSelected() );
			// _index is 1-based; performRowAction subtracts 1 again.
			jObject.put ( "_index", rowIndex + 1 );
			jObject.put ( "_type", HtmlUtils.escapeHtml_Old ( Loc.name ( row.getType() ).toString ( application ) ) );
			jObject.put ( "_description", HtmlUtils.escapeHtml_Old ( row.getCaption ( listConfig.getShowTypeInCaption() ) ) );
			jObject.put ( "_icon", ImageUtils.imageFromIcon ( row.getIcon() ) );
			jObject.put ( "_indent", row.getIndent() );

			Color rowColor = row.getColor();
			if ( rowColor != null )
				jObject.put ( "_rowColor", HtmlUtils.format ( rowColor ) );

			if ( editable )
				jObject.put ( "_readonly", row.getReadOnly() );

			// The checks run in priority order: a broken link outranks read-only, which outranks
			// denied or existence-only, and status_ok is the fallback.
			String accessIcon = "status_ok";
			if ( row.getBrokenLink() )
				accessIcon = "broken";
			else
				if ( row.getReadOnly() )
					accessIcon = "readonly";
				else
					if ( row.getAccessDenied() || row.getExistenceOnly() )
						accessIcon = "denied";

			jObject.put ( "_sumInfo", row.getSumInfo() );
			jObject.put ( "_accessIcon", accessIcon );

			for ( int c = 0; c < loader.getColumnCount (); ++c ) {
				String columnName = loader.getColumnName ( c );
				ListCell cell = row.getCell ( c );

				String value = null;
				// Type cells show the localized name of their type instead of the raw value.
				if ( cell.isTypeCell() )
					value = Loc.name ( cell.getValue().toString() ).toString ( application );
				else
					value = cell.format ( application );

				// a collection is formatted as multiline text
				if ( cell.getValue().getType() == Value.COLLECTION ) {
					// Collection entries joined with <br> become newlines before the escaping
					// below, so their separators survive.
					value = value.replace ( "<br>", "\n" );
				}
				// The remaining '<' characters are escaped, and singleLine then puts the text on
				// one line using a space as separator.
				value = value.replace ( "<", "&lt;" );
				value = HtmlUtils.singleLine(value, " ");
				jObject.put ( columnName, HtmlUtils.escapeHtml_Old ( value ) );

				if ( ( editable && cell.isReadOnly() ) || cell.isAccessDenied() ) {
					jObject.put ( columnName + "_readonly", true );
				}

				// Colors can depend on the application values handleLoad passes in.
				Color color = cell.getValueBasedColor ( variables );
				if ( color != null ) {
					jObject.put ( columnName + "_color", HtmlUtils.format ( color ) );
				}

				String serverSideSum = cell.getServerSideSum();
				if ( serverSideSum != null ) {
					// A server-side sum goes under "Sum" plus the column name, e.g. "SumAmount"
					// for the column Amount.
					jObject.put ( "Sum" + columnName, serverSideSum );
				}


			}
		}
		return jObject;
	}


}
