/*
 * Adapts one spreadsheet row to the importer's row interface. Each cell becomes a typed value and
 * a preview string, and the row reports whether it, or its identifying key columns, are blank.
 */
package com.cyteto.v20.importing.xls;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.ColumnConfig;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.XlsCell;
import com.cyteto.v20.util.XlsRow;

public class XlsRowData implements RowData {

	private XlsRow row;


	public XlsRowData( XlsRow row ) {
		this.row = row;
	}


	@Override
	public int size() {
		return row.size();
	}


	@Override
	public Value get( int index, byte preferredType ) {
		XlsCell cell = row.get( index );
		// A numeric cell becomes a DateTime when the preferred type is date, datetime or time, and
		// a number otherwise. Text cells are returned as stored.
		if ( cell.isNumeric() ) {
			if (
				preferredType == Value.DATE ||
				preferredType == Value.DATETIME ||
				preferredType == Value.TIME
			) {
				// Interpret value as timestamp
				return new Value( new DateTime( cell.getDate() ) );
			} else {
				// Interpret value as number
				return new Value( cell.getNumber() );
			}
		} else {
			// Interpret value as string
			return cell.getValue();
		}
	}


	@Override
	public String getPreview( int index ) {
		XlsCell cell = row.get( index );
		// Numeric cells show both readings, the date followed by the raw number in parentheses;
		// null cells show as empty.
		if ( cell.isNumeric() )
			return new DateTime( cell.getDate() ) + " (" + cell.getNumber() + ")";
		else if ( cell.getValue() == null || cell.getValue().isNull() )
			return "";
		else
			return "" + cell.getValue();
	}


	@Override
	public boolean isEmpty() {
		// A row with no cells counts as empty.
		for ( int i=0; i<row.size(); i++ ) {
			if ( !row.get(  i ).getValue().isNull() ) {
				return false;
			}
		}
		return true;
	}


	@Override
	public boolean isKeyEmpty( ImportConfig config ) {
		// True as soon as any identifying-key column is null. With no key columns configured it
		// returns false.
		for ( ColumnConfig columnConfig : config.getColumnConfigs() ) {
			if ( columnConfig.isIdentifyingKey() ) {
				if ( row.get( columnConfig.getDataIndex() ).getValue().isNull() ) {
					return true;
				}
			}
		}
		return false;
	}


}
