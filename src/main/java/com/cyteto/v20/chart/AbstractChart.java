/*
 * Base for charts that fill a SpreadSheet through named columns registered per worksheet and run
 * through execute. Subclasses register columns with addColumn, then write cells by column name
 * with setFieldValue, which resolves the name to the column's index and format;
 * generateColumnHeaders writes captions into row 0. execute validates parameters, reloads inputs,
 * runs evaluate at lowered thread priority, writes spreadsheet output to a file in the user's
 * charts directory, builds a view in the foreground, and trims the stored result history through
 * removeChartResults. chartParameters must be set, by execute or setParameters, before
 * getParameters or getOutputFile are used.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.DurationFormat;
import com.cyteto.v20.format.writer.view.CsvWriter;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.impl.Desktop;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Reporting;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.file.WebPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Abstract chart supporting column headers in spreadsheets.
 */
public abstract class AbstractChart implements Chart,Reporting,ChartConstants {

	/**
	 * Set by execute or setParameters; read by getParameters, getOutputFile and reloadInputData.
	 */
	protected ChartParameters chartParameters;

	protected Application application;

	protected SpreadSheet spreadSheet;
	/**
	 * Maps a worksheet name to a TreeMap from Integer column index to Column, so
	 * generateColumnHeaders visits columns in ascending index order.
	 */
	private Hashtable orderedColumnsByWorksheet;
	/**
	 * Maps a worksheet name to a Hashtable from column name to the same Column objects held in the
	 * ordered map.
	 */
	private Hashtable namedColumnsByWorksheet;

	protected String name;
	protected String title;
	private List<File> images = new ArrayList<File>();

	/**
	 * Leaves application, spreadSheet and both column maps null, so the column methods dereference
	 * null until those fields are set.
	 */
	public AbstractChart () {
	}

	public AbstractChart (Application application, String name) {
		this.application = application;
		this.name = name;
		spreadSheet = new SpreadSheet(application);
		orderedColumnsByWorksheet = new Hashtable();
		namedColumnsByWorksheet = new Hashtable();
		title = application.getCaption ("Chart", name);
	}

	public String getName() { return name; }

	public String getTitle() { return title; }
	public void setTitle (String title) { this.title = title; }

	public abstract boolean evaluate (Document parameters, ChartResult chartResult) throws BaseException;

	public boolean evaluate (ChartParameters parameters, ChartResult result) throws BaseException {
		return evaluate (parameters.getDocument(), result);
	}

	public void format (DocumentWriter output) {
    }

	public SpreadSheet getSpreadSheet() { return spreadSheet; }

	/**
	 * Only a DurationFormat column stores the subclass's getDurationFormat string. Each map is
	 * updated on its own key, so reusing an index with a new name keeps the old name too:
	 * addColumn("Main", 2, "Cost", f) then addColumn("Main", 2, "Price", f) leaves index 2 as
	 * Price in the ordered map while "Cost" still resolves to index 2.
	 */
	public void addColumn (String worksheet, int index, String name, ValueFormat format) {
		String durationFormat = format instanceof DurationFormat ? getDurationFormat() : null;
		Column column = new Column (index, name, format, durationFormat);

		TreeMap orderedColumns = (TreeMap)orderedColumnsByWorksheet.get (worksheet);
		if (orderedColumns == null) {
			orderedColumns = new TreeMap();
			orderedColumnsByWorksheet.put (worksheet, orderedColumns);
		}
		orderedColumns.put (new Integer (index), column);

		Hashtable namedColumns = (Hashtable)namedColumnsByWorksheet.get (worksheet);
		if (namedColumns == null) {
			namedColumns = new Hashtable();
			namedColumnsByWorksheet.put (worksheet, namedColumns);
		}
		namedColumns.put (name, column);
	}

	public Column getColumn (String name) {
		return getColumn (spreadSheet.getCurrentWorksheet(), name);
	}

	/**
	 * Returns null both for an unknown worksheet and for an unknown name on a known one.
	 */
	public Column getColumn (String worksheet, String name) {
		Hashtable namedColumns = (Hashtable)namedColumnsByWorksheet.get (worksheet);
		if (namedColumns != null) {
			return (Column)namedColumns.get (name);
		}
		return null;
	}

