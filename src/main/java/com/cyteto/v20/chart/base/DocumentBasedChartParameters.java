/*
 * Wraps a single Document as ChartParameters, reading and writing its named values in place, so
 * the document is the only state and every change lands in it directly. Chart inputs are kept as
 * document links in the Inputdata collection, which addInput, addInputs, getInputs and
 * reloadInputs all share. String getters read fields by fixed names, and getDisplayFormat maps the
 * Display value to a reporting format, falling back to HTML.
 */
package com.cyteto.v20.chart.base;

import com.cyteto.v20.chart.ChartParameters;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.report.Reporting;
import com.cyteto.v20.util.DateTime;

import java.util.Date;

/**
 * Document-based ChartParameters.
 *
 * Document type independent.
 */
public class DocumentBasedChartParameters implements ChartParameters {

	/**
	 * The wrapped document, handed out by getDocument, so edits made through the returned
	 * reference and through this class act on the same object.
	 */
	private Document document;
	
	public final static String NAME_FIELD = "Name";
	public final static String CHART_ACTION_FIELD = "ChartAction";
	public final static String INPUTDATA_FIELD = "Inputdata";
	public final static String DESCRIPTION_FIELD = "Description";
	public final static String DISPLAY_FIELD = "Display";
			
	/**
	 * Field name used by both getReportSelection and setReportSelection; it is an instance field,
	 * not one of the public constants above.
	 */
	private String REPORT_SELECTION_FIELD = "ReportSelection";

	/**
	 * Constructor
	 *
	 * @param document The document to create the ChartParameters from
	 */
	public DocumentBasedChartParameters(Document document) {
		this.document = document;
	}


	/**
	 * @see ChartParameters#addInput
	 */
	public void addInput(Document document) {
		// The parameter shadows the field, so this.document is the target while the argument only
		// supplies the link; a link is stored, not the document itself.
		this.document.collectionValue(INPUTDATA_FIELD).add(new Value(document.createDocumentLink()));		
	}


	/**
	 * @see ChartParameters#getInputs
	 */
	public CollectionDocument getInputs() {
		// Builds a new collection document on every call from the wrapped document's application
		// and its Inputdata values.
		return new CollectionDocumentImpl(
			document.getApplication(), 
			"",
			document.collectionValue(INPUTDATA_FIELD)
		);
	}


	/**
	 * @see ChartParameters#set
	 */
	public void set(String parameterName, Value parameterValue) {
		// Overwrites an existing value, otherwise adds a new one with the flag false, so set
		// serves both first assignment and later changes.
		if (document.hasValue(parameterName))
			document.setValue(parameterName, parameterValue);
		else {
			document.addValue(parameterName, parameterValue, false);
		}
	}


	/**
	 * @see ChartParameters#add
	 */
	public void add(String parameterName, Value collectionEntry) {
		// Appends to the named collection value directly, with no has check as in set.
		document.collectionValue(parameterName).add(collectionEntry);
	}


	/**
	 * @see ChartParameters#has
	 */
	public boolean has(String parameterName) {
		return document.hasValue(parameterName);
	}


	/**
	 * @see ChartParameters#get
	 */
	public Value get(String parameterName) {
		// Absent names give null instead of a lookup on a missing value; getDescription and
		// getDisplayFormat depend on this.
		if (has(parameterName))
			return document.getValue(parameterName);
		else
			return null;
	}


	/**
	 * @see ChartParameters#getDocument
	 */
	public Document getDocument() {
		return document;
	}


	/**
	 * @see ChartParameters#getCaption
	 */
	public String getCaption() {
		return document.getDisplayName();
	}


	/**
	 * @see ChartParameters#getDescription
	 */
	public String getDescription() {
		// Returns an empty description when the document has no Description value, because get
		// returns null then; ChartResult appends it to the result's type text.
		Value description = get(DESCRIPTION_FIELD);
		return description == null ? "" : description.stringValue();
	}


	/**
	 * @see ChartParameters#getDisplayFormat
	 */
	public byte getDisplayFormat() {
		// format codes as used by the chart output
		byte result = Reporting.FORMAT_HTML;
		if (has(DISPLAY_FIELD)) {
			String displayMode = get(DISPLAY_FIELD).stringValue(); 
			// Only exact upper-case names match, so "pdf" or an unknown name such as "DOC" leaves
			// the HTML default, as does a null string.
			if (displayMode != null) {
				if (displayMode.equals("CSV"))
					result = Reporting.FORMAT_CSV;
				else if (displayMode.equals("RTF"))
					result = Reporting.FORMAT_RTF;
				else if (displayMode.equals("PDF"))
					result = Reporting.FORMAT_PDF;
				else if (displayMode.equals("XLS"))
					result = Reporting.FORMAT_XLS;
				else if (displayMode.equals("XLSX"))
					result = Reporting.FORMAT_XLSX;
			}			
		}

		return result;
	}


	/**
	 * @see ChartParameters#validate
	 */
	public DocumentValidity validate() {
		// validate runs first so the validity returned reflects the document's current values.
		document.validate();
		return document.getValidity();
	}


	/**
	 * @see ChartParameters#reloadInputs
	 */
	public void reloadInputs() throws DatastoreException {
		ValueList inputData = document.collectionValue(INPUTDATA_FIELD);
		// Reloads only entries that are document links with a resolvable document and skips all
		// others; a DatastoreException from one reload ends the loop there and reaches the caller.
		for (int i = 0 ; i < inputData.size(); i ++) {
			// value type 8: document link
			if (inputData.get(i).getType() == Value.DOCUMENT_LINK) {
				DocumentLink link = inputData.get(i).documentLinkValue();
				if (link != null && link.getDocument() != null) {
					link.getDocument().reload();
				}
			}
		}
	}


	/**
	 * @see ChartParameters#getName
	 */
	public String getName() {
		return document.stringValue(NAME_FIELD);
	}


	/**
	 * @see ChartParameters#getDocumentType
	 */
	public String getDocumentType() {
		return document.getType();
	}


	/**
	 * @see ChartParameters#getReportSelection
	 */
	public String getReportSelection() {
		return document.stringValue(REPORT_SELECTION_FIELD);
	}


	public void setReportSelection(String reportSelection) {
		document.setValue(REPORT_SELECTION_FIELD, new Value(reportSelection));
	}


	/**
	 * @see ChartParameters#addInputs
	 */
	public void addInputs(CollectionDocument documents) {
		// Adds every value of the given collection to Inputdata in one call, alongside links
		// already added by addInput.
		document.collectionValue(INPUTDATA_FIELD).addAll(documents.getCollection());
	}

	
	/**
	 * @see ChartParameters#getChartAction
	 */
	public String getChartAction() {
		return document.stringValue(CHART_ACTION_FIELD);
	}
	

	/**
	 * @see ChartParameters#setChartAction
	 */
	public void setChartAction(String chartAction) {
		// Passes the plain string to setValue, whereas setReportSelection wraps its string in a
		// Value first.
		document.setValue(CHART_ACTION_FIELD, chartAction);
	}

	
	/**
	 * @see ChartParameters#setStart
	 */
	public void setStart(Date date) {
		// value type 4: date
		if (date == null)
			document.setValue("Start", new Value(Value.DATE));
		else
			document.setValue("Start", new Value(new DateTime(date), Value.DATE));
	}
	
	
	/**
	 * @see ChartParameters#setEnd
	 */
	public void setEnd(Date date) {
		// value type 4: date
		if (date == null)
			document.setValue("End", new Value(Value.DATE));
		else
			document.setValue("End", new Value(new DateTime(date), Value.DATE));	
	}

}
