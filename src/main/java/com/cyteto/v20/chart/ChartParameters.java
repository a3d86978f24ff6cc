package com.cyteto.v20.chart;

import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;

import java.util.Date;

/**
 * This class collects parameters that are needed to create a specified chart.
 * Examples of chart parameters are start and end. Chart parameters
 * are gathered and stored in this class.
 */
public interface ChartParameters {


  /**
   * The chart parameters object has a name which may or may not be unique.
   * It can be used to identify the parameters in user inputs
   */
  public String getName();
  

  public String getChartAction();


  public void setChartAction(String action);


  /**
   * Adds an input that this parameters object should use for computation.
   */
  public void addInput(Document input);


  /*
   * Adds a whole collection of input data
   */
  public void addInputs(CollectionDocument inputs);

	
  /**
   * The result type of this method is CollectionDocument. See
   * CollectionDocument for details.
   */
  public CollectionDocument getInputs();
  
  
  /**
   * set replaces a named value, while add appends to it.
   */
  public void set(String name, Value value);


  public void add(String name, Value value);


  public boolean has(String name);
  
  
  /**
   * Get input. name is the input name as it appears in the default 
   * chart specification.
   */
  public Value get(String name);


  public Document getDocument();
	
	
  /**
   * Returns the chart result document's name
   */
	public String getCaption();

	
	/**
	 * Returns the chart result document's description
	 */
	public String getDescription();	

	
	/**
	 * The format in which the chart result should be displayed
	 */
	public byte getDisplayFormat();
	
			
  /**
   * Validates the parameters for chart execution
   */	
	public DocumentValidity validate();
	
	
	/**
	 * Reloads all inputs from their base documents
	 */
	public void reloadInputs() throws DatastoreException;

	
  /**
   * The type of document this chart should create (report, spreadsheet, etc.)
   */
	public String getDocumentType();
	
	
	/**
	 * A String with introductory text from the chart parameter's document
	 */
	public String getReportSelection();


  /**
   * Sets the start date
   */
	public void setStart(Date start);


  /**
   * Sets the end date
   */
	public void setEnd(Date end);


}
