/*
 * Fills placeholders in a report template and produces the result in one of two modes. Built from
 * a file name, it loads a text template and collects single values in fieldsHashtable and table
 * rows in tablesHashtable; print then expands the *BSI_ commands and writes the output, splitting
 * long lists over pages linked by previous/next anchors. Built from a Document, it sets openOffice
 * and sends every value to a SimpleContextData instead, leaving the text-mode maps null. In both
 * modes replace and replacePosition must be called before the result is produced; forceNewPage and
 * print's own continuation reuse the same instance across pages.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.openoffice.templating.SimpleContextData;
import com.cyteto.v20.util.file.EasyFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * <p>
 * This class modifies a text file (whole in String) so that it can be sent as
 * html page.
 * </p>
 * 
 * <p>
 * The characters *BSI_ are an indication that what is between the character
 * *BSI_ and the next blank or end of string is a special command or a
 * place-holder.
 * </p>
 * 
 * A place-holder in the text string is recognized as one of:
 * 
 * <pre>
 *  *BSI_Field_fieldname_*fieldname_*
 *  *BSI_TableField_fieldname_tablename_*
 *  *BSI_PageNumber_*
 * </pre>
 * 
 * <p>
 * The place-holder is replaced with the "real" data of the rest of the line.
 * For this replacement to be done, the method <b>print()</b> must have been
 * preceded by one or more calls to <b>replace()</b> or <b>replacePosition()</b>
 * </p>
 * 
 * <p>
 * If a line contains <i>place-holders</i> for a list, then the line must start
 * with the command
 * 
 * <pre>
 *  *BSI_StartOfLine_tablename_*
 * </pre>
 * 
 * and must end with the command
 * 
 * <pre>
 * *BSI_EndOfLine_*
 * </pre>
 * 
 * A place-holder in the form
 * 
 * <pre>
 *  *BSI_Listfield_fieldname_*
 * </pre>
 * 
 * in this line shall be replaced with the data of the {@link Vector} of the
 * table named in the *BSI_StartOfList_* command above
 * </p>
 * 
 * 
 */
