package com.cyteto.v20.condition;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;

/**
 * Inputs a condition is evaluated against.
 */
public interface ConditionContext {
	
	/**
	 * @return The data item that was submitted on the document
	 */
	DataItem getItem();
	
	
	/**
	 * @return The user value object
	 */
	Value getValue();
	
	
	Application getApplication();
	
	
}
