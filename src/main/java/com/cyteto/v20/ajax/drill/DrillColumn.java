package com.cyteto.v20.ajax.drill;

import com.cyteto.v20.pojo.FieldName;

/** One column in a DrillData object.
 *
 *
 *
 */
public class DrillColumn {

	/**
	 * Each field is serialized under the key given in its FieldName annotation, so renaming a
	 * field does not change the JSON the client reads.
	 */
	@FieldName ( "name" )
	private String name;
	@FieldName ( "type" )
	private String type;
	@FieldName ( "caption" )
	private String caption;

	@FieldName ( "dateFormat" )
	public String dateFormat;

	@FieldName ( "width" )
	private Integer width;
	@FieldName ( "inList" )
	public boolean inList = true;
	@FieldName ( "inDetail" )
	public boolean inDetail = false;


	/** Constructor.
	 *
	 * @param name Name of the table column.
	 * @param caption Caption to show in the table.
	 * @param width Column width or null
	 * @param type Column type as string
	 */
	public DrillColumn ( String name, String caption, Integer width, String type ) {
		this.name = name;
		this.caption = caption;
		this.width = width;
		this.type = type;
	}


};
