/*
 * Declares a named configuration entity with three double settings: MaxAgeInViews, MaxAgeInReports
 * and RecalculateIfOlder. Each has a default and, like Name, a getNull_/setNull_ pair for its null
 * state.
 */
package com.cyteto.v20.figures;

import com.cyteto.v20.entity.Entity;

public interface FiguresConfig extends Entity {

    public final static String DEFAULT_Name=
                          null;
    /**
     * Views and reports share the same default of 24.
     */
    public final static double DEFAULT_MaxAgeInViews=
                          24;
    public final static double DEFAULT_MaxAgeInReports=
                          24;
    /**
     * The default of 12 is half the default maximum age for views and reports.
     */
    public final static double DEFAULT_RecalculateIfOlder=
                          12;


    public String getName();

    public void setName( String Name );

    public boolean getNull_Name();

    public void setNull_Name();


    /**
     * The interface does not state a unit for these doubles.
     */
    public double getMaxAgeInViews();

    public void setMaxAgeInViews( double MaxAgeInViews );

    public boolean getNull_MaxAgeInViews();

    public void setNull_MaxAgeInViews();


    public double getMaxAgeInReports();

    public void setMaxAgeInReports( double MaxAgeInReports );

    public boolean getNull_MaxAgeInReports();

    public void setNull_MaxAgeInReports();


    public double getRecalculateIfOlder();

    public void setRecalculateIfOlder( double RecalculateIfOlder );

    public boolean getNull_RecalculateIfOlder();

    public void setNull_RecalculateIfOlder();

}
