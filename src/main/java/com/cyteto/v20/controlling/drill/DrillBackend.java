package com.cyteto.v20.controlling.drill;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.controlling.drill.gui.DrillNode;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.figures.exceptions.InvalidIdException;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * To enable controlling.drill within a project, the implementation of
 * a drilling backend is needed. This backend includes:
 *
 * - How to find the data of a particular scope (being defined by the restriction), for
 *   a particular figure
 * - Which dimensions exist for the application
 *
 */
public interface DrillBackend {

    /**
     * Obtain all instances for a particular dimension and restriction.
     * @param application - The application
     * @param drilling - The drilling
     * @param restriction - The restriction; may be null for ROOT means, that no restriction
     *                      should be used
     * @param dimension - The dimension for which the instances should be fetched
     */
    Collection getAll( Application application,
                       Drilling drilling, Restriction restriction, DrillDimension dimension )
            throws DataNotFoundException;


    /**
     * Restrict to the instances.
     * The backend decides whether the instances are going to create a new restriction or
     * going to amend the current restriction
     * @param drilling - The drilling
     * @param restriction - The current restriction
     * @param dimension - From which dimension the instances are coming
     * @param instances - The instances
     * @return A new (or amended) restriction
     */
    Restriction restrict(
            Drilling drilling,
            Restriction restriction,
            DrillDimension dimension,
            Collection instances );


    /**
     * Obtain the data store value of the figure, for a particular scope, time interval, application
     * @param scope - The scope
     * @param figureRequest - The figure request
     * @param figureRange - The range
     * @param timeInterval - The time interval over which the figure should be calculated
     * @param start - The start (if the interval is user-defined, or search)
     * @param end - The end (if the interval is user defined, or search)
     * @param figureAgeDefinition - The age definition (TODAY, YESTERDAY, THIS_MONTH, ...)
     * @return The result of the figure
     * @throws DataNotFoundException If the value cannot be retrieved from the data store
     */
    Value getFigure( Restriction scope,
                     FigureRequest figureRequest,
                     FigureRange figureRange,
                     TimeInterval timeInterval,
                     Date start,
                     Date end,
                     FigureAgeDefinition figureAgeDefinition )
            throws DataNotFoundException, InvalidIdException;


    /**
     * Print out the restriction and figures
     * @param drilling - The drilling
     * @param restriction - The restriction
     * @param figureRequests - The requested figures
     */
    void print( Drilling drilling, Restriction restriction, List figureRequests ) throws Exception;


    /**
     * Obtain the value type of an entry in the Data Store that matches the figure request
     * @param figureRequest - The figure request
     * @return The value type of a result
     */
    byte getFigureType( FigureRequest figureRequest );


    /**
     * Add the backend specific dimensions
     * @param drillDown - The drill down GUI element (add the backend specific dimensions as
     *                    children of this one)
     */
    void addDimensions( DrillNode drillDown );


    /**
     * Obtain the value type of a dimension
     * @param drillDimension - The dimension
     * @return The value type (TEXT, INTEGER, ...)
     */
    byte getDimensionType( DrillDimension drillDimension );

}
