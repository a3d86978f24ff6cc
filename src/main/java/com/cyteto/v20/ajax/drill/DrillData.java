package com.cyteto.v20.ajax.drill;

import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.Pojos;

import java.util.ArrayList;
import java.util.List;

/** Abstract Base class for content of a hierarchical table.
 *
 */
public abstract class DrillData implements CanCreateJSON {

	private String title;
	/**
	 * Columns are serialized in insertion order, so the order of add calls is the column order the
	 * client gets.
	 */
	private List<DrillColumn> columns = new ArrayList<DrillColumn>();

	public void add ( DrillColumn column ) {
		columns.add ( column );
	}

	/**
	 * Returns the live list, so changes made by callers show up in the next createJSON call.
	 */
	public List<DrillColumn> getColumns() {
		return columns;
	}


	public void setTitle ( String title ) {
		this.title = title;
	}


	/** Retrieve child nodes for given parent node.
	 *
	 * @param parentId ID of parent node
	 * @return List of child nodes
	 */
	public abstract List<DrillRow> getChildren ( String parentId );


	/**
	 * Builds a JSON object with the title and the column list; rows are not included and are
	 * fetched separately through getChildren.
	 */
	@Override
	public JSONEntity createJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put ( "title", title );
			json.put ( "columns", Pojos.createJson ( columns ) );
			return json;
		} catch ( JSONException ex ) {
			// JSONException is checked, so it is wrapped to fit the CanCreateJSON signature.
			throw new RuntimeException ( ex );
		}
	}


}