public class TemplateReplacer implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Path of the template file read by loadTemplate; only set in text mode.
	 */
	private String templateName;
	/**
	 * Single placeholder values in text mode, keyed by field name; entries are String or Value
	 * depending on which replace overload stored them.
	 */
	private Hashtable fieldsHashtable;
	/**
	 * Maps a table name to a Hashtable of column name to Vector of row values; a row is the same
	 * index in every column's Vector.
	 */
	private Hashtable tablesHashtable; // "a Hashtable of Hashtables&
										// vectors

	private Hashtable currentTableFields;
	/**
	 * Column Vector most recently appended to by replacePosition.
	 */
	private Vector currentTableValues;

	/**
	 * Holds the template text before print and the generated output after it, until loadTemplate
	 * or forceNewPage puts template text back.
	 */
	private StringBuffer wholeFileInString;
	/**
	 * Template text as loaded, which forceNewPage restores after the working text was overwritten
	 * by output.
	 */
	private StringBuffer wholeFileInStringCopy;

	/**
	 * Largest number of list rows written per page; defaults to 1000 and is overridden by a
	 * BSI_GLOBALMAXLINES command in the template.
	 */
	private int globalMaxLines;
	/**
	 * Name of the list that did not fit on the last page, or empty when no list is pending.
	 */
	private String skippedList;
	/**
	 * Row index where the pending list resumes on the next page; 0 means nothing is left and print
	 * stops recursing.
	 */
	private int skippedLine;
	/**
	 * Incremented once per printToStringBuffer call, so the first page printed is page 1.
	 */
	private int pageNumber;
	/**
	 * Set by replaceAWholeLine while rows of the current list remain beyond the row just produced.
	 */
	private boolean thereAreMore;
	/**
	 * Set once the remaining rows fit on one page; print then turns it into thisLast for the next
	 * page.
	 */
	private boolean thisLastButOne;
	/**
	 * Marks the page being produced as the last one, so only a previous-page link is rendered.
	 */
	private boolean thisLast;
	/**
	 * Set by forceNewPage when more pages follow, so page links appear even without an overflowing
	 * list.
	 */
	private boolean newPageForced;

	private SimpleContextData simpleContextData;
	/**
	 * True only for the Document constructor; then the text-mode maps stay null, so getRow,
	 * getTableSize, writeCSV and buildLetterData are usable only in text mode.
	 */
	private boolean openOffice;

	/**
	 * Document given to the OpenOffice-mode constructor; null in text mode, where unlink and link
	 * cannot be used.
	 */
	private Document document;

	public Document getDocument() {
		return document;
	}

	/**
	 * Text mode: resets paging state and reads the template at once; an unreadable file only
	 * prints the error and leaves the template text as far as it was read.
	 */
	public TemplateReplacer(String templateFilename) {
		this.templateName = templateFilename;
		this.openOffice = false;
		this.fieldsHashtable = new Hashtable();
		this.tablesHashtable = new Hashtable();
		this.wholeFileInString = new StringBuffer("");
		this.globalMaxLines = 1000;
		this.skippedList = "";
		this.skippedLine = 0;
		this.pageNumber = 0;
		this.thereAreMore = false;
		this.thisLastButOne = false;
		this.thisLast = false;
		this.newPageForced = false;
		loadTemplate();
	}
	
	/**
	 * OpenOffice mode: registers this instance under "TemplateReplacer" in the application's data
	 * and seeds the generic placeholders; with a null document neither happens.
	 */
	public TemplateReplacer(Document document) {
		this.openOffice = true;
		this.simpleContextData = new SimpleContextData();
		if(document != null) {
			this.document = document;
			Application application = document.getApplication();
			application.putData("TemplateReplacer", this);
			setStandardGenericPlaceholders(application);
		}
	}

	/**
	 * Sets the standard <i>generic place-holders</i>. Some values can be
	 * changed during program using the replace command.
	 */
	public void setStandardGenericPlaceholders(Application application) {
		// openOffice is already set by the constructor, so these values go to the context, not to
		// fieldsHashtable.
		replace("ApplicationCurrentUser", application.getUserDisplayName(false));
		replace("Today", new DateTime().getDateString());
	}

	/**
	 * Row count is the length of whichever column the Hashtable enumeration yields first, which
	 * assumes all columns were filled to equal length; the table must already exist.
	 */
	public int getTableSize(String name) {
		Hashtable table = (Hashtable) this.tablesHashtable.get(name);
		return ((Vector) table.elements().nextElement()).size();
	}

	public List<String> getTableColumns(String name) {
		if(openOffice) {
			// In OpenOffice mode the column names come from the context.
			return simpleContextData.getTableFields(name);
		}
		else {
			Hashtable table = (Hashtable) this.tablesHashtable.get(name);
			return (List<String>)table.elements().nextElement();
		}
	}

	/**
	 * Builds a sorted row: all single fields first, then each column's value at rowIndex, which
	 * overrides a field of the same name. A column shorter than rowIndex+1 yields an empty Value,
	 * e.g. columns A=[x,y,z] and B=[u,v] at row 2 give A=z and B="".
	 */
	public TreeMap getRow(String tableName, int rowIndex) {
		TreeMap row = new TreeMap();
		row.putAll(this.fieldsHashtable);
		Hashtable table = (Hashtable) this.tablesHashtable.get(tableName);
		Enumeration columns = table.keys();
		while (columns.hasMoreElements()) {
			String name = (String) columns.nextElement();
			Value value = new Value("");
			if (((Vector) table.get(name)).size() > rowIndex) {
				value = (Value) ((Vector) table.get(name)).get(rowIndex);
			}
			row.put(name, value);
		}
				
		return row;
	}

	/**
	 * Reads the template line by line, appending "\n" after each line so the text always ends with
	 * a newline, and keeps a copy for forceNewPage.
	 */
	public void loadTemplate() {
		this.wholeFileInString = new StringBuffer("");
		this.wholeFileInStringCopy = new StringBuffer("");
		String line = "";
		try {
			BufferedReader input = new BufferedReader(new FileReader(
					this.templateName));
			while ((line = input.readLine()) != null) {
				this.wholeFileInString.append(line + "\n");
			}
			this.wholeFileInStringCopy = new StringBuffer(this.wholeFileInString
					.toString());
			input.close();
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}

	/**
	 * Drops all single values and tables of text mode; the OpenOffice context is not touched.
	 */
	public void clearTables() {
		this.fieldsHashtable = new Hashtable();
		this.tablesHashtable = new Hashtable();
	}

	/** replaces *BSI_'Field'* with real data of the same field. */
	public void replace(String field, String name) {

		// A null value becomes a single space, so the placeholder renders blank instead of
		// missing.
		if (name == null)
			name = " ";
		if(openOffice) {
			simpleContextData.setValue(field, new Value(name));
		}
		else {
			// Text mode stores the string after StringUtils.unicodeRtf conversion; OpenOffice mode
			// stores it unconverted.
			name = StringUtils.unicodeRtf(name);
			this.fieldsHashtable.put(field, name);
		}
	}
	
	/**
	 * Value overload: stored as given in both modes, with no RTF conversion; null becomes a Value
	 * of one space.
	 */
	public void replace(String field, Value name) {

		if (name == null)
			name = new Value(" ");
		if(openOffice) {
			simpleContextData.setValue(field, name);
		}
		else {
			this.fieldsHashtable.put(field, name);
		}
	}

	/**
	 * Appends one value to a table column, so repeated calls build rows in call order; each column
	 * grows on its own. Example: (T,A,x), (T,B,y), (T,A,z) give A=[x,z] and B=[y], so row 1 is
	 * complete only after B gets a second value.
	 */
	public void replacePosition(String table, String field, String value) {
		if(openOffice) {
			simpleContextData.setValue(table, field, new Value(value));
		}
		else {
			// Text mode converts the value with StringUtils.unicodeRtf before storing it.
			value = StringUtils.unicodeRtf(value);
			// First value for an unknown table creates its column map and makes it the current
			// one.
			if (!this.tablesHashtable.containsKey(table)) {
				Hashtable tableFields = new Hashtable();
				Vector tableValues = new Vector();
				tableValues.addElement(value);
				tableFields.put(field, tableValues);
				this.currentTableFields = tableFields;
				this.tablesHashtable.put(table, tableFields);
			} else if (this.currentTableFields != (Hashtable) this.tablesHashtable
					.get(table)) {
				// Table exists but another table was written last, so the current map is switched
				// before appending.
				this.currentTableFields = (Hashtable) this.tablesHashtable
						.get(table);
				if (!this.currentTableFields.containsKey(field)) {
					Vector tableValues = new Vector();
					tableValues.addElement(value);
					this.currentTableFields.put(field, tableValues);
					this.tablesHashtable.put(table, this.currentTableFields);
				} else {
					this.currentTableValues = (Vector) ((Hashtable) this.tablesHashtable
							.get(table)).get(field);
					this.currentTableValues.addElement(value);
					this.currentTableFields.put(field,
							this.currentTableValues);
					this.tablesHashtable.put(table, this.currentTableFields);
				}
			} else {
				// Same table as the previous call: the current map is used directly.
				if (!this.currentTableFields.containsKey(field)) {
					Vector tableValues = new Vector();
					tableValues.addElement(value);
					this.currentTableFields.put(field, tableValues);
					this.tablesHashtable.put(table, this.currentTableFields);
				} else {
					this.currentTableValues = (Vector) ((Hashtable) this.tablesHashtable
							.get(table)).get(field);
					this.currentTableValues.addElement(value);
					this.currentTableFields.put(field,
							this.currentTableValues);
					this.tablesHashtable.put(table, this.currentTableFields);
				}
			}
		}
	}

	/**
	 * Rounds totalAmount to the nearest multiple of smallestAmount and, if that changes it,
	 * updates the total field and appends a balancing row. Example: smallestAmount 0.05 gives div
	 * = 100/5 = 20; total 12.34 becomes 246.8, rounds to 247, divided by 20 is 12.35, so diff is
	 * 0.01. Rows always go to the table named Positionen.
	 */
	public void addLineForRoundingDifference(Application application, String table,
			String column, String descriptionColumn, String totalField, double totalAmount,
			DecimalFormat currencyFormat, Double smallestAmount) {
		// A null or non-positive smallest amount disables rounding.
		if ((smallestAmount != null) && (smallestAmount > 0)) {
			double increment = (double) smallestAmount;
			double div = 100. / (increment * 100.);
			double roundedSum = Value.round(totalAmount * div, 0);
			roundedSum = roundedSum / div;
			double diff = roundedSum - totalAmount;
			// A total that is already a multiple adds no row.
			if (diff != 0.) {
				// Total and difference are each rounded to two places before adding, e.g. 12.34 +
				// 0.01 = 12.35.
				totalAmount = Value.round(totalAmount, 2);
				totalAmount += Value.round(diff, 2);
				this.replace(totalField, StringUtils.printPrecision(
						totalAmount, 2, currencyFormat));
				// Every column gets exactly one value, so the new row lines up as the last row of
				// each column.
				List tableColumns = this.getTableColumns("Positionen");
				for(int c=0; c<tableColumns.size(); c++) {
					String field = (String)tableColumns.get(c);
					if(field.equals(column)) {
						this.replacePosition("Positionen", field, StringUtils.printPrecision(diff, 2, currencyFormat));
					}
					else if(field.equals(descriptionColumn)) {						
						// A negative difference means the total was rounded down, which selects
						// the "less" caption.
						if (diff < 0) {
							this.replacePosition("Positionen", field, application.getCaption("Printing",
							"Total less rounding difference"));
						} else {
							this.replacePosition("Positionen", field, application.getCaption("Printing",
							"Total plus rounding difference"));
						}
					}
					else {
						this.replacePosition("Positionen", field, " ");						
					}
				}
			}
		}
	}

	/**
	 * Value overload of the same row bookkeeping, without RTF conversion.
	 */
	public void replacePosition(String table, String field, Value value) {
		if(openOffice) {
			simpleContextData.setValue(table, field, value);
		}
		else {
			if (!this.tablesHashtable.containsKey(table)) {
				Hashtable tableFields = new Hashtable();
				Vector tableValues = new Vector();
				tableValues.addElement(value);
				tableFields.put(field, tableValues);
				this.currentTableFields = tableFields;
				this.tablesHashtable.put(table, tableFields);
			} else if (this.currentTableFields != (Hashtable) this.tablesHashtable
					.get(table)) {
				this.currentTableFields = (Hashtable) this.tablesHashtable
						.get(table);
				if (!this.currentTableFields.containsKey(field)) {
					Vector tableValues = new Vector();
					tableValues.addElement(value);
					this.currentTableFields.put(field, tableValues);
					this.tablesHashtable.put(table, this.currentTableFields);
				} else {
					this.currentTableValues = (Vector) ((Hashtable) this.tablesHashtable
							.get(table)).get(field);
					this.currentTableValues.addElement(value);
					this.currentTableFields.put(field,
							this.currentTableValues);
					this.tablesHashtable.put(table, this.currentTableFields);
				}
			} else {
				if (!this.currentTableFields.containsKey(field)) {
					Vector tableValues = new Vector();
					tableValues.addElement(value);
					this.currentTableFields.put(field, tableValues);
					this.tablesHashtable.put(table, this.currentTableFields);
				} else {
					this.currentTableValues = (Vector) ((Hashtable) this.tablesHashtable
							.get(table)).get(field);
					this.currentTableValues.addElement(value);
					this.currentTableFields.put(field,
							this.currentTableValues);
					this.tablesHashtable.put(table, this.currentTableFields);
				}
			}
		}
	}

	/**
	 * Ends the current page by hand: remainingPages > 0 marks the next page as forced, 0 or less
	 * marks it as the last. Single fields are cleared and the template text restored, so fields
	 * must be set again before the next print; tables and pageNumber are kept.
	 */
	public void forceNewPage(int remainingPages) {
		if(!openOffice) {
			if (remainingPages > 0) {
				this.newPageForced = true;
				this.thisLast = false;
			} else {
				this.newPageForced = false;
				this.thisLast = true;
			}
			this.fieldsHashtable = new Hashtable();
			this.wholeFileInString = this.wholeFileInStringCopy;
		}
	}

	/**
	 * Works in two passes over the template text. Pass a handles list structure: GLOBALMAXLINES,
	 * StartOfList and StartOfLine…EndOfLine blocks, which are repeated once per row; pass b then
	 * fills field values and page-number navigation. Each firstToken call gives the text before
	 * the next command, the command with its parameters and its text, and the rest as textAfter; a
	 * null token ends a pass.
	 */
	private StringBuffer printToStringBuffer(String outputFilename, String linkName) {

		String text = this.wholeFileInString.toString();

		StringBuffer wholeFileInString = new StringBuffer("");
		TemplateToken hToken;
		TemplateTokenizer ht = new TemplateTokenizer();
		String list = "";

		/*******************************************************************************************
		 * a) deal with BSI_GLOBALMAXLINES & BSI_StartOfList &
		 * BSI_StartOfLine, that is, with all *BSI_t_xxxxx* easier to get with
		 * textBetween variable
		 ******************************************************************************************/
		this.pageNumber++;
		// Pass a: the loop runs until no command remains in the text.
		while ((hToken = ht.firstToken(text)) != null) {
			String command = hToken.command.toUpperCase();

			// Only the text before the command is kept; the command itself disappears from the
			// output.
			if (command.equals("BSI_GLOBALMAXLINES")) {
				this.globalMaxLines = Integer.parseInt((String) hToken.parameters
						.elementAt(0));
				wholeFileInString.append(hToken.textBefore);
			} else if (command.equals("BSI_STARTOFLIST")) {
				// The list name applies to the StartOfLine blocks that follow it.
				list = (String) hToken.parameters.elementAt(0);

				if (list == null)
					list = "";

				wholeFileInString.append(hToken.textBefore);
				text = hToken.textAfter;
			}

			else if (command.equals("BSI_STARTOFLINE")) {
				// Collects the row pattern up to EndOfLine, keeping inner commands as their raw
				// text so replaceAWholeLine can fill them; an EndOfLine must follow, since the
				// loop reads every token's command.
				String line = "";
				String textAfter = "";
				String remainder = hToken.textAfter;
				boolean eol = false;
				while (!eol) {
					TemplateToken hTokenLine = ht.firstToken(remainder);
					if (hTokenLine.command.toUpperCase()
							.equals("BSI_ENDOFLINE")) {
						eol = true;
						line = line + hTokenLine.textBefore;
					} else {
						line = line + hTokenLine.textBefore
								+ hTokenLine.textBetween;
					}
					textAfter = hTokenLine.textAfter;
					remainder = textAfter;
				} // while

				wholeFileInString.append(hToken.textBefore);
				String newLine;
				int i = 0;
				// Rows are written only when no list is pending or this is the pending list, so on
				// continuation pages other lists are left out.
				if (this.skippedList.equals("")
						|| this.skippedList.equals(list)) {
					// Writes rows from skippedLine on until replaceAWholeLine returns null or
					// globalMaxLines rows are written. Example with limit 20 and 45 rows: page 1
					// writes rows 0–19, page 2 rows 20–39 and page 3 rows 40–44.
					while (((newLine = this.replaceAWholeLine(line, list,
							(i + this.skippedLine))) != null)
							&& (i < this.globalMaxLines)) {
						newLine = this.replaceAWholeLine(line, list,
								(i + this.skippedLine));
						wholeFileInString.append(newLine);
						i++;
					}

					// The limit was reached while rows remain, so the next page resumes after the
					// rows written so far.
					if ((i > (this.globalMaxLines - 1)) && (this.thereAreMore)) {
						this.skippedLine = this.skippedLine + i;
						this.skippedList = list;
					} else {
						// Everything fit, so no continuation is pending.
						this.skippedLine = 0;
						this.skippedList = "";
					}
				}
				text = remainder;
			} else if (command.equals("BSI_FIELD")
					|| command.equals("BSI_PAGENUMBER"))
				wholeFileInString.append(hToken.textBefore + hToken.textBetween);
			else if (command.equals("BSI_ENDOFLIST"))
				wholeFileInString.append(hToken.textBefore);
			text = hToken.textAfter;
		} // while

		// Text after the last command is copied unchanged.
		wholeFileInString.append(text);
		/*******************************************************************************************
		 * b) deal with BSI_Field & BSI_TableField & BSI_PageNumber
		 ******************************************************************************************/
		text = wholeFileInString.toString();
		// Pass b starts over on the output of pass a.
		wholeFileInString = new StringBuffer("");
		String value = "";
		while ((hToken = ht.firstToken(text)) != null) {
			String command = hToken.command.toUpperCase();

			if (command.equals("BSI_FIELD")
					|| command.equals("BSI_TABLEFIELD")) {
				// The first parameter names the field; a field never set renders as an empty
				// string.
				value = (String) this.fieldsHashtable.get((String) hToken.parameters
						.elementAt(0));
				if (value == null)
					value = "";
				wholeFileInString.append(hToken.textBefore + value);
			} else if (command.equals("BSI_PAGENUMBER")) {
				// The first parameter is the heading printed before the page number.
				String pageNumberHeading = (String) hToken.parameters
						.elementAt(0);
				String refToNext = "";
				String refToPrevious = "";
				String previousPage = "";
				String nextPage = "";
				// First page of several: only a next link, e.g. linkName "inv" gives
				// inv_page2.html.
				if ((this.pageNumber == 1)
						&& ((!this.skippedList.equals("")) || (this.newPageForced))) {
					nextPage = linkName + "_page" + Integer.toString(pageNumber + 1)
							+ ".html";
					refToNext = " <a href= " + nextPage + " >&gt;</a> ";
				} else if (!this.thisLast
						&& ((!this.skippedList.equals("")) || (this.newPageForced))) {
					// The first page has no _page suffix, so page 2 links back to linkName.html;
					// page 3 links to inv_page2.html and inv_page4.html.
					if (pageNumber == 2)
						previousPage = linkName + ".html";
					else
						previousPage = linkName + "_page" + Integer.toString(pageNumber - 1)
								+ ".html";
					nextPage = linkName + "_page" + Integer.toString(pageNumber + 1)
							+ ".html";
					refToPrevious = " <a href= " + previousPage + " >&lt;</a> ";
					refToNext = " <a href= " + nextPage + " >&gt;</a> ";
				} else if (this.thisLast) {
					// Last page: only a link to the previous page.
					if (pageNumber == 2)
						previousPage = linkName + ".html";
					else
						previousPage = linkName + "_page" + Integer.toString(pageNumber - 1)
								+ ".html";
					refToPrevious = " <a href= " + previousPage + " >&lt;</a> ";
				}

				// A single-page output shows neither heading nor number, only the text before the
				// command.
				if ((pageNumber == 1) && (this.skippedList.equals(""))
						&& (!this.newPageForced)) {
					wholeFileInString.append(hToken.textBefore);
				} else
					wholeFileInString.append(hToken.textBefore + refToPrevious
							+ pageNumberHeading + Integer.toString(pageNumber)
							+ refToNext);

			} else
				wholeFileInString.append(hToken.textBefore + hToken.textBetween);
			text = hToken.textAfter;
		} // while
		wholeFileInString.append(text);
		return wholeFileInString;

	}

	/**
	 * Convenience overload that wraps the path in an EasyFile.
	 */
	public void print(String outputFile, String linkName) {
		this.print(new EasyFile(new File(outputFile)), linkName);
	}

	public void print(EasyFile outputFile, String linkName) {

		// Output is written to the absolute path resolved from the given file.
		String outputFilename = Fullname.fullname(outputFile.getFile()).getAbsolutePath();
		// The generated text replaces the template text in this field, which is why a continuation
		// must reload the template.
		this.wholeFileInString = printToStringBuffer(outputFilename, linkName);

		/** Write it out */
		try {
			// An existing output file is deleted before it is written again.
			File f = new File(outputFilename);
			if (f.exists()) {
				f.delete();
			}
			PrintWriter output = new PrintWriter(new FileWriter(outputFilename));
			output.print(this.wholeFileInString.toString());
			output.flush();
			output.close();
		} catch (IOException ex) {
			System.err.println(ex);} // try

		// A pending list means another page is needed, so the template is reloaded and print
		// recurses until skippedLine is 0.
		if (this.skippedLine != 0) {
			// Rows that fit on one page were reached, so the page that follows is rendered as the
			// last one.
			if (this.thisLastButOne)
				this.thisLast = true;

			loadTemplate();
			// Derives the next page name: a.html becomes a_page2.html, and x_page3.html becomes
			// x_page4.html.
			if (outputFilename.indexOf("_page") == -1)
				outputFilename = outputFilename
						.substring(0, outputFilename.lastIndexOf("."))
						+ "_page2"
						+ outputFilename
								.substring(outputFilename.lastIndexOf("."));
			else {
				// The digits between "_page" (five characters) and the extension form the current
				// page number.
				String pString = outputFilename.substring(outputFilename
						.indexOf("_page") + 5, outputFilename
						.lastIndexOf("."));
				int pInt = Integer.parseInt(pString);
				pInt++;
				pString = Integer.toString(pInt);

				outputFilename = outputFilename.substring(0, outputFilename
						.indexOf("_page") + 5)
						+ pString
						+ outputFilename.substring(outputFilename
								.lastIndexOf("."));

			}
			this.print(outputFile, linkName);
		} // if skippedLine

	} // print()

	// Doubles every single backslash; a pair of backslashes is kept as a pair.
	public String replaceBackslash(String rtfString) {

		// Builds the result one character at a time: "a\b" becomes "a\\b", "a\\b" stays unchanged,
		// and a trailing single backslash is doubled.
		String result = "";
		String c = "";
		String c2 = "";

		int maxIndex = rtfString.length();
		for (int i = 0; i < maxIndex; i++) {
			c = rtfString.substring(i, i + 1);

			if (c.equals("\\")) {

				if (i < (maxIndex - 1)) {
					c2 = rtfString.substring(i + 1, i + 2);
					if (!c2.equals("\\"))
						result += "\\";
					else {
						result += c2;
						i++;
					}
				} else
					result += "\\";
			} // if c
			result += c;
		} // for
		return result;
	} // replaceBackslash()

	@Override
	public void finalize() {

		// Empties the collections; errors from the superclass finalize are ignored.
		if (this.fieldsHashtable != null)
			this.fieldsHashtable.clear();

		if (this.tablesHashtable != null)
			this.tablesHashtable.clear();

		if (this.currentTableFields != null)
			this.currentTableFields.clear();

		if (this.currentTableValues != null)
			this.currentTableValues.removeAllElements();

		try {
			super.finalize();
		} catch (Throwable e) {
		}

	} // finalize()

	public SimpleContextData getContext() {
		return simpleContextData;
	}

	/**
	 * Replaces the context that OpenOffice-mode setters write to.
	 */
	public void setContext(SimpleContextData context) {
		simpleContextData = context;
	}

	/**
	 * @param out
	 * @param tableName
	 */
	public void writeCSV(PrintWriter out, String tableName) {
		Hashtable table = (Hashtable) this.tablesHashtable.get(tableName);
		TreeMap firstRow = this.getRow(tableName, 0);
		
		String sep = "";
		Iterator columns = firstRow.keySet().iterator();
		while (columns.hasNext()) {
			String name = (String) columns.next();
			out.print(sep + name);
			sep = ";";
		}
		// Each line is ended by "\n" followed by "\r", in that order.
		out.print('\n');
		out.print('\r');

		int rowMax = this.getTableSize(tableName);
		for(int i=0; i<rowMax; i++) {
			TreeMap currentRow = getRow(tableName, i);
			sep = "";
			columns = firstRow.keySet().iterator();
			while (columns.hasNext()) {
				String name = (String) columns.next();
				String value = null;
				// Table columns take the value at row i or an empty string when shorter; other
				// keys come from the single fields.
				if(table.get(name) != null) {
					value = "";
					if (((Vector) table.get(name)).size() > i) {
						value = (String) ((Vector) table.get(name)).get(i);
					}					
				}
				else {
					value = (String)currentRow.get(name);
				}
				if (value == null) value = "";
				if (value.indexOf("\\par ") != -1)
					value = StringUtils.change("\\par ", "\r", value);
				if (value.indexOf("\\PAR ") != -1)
					value = StringUtils.change("\\PAR ", "\r", value);
				if (value.indexOf("\\line ") != -1)
					value = StringUtils.change("\\line ", "\r", value);
				if (value.indexOf("\\LINE ") != -1)
					value = StringUtils.change("\\LINE ", "\r", value);
				if (value.indexOf("<br>") != -1)
					value = StringUtils.change("<br>", "\r", value);
				if (value.indexOf("<BR>") != -1)
					value = StringUtils.change("<BR>", "\r", value);
				out.print(sep + "\"" + value + "\"");
				sep = ";";
			} // while
			// No line terminator follows the last row.
			if(i < rowMax - 1) {
				out.print('\n');
				out.print('\r');
			}
		} // for
	} // writeCSV
	
	/**
	 * Turns each table row into a new document of documentType and collects them; single fields
	 * repeat in every row, and RTF or HTML line breaks in string values become carriage returns.
	 */
	public CollectionDocument buildLetterData(Application application, String tableName, String documentType) {
		CollectionDocument result = new CollectionDocumentImpl(application, "");
		Hashtable table = (Hashtable) this.tablesHashtable.get(tableName);
		TreeMap firstRow = this.getRow(tableName, 0);
		int rowMax = this.getTableSize(tableName);
		for(int i=0; i<rowMax; i++) {
			TreeMap currentRow = getRow(tableName, i);
			Document pseudoData = new DocumentImpl(application);
					
			Iterator columns = firstRow.keySet().iterator();
			while (columns.hasNext()) {
				String name = (String) columns.next();
				Value value = null;
				if(table.get(name) != null) {
					value = new Value("");
					if (((Vector) table.get(name)).size() > i) {
						value = (Value) ((Vector) table.get(name)).get(i);
					}					
				}
				else {
					value = (Value)currentRow.get(name);
				}
				if (value == null) value = new Value("");
				if(value.getType() == Value.STRING) {
					String string = value.stringValue();
					if(string != null) {
						if (string.indexOf("\\par ") != -1)
							string = StringUtils.change("\\par ", "\r", string);
						if (string.indexOf("\\PAR ") != -1)
							string = StringUtils.change("\\PAR ", "\r", string);
						if (string.indexOf("\\line ") != -1)
							string = StringUtils.change("\\line ", "\r", string);
						if (string.indexOf("\\LINE ") != -1)
							string = StringUtils.change("\\LINE ", "\r", string);
						if (string.indexOf("<br>") != -1)
							string = StringUtils.change("<br>", "\r", string);
						if (string.indexOf("<BR>") != -1)
							string = StringUtils.change("<BR>", "\r", string);
						value = new Value(string);
					}
				}
				// The field is declared as FLOAT or STRING by the value's type, then set; if
				// addValue reports a duplicate, the value is not set and the next column is
				// processed.
				try {
					if(value.getType() == Value.FLOAT) {
						pseudoData.addValue(name, new Value(Value.FLOAT), false);
					}
					else {
						pseudoData.addValue(name, new Value(Value.STRING), false);										
					}
					pseudoData.setValue(name, new Value(value));
				} catch (DuplicateValueException e) {
				}
			} // while all columns from tables				
			pseudoData.setType(documentType);
			result.addDocument(pseudoData);
		} // for all rows from table
		return result;
	} // buildLetterData

	/**
	 * @param line
	 *            String
	 * @param list
	 *            String
	 * @param row
	 *            int
	 * @return String
	 */
	private String replaceAWholeLine(String line, String list, int row) {

		String text = line;
		line = "";
		TemplateToken hToken;
		TemplateTokenizer ht = new TemplateTokenizer();
		String value = "";
		String fieldName;
		Hashtable table;
		Vector listVector;
		int vecSize = 0;

		while ((hToken = ht.firstToken(text)) != null) {

			if (!this.tablesHashtable.containsKey(list)) {
				return null; // kill the whole *BSI_StartOfLine* command
				// -> kill the line
			} else {
				// The first parameter names the column within the list's table.
				fieldName = (String) hToken.parameters.elementAt(0);
				table = (Hashtable) this.tablesHashtable.get(list);
				listVector = (Vector) table.get(fieldName);
				// A missing column leaves vecSize from the previous command in this line.
				if (listVector != null)
					vecSize = (listVector).size();

				// Unlike printToStringBuffer, this compares the command with its exact case.
				if (hToken.command.equals("BSI_Listfield")) {
					if (row >= vecSize) {
						this.thereAreMore = false;
						return null;
					}

					// get respective data at row 'row' from vector "list"
					if (listVector != null)
						value = (String) listVector.elementAt(row);
					else
						value = null;

					// A missing value is padded with seven spaces so the row keeps its layout.
					if (value == null)
						value = "       ";
					line += hToken.textBefore + value;
				} // if == Listfield
				else
					line += hToken.textBefore + hToken.textBetween;
			}
			text = hToken.textAfter;
		} // while tokenizer

		// if there are remaining lines and if there is a second page
		// allowed:
		if (((vecSize + 1) - row) > this.globalMaxLines
				|| (vecSize - row) > 0)
			this.thereAreMore = true;
		// With a limit of 20 and 45 rows, row 25 leaves thereAreMore true and sets thisLastButOne,
		// since 20 rows remain and 45 exceeds the limit; a list of 20 rows or fewer never reports
		// more.
		if (((vecSize - row) == 0) || (vecSize) <= this.globalMaxLines)
			this.thereAreMore = false;
		if (((vecSize - row) <= this.globalMaxLines)
				&& ((vecSize) > this.globalMaxLines))
			this.thisLastButOne = true;

		// Text after the last command completes the row.
		line += text; // one line completed
		return line;
	}
	
	/**
	 * Copies a document's fields into placeholders. Each collection field becomes a table named
	 * after the field: linked documents add a row of "field.linkedField" columns, other values add
	 * a row in a "Value" column. A single link field also adds "field.linkedField" placeholders,
	 * and every field, collections included, is set under its own name; links whose document
	 * cannot be loaded are skipped.
	 */
	public void addValues(Document document) {
		Application application = document.getApplication();
		for(int i=0; i<document.size(); i++) {										
			String fieldName = document.getName(i);
			// type 7: collection of values
			if(document.getType(i) == Value.COLLECTION) {
				ValueList values = document.collectionValue(i);
				for(Value value : values) {
					// type 8: document link
					if(value.getType() == Value.DOCUMENT_LINK) {
						DocumentLink link = value.documentLinkValue();
						try {
							Document linkedDocument = application.load(link);
							for(int j=0; j<linkedDocument.size(); j++) {
								String linkedFieldName = linkedDocument.getName(j);
								this.replacePosition(fieldName, fieldName + "." + linkedFieldName, linkedDocument.getLocalizedValue(j));							
							}
						} catch (DataNotFoundException e) {
						}
					}
					else {
						this.replacePosition(fieldName, "Value", document.getLocalizedValue(i, value));
					}
				}
			}
			if(document.getType(i) == Value.DOCUMENT_LINK) {	
				DocumentLink link = document.documentLinkValue(i);
				try {
					Document linkedDocument = application.load(link);
					for(int j=0; j<linkedDocument.size(); j++) {
						String linkedfieldName = linkedDocument.getName(j);
						this.replace(fieldName + "." + linkedfieldName, linkedDocument.getLocalizedValue(j));
					}
				} catch (DataNotFoundException e) {
				}
				this.replace(fieldName, document.getLocalizedValue(i));
			}
			else {
				this.replace(fieldName, document.getLocalizedValue(i));
			}
		}		
	}

	/**
	 * Delegates to the document given to the OpenOffice-mode constructor.
	 */
	public void unlink() {
		document.unlink();		
	}
	
	
	/**
	 * Reattaches the document to the application's datastore named by the document itself.
	 */
	public void link(Application application) {
		document.link(application.getDatastore(document.getDatastoreName()));
	}
	
} // class TemplateReplacer
