/*
 * A chart designer module that passes the application and a document-based designer configuration
 * to SimpleModule and adds nothing else.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

/**
 * The module of the chart designer
 */
public class ChartDesignerModule extends SimpleModule {

	public ChartDesignerModule(
	  final Application application, 
	  final DocumentBasedChartDesignerConfig config) {
	  super(application, config);
	}

	
}
