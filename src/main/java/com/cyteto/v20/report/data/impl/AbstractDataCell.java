/*
 * Stores the cell type code given at construction; subclasses pass one of the DataCell type
 * constants.
 */
package com.cyteto.v20.report.data.impl;

import com.cyteto.v20.report.data.DataCell;

/**
 * Base class for data cells.
 * 
 * 
 */
public abstract class AbstractDataCell implements DataCell {

	private byte type;

	public AbstractDataCell(byte type) {

		this.type = type;

	}

	@Override
	public byte getType() {
		return type;
	}

}
