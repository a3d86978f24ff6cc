/*
 * Represents one period's instance of a report column. It takes every setting of a base column
 * through the superclass constructor, then pins a single time period and interval to the new
 * column. The caption stays the base caption. The period start, formatted with the given date
 * format, becomes the sub-caption that tells the expanded columns apart. ReportColumns builds one
 * of these per periodic column per period, and the two overridden getters hand the period and
 * interval back to whoever renders or fills the column.
 */
package com.cyteto.v20.report.definition;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.util.TimePeriod;

import java.text.DateFormat;

/**
 * Column that is expanded to multiple columns when using period columns
 */
public class IntervalColumn
      extends ReportColumn {


   private TimePeriod timePeriod;

   private TimeInterval interval;


   /**
    * Create an expanded column
    * @param baseColumn   The base column
    * @param dateFormat   The date format
    * @param timePeriod   The time period
    * @param interval     The interval
    */
   public IntervalColumn(
         ReportColumn baseColumn,
         DateFormat dateFormat,
         TimePeriod timePeriod,
         TimeInterval interval ) {

      // The arguments must match the superclass constructor parameter by parameter; a column
      // setting added there must also be passed here, or the expanded columns will not carry it.
      super(
            baseColumn.getDefinition(),
            baseColumn.getCaptionPathProcessor(),
            baseColumn.getFieldName(),
            baseColumn.isVisible(),
            baseColumn.isFlat(),
            baseColumn.getAggregate(),
            baseColumn.getGroup(),
            baseColumn.getPageBreak(),
            baseColumn.getFormula(),
            baseColumn.getCaption(),
            baseColumn.getChartIndex(),
            baseColumn.getChartData(),
            baseColumn.getChartZData(),
            baseColumn.getChartAnnotation(),
            baseColumn.isChartDiscriminator(),
            baseColumn.getValueBasedFormats(),
            baseColumn.getNumberFormat(),
            baseColumn.getSortKey(),
            baseColumn.getAsc(),
            baseColumn.getColumnWidth(),
            baseColumn.getPeriodicColumnMode(),
            baseColumn.getPeriodsPlaceHolder(),
            baseColumn.isImported(),
            baseColumn.getImportKey(),
            baseColumn.getLookupField(),
            baseColumn.getImportColumn(),
            baseColumn.getMapping(),
            baseColumn.getDefaultValue(),
            baseColumn.getPattern(),
            baseColumn.getAutoTranslate(),
            baseColumn.getColumnId()
      );

      this.timePeriod = timePeriod;
      this.interval = interval;

      // dateFormat must not be null. ReportColumns only builds these columns when the report has
      // an interval, which is also the only case in which it creates the format.
      setSubCaption( dateFormat.format( timePeriod.getStart().getTime() ) );

   }


   @Override
   public TimePeriod getTimePeriod() {

      return timePeriod;

   }


   @Override
   public TimeInterval getTimeInterval() {

      return interval;

   }

}
