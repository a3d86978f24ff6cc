/*
 * Gives the report designer access to a design's columns and names, and lets it read or write each
 * column's name and value-based format string; Migration.valueBasedFormats parses that string as
 * XML.
 */
package com.cyteto.v20.report.designer;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.List;

public interface ReportDesignerAdapter {
    List<Value> getColumns(Document currentDesign);
    List<String> getNames(Document currentReport);
    String getName(Value currentFieldName);
    void setName(Value currentFieldName, String value);
    String getValueBasedFormat(Value currentFieldName);
    void setValueBasedFormat(Value currentFieldName, String value);
}
