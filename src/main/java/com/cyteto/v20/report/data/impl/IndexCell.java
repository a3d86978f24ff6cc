/*
 * Marks an index cell with either a numeric index type or a literal text; toString prints the text
 * when it is present and the type otherwise.
 */
package com.cyteto.v20.report.data.impl;

public class IndexCell extends AbstractDataCell {

	private byte indexType;
	private String text;

	public IndexCell(byte indexType) {

		super(CELLTYPE_INDEX);

		this.indexType = indexType;

	}

	public IndexCell(String text) {

		super(CELLTYPE_INDEX);

		this.text = text;

	}

	public byte getIndexType() {
		return indexType;
	}

	public String getText() {
		return text;
	}

	public String toString() {

		return "INDEX " + (text != null ? text : ("" + indexType));

	}

}