	public void setFieldValue (String name, int row, Value value) {
		setFieldValue (spreadSheet.getCurrentWorksheet(), name, row, value);
	}

	public void setFieldValue (String name, int row, String value) {
		setFieldValue (spreadSheet.getCurrentWorksheet(), name, row, Value.create (value));
	}

	public void setFieldValue (String name, int row, double value) {
		setFieldValue (spreadSheet.getCurrentWorksheet(), name, row, Value.create (value));
	}

	/**
	 * Unknown column names are ignored without error; the value is wrapped in a new Cell carrying
	 * the column's format.
	 */
	public void setFieldValue (String worksheet, String name, int row, Value value) {
		Column column = getColumn (worksheet, name);
		if (column == null) return;
		Cell cell = new Cell (value, column.format);
		if (column.durationFormat != null) {
			cell.setProperty ("DURATION_FORMAT", column.durationFormat);
		}
		spreadSheet.set (worksheet, column.index, row, cell);
	}

	public void setFieldValue (String name, int row, Cell cell) {
		setFieldValue (spreadSheet.getCurrentWorksheet(), name, row, cell);
	}

	/**
	 * Unlike the Value variant, the caller's cell is changed in place: it gets the column's format
	 * and duration property. A null cell is passed on to the spreadsheet unchanged.
	 */
	public void setFieldValue (String worksheet, String name, int row, Cell cell) {
		Column column = getColumn (worksheet, name);
		if (column == null) return;
		if (cell != null) {
			if (column.durationFormat != null) {
				cell.setProperty ("DURATION_FORMAT", column.durationFormat);
			}
			cell.setFormat (column.format);
		}
		spreadSheet.set (worksheet, column.index, row, cell);
	}

	/**
	 * Requires at least one column registered on the current worksheet; otherwise the TreeMap
	 * lookup returns null and the iteration fails. The HEADERLINES property marks the single
	 * caption row written at row 0.
	 */
	protected void generateColumnHeaders() {
		String worksheet = spreadSheet.getCurrentWorksheet();

		TreeMap columns = (TreeMap)orderedColumnsByWorksheet.get (worksheet);
		Iterator i = columns.values().iterator();
		while (i.hasNext()) {
			Column column = (Column)i.next();
			Cell cell = new Cell (application.getCaption ("Chart", column.name));
			spreadSheet.set (column.index, 0, cell);
		}

		spreadSheet.setWorksheetProperty ("HEADERLINES", "1");
	}

	/**
	 * Selection properties are set relative to the spreadsheet's base cell; styles not listed
	 * leave the selection untouched.
	 */
	public void format (Selection selection, byte style) {
		Cell base = spreadSheet.getBase();
		if (style == DATASTYLE_TITLE) {
			selection.setProperty ("FONT.SIZE", "4", base);
		} else if (style == DATASTYLE_TABLEHEADING) {
			selection.setProperty ("BGCOLOR", "#EEEEEE", base);
		} else if (style == DATASTYLE_TABLEINDEX) {
			selection.setProperty ("BGCOLOR", "#EEEEEE", base);
		} else if (style == DATASTYLE_CAPTION) {
			// style 4 keeps the base formatting
		} else if (style == DATASTYLE_VALUE) {
			selection.setProperty ("FONT.STYLE", "ITALIC", base);
		}
	}

	public void format (Text text, byte style) {
		if (style == DATASTYLE_TITLE) {
			text.setBold (true);
			text.setSize (4);
		}
	}

	public class Column {
		public int index;
		public String name;
		public ValueFormat format;
		protected String durationFormat;
		public Column (int index, String name, ValueFormat format, String durationFormat) {
			this.index = index;
			this.name = name;
			this.format = format;
			this.durationFormat = durationFormat;
		}
	}

	public boolean supportsFormat (byte format) {
		return true;
	}

	public byte defaultFormat() {
		return FORMAT_HTML;
	}

