/*
 * Keeps two static indexes of chart classes: for each document type, a map from action command to
 * chart class, and for each chart class, the set of document types that registered it.
 * registerChart fills both, getChartClass reads the first and getDocumentTypes the second.
 * createChart resolves a class through getChartClass and builds it by reflection.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChartRegistry {

	private static Map charts = new HashMap();
	private static Map documentTypesForChart = new HashMap();


	/**
	 * Registering the same document type and action command again replaces the stored class, but
	 * the earlier class keeps that document type in its set.
	 */
	public static void registerChart( String documentType, String actionCommand, Class chartClass ) {
		if( Chart.class.isAssignableFrom( chartClass ) == false )
			throw new RuntimeException( "Class " + chartClass + " is not a com.cyteto.v20.chart.Chart" );
		Map chartsForDocument = (Map)charts.get( documentType );
		if( chartsForDocument == null ) {
			chartsForDocument = new HashMap();
			charts.put( documentType, chartsForDocument );
		}
		chartsForDocument.put( actionCommand, chartClass );
		Set documentTypes = (Set)documentTypesForChart.get( chartClass );
		if( documentTypes == null ) {
			documentTypes = new HashSet();
			documentTypesForChart.put( chartClass, documentTypes );
		}
		documentTypes.add( documentType );
	}


	public static Chart createChart( Application application, String documentType, String actionCommand ) throws
			IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {

		// If the pair was never registered this is null, and the getConstructor call below then
		// throws NullPointerException.
		Class chartClass = getChartClass( documentType, actionCommand );

		Class[] constructorParametersTypes = new Class[1];
		constructorParametersTypes[ 0 ] = Application.class;
		// Each chart class needs a public constructor taking exactly one Application, or this
		// throws NoSuchMethodException.
		Constructor constructor = chartClass.getConstructor( constructorParametersTypes );

		Object[] constructorParameters = new Object[1];
		constructorParameters[ 0 ] = application;

		return (Chart)constructor.newInstance( constructorParameters );

	}


	public static Class getChartClass( String documentType, String actionCommand ) {
		Map chartsForDocument = (Map)charts.get( documentType );
		if( chartsForDocument == null )
			return null;
		return (Class)chartsForDocument.get( actionCommand );
	}

	/**
		Find out which document types can initiate the chart.
	 */
	public static Set getDocumentTypes( Class chartClass ) {
		Set result = (Set)documentTypesForChart.get( chartClass );
		if( result == null )
			return Collections.EMPTY_SET;
		// Returns the registry's own set rather than a copy; unknown classes get the shared
		// immutable empty set.
		return result;
	}

}
