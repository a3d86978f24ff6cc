package com.cyteto.v20.figures.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects per-figure timings by name; the first time a name is counted its record is created.
 */
public class FigureProfiler {

	
	
    private Map<String,FigureInfo> figures;
    
    
    
    public FigureProfiler() {
        figures = new HashMap<>();
    }
    
    
    
    public synchronized void count( String name, long duration ) {
        FigureInfo figure = figures.get( name );
        if ( figure == null ) {
            figure = new FigureInfo( name );
            figures.put( name, figure );
        }
        figure.count( duration );
    }
    
    
    
    /**
     * Synchronized like count, so reading while other threads count sees a consistent map.
     * Each line starts with a newline, sorted by ascending average duration.
     */
    public synchronized String getFigureInfo() {
        // sorted by average duration, figures with equal averages are all kept
        List<FigureInfo> sorted = new ArrayList<>( figures.values() );
        sorted.sort( Comparator.comparingLong( FigureInfo::getAverageDuration ) );
        
        String figureInfo = "";
        for ( FigureInfo figure: sorted ) {
            figureInfo += "\n" + figure.toString();
        }
        
        return figureInfo;
    }
    
    
}