	/**
	 * Like getColumnName, requires columns on the current worksheet, because the map lookup is
	 * cast and used without a null check.
	 */
	public int getColumnCount() {
		return ((TreeMap)orderedColumnsByWorksheet.get (spreadSheet.getCurrentWorksheet())).size();
	}

	public String getColumnName (int columnIndex) {
		// The map holds Column objects; an unregistered index yields null.
		Column column = (Column)((TreeMap)orderedColumnsByWorksheet.get (spreadSheet.getCurrentWorksheet())).get (new Integer (columnIndex));
		return column != null ? column.name : null;
	}

	public void setPerformingSource (String source) {
	}

	public Document getParameters() {
		return chartParameters.getDocument();
	}

	public void setParameters (Document parameters) {
		this.chartParameters = new DocumentBasedChartParameters (parameters);
	}

	/**
	 * Each early return leaves the result invalid with an error message, and only a result that
	 * passed every check reaches evaluate.
	 */
	public ChartResult execute (ChartParameters chartParameters, boolean foreground) {
		this.chartParameters = chartParameters;

		ChartResult result = ChartResult.create (chartParameters);
		result.setTitle (getTitle());

		checkParameters (result);
		if (!result.getValid()) return result;

		// MaxResults of zero or below is rejected, but removeChartResults still runs first: with 0
		// it removes every stored result and deletes its document, while a negative value leaves
		// the history unchanged.
		if (chartParameters.has ("MaxResults") && J.notNull (chartParameters.get ("MaxResults")) && chartParameters.get ("MaxResults").intValue() <= 0) {
			removeChartResults (chartParameters, result);
			result.setErrorMessage (new LocalizedString ("Chart", "MaxResults has to be greater than 0"));
			result.setValid (false);
			return result;
		}
		
		// A reload failure marks the result invalid and ends execution.
		try {
			reloadInputData();
		} catch (DatastoreException ex) {
			result.setValid (false);
			result.setErrorMessage (ex.getMessageObject());
			return result;
		}

		// A requested display format the chart does not support falls back to defaultFormat, HTML
		// unless overridden.
		result.setFormat (chartParameters.getDisplayFormat());
		if (!supportsFormat (result.getFormat())) {
			result.setFormat (defaultFormat());
		}

		// validate returns null when the parameters are valid; otherwise its log, rendered for
		// this application, becomes the error message.
		DocumentValidity validity = chartParameters.validate();
		if (validity != null) {
			result.setErrorMessage (new LocalizedString (null, validity.createLog (chartParameters.getDocument()).toString (application)));
			result.setValid (false);
			return result;
		}

		// With the LoadManager server property true, evaluation runs one priority level lower,
		// never below 1; the finally block restores the saved priority even when evaluate throws.
		int priority = Thread.currentThread().getPriority();
		if (Server.getServer().hasServerProperty ("LoadManager")) {
			if (Server.getServer().getServerProperty ("LoadManager").booleanValue()) {
				int newPriority = priority - 1;
				if (newPriority < 1) newPriority = 1;
				Thread.currentThread().setPriority (newPriority);
			}
		}

		// When bsm.log.chart is true, each run logs client and user ids plus the parameters as
		// tab-separated text; if building that text fails, the line is still logged with a note.
		if (Value.toBoolean (System.getProperty ("bsm.log.chart", "0"))) {
			Logger logger = Logger.getLogger ("usage");
			String log = "chart performed: " + application.getClientId() + ":" + application.getUserId();
			try {
				StringWriter parameterInfo = new StringWriter();
				CsvWriter csvWriter = new CsvWriter (parameterInfo);
				csvWriter.setColSep ("\t");
				ChartUtils.createDefaultParameterInfo (chartParameters.getDocument(), true).format (application, csvWriter);
				log += "\n" + parameterInfo.toString();
			} catch (BaseException ex) {
				log += "\ncould not create parameter info";
			}
			logger.info (log);
		}

		boolean ok = true;

		try {
			// A BaseException from evaluate is shown through the application and marks the result
			// invalid instead of propagating.
			ok = evaluate (chartParameters, result);
		} catch (BaseException ex) {
		    ok = false;
		    application.show(ex);
		} finally {
			Thread.currentThread().setPriority (priority);
		}
		result.setValid (ok);

		if (!ok) return result;

        // The output stream is closed in finally even when formatting fails. Image files follow
        // the output file, with the second addFile argument true only for HTML and view formats.
        if (getType() == TYPE_SPREADSHEET) {
			try {
				String path = application.getUserSubDirectory ("./charts/");
				File file = getOutputFile (path, result.getFormat());
				FileOutputStream out = new FileOutputStream (file);
				try {
					DocumentWriter w = new DocumentWriter (application, out, result.getFormat());
					format (w);
					w.close();
				} finally {
					out.close();
				}
				result.addFile (file, false);
				for (File imageFile : getImages()) {
					if (imageFile != null) {
						result.addFile (imageFile, result.getFormat() == FORMAT_HTML || result.getFormat() == FORMAT_VIEW);
					}
				}
			} catch (IOException ex) {
                application.log (ex);
				result.setValid (false);
				result.setErrorMessage (new LocalizedString (null, ex.getMessage()));
			} catch (BaseException ex) {
                application.log (ex);
				result.setValid (false);
				result.setErrorMessage (ex.getMessageObject());
			}
        }


        // A report previews only HTML output; types outside these three, such as a subchart, get
        // no view.
        if (foreground) {
	    	if (getType() == TYPE_SPREADSHEET) {
	    		FilesetView view = new FilesetView (application, result.getTitle(), result.getFiles(), "charts", true, false);
	    		result.setView (view);
	    	} else if (getType() == TYPE_REPORT) {
				boolean previewHTML = result.getFormat() == FORMAT_HTML;
	    		FilesetView view = new FilesetView (application, result.getTitle(), result.getFiles(), "charts", previewHTML, false);
	    		result.setView (view);
	    	} else if (getType() == TYPE_SPECIAL) {
	    		FilesetView view = new FilesetView (application, result.getTitle(), result.getFiles(), "charts", true, false);
	    		result.setView (view);
	    	}
        }

        // The result is stored and the history trimmed only when the parameters hold Results;
        // storage failures are logged and leave the result's validity as it was.
        if (getType() != TYPE_SUBCHART && chartParameters.getDocument().hasValue ("Results")) {
        	try {
        		String path = chartParameters.has ("ChartResultPath") ? chartParameters.get ("ChartResultPath").stringValue() : null;
        		result.store (application, path);
				removeChartResults (chartParameters, result);
        	} catch (IOException ex) {
        		application.log (ex);
        	} catch (DatastoreException ex) {
        		application.log (ex);
        	}
        }

		return result;
	}

