/*
 * Marks a source of grid rows that can be iterated as RowData.
 */
package com.cyteto.v20.gui.gui5.json;

public interface GridData extends Iterable<RowData>{

}
