/*
 * Reads and writes macros as rows of an Excel sheet, one step per row, with the command name in
 * the first column and its parameters in the columns after it. load walks the first worksheet from
 * top to bottom. It turns blank or // rows into comment steps, checks each parameter cell against
 * the command's declared parameters, and starts a new macro at each MACRO row. store writes one
 * macro's steps back into a new .xls workbook in the same row layout.
 */
package com.cyteto.v20.macro.persist;

import com.cyteto.v20.J;
import com.cyteto.v20.macro.Command;
import com.cyteto.v20.macro.Macro;
import com.cyteto.v20.macro.Parameter;
import com.cyteto.v20.macro.Step;
import com.cyteto.v20.macro.SyntaxException;
import com.cyteto.v20.util.RowList;
import com.cyteto.v20.util.XlsCell;
import com.cyteto.v20.util.XlsRow;
import com.cyteto.v20.util.poi.XlsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;

public class XlsMacroFile {

	
	
	

	/**
	 * Loads macros from an excel worksheet.
	 */
	public static List< Macro > load( final File xlsFile )
			throws IOException, SyntaxException, InvalidFormatException {
		
		List< Macro > macros = new ArrayList<>(); 
		
		InputStream in = null;
		// Steps before the first MACRO row belong to a macro named after the file, so a returned
		// list always holds at least this macro, even if it stays empty.
		Macro macro = new Macro( xlsFile.getName() );
		macros.add( macro );
		
		try {
			
			in = new FileInputStream( xlsFile );
			Workbook workbook = XlsUtils.loadWorkbook( in );
			List< String > sheetNames = XlsUtils.getSheetNames( workbook );
			RowList rows = XlsUtils.readWorksheet( workbook, sheetNames.get( 0 ), 0 );
			for( int i = 0; i < rows.size(); i++ ) {
				
				XlsRow row = rows.get( i );
				int col = 0;
				XlsCell cell = row.get( col );
				String cellValue = cell.stringValue();
				
				if( J.isEmpty( cellValue ) || cellValue.startsWith( "//" ) ) {
					
					macro.addStep( new Step( Command.COMMENT ) );
					continue;
					
				}
				
				Command command = null;
				
				try {
					// valueOf needs the exact constant name, so a different case or stray spaces
					// fail here and are reported with the zero-based row index.
					command = Command.valueOf( cellValue );
				}
				catch( Exception ex ) {
					
					throw new SyntaxException( i, 0, 
							"Unknown command '" + cellValue + "'" );
					
				}
				
				Step step = new Step( command );
				
				Parameter[] parameters = command.getParameters();
				if( parameters == null ) {
					parameters = Parameter.NO_PARAMS;
				}

				int p = 0;
				col++;
				// Reads at most as many columns as the command declares parameters, and a blank
				// cell is skipped but still uses up a column. For two parameters and cells CMD,
				// blank, a, b, only a is kept, because column 3 is past the limit.
				for( ; col < row.size() && col <= parameters.length; col++ ) {
					
					cell = row.get( col );
					cellValue = cell.stringValue();
					if( J.notEmpty( cellValue ) ) {
						
						Parameter parameter = parameters[ p ];
						parameter.check( cellValue );
						step.addParameter( cellValue );
						p++;
						
					}
					
				}
				
				if( command == Command.MACRO ) {
					
					if( step.getParameters().isEmpty() ) {
						throw new SyntaxException( i, 1, "Missing macro name" );
					}
					macro = new Macro( (String)step.getParameters().get( 0 ) );
					macros.add( macro );
					
				}
				else {
					
					macro.addStep( step );
					
				}
				
			}
			
		}
		finally {
			// A failing close is ignored so that it cannot hide an exception already thrown from
			// the try block.
			if( in != null ) {
				try {
					in.close();
				}
				catch( IOException ex ) {
				}
			}
		}
		
		return macros;
		
	}
	




	/**
	 * Stores the given macro into an excel worksheet.
	 */
	public static void store( final Macro macro, final File xlsFile ) 
			throws IOException {
		
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet();
		int rowNum = 0;
		for( Step step : macro ) {
			
			short colNum = 0;
			HSSFRow row = sheet.createRow( rowNum );
			HSSFCell cell = row.createCell( colNum );
			cell.setCellValue( new HSSFRichTextString( 
					step.getCommand().toString() ) );
			
			for( Object parameter : step.getParameters() ) {
				
				colNum++;
				cell = row.createCell( colNum );
				cell.setCellValue( new HSSFRichTextString( "" + parameter ) );
				
			}
			
			rowNum++;
			
		}
		
		OutputStream out = null;
		
		try {
			
			out = new FileOutputStream( xlsFile );
			workbook.write( out );
			
		}
		finally {
			
			if( out != null ) {
				
				try {
					out.close();
				}
				catch( IOException ex ) {}
				
			}
			
		}
		
	}
	
	
	
	
}