	/**
	 * Trims the parameters' Results list to MaxResults, newest first, saves a trimmed copy of the
	 * parameter document, and deletes the documents and files of the dropped results. copy is a
	 * fresh document of the same type cloned from the reloaded parameters; temp snapshots the
	 * parameters before the reload and ends up supplying their non-key values.
	 */
	private void removeChartResults (ChartParameters chartParameters, ChartResult result) {
		Document parameters = chartParameters.getDocument();
		Document copy = application.createDocument (parameters.getType());
		Document temp = new DocumentImpl (parameters);
		if (parameters.hasValue ("ChartDescription")) {
			copy.setValue ("ChartDescription", parameters.getValue ("ChartDescription"));
			temp.setValue ("ChartDescription", parameters.getValue ("ChartDescription"));
		}
		try {
			// NEW documents have nothing stored to reload; a reload failure is logged and the
			// current values are used.
			if (parameters.getState() != Document.NEW) {
				parameters.reload();
			}
		} catch (DatastoreException ex) {
			application.log (ex);
		}
		copy.cloneFrom (parameters, true, false);
		copy.setValue ("Name", parameters.getValue ("Name"));
		copy.setState (parameters.getState());

		List<DocumentLink> removed = new ArrayList<DocumentLink>();
		ValueList results = parameters.collectionValue ("Results");
		// Example with MaxResults 2 and Results [A, B]: the new link N is inserted at index 0
		// giving [N, A, B], then the loop removes B from the end, so removed holds B.
		if (!parameters.getValue ("MaxResults").isNull() && parameters.intValue ("MaxResults") >= 0) {
			if (parameters.intValue ("MaxResults") > 0) {
				results.add (0, new Value (result.getDocument (application).createDocumentLink()));
			}
			int max = parameters.intValue ("MaxResults");
			while (results.size() > max) {
				removed.add (results.remove (results.size() - 1).documentLinkValue());
			}
		}

		// Datastore actions are switched off while the dropped links are taken out of copy and
		// temp, and switched on again before the save.
		parameters.getDatastore().activateActions (false);
		for (DocumentLink link : removed) {
			Document deletable = null;
			try {
				link.setAccessControl (false);
				deletable = application.getDocument (link);
			} catch (Exception ex) {
				// Document not readable, not found, ...
			}
			copy.collectionValue ("Results").remove (new Value (link));
			temp.collectionValue ("Results").remove (new Value (link));
		}
		parameters.getDatastore().activateActions (true);
		// The new result link goes to the front of temp and copy when MaxResults is unset or
		// positive, matching the insertion into the parameters' list above.
		if (parameters.getValue ("MaxResults").isNull() || parameters.intValue ("MaxResults") > 0) {
			temp.collectionValue ("Results").add (0, new Value (result.getDocument (application).createDocumentLink()));
			copy.collectionValue ("Results").add (0, new Value (result.getDocument (application).createDocumentLink()));
		}
		// Only a copy that already exists in the datastore is saved; save failures are logged.
		if (copy.getState() != Document.NEW) {
			try {
				copy.save (true);
			} catch (ApplicationException ex) {
				application.log (ex);
			} catch (DatastoreException ex) {
				application.log (ex);
			}
		}
		// After the save, each dropped result document is loaded with access control off, then
		// deleted and its files removed; any failure is logged and the loop goes on.
		for (DocumentLink link : removed) {
			Document deletable = null;
			try {
				link.setAccessControl (false);
				deletable = application.getDocument (link);
			} catch (Exception ex) {
				// Document not readable, not found, ...
			}
			if (deletable != null) {
				try {
					deletable.delete (true, true, ArchiveManagerContainer.DEFAULT);
					ChartResult.load (deletable).removeFiles();
				} catch (Exception ex) {
					application.log (ex);
				}
			}
		}
		// Values are copied by index, which lines up because temp was constructed from parameters;
		// key fields are skipped.
		for (int i = 0; i < parameters.size(); i ++) {
			if (!parameters.isKey (i)) {
				parameters.setValue (i, temp.getValue (i));
			}
		}
	}

