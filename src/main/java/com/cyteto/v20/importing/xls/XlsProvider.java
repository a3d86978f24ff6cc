/*
 * Reads rows from a spreadsheet workbook, one sheet at a time; the workbook is loaded once in the
 * constructor. A caller lists the sheet names and calls loadTable to read one sheet into memory,
 * then alternates hasMore and next. loadTable must come before hasMore or next, and each call
 * resets the cursor to the first row.
 */
package com.cyteto.v20.importing.xls;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.importing.base.AbstractProvider;
import com.cyteto.v20.util.RowList;
import com.cyteto.v20.util.poi.XlsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;

public class XlsProvider extends AbstractProvider {


	private int index = -1;
	private RowList rowList;
	private List<String> columnNames;


	private Workbook workbook;

	public XlsProvider( Application application, File file ) throws FileNotFoundException, IOException, InvalidFormatException {
		this( file );
	}
	

	public XlsProvider( File file ) throws FileNotFoundException, IOException, InvalidFormatException {
		workbook = XlsUtils.loadWorkbook(new FileInputStream( file ) );
	}


	@Override
	public boolean hasMore() {
		// index starts at -1, before the first row, so with 3 rows this holds at -1, 0 and 1, and
		// next then advances to index 2.
		return index < rowList.size() - 1;
	}


	@Override
	public RowData next() {
		index++;
		return new XlsRowData( rowList.get( index ) );
	}


	@Override
	public List<String> getColumnNames() {
		return columnNames;
	}


	@Override
	public List<String> getTablesNames() {
		return XlsUtils.getSheetNames( workbook );
	}


	@Override
	public void loadTable( String tableName ) {
		rowList = XlsUtils.readWorksheet( workbook, tableName );
		columnNames = rowList.getColumnNames();
		index = -1;
	}


	@Override
	public void loadTable( String tableName, int startIndex ) {
		rowList = XlsUtils.readWorksheet( workbook, tableName, startIndex );
		columnNames = rowList.getColumnNames();
		index = -1;
	}

}
