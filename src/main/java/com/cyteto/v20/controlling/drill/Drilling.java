package com.cyteto.v20.controlling.drill;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.controlling.drill.impl.TimePeriods;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.FigureAgeDefinition;

import java.util.Collection;
import java.util.Date;

/**
 * Represents the drilling concept of a cube
 */
public interface Drilling {

    /**
     * The interval to be drilled over
     * @return The interval
     */
    TimeInterval getTimeInterval();


    /**
     * Set the interval to be drilled over
     * @param timeInterval The interval
     */
    void setTimeInterval( TimeInterval timeInterval );


    /**
     * Obtain the start of the time interval (if the time interval is user
     * defined, or for search)
     * @return The start if the time interval is user defined
     */
    Date getStart();


    /**
     * Set the start of the time interval
     * @param start - The start
     */
    void setStart( Date start );


    /**
     * Obtain the end of the time interval (if the time interval is user
     * defined, or for search)
     * @return The end if the time interval is user defined
     */
    Date getEnd();


    /**
     * Set the end of the time interval
     * @param end - The end
     */
    void setEnd( Date end );


    /**
     * The knots of the time interval
     * @return The time periods, which are rather not user defined
     *  (as start and end time), but are predefined (for example
     *  by the beginning of each month)
     */
    TimePeriods getTimePeriods();


    /**
     * Set the time periods
     * @param timePeriods The time periods
     */
    void setTimePeriods( TimePeriods timePeriods );


    /**
     * Obtain the application
     * @return The application object
     */
    Application getApplication();


    /**
     * How the age of figures should be calculated (TODAY is midnight, LATEST is the current
     * timestamp)
     * @return The age definition
     */
    FigureAgeDefinition getFigureAge();


    /**
     * Define the age definition
     * @param figureAge The age definition
     */
    void setFigureAge( FigureAgeDefinition figureAge );


    /**
     * Find the oldest date of an entry
     * @return The oldest date
     */
    Date findFirst();


    /**
     * Find the newest date of an entry
     * @return The newest date
     */
    Date findLast();


    /**
     * Obtain the current restriction
     * @return The current restriction
     */
    Restriction getRestriction();


    /**
     * Set the current restriction
     * @param restriction The current restriction
     */
    void setRestriction( Restriction restriction );


    /**
     * Obtain the backend
     * @return The backend
     */
    DrillBackend getBackend();


    /**
     * Create and return a list of all the entities that
     * apply to the current restriction. Each row contains
     * all partial and total values of the figures as columns
     * @return The list, if one entity is being involved, one
     * row with all the restrictions and the corresponding
     * figures
     * @throws DataNotFoundException No entities are in the drilling
     */
    CollectionDocument createList() throws DataNotFoundException;


    /**
     * Drill down by restricting one dimension to the selected entities
     * @param dimension - The dimension to restrict to
     * @param entities - A list of entities, int the list is however of
     * unique type. The dimension is of the corresponding type of the
     * entity
     */
    void restrict( DrillDimension dimension, ValueList entities );


    /**
     * Drill up by packing the last restriction
     */
    void up();


    /**
     * Add a figure
     * @param figureRequest - Add a figure
     */
    void addFigure( FigureRequest figureRequest );


    /**
     * Remove all figures
     */
    void removeAllFigures();


    /**
     * Get a collection of all the figures being represented
     * in the cube
     * @return All figures
     */
    Collection getFigures();


    /**
     * The current dimension
     * @return Current dimension
     */
    DrillDimension getCurrentDimension();


    /**
     * Set the current dimension
     * @param dimension The current dimension
     */
    void setCurrentDimension( DrillDimension dimension );


}