	public abstract void checkParameters (ChartResult result);

	private void reloadInputData() throws DatastoreException {
		chartParameters.reloadInputs();
	}

	/**
	 * Subclasses override this to change which output file, view and result storage branches
	 * execute takes.
	 */
	public byte getType() {
		return TYPE_SPREADSHEET;
	}

	public View createSpecialView() {
		return null;
	}

	protected File getOutputFile (String path, byte format) {
		return getOutputFile (path, null, format);
	}
	
	protected File getOutputFile (String path, OutputFormat format) {
		return getOutputFile (path, null, format);
	}

	/**
	 * Example: name "Q1 Sales", document type "Stats", no suffix and FORMAT_CSV give path +
	 * "/Stats_Q1_Sales.csv", if purifyFileName leaves that name unchanged. Any format not listed
	 * gets the "html" extension.
	 */
	protected File getOutputFile (String path, String suffix, byte format) {
		String filename = chartParameters.getName();
		filename = filename.replace (' ', '_');
		if (suffix != null) {
			filename += suffix;
		}
		filename = StringUtils.purifyFileName (filename);
		String extension = "html";
		if (format == FORMAT_RTF) extension = "rtf";
		else if (format == FORMAT_PDF) extension = "pdf";
		else if (format == FORMAT_CSV) extension = "csv";
		else if (format == FORMAT_CHART) extension = "jpg";
		else if (format == FORMAT_XLS) extension = "xls";
		else if (format == FORMAT_XLSX) extension = "xlsx";
		filename = chartParameters.getDocumentType() + "_" + filename + "." + extension;
		return new File (path + "/" + filename);
	}

