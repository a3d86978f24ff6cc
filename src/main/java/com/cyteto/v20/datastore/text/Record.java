/*
 * Declares a text record format that parses text into a DataItem, formats one back, exposes
 * columns by index and fills default values.
 */
package com.cyteto.v20.datastore.text;

import com.cyteto.v20.datastore.text.fixed.Column;
import com.cyteto.v20.document.DataItem;

public interface Record {

    public int parse(String text, DataItem document) throws TextFormatException;

    public String format(DataItem document) throws TextFormatException;

    public Column getColumn(int index);

    public void getDefaultValues(DataItem document);

}
