/*
 * Keeps the report's columns in definition order and, on demand, derives from them the list of
 * columns actually shown. The expanded list is cached and rebuilt only while the dirty flag is
 * set, which happens initially, in add and in setDirty. During a rebuild, ordinary columns pass
 * through unchanged. Each periods placeholder is replaced by one IntervalColumn per periodic
 * column per period, with every second period shaded in the report's alternative background.
 * PERIODIC and ACCUMULATED columns appear only through that replacement. Callers that change a
 * column or the report interval in place must call setDirty before reading the expanded view.
 */
package com.cyteto.v20.report.definition;

import com.cyteto.v20.document.format.MutableValueBasedFormats;
import com.cyteto.v20.document.format.StaticFormat;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.locale.AppFreeTranslator;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.Color;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Collection of report columns. This class manages the columns internal collection
 * and the expanded collection that normally has an own column for each period per periodic column.
 */
public class ReportColumns
      implements Iterable<ReportColumn>, Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Holds the columns exactly as added, including placeholders and periodic columns; the expanded
    * list is always rebuilt from this one.
    */
   private List<ReportColumn> columnsInternal = new ArrayList<>();

   /**
    * Cached expanded view, which is stale while dirty is set; every read of it goes through
    * update() first.
    */
   private List<ReportColumn> columnsExternal = new ArrayList<>();

   /**
    * Starts true so that the first expanded read builds the cache.
    */
   private boolean dirty = true;

   private ReportDefinition reportDefinition;

   /**
    * Stays null while the report has no interval. No IntervalColumn is built in that case, because
    * createIntervals then returns an empty list.
    */
   private DateFormat dateFormat;

   private AppFreeTranslator translator;


   /**
    * Create an ReportColumns with reference to an ReportDefinition
    * @param reportDefinition The ReportDefinition
    * @param translator       The current translator
    */
   public ReportColumns( ReportDefinition reportDefinition, AppFreeTranslator translator ) {

      this.reportDefinition = reportDefinition;
      this.translator = translator;
      if ( reportDefinition.getInterval() != null ) {
         dateFormat =
               DateUtils.createDateFormat(
                     reportDefinition.getInterval(),
                     translator );
      }

   }


   /**
    * Add a column
    * @param column The column
    */
   public void add( ReportColumn column ) {

      dirty = true;
      columnsInternal.add( column );

   }


   /**
    * @return Expanded size of the collection
    */
   public int expandedSize() {

      update();
      return columnsExternal.size();

   }


   /**
    * @return Size of the internal collection
    */
   public int internalSize() {

      return columnsInternal.size();

   }


   /**
    * @return The i-th expanded element
    * @param index The index
    */
   public ReportColumn expandedGet( int index ) {

      // Rebuilds first if dirty. The index refers to the expanded view, so an index past
      // expandedSize() throws IndexOutOfBoundsException from the list.
      update();
      return columnsExternal.get( index );

   }


   /**
    * @return The i-th element in the internal collection
    * @param index The index
    */
   public ReportColumn internalGet( int index ) {

      return columnsInternal.get( index );

   }


   /**
    * Update the expanded collection
    */
   private void update() {

      if ( dirty ) {

         dirty = false;
         columnsExternal.clear();
         // The format is recreated on every rebuild, so a change of the report interval after
         // construction shows up in the sub-captions.
         if ( reportDefinition.getInterval() != null ) {
            dateFormat =
                  DateUtils.createDateFormat(
                        reportDefinition.getInterval(),
                        translator );
         }

         for ( ReportColumn column : columnsInternal ) {

            PeriodicColumnMode periodicColumnMode = column.getPeriodicColumnMode();
            // A placeholder marks where the period columns go and is never shown itself. Each
            // placeholder inserts the full expansion, so two placeholders yield it twice.
            if ( column.getPeriodsPlaceHolder() ) {
               expandPeriodic();
            } else if ( periodicColumnMode == null ||
                  periodicColumnMode == PeriodicColumnMode.NONE ||
                  periodicColumnMode == PeriodicColumnMode.SUM ||
                  periodicColumnMode == PeriodicColumnMode.TOTAL ) {
               // Any other mode, such as PERIODIC or ACCUMULATED, is dropped here and reappears
               // only in expanded form at a placeholder.
               columnsExternal.add( column );
            }

         }
      }

   }


   /**
    * Expand periodic columns
    */
   private void expandPeriodic() {

      // Example with periodic columns A and B and three periods: the result is A1, B1, A2, B2, A3,
      // B3. Only A2 and B2 get the alternative formats, because the shading flag flips after each
      // period.
      List<ReportColumn> periodicColumns = getPeriodicColumns();
      List<TimePeriod> periods = createIntervals();

      ValueBasedFormat alternativeFormat = new ValueBasedFormatImpl();
      Color alternativeColor = reportDefinition.getAlternativeBackgroundColor();
      // Falls back to white when the report defines no alternative color.
      alternativeFormat.setBackgroundColor(
         alternativeColor == null
            ? Color.white
            : alternativeColor
      );
      ValueBasedFormats staticFormats = new StaticFormat( alternativeFormat );

      boolean alternative = false;

      List<ValueBasedFormats> periodicFormats = new ArrayList<>();
      Iterator<ReportColumn> formatColumnIterator = periodicColumns.iterator();
      // The flag flips on every pass, but a column is taken only on passes where the flag is set.
      // The loop therefore ends with exactly one entry per periodic column, in column order, which
      // formatIndex below relies on.
      while ( formatColumnIterator.hasNext() ) {
         if ( alternative ) {
            ReportColumn column = formatColumnIterator.next();
            ValueBasedFormats definedFormats = column.getValueBasedFormats();
            // A column without its own formats gets the static alternative format. A column with
            // formats gets a ValueBasedFormatsImpl built from them, with the alternative format as
            // its default, so its value-based rules still apply.
            if ( definedFormats == null ) {
               periodicFormats.add( staticFormats );
            } else {
               MutableValueBasedFormats modifiedFormats =
                  new ValueBasedFormatsImpl( definedFormats );
               modifiedFormats.setDefaultFormat( alternativeFormat );
               periodicFormats.add( modifiedFormats );
            }
         }
         alternative = !alternative;
      }

      alternative = false;

      Iterator<TimePeriod> periodIterator = periods.iterator();
      while ( periodIterator.hasNext() ) {

         TimePeriod currentPeriod = periodIterator.next();

         // Reset for each period, so the n-th periodic column always takes the n-th format entry.
         int formatIndex = 0;
         Iterator<ReportColumn> expandColumnIterator = periodicColumns.iterator();
         while ( expandColumnIterator.hasNext() ) {

            ReportColumn column = expandColumnIterator.next();
            ReportColumn expandedColumn =
                  new IntervalColumn( column, dateFormat, currentPeriod,
                        reportDefinition.getInterval() );

            // Shading applies only in alternate periods; in the others, each expanded column keeps
            // the formats it took over from its base column.
            if ( alternative ) {
               expandedColumn.setValueBasedFormats( periodicFormats.get( formatIndex ) );
               formatIndex++;
            }

            columnsExternal.add( expandedColumn );

         }

         alternative = !alternative;

      }

   }



   /**
    * @return Get list of periodic columns
    */
   public List<ReportColumn> getPeriodicColumns() {

      List<ReportColumn> result = new ArrayList<>();

      for (
            Iterator<ReportColumn> i = columnsInternal.iterator();
            i.hasNext();
      ) {
         ReportColumn column = i.next();
         // Placeholders are skipped, and only PERIODIC and ACCUMULATED columns count, so SUM and
         // TOTAL columns are never expanded per period.
         if ( !column.getPeriodsPlaceHolder() ) {
            PeriodicColumnMode columnMode = column.getPeriodicColumnMode();
            if ( columnMode == PeriodicColumnMode.PERIODIC ||
                  columnMode == PeriodicColumnMode.ACCUMULATED ) {
               result.add( column );
            }
         }
      }

      return result;

   }



   /**
    * @return True if  the report has periodic column
    */
   public boolean hasPeriodicColumns() {

      for (
            Iterator<ReportColumn> i = columnsInternal.iterator();
            i.hasNext();
      ) {
         ReportColumn column = i.next();
         if ( !column.getPeriodsPlaceHolder() ) {
            PeriodicColumnMode columnMode = column.getPeriodicColumnMode();
            // Unlike getPeriodicColumns, this also counts SUM and TOTAL columns, so it can return
            // true while no column would be expanded.
            if ( columnMode != null &&
                  columnMode != PeriodicColumnMode.NONE ) {
               return true;
            }
         }
      }

      return false;

   }



   /**
    * @return True if the report contains a period column
    */
   public boolean hasPeriodsColumn() {

      for (
            Iterator<ReportColumn> i = columnsInternal.iterator();
            i.hasNext();
      ) {
         ReportColumn column = i.next();
         if ( column.getPeriodsPlaceHolder() ) {
            return true;
         }
      }

      return false;

   }



   /**
    * @return Intervals
    */
   private List<TimePeriod> createIntervals() {

      // Without a start, an end or an interval there are no periods, so a placeholder expands to
      // nothing.
      if ( reportDefinition.getPeriodStart() == null ||
            reportDefinition.getPeriodEnd() == null ||
            reportDefinition.getInterval() == null ) {
         return Collections.emptyList();
      } else {
         Date start = reportDefinition.getPeriodStart().getTime();
         Date end = reportDefinition.getPeriodEnd().getTime();
         return DateUtils.createIntervals( start, end,
               reportDefinition.getInterval() );
      }

   }



   /**
    * Call this if the columns are changed in the definition
    */
   public void setDirty() {

      // add sets the flag itself. Call this after changing a column's properties or the report's
      // interval, since those changes are not detected otherwise.
      dirty = true;

   }



   /**
    * @return Get Internal iterator
    */
   public Iterable<ReportColumn> getInternalColumns() {

      // Returns the live internal list; adding a column through it does not set the dirty flag.
      return columnsInternal;

   }



   /**
    * @return Iterable collection of expanded columns
    */
   public Iterable<ReportColumn> getExpandedColumns() {

      update();
      // The returned list is the cache itself, which the next rebuild clears and refills.
      return columnsExternal;

   }



   /**
    * Default iterator
    */
   @Override
   public Iterator<ReportColumn> iterator() {

      // Iteration walks the expanded view, not the definition order.
      return getExpandedColumns().iterator();

   }

}