	/**
	 * Same naming as the byte-format variant, with the extension chosen from the OutputFormat
	 * constant.
	 */
	protected File getOutputFile (String path, String suffix, OutputFormat format) {
		String filename = chartParameters.getName();
		filename = filename.replace (' ', '_');
		if (suffix != null) {
			filename += suffix;
		}
		filename = StringUtils.purifyFileName (filename);
		String extension = "html";
		if (format == OutputFormat.RTF) extension = "rtf";
		else if (format == OutputFormat.PDF) extension = "pdf";
		else if (format == OutputFormat.CSV) extension = "csv";
		else if (format == OutputFormat.CHART) extension = "jpg";
		else if (format == OutputFormat.XLS) extension = "xls";
		else if (format == OutputFormat.XLSX) extension = "xlsx";
		filename = chartParameters.getDocumentType() + "_" + filename + "." + extension;
		return new File (path + "/" + filename);
	}


	/**
	 * In a servlet application the desktop is switched to single-window mode. Image files are not
	 * added as pages, yet the geometry still moves one line for every file.
	 */
	public View fullScreen (ChartResult result) {
		View view = new View (application, new Gui5Ref ("FullscreenChartResult", result.getDocument (application).toString()));
		view.setCaption (result.getTitle());

		if (application instanceof ServletApplication) {
			((ServletApplication)application).getDesktop().setViewmode (Desktop.VIEWMODE_SINGLE_WINDOW);
		}

		Geometry geometry = new Geometry (1, 1, 0, 0);
		for (int i = 0; i < result.getFileCount(); i ++) {
			File file = result.getFile (i);

			String filename = file.getName().toLowerCase();
			if (filename.endsWith (".jpg") || filename.endsWith (".jpeg") || filename.endsWith (".png") || filename.endsWith (".gif")) {
				// images are not added as web pages
			} else {
				view.addWebPage (geometry, new WebPage (file), null);
			}
			geometry = geometry.newLine();
		}
		return view;
	}

	/**
	 * Builds a TimedAction document named and described by the chart's display name, linked to the
	 * chart document and addressed to the current user as remapped by the DirectoryService; this
	 * method does not save it.
	 */
	public static Document createTimedAction (Document chartDocument) {
		Application application = chartDocument.getApplication();

		DirectoryService directoryService = application.getComponentOfType (DirectoryService.class);
		Document timedAction = application.create ("Default", "TimedAction");
		String name = chartDocument.getDisplayName (false);
		timedAction.setValue ("TimedAction", name);
		timedAction.setValue ("Description", name);
		timedAction.setValue ("DocumentType", chartDocument.getType());
        timedAction.collectionValue ("Recipient").add (new Value (new DocumentLink (directoryService.remapUser (application.getUser()))));
		timedAction.setValue ("Configuration", new Value (new DocumentLink (chartDocument)));
		return timedAction;
	}

	public Set getSortableFields() {
		return null;
	}

	public File createImage (String filename) {
		return null;
	}

	public List<File> getImages()		{ return images; }
	/**
	 * setImage replaces the whole list with the one image, while addImage appends; getImages
	 * returns the list itself, not a copy.
	 */
	public void setImage (File image)	{ images = new ArrayList<File>(); images.add (image); }
	public void addImage (File image)	{ images.add (image); }

	/** abstract */
	public abstract String getDurationFormat();

	/**
	 * Returns the first type in the registry's iteration order that is also preferred, else the
	 * first supported type, and null when the chart class has no registered types.
	 */
	private String getParameterDocumentType (Set preferred) {
		Set supported = ChartRegistry.getDocumentTypes (getClass());
		for (Iterator i = supported.iterator(); i.hasNext();) {
			String documentType = (String)i.next();
			if (preferred.contains (documentType)) return documentType;
		}
		// no preferred type supported: fall back to the first supported one
		for (Iterator i = supported.iterator(); i.hasNext();) {
			return (String)i.next();
		}
		return null;
	}

}
