/*
 * Contract for template fill data: named single values plus named tables whose rows are themselves
 * ContextData, so row data can nest.
 */
package com.cyteto.v20.openoffice.templating;

import com.cyteto.v20.document.Value;

import java.util.List;
import java.util.Set;

public interface ContextData {

    public abstract void setValue( String fieldName, Value value );

    public abstract Set<String> getFieldNames();

    public abstract Value getValue( String name );

    public abstract void addTableRow( String tableName, ContextData rowData );

    public abstract Set<String> getTableNames();

    public abstract List<ContextData> getTableRows( String tableName );

}
