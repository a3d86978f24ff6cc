package com.cyteto.v20.chart;

import com.cyteto.v20.util.BaseException;

import java.util.Set;

/**
 * This is the base interface for all charts. There are three chart types:
 * <ul>
 *   <li>A spreadsheet chart that chooses input data, performs computations 
 *       and outputs the result in spread sheet form</li>
 *   <li>A report chart that chooses input data and performs computations, 
 *       then outputs the result in report form</li>
 *   <li>A special chart that implements arbitrary computations and functionality</li>
 * </ul> 
 */
public interface Chart {

  /**
   * Compute the result into the given result object
   */
  public boolean evaluate(ChartParameters in, ChartResult out) throws BaseException;

  
  /**
   * Compute the result document and return it
   */
  public ChartResult execute(ChartParameters param, boolean update);

  
  /**
   * This method answers the question whether the given  parameter object 
   * fulfils the charts requirements
   */
  public void checkParameters(ChartResult param);
  
  
  /**
   * Sets the source that performs the chart
   */
  public void setPerformingSource(String source);


  /**
   * Returns the inherently sortable fields of the chart
   */
	public Set getSortableFields();


}
