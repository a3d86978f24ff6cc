package com.cyteto.v20.util;

import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.impl.DefaultSystemConfig;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.common.constants.QuickPeriod;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.Weekday;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.text.HalfYearlyDateFormat;
import com.cyteto.v20.util.text.QuarterlyDateFormat;
import com.cyteto.v20.util.text.WeeklyDateFormat;
import com.cyteto.v20.util.time.DateIterator;
import com.cyteto.v20.util.time.Dates;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.util.time.PureDate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class DateUtils implements DateUtilsConstants {

    /**
     * Nb milliseconds in an hour
     */
    final static public long MILLIS_IN_HOUR = 1000l * 60l * 60l;

    /**
     * Number of milliseconds in one day
     */
    final static public long MILLIS_IN_DAY = MILLIS_IN_HOUR * 24;

    /**
     * Maps legacy period names to byte codes. Several names share a code, e.g. ActualQuartal and
     * ActualQuarter are both 3.
     */
    private static Constants namedPeriods = new Constants("ActualMonth", THIS_MONTH);

    static {
        namedPeriods.add("ActualYear",                     THIS_YEAR);
        namedPeriods.add("ActualYearUntilLastMonthEnd",    THIS_YEAR_UNTIL_LAST_MONTH_END);
        namedPeriods.add("ActualHalfYear",                 THIS_HALFYEAR);
        namedPeriods.add("ActualQuartal",                  THIS_QUARTER);
        namedPeriods.add("ActualQuarter",                  THIS_QUARTER);
        namedPeriods.add("ActualMonth",                    THIS_MONTH);
        namedPeriods.add("ActualWeek",                     THIS_WEEK);
        namedPeriods.add("ActualCalendarMonth",            THIS_CALENDAR_MONTH);
        namedPeriods.add("ActualCalendarWeek",             THIS_CALENDAR_WEEK);
        namedPeriods.add("LastYear",                       LAST_YEAR);
        namedPeriods.add("LastHalfYear",                   LAST_HALFYEAR);
        namedPeriods.add("LastQuartal",                    LAST_QUARTER);
        namedPeriods.add("LastQuarter",                    LAST_QUARTER);
        namedPeriods.add("LastMonth",                      LAST_MONTH);
        namedPeriods.add("LastWeek",                       LAST_WEEK);
        namedPeriods.add("LastCalendarYear",               LAST_CALENDAR_YEAR);
        namedPeriods.add("LastCalendarMonth",              LAST_CALENDAR_MONTH);
        namedPeriods.add("LastCalendarWeek",               LAST_CALENDAR_WEEK);
        namedPeriods.add("NextYear",                       NEXT_YEAR);
        namedPeriods.add("NextHalfYear",                   NEXT_HALFYEAR);
        namedPeriods.add("NextQuartal",                    NEXT_QUARTER);
        namedPeriods.add("NextQuarter",                    NEXT_QUARTER);
        namedPeriods.add("NextMonth",                      NEXT_MONTH);
        namedPeriods.add("NextThreeMonths",                NEXT_THREE_MONTHS);
        namedPeriods.add("NextSixMonths",                  NEXT_SIX_MONTHS);
        namedPeriods.add("NextWeek",                       NEXT_WEEK);
        namedPeriods.add("NextCalendarYear",               NEXT_CALENDAR_YEAR);
        namedPeriods.add("NextCalendarMonth",              NEXT_CALENDAR_MONTH);
        namedPeriods.add("NextCalendarWeek",               NEXT_CALENDAR_WEEK);
        namedPeriods.add("Today",                          TODAY);
        namedPeriods.add("UntilNow",                       UNTIL_NOW);
        namedPeriods.add("LastNinetyDays",                 LAST_NINETY_DAYS);
        namedPeriods.add("NextNinetyDays",                 NEXT_NINETY_DAYS);
        namedPeriods.add("LastSixtyDays",                  LAST_SIXTY_DAYS);
        namedPeriods.add("Last24Hours",                    LAST_24_HOURS);
    }

    /**
     *
     * @param ct    Constant name
     * @return      Time period
     */

    public static TimePeriod createPeriod(String ct) {
        // a name of the NamedPeriod collection (e.g. ThisYear), else one of the older names above (e.g. ActualYear)
        try {
            DateTime refDate = new DateTime();
            refDate.setMidnight(false);
            return createPeriod(NamedPeriod.forName(ct), refDate);
        } catch (ClassNotFoundException ex) {
            return createPeriod(namedPeriods.mapToByte(ct));
        }
    }

    /**
     *
     * @param ct    Constant value
     * @return      Time period
     */
    public static TimePeriod createPeriod(byte ct) {
        DateTime refDate = new DateTime();
        // Starts from the start-of-day mark of the current date, so period bounds carry no time of
        // day.
        refDate.setMidnight(false);
        return createPeriod(old2newNamedPeriod(ct), refDate);
    }

    /**
     *
     * @param ct            Constant name
     * @param refDate       Reference date
     * @return              Time period
     */
    public static TimePeriod createPeriod(String ct, DateTime refDate) {
        // Looks the name up in namedPeriods, then translates the legacy byte. A name that maps to
        // a byte with no translation makes old2newNamedPeriod throw.
        return createPeriod(old2newNamedPeriod(namedPeriods.mapToByte(ct)), refDate);
    }

    /**
     *
     * @param qp            Quick period
     * @param year          Year
     * @return              Time period
     */
    public static TimePeriod createPeriod(QuickPeriod qp, int year) {
        return createPeriod(qp, year, 0);
    }

    public static TimePeriod createPeriod(QuickPeriod qp, int year, int scroll) {

        // Both dates start on January 1 of the given year, with month index 0. The branches below
        // move only the month, or the year for YEAR.
        DateTime begin = new DateTime(year, 0, 1);
        DateTime end = new DateTime(begin);
        int s = 0;

        // YEAR runs from January 1 to December 31. Scroll shifts whole years.
        if (qp == QuickPeriod.YEAR) {
            begin.set(Calendar.MONTH, 0);
            end.set(Calendar.MONTH, 11);
            end.set(Calendar.DAY_OF_MONTH, 31);
            begin.add(Calendar.YEAR, scroll);
            end.add(Calendar.YEAR, scroll);
            return new TimePeriod(begin, end);
        }

        if (qp == QuickPeriod.QUARTER1) {
            s = 0;
        }
        else if (qp == QuickPeriod.QUARTER2) {
            s = 3;
        }
        else if (qp == QuickPeriod.QUARTER3) {
            s = 6;
        }
        else if (qp == QuickPeriod.QUARTER4) {
            s = 9;
        }
        else {
            // Unknown periods fall back to January
            if (qp == QuickPeriod.M01_JANUARY) {
                s = 0;
            }
            else if (qp == QuickPeriod.M02_FEBRUARY) {
                s = 1;
            }
            else if (qp == QuickPeriod.M03_MARCH) {
                s = 2;
            }
            else if (qp == QuickPeriod.M04_APRIL) {
                s = 3;
            }
            else if (qp == QuickPeriod.M05_MAY) {
                s = 4;
            }
            else if (qp == QuickPeriod.M06_JUNE) {
                s = 5;
            }
            else if (qp == QuickPeriod.M07_JULY) {
                s = 6;
            }
            else if (qp == QuickPeriod.M08_AUGUST) {
                s = 7;
            }
            else if (qp == QuickPeriod.M09_SEPTEMBER) {
                s = 8;
            }
            else if (qp == QuickPeriod.M10_OCTOBER) {
                s = 9;
            }
            else if (qp == QuickPeriod.M11_NOVEMBER) {
                s = 10;
            }
            else if (qp == QuickPeriod.M12_DECEMBER) {
                s = 11;
            }

            // Months past December roll into the next year through Calendar's lenient set, e.g. s
            // 11 with scroll 1 gives January of year+1.
            begin.set(Calendar.MONTH, s + scroll);
            // Sets the end to the first day of the following month, then steps back one day to
            // reach the last day of the month.
            end.set(Calendar.MONTH, s+1 + scroll);
            end.add(Calendar.DAY_OF_MONTH, -1);
            return new TimePeriod(begin, end);
        }

        // Each scroll step moves a quarter by three months, e.g. QUARTER4 with scroll 1 begins in
        // January of year+1.
        begin.set(Calendar.MONTH, s + 3*scroll);
        end.set(Calendar.MONTH, s+3 + 3*scroll);
        end.add(Calendar.DAY_OF_MONTH, -1);
        return new TimePeriod(begin, end);

    }

    /**
     * @param    ct        A valid "timeframe constant". Time frame means a time period
     *                    that grows automatically.
     * @param    refDate     Reference date
     * @return             the time period.
     */

    public static TimePeriod createPeriod(NamedPeriod ct, DateTime refDate) {

        DateTime beginDate=null;
        DateTime endDate=null;

        if (ct == NamedPeriod.THIS_WEEK) {
            // Week starts on Monday and ends on Sunday.
            beginDate = new DateTime(refDate);
            endDate   = new DateTime(refDate);
            // Calendar.DAY_OF_WEEK 2 is Monday and 1 is Sunday. Setting Sunday can land before
            // Monday, depending on the calendar's first day of week, so the end is pushed one week
            // forward in that case.
            beginDate.set(Calendar.DAY_OF_WEEK, 2);
            endDate.set(Calendar.DAY_OF_WEEK, 1);
            // Example: if the end lands on the Sunday before the Monday, it moves to the Sunday
            // after, giving a Monday to Sunday span.
            if (endDate.compare(beginDate)<0) endDate.add(Calendar.WEEK_OF_YEAR, 1);
        }
        else if (ct == NamedPeriod.LAST_WEEK) {
            beginDate = new DateTime(refDate);
            endDate   = new DateTime(refDate);
            // Goes back a week and then forward a day, so the span is seven days ending on
            // refDate, not a calendar week.
            beginDate.add(Calendar.WEEK_OF_YEAR, -1);
            beginDate.add(Calendar.DAY_OF_MONTH, 1);
        }
        else if (ct == NamedPeriod.LAST_CALENDAR_WEEK) {
            beginDate = new DateTime(refDate);
            endDate   = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_WEEK, 2);
            endDate.set(Calendar.DAY_OF_WEEK, 1);
            if (endDate.compare(beginDate)<0) endDate.add(Calendar.WEEK_OF_YEAR, 1);
            beginDate.add(Calendar.WEEK_OF_YEAR, -1);
            endDate.add(Calendar.WEEK_OF_YEAR, -1);
        }
        else if (ct == NamedPeriod.THIS_CALENDAR_WEEK) {
            beginDate = new DateTime(refDate);
            endDate   = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_WEEK, 2);
            endDate.set(Calendar.DAY_OF_WEEK, 1);
            if (endDate.compare(beginDate)<0) endDate.add(Calendar.WEEK_OF_YEAR, 1);
        }
        else if (ct == NamedPeriod.NEXT_WEEK) {
            beginDate = new DateTime(refDate);
            endDate   = new DateTime(refDate);
            // Runs for seven days starting on refDate, the last day being refDate plus six days.
            endDate.add(Calendar.WEEK_OF_YEAR, 1);
            endDate.add(Calendar.DAY_OF_MONTH, -1);
        }
        else if (ct == NamedPeriod.NEXT_CALENDAR_WEEK) {
            beginDate = new DateTime(refDate);
            endDate   = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_WEEK, 2);
            endDate.set(Calendar.DAY_OF_WEEK, 1);
            if (endDate.compare(beginDate)<0) endDate.add(Calendar.WEEK_OF_YEAR, 1);
            beginDate.add(Calendar.WEEK_OF_YEAR, 1);
            endDate.add(Calendar.WEEK_OF_YEAR, 1);
        }
        else if (ct == NamedPeriod.THIS_MONTH) {
            beginDate = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_MONTH, 1);
            endDate   = new DateTime(beginDate);
            // Moves forward a month and back a day to reach the month's last day, e.g. March 1
            // gives March 31.
            endDate.add(Calendar.MONTH, 1);
            endDate.add(Calendar.DAY_OF_YEAR, -1);
        }
        else if (ct == NamedPeriod.LAST_MONTH) {
            beginDate = new DateTime(refDate);
            endDate   = new DateTime(refDate);
            // Covers the month back from refDate, from the day after the same date last month up
            // to refDate.
            beginDate.add(Calendar.MONTH, -1);
            beginDate.add(Calendar.DAY_OF_MONTH, 1);
        }
        else if (ct == NamedPeriod.LAST_CALENDAR_MONTH) {
            beginDate = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_MONTH, 1);
            endDate = new DateTime(beginDate);
            // Adding a month and then subtracting it leaves the end at the first of refDate's
            // month. The day before is the last day of the previous month.
            endDate.add(Calendar.MONTH, 1);
            endDate.add(Calendar.MONTH, -1);
            endDate.add(Calendar.DAY_OF_YEAR, -1);
            beginDate.add(Calendar.MONTH, -1);
        }
        else if (ct == NamedPeriod.THIS_CALENDAR_MONTH) {
            beginDate = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_MONTH, 1);
            endDate = new DateTime(beginDate);
            endDate.add(Calendar.MONTH, 1);
            endDate.add(Calendar.DAY_OF_YEAR, -1);

        }
        else if (ct == NamedPeriod.NEXT_MONTH) {
            beginDate = new DateTime(refDate);
            endDate   = new DateTime(refDate);
            endDate.add(Calendar.MONTH, 1);
            endDate.add(Calendar.DAY_OF_MONTH, -1);
        }
        else if (ct == NamedPeriod.NEXT_THREE_MONTHS) {
            beginDate = new DateTime(refDate);
            endDate   = new DateTime(refDate);
            endDate.add(Calendar.MONTH, 3);
            endDate.add(Calendar.DAY_OF_MONTH, -1);
        }
        else if (ct == NamedPeriod.NEXT_SIX_MONTHS) {
            beginDate = new DateTime(refDate);
            endDate   = new DateTime(refDate);
            endDate.add(Calendar.MONTH, 6);
            endDate.add(Calendar.DAY_OF_MONTH, -1);
        }
        else if (ct == NamedPeriod.NEXT_CALENDAR_MONTH) {
            beginDate = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_MONTH, 1);
            endDate = new DateTime(beginDate);
            endDate.add(Calendar.MONTH, 1);
            // Two months forward and back a day reaches the last day of the month after refDate's
            // month.
            endDate.add(Calendar.MONTH, 1);
            endDate.add(Calendar.DAY_OF_YEAR, -1);
            beginDate.add(Calendar.MONTH, 1);
        }
        else if (ct == NamedPeriod.THIS_YEAR) {
            beginDate = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_YEAR, 1);
            endDate = new DateTime(beginDate);
            endDate.add(Calendar.YEAR, 1);
            endDate.add(Calendar.DAY_OF_MONTH, -1);
        }
        else if (ct == NamedPeriod.THIS_YEAR_UNTIL_LAST_MONTH_END) {
            beginDate = new DateTime(refDate);
            endDate = new DateTime(refDate);
            // In January there is no finished month this year, so the span reaches back over the
            // whole previous year.
            if (refDate.get(Calendar.MONTH) == Calendar.JANUARY) { // Januar
                beginDate.add(Calendar.YEAR, -1);
            }
            beginDate.set(Calendar.DAY_OF_YEAR, 1);
            // Letzte vollständige Monat ist der vor dem Berichtsmonat
            endDate.set(Calendar.DAY_OF_MONTH, 1);
            // Ends on the last day of the month before refDate, e.g. refDate March 15 gives an end
            // of February 28 or 29.
            endDate.add(Calendar.DATE, - 1);
        }
        else if (ct == NamedPeriod.LAST_YEAR) {
            beginDate = new DateTime(refDate);
            endDate   = new DateTime(refDate);
            beginDate.add(Calendar.YEAR, -1);
            beginDate.add(Calendar.DAY_OF_MONTH, 1);
        }
        else if (ct == NamedPeriod.LAST_CALENDAR_YEAR) {
            beginDate = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_YEAR, 1);
            endDate = new DateTime(beginDate);
            endDate.add(Calendar.YEAR, 1);
            endDate.add(Calendar.DAY_OF_MONTH, -1);
            endDate.add(Calendar.YEAR, -1);
            beginDate.add(Calendar.YEAR, -1);
        }
        else if (ct == NamedPeriod.NEXT_YEAR) {
            beginDate = new DateTime(refDate);
            endDate   = new DateTime(refDate);
            endDate.add(Calendar.YEAR, 1);
            endDate.add(Calendar.DAY_OF_MONTH,-1);
        }
        else if (ct == NamedPeriod.NEXT_CALENDAR_YEAR) {
            beginDate = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_YEAR, 1);
            endDate = new DateTime(beginDate);
            endDate.add(Calendar.YEAR, 1);
            endDate.add(Calendar.DAY_OF_MONTH, -1);
            endDate.add(Calendar.YEAR, 1);
            beginDate.add(Calendar.YEAR, 1);
        }
        else if (ct == NamedPeriod.THIS_QUARTER) {
            beginDate = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_MONTH, 1);
            // Moves back month by month until it reaches the first month of the quarter, which is
            // January, April, July or October.
            while (beginDate.get(Calendar.MONTH) != Calendar.JANUARY &&
                    beginDate.get(Calendar.MONTH) != Calendar.APRIL &&
                    beginDate.get(Calendar.MONTH) != Calendar.JULY &&
                    beginDate.get(Calendar.MONTH) != Calendar.OCTOBER) {
                beginDate.add(Calendar.MONTH, -1);
            }
            endDate = new DateTime(beginDate);
            endDate.add(Calendar.MONTH, 3);
            endDate.add(Calendar.DAY_OF_YEAR, -1);
        }
        else if (ct == NamedPeriod.LAST_QUARTER) {
            beginDate = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_MONTH, 1);
            while (beginDate.get(Calendar.MONTH) != Calendar.JANUARY &&
                    beginDate.get(Calendar.MONTH) != Calendar.APRIL &&
                    beginDate.get(Calendar.MONTH) != Calendar.JULY &&
                    beginDate.get(Calendar.MONTH) != Calendar.OCTOBER) {
                beginDate.add(Calendar.MONTH, -1);
            }
            beginDate.add(Calendar.MONTH, -3);
            endDate = new DateTime(beginDate);
            endDate.add(Calendar.MONTH, 3);
            endDate.add(Calendar.DAY_OF_YEAR, -1);
        }
        else if (ct == NamedPeriod.NEXT_QUARTER) {
            beginDate = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_MONTH, 1);
            while (beginDate.get(Calendar.MONTH) != Calendar.JANUARY &&
                    beginDate.get(Calendar.MONTH) != Calendar.APRIL &&
                    beginDate.get(Calendar.MONTH) != Calendar.JULY &&
                    beginDate.get(Calendar.MONTH) != Calendar.OCTOBER) {
                beginDate.add(Calendar.MONTH, -1);
            }
            beginDate.add(Calendar.MONTH, 3);
            endDate = new DateTime(beginDate);
            endDate.add(Calendar.MONTH, 3);
            endDate.add(Calendar.DAY_OF_YEAR, -1);
        }
        else if (ct == NamedPeriod.THIS_HALFYEAR) {
            beginDate = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_MONTH, 1);
            while (beginDate.get(Calendar.MONTH) != Calendar.JANUARY &&
                    beginDate.get(Calendar.MONTH) != Calendar.JULY) {
                beginDate.add(Calendar.MONTH, -1);
            }
            endDate = new DateTime(beginDate);
            endDate.add(Calendar.MONTH, 6);
            endDate.add(Calendar.DAY_OF_YEAR, -1);
        }
        else if (ct == NamedPeriod.LAST_HALFYEAR) {
            beginDate = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_MONTH, 1);
            while (beginDate.get(Calendar.MONTH) != Calendar.JANUARY &&
                    beginDate.get(Calendar.MONTH) != Calendar.JULY) {
                beginDate.add(Calendar.MONTH, -1);
            }
            beginDate.add(Calendar.MONTH, -6);
            endDate = new DateTime(beginDate);
            endDate.add(Calendar.MONTH, 6);
            endDate.add(Calendar.DAY_OF_YEAR, -1);
        }
        else if (ct == NamedPeriod.NEXT_HALFYEAR) {
            beginDate = new DateTime(refDate);
            beginDate.set(Calendar.DAY_OF_MONTH, 1);
            while (beginDate.get(Calendar.MONTH) != Calendar.JANUARY &&
                    beginDate.get(Calendar.MONTH) != Calendar.JULY) {
                beginDate.add(Calendar.MONTH, -1);
            }
            beginDate.add(Calendar.MONTH, 6);
            endDate = new DateTime(beginDate);
            endDate.add(Calendar.MONTH, 6);
            endDate.add(Calendar.DAY_OF_YEAR, -1);
        }
        else if (ct == NamedPeriod.TODAY) {
            beginDate = new DateTime(refDate);
            endDate   = new DateTime(refDate);
        }
        else if (ct == NamedPeriod.YESTERDAY) {
            beginDate = new DateTime(refDate);
            beginDate.add(Calendar.DAY_OF_MONTH, -1);
            endDate   = new DateTime(beginDate);
        }
        else if (ct == NamedPeriod.UNTIL_NOW || ct == NamedPeriod.UNTIL_YESTERDAY) {
            // Begin is taken from the system configuration
            endDate   = new DateTime(refDate);
            // The start of the period comes from the system configuration, with one of the
            // BEGIN_OF_ constants as the kind.
            SystemConfig conf = DefaultSystemConfig.getInstance();
            int beginOf = conf.getBeginOfPeriodUntilNow();
            beginDate = DateUtils.getBeginOf(beginOf, refDate);
            if (ct == NamedPeriod.UNTIL_YESTERDAY) {
                endDate.add(Calendar.DATE, -1);
            }
        }
        else if (ct == NamedPeriod.FROM_NOW) {
            SystemConfig conf = DefaultSystemConfig.getInstance();
            beginDate = new DateTime(refDate);
            endDate = new DateTime(beginDate);
            // Runs from refDate for the number of years set in the configuration.
            endDate.add(Calendar.YEAR, conf.getAddYearFromNow());
        }
        else if (ct == NamedPeriod.LAST_NINETY_DAYS) {
            endDate   = new DateTime(refDate);
            beginDate = new DateTime(endDate);
            beginDate.add(Calendar.DAY_OF_MONTH, -90);
        }
        else if (ct == NamedPeriod.NEXT_NINETY_DAYS) {
            beginDate = new DateTime(refDate);
            endDate   = new DateTime(beginDate);
            endDate.add(Calendar.DAY_OF_MONTH, 90);
        }
        else if (ct == NamedPeriod.LAST_SIXTY_DAYS) {
            endDate   = new DateTime(refDate);
            beginDate = new DateTime(endDate);
            beginDate.add(Calendar.DAY_OF_MONTH, -60);
        }
        else if (ct == NamedPeriod.LAST_24_HOURS) {
            endDate   = new DateTime(refDate);
            beginDate = new DateTime(endDate);
            // Subtracts hours rather than days, so the time of day in refDate matters here.
            beginDate.add(Calendar.HOUR_OF_DAY, -24);
        }
        else {
            // Any other constant is rejected, so a new NamedPeriod needs a branch here.
            throw new RuntimeException("Period '"+ct+"' is not a valid"+
            		" period constant.");
        }

        return new TimePeriod(beginDate, endDate);
    }

    public static Date getMax(Date a, Date b) {
        return getMax(a, b, null, null);
    }

    public static Date getMax(Date a, Date b, Date c) {
        return getMax(a, b, c, null);
    }

    public static Date getMax(Date a, Date b, Date c, Date d) {
        Date max=null;
        max = a;
        // Null arguments are skipped. The result is null only when all four are null.
        if (max == null) max = b;
        else {
            if (b != null)
                if (b.after(max)) max=b;
        }
        if (max == null) max = c;
        else {
            if (c != null)
                if (c.after(max)) max = c;
        }
        if (max == null) max = d;
        else {
            if (d != null)
                if (d.after(max)) max = d;
        }
        return max;
    }

    public static Date getMin(Date a, Date b) {
        return getMin(a, b, null, null);
    }

    public static Date getMin(Date a, Date b, Date c) {
        return getMin(a, b, c, null);
    }

    /**
     * This method returns the minimum of 4 or fewer dates.
     * <p>If one of the parameters is<code>null</code>, it is ignored.</p>
     *
     * @param a     First date
     * @param b     Second date
     * @param c     Third date or <code>null</code>
     * @param d     Fourth date or <code>null</code>
     */
    public static Date getMin(Date a, Date b, Date c, Date d) {
        Date min=null;

        min = a;
        // Null arguments are skipped. The result is null only when all four are null.
        if (min == null) min = b;
        else {
            if (b != null)
                if (b.before(min)) min = b;
        }
        if (min == null) min=c;
        else {
            if (c != null)
                if (c.before(min)) min = c;
        }
        if (min == null) min=d;
        else {
            if (d != null)
                if (d.before(min)) min = d;
        }
        return min;
    }

    public static Iterator<Date> iterator(Date minDate, Date maxDate) {
        return new DateIterator(minDate, maxDate, Calendar.DATE, 1);
    }

    public static Iterator<Date> iterator(Date minDate, Date maxDate,
                                          int calendarFlag, int step) {
        return new DateIterator(minDate, maxDate, calendarFlag, step);
    }

    public static Iterable<Date> dates(Date minDate, Date maxDate) {
        return new Dates(minDate, maxDate, Calendar.DATE, 1);
    }

    public static Iterable<Date> dates(Date minDate, Date maxDate,
                                       int calendarFlag, int step) {
        return new Dates(minDate, maxDate, calendarFlag, step);
    }

    public static List<TimePeriod> createIntervals(Date beginDate, Date endDate,
                                                   TimeInterval timeInterval) {
        List<TimePeriod> list = new ArrayList<>();
        DateTime firstDate = new DateTime(beginDate);
        // Each pass takes the whole interval containing firstDate and clips it to the given
        // bounds. The next pass starts the day after that interval ends.
        while (!firstDate.getTime().after(endDate)) {
            TimePeriod tmpPeriod = DateUtils.findInterval(firstDate.getTime(), timeInterval);
            // Clips the first and last intervals, so only the inner ones are complete calendar
            // intervals.
            if (tmpPeriod.getStart().getTime().before(beginDate))
                tmpPeriod.setStart(new DateTime(beginDate));
            if (tmpPeriod.getEnd().getTime().after(endDate))
                tmpPeriod.setEnd(new DateTime(endDate));
            list.add(tmpPeriod);
            firstDate = new DateTime(tmpPeriod.getEnd());
            firstDate.add(Calendar.DAY_OF_MONTH, 1);
        }
        return list;
    }

    public static TimePeriod findInterval(Date refDate, TimeInterval timeInterval) {
        // A daily interval is the reference date itself, with start and end being the same
        // instant.
        if (timeInterval==TimeInterval.DAILY) return new TimePeriod(refDate, refDate);
            else {
                NamedPeriod namedPeriod;
                if (timeInterval==TimeInterval.WEEKLY) namedPeriod = NamedPeriod.THIS_WEEK;
                else if (timeInterval==TimeInterval.MONTHLY) namedPeriod = NamedPeriod.THIS_MONTH;
                else if (timeInterval==TimeInterval.QUARTERLY) namedPeriod = NamedPeriod.THIS_QUARTER;
                else if (timeInterval==TimeInterval.HALFYEARLY) namedPeriod = NamedPeriod.THIS_HALFYEAR;
                else if (timeInterval==TimeInterval.YEARLY) namedPeriod = NamedPeriod.THIS_YEAR;
                else throw new RuntimeException("Invalid interval: '" + timeInterval +"'");
                return DateUtils.createPeriod(namedPeriod, new DateTime(refDate));
        }
    }

    public static TimePeriod findPreviousInterval(Date refDate, TimeInterval timeInterval) {
        TimePeriod prev = DateUtils.findInterval(refDate, timeInterval);
        // Changes the returned period's start in place. The period is a new object, so no caller
        // sees the change.
        DateTime tmp = prev.getStart();
        tmp.add(Calendar.DAY_OF_MONTH, -1);
        return DateUtils.findInterval(tmp.getTime(), timeInterval);
    }

    public static TimePeriod findNextInterval(Date refDate, TimeInterval timeInterval) {
        TimePeriod next = DateUtils.findInterval(refDate, timeInterval);
        DateTime tmp = next.getEnd();
        tmp.add(Calendar.DAY_OF_MONTH, +1);
        return DateUtils.findInterval(tmp.getTime(), timeInterval);
    }

    public static DateFormat createDateFormat(TimeInterval timeInterval, Translator translator) {
        DateFormat format;
        if (timeInterval==TimeInterval.MONTHLY) format = new SimpleDateFormat("MM/yy");
        else if (timeInterval==TimeInterval.QUARTERLY) format = new QuarterlyDateFormat();
        else if (timeInterval==TimeInterval.WEEKLY) format = new WeeklyDateFormat(translator.getCaption("System","CW")+" ");
        else if (timeInterval==TimeInterval.DAILY) format = new SimpleDateFormat("dd.MM.yyyy");
        else if (timeInterval==TimeInterval.HALFYEARLY) format = new HalfYearlyDateFormat();
        else if (timeInterval==TimeInterval.YEARLY) format = new SimpleDateFormat("yyyy");
        else throw new RuntimeException("Invalid interval: '"+timeInterval+"'");
        return format;
    }

    /**
     * Checks whether two dates are on the same day or on adjacent days.
     * The time portion of both dates is ignored.
     *
     * @param firstDate
     *          First date
     * @param secondDate
     *          Second date
     * @return true if the days differ by at most one
     */
    public static boolean sameDayOrNext(Date firstDate, Date secondDate) {

        firstDate = org.apache.commons.lang.time.DateUtils.truncate(firstDate,
                Calendar.DATE);
        secondDate = org.apache.commons.lang.time.DateUtils.truncate(
                secondDate, Calendar.DATE);
        // Both dates are cut to midnight first, so "adjacent" means calendar days, e.g. 23:59 and
        // 00:01 the next day count as adjacent. On a 25-hour DST day, adjacent midnights are more
        // than MILLIS_IN_DAY apart.
        long diffInMillis = Math.abs(firstDate.getTime()-secondDate.getTime());

        return diffInMillis<=MILLIS_IN_DAY+MILLIS_IN_HOUR;

    }


    public static String getWeekDayName(DateTime dt, boolean shortForm, Translator shortForms) {

        if (shortForm) {
            return Weekday.forDate(dt).getShortCaption().toString(shortForms);
        }
        else {
            return Weekday.forDate(dt).getCaption().toString(shortForms);
        }
    }

    public static TimeInterval old2newTimeInterval(byte ti) {
        if (ti==INTERVAL_DAILY) return TimeInterval.DAILY;
        if (ti==INTERVAL_WEEKLY) return TimeInterval.WEEKLY;
        if (ti==INTERVAL_MONTHLY) return TimeInterval.MONTHLY;
        if (ti==INTERVAL_QUARTERLY) return TimeInterval.QUARTERLY;
        if (ti==INTERVAL_YEARLY) return TimeInterval.YEARLY;
        throw new RuntimeException("Invalid time interval constant '"+ti+"'");
    }

    public static NamedPeriod old2newNamedPeriod(
            byte old) {
        if (old==THIS_YEAR) return NamedPeriod.THIS_YEAR;
        if (old==THIS_YEAR_UNTIL_LAST_MONTH_END) return NamedPeriod.THIS_YEAR_UNTIL_LAST_MONTH_END;
        if (old==THIS_HALFYEAR) return NamedPeriod.THIS_HALFYEAR;
        if (old==THIS_QUARTER) return NamedPeriod.THIS_QUARTER;
        if (old==THIS_MONTH) return NamedPeriod.THIS_MONTH;
        if (old==THIS_WEEK) return NamedPeriod.THIS_WEEK;
        if (old==LAST_YEAR) return NamedPeriod.LAST_YEAR;
        if (old==LAST_HALFYEAR) return NamedPeriod.LAST_HALFYEAR;
        if (old==LAST_QUARTER) return NamedPeriod.LAST_QUARTER;
        if (old==LAST_MONTH) return NamedPeriod.LAST_MONTH;
        if (old==LAST_WEEK) return NamedPeriod.LAST_WEEK;
        if (old==NEXT_YEAR) return NamedPeriod.NEXT_YEAR;
        if (old==NEXT_HALFYEAR) return NamedPeriod.NEXT_HALFYEAR;
        if (old==NEXT_QUARTER) return NamedPeriod.NEXT_QUARTER;
        if (old==NEXT_MONTH) return NamedPeriod.NEXT_MONTH;
        if (old==NEXT_THREE_MONTHS) return NamedPeriod.NEXT_THREE_MONTHS;
        if (old==NEXT_SIX_MONTHS) return NamedPeriod.NEXT_SIX_MONTHS;
        if (old==NEXT_WEEK) return NamedPeriod.NEXT_WEEK;
        if (old==LAST_CALENDAR_YEAR) return NamedPeriod.LAST_CALENDAR_YEAR;
        if (old==LAST_CALENDAR_MONTH) return NamedPeriod.LAST_CALENDAR_MONTH;
        if (old==LAST_CALENDAR_WEEK) return NamedPeriod.LAST_CALENDAR_WEEK;
        if (old==NEXT_CALENDAR_YEAR) return NamedPeriod.NEXT_CALENDAR_YEAR;
        if (old==NEXT_CALENDAR_MONTH) return NamedPeriod.NEXT_CALENDAR_MONTH;
        if (old==NEXT_CALENDAR_WEEK) return NamedPeriod.NEXT_CALENDAR_WEEK;
        if (old==UNTIL_NOW) return NamedPeriod.UNTIL_NOW;
        if (old==UNTIL_YESTERDAY) return NamedPeriod.UNTIL_YESTERDAY;
        if (old==TODAY) return NamedPeriod.TODAY;
        if (old==YESTERDAY) return NamedPeriod.YESTERDAY;
        if (old==LAST_NINETY_DAYS) return NamedPeriod.LAST_NINETY_DAYS;
        if (old==NEXT_NINETY_DAYS) return NamedPeriod.NEXT_NINETY_DAYS;
        if (old==THIS_CALENDAR_MONTH) return NamedPeriod.THIS_CALENDAR_MONTH;
        if (old==THIS_CALENDAR_WEEK) return NamedPeriod.THIS_CALENDAR_WEEK;
        if (old==LAST_SIXTY_DAYS) return NamedPeriod.LAST_SIXTY_DAYS;
        if (old==LAST_24_HOURS) return NamedPeriod.LAST_24_HOURS;
        throw new RuntimeException("Invalid named time period constant '"+old+"'");
    }

    public static boolean equal(Date dt1, Date dt2) {
        if ((dt1 != null) && (dt2 != null)) {
            return dt1.equals(dt2);
        } else {
            // When at least one date is null, the dates are equal only if both are null.
            return dt1 ==  dt2;
        }
    }

    /**
     * Returns the number of hours (with decimal spaces)
     * for a given number of milliseconds
     */

    public static double getHours(long millis) {
        return millis/(3600000.0);
    }

	/**
	 * This method checks whether or not a given date
	 * is between these limits with respect to the year only.
	 * If the given date is not between these limits, then
	 * he is trying to change it with start, and finally with end or
	 * returns "orig".
	 * @param orig
	 * @param start
	 * @param end
	 * @return
	 */
	public static DateTime adjustYear(DateTime orig, DateTime start, DateTime end) {
		// Keeps the caller's object, which is returned untouched when neither year fits.
		final DateTime ok = orig;
		orig = new DateTime(orig);
		int year = start.get(Calendar.YEAR);
		// Tries the original month and day in start's year first, then in end's year. This covers
		// ranges that cross a new year.
		orig.set(Calendar.YEAR, year);
		if ((orig.compare(start) >= 0) && (orig.compare(end) <= 0)) {
			return orig;
		} else {
			int endYear = end.get(Calendar.YEAR);
			orig.set(Calendar.YEAR, endYear);
			if ((orig.compare(start) >= 0) && (orig.compare(end)<=0)) {
				return orig;
			} else {
				return ok;
			}
		}
	}

	/**
	 * Find an interval (DAILY, WEEKLY, MONTHLY...) for given begin and end dates. If the start
	 * and end dates cannot be matched to a regular interval, this method returns null instead.
	 *
	 * @param start start date
	 * @param end end date
	 * @return TimeInterval object or null
	 */
	public static TimeInterval findInterval(Date start, Date end) {

        // TODO implement

        return null;

    }


    /**
	 * Take the series of days between begin and end date, find day groups as
	 * defined by a DateIncluded implementation
	 *
	 * @param dates date series
	 *
	 * @return time periods (empty if no suitable period found)
	 */
    public static List<TimePeriod> findPeriods(DateList<?> dates, DateIncluded include) {
        List<TimePeriod>    periods = new ArrayList<>();
        Date                first = dates.getFirst();
        Date                last = dates.getLast();

        // An empty list, or one missing either end, gives an empty result.
        if (first!=null && last!=null) {

            TimePeriod  current = null;
            DateIterator    i = new DateIterator(first, last, Calendar.DATE, 1);

            // Included dates open or extend a period. Filler dates may join two included runs. Any
            // other date closes the open period.
            while (i.hasNext()) {
                Date    date = i.next();

                if (include.isIncluded(date)) {
                    if (current==null) {
                        // start new period at date
                        current = new TimePeriod(date, date);
                        periods.add(current);
                    } else {
                        // finish period at date
                        current.setEnd(date);
                    }
                } else if (include.isFiller(date)) {
                    // A filler date bridges a gap only when a period is open and more dates
                    // follow. A filler on the last date, or one before any included date, is
                    // passed over.
                    if (current!=null && i.hasNext()) {
                        // current period potentially finished, but we might still skip some filler dates
                        Date nextDate = i.next();
                        while (include.isFiller(nextDate) && i.hasNext()) {
                            nextDate = i.next();
                        }
                        // If the fillers run to the end of the series, nextDate is the last date
                        // itself. It extends the period only when it is included.
                        if (include.isIncluded(nextDate)) {
                            // finish period by setting last date, keep the filler dates in
                            current.setEnd(nextDate);
                        } else {
                            // A non-included date after fillers closes the period without moving
                            // its end, so the fillers are not counted in it.
                            current = null;
                        }
                    }
                } else {
                    if (current!=null) {
                        // finish
                        current = null;
                    }
                }
            }
        }

        return periods;
    }

    /**
     * Checks whether this is the first day of the month.
     *
     * @param date
     * @return
     */
    public static boolean isFirstOfMonth(Date date) {
        return DateUtils.isFirstOfMonth(new DateTime(date));
    }

    /**
     * Checks whether this is the first day of the week (Monday).
     *
     * @param date
     * @return
     */
    public static boolean isFirstOfWeek(Date date) {
        return DateUtils.isFirstOfWeek(new DateTime(date));
    }

    /**
     * Checks whether this is a weekend day. Saturday and sunday
     * are weekend days.
     *
     * @param date
     *      Date to be checked
     * @return
     *      true if it is a weekend day
     */
    public static boolean isWeekend(Date date) {
        return DateUtils.isWeekend(new DateTime(date));
    }

    /**
     * Checks whether this is the first day of the month.
     *
     * @param date
     * @return
     */
    public static boolean isFirstOfMonth(DateTime date) {
        return date.get(Calendar.DAY_OF_MONTH) == 1;
    }

    /**
     * Checks whether this is the first day of the week (Monday).
     * @param date
     * @return
     */
    public static boolean isFirstOfWeek(DateTime date) {
        return date.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
    }

    /**
     * Checks whether this is a weekend day. Saturday and sunday
     * are weekend days.
     *
     * @param date
     *      Date to be checked
     * @return
     *      true if it is a weekend day
     */
    public static boolean isWeekend(DateTime date) {
        return date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /**
     * This method gets the millis that has
     * elapsed since the last midnight
     *
     * @param dt
     */

    public static long getMillisSinceMidnight(DateTime dt) {
        int hours = dt.get(Calendar.HOUR_OF_DAY);
        int minutes = dt.get(Calendar.MINUTE);
        int seconds = dt.get(Calendar.SECOND);
        int millis = dt.get(Calendar.MILLISECOND);
        // MILLIS_IN_HOUR is a long, so the sum is computed as a long.
        return (millis + 1000*seconds + 60000*minutes + MILLIS_IN_HOUR*hours);
    }

    /**
     * This method gets the millis that has
     * elapsed since the last midnight
     *
     * @param date
     */

    public static long getMillisSinceMidnight(Date date) {
        return getMillisSinceMidnight(new DateTime(date));
    }

    /**
     * Checks whether this date is today.
     *
     * @param lt    Local time
     * @param date  Timestamp to be checked
     * @return      True if date is today
     */

    public static boolean isToday(LocalTime lt, DateTime date) {

        return date.dateOnly().equals(lt.today());

    }

    public static boolean isToday(LocalTime lt, Date date) {

        return isToday(lt, new DateTime(date));

    }

    /**
     * Scrolls the quick period. For example, when position is January
     * and scroll amount is 1, then the result is February (in the same
     * year). When position is September and scroll amount is -1, then
     * the result is August (in the same year).
     *
     * The year is modified if necessary. If you scroll month beyond
     * last month (December), then the result is first month (January)
     * and year advances by one.
     *
     * @param qp
     * @param year         year is modified if scrolled out of year borders
     * @param scrollAmount positive or negative scroll amount
     * @return
     */

    public static QuickPeriod scroll(QuickPeriod qp, DateTime year, int scrollAmount) {

        boolean forward = true;

        if (scrollAmount<0) {
            forward = false;
            scrollAmount = -scrollAmount;
        }

        // Steps one period at a time, so the year changes once for each wrap past the first or
        // last period. A scroll of 0 returns qp unchanged.
        for (int i=0; i<scrollAmount; i++) {
            if (forward) {
                // For YEAR, first and last are both YEAR. Every step then wraps, and each step
                // moves the year by one.
                if (qp==last(qp)) {
                    qp=first(qp);
                    // Mutates the caller's DateTime. The year change reaches the caller only
                    // through this object.
                    year.add(Calendar.YEAR, 1);
                } else {
                    qp=next(qp);
                }
            } else {
                if (qp==first(qp)) {
                    qp=last(qp);
                    year.add(Calendar.YEAR, -1);
                } else {
                    qp=prev(qp);
                }
            }
        }

        return qp;

    }

    /**
     * Next quick period. This is different from scroll because
     * it won't leave the year.
     *
     * @param current
     * @return
     */

    public static QuickPeriod next(QuickPeriod current) {
        if (current==QuickPeriod.M01_JANUARY) return QuickPeriod.M02_FEBRUARY;

        if (current==QuickPeriod.M02_FEBRUARY) return QuickPeriod.M03_MARCH;
        if (current==QuickPeriod.M03_MARCH) return QuickPeriod.M04_APRIL;
        if (current==QuickPeriod.M04_APRIL) return QuickPeriod.M05_MAY;
        if (current==QuickPeriod.M05_MAY) return QuickPeriod.M06_JUNE;
        if (current==QuickPeriod.M06_JUNE) return QuickPeriod.M07_JULY;
        if (current==QuickPeriod.M07_JULY) return QuickPeriod.M08_AUGUST;
        if (current==QuickPeriod.M08_AUGUST) return QuickPeriod.M09_SEPTEMBER;
        if (current==QuickPeriod.M09_SEPTEMBER) return QuickPeriod.M10_OCTOBER;
        if (current==QuickPeriod.M10_OCTOBER) return QuickPeriod.M11_NOVEMBER;
        if (current==QuickPeriod.M11_NOVEMBER) return QuickPeriod.M12_DECEMBER;
        if (current==QuickPeriod.M12_DECEMBER) return QuickPeriod.M01_JANUARY;

        if (current==QuickPeriod.QUARTER1) return QuickPeriod.QUARTER2;
        if (current==QuickPeriod.QUARTER2) return QuickPeriod.QUARTER3;
        if (current==QuickPeriod.QUARTER3) return QuickPeriod.QUARTER4;
        if (current==QuickPeriod.QUARTER4) return QuickPeriod.QUARTER1;

        // Anything other than a month or quarter maps to YEAR.
        return QuickPeriod.YEAR;

    }

    public static QuickPeriod prev(QuickPeriod current) {

        if (current==QuickPeriod.M01_JANUARY) return QuickPeriod.M12_DECEMBER;

        if (current==QuickPeriod.M02_FEBRUARY) return QuickPeriod.M01_JANUARY;
        if (current==QuickPeriod.M03_MARCH) return QuickPeriod.M02_FEBRUARY;
        if (current==QuickPeriod.M04_APRIL) return QuickPeriod.M03_MARCH;
        if (current==QuickPeriod.M05_MAY) return QuickPeriod.M04_APRIL;
        if (current==QuickPeriod.M06_JUNE) return QuickPeriod.M05_MAY;
        if (current==QuickPeriod.M07_JULY) return QuickPeriod.M06_JUNE;
        if (current==QuickPeriod.M08_AUGUST) return QuickPeriod.M07_JULY;
        if (current==QuickPeriod.M09_SEPTEMBER) return QuickPeriod.M08_AUGUST;
        if (current==QuickPeriod.M10_OCTOBER) return QuickPeriod.M09_SEPTEMBER;
        if (current==QuickPeriod.M11_NOVEMBER) return QuickPeriod.M10_OCTOBER;
        if (current==QuickPeriod.M12_DECEMBER) return QuickPeriod.M11_NOVEMBER;

        if (current==QuickPeriod.QUARTER1) return QuickPeriod.QUARTER4;
        if (current==QuickPeriod.QUARTER2) return QuickPeriod.QUARTER1;
        if (current==QuickPeriod.QUARTER3) return QuickPeriod.QUARTER2;
        if (current==QuickPeriod.QUARTER4) return QuickPeriod.QUARTER3;

        return QuickPeriod.YEAR;

    }

    public static QuickPeriod first(QuickPeriod current) {

        if (current==QuickPeriod.M01_JANUARY || current==QuickPeriod.M02_FEBRUARY
        || current==QuickPeriod.M03_MARCH || current==QuickPeriod.M04_APRIL
        || current==QuickPeriod.M05_MAY || current==QuickPeriod.M06_JUNE
        || current==QuickPeriod.M07_JULY || current==QuickPeriod.M08_AUGUST
        || current==QuickPeriod.M09_SEPTEMBER || current==QuickPeriod.M10_OCTOBER
        || current==QuickPeriod.M11_NOVEMBER || current==QuickPeriod.M12_DECEMBER)
            return QuickPeriod.M01_JANUARY;

        if (current==QuickPeriod.QUARTER1 || current==QuickPeriod.QUARTER2
            || current==QuickPeriod.QUARTER3 || current==QuickPeriod.QUARTER4)
            return QuickPeriod.QUARTER1;

        return QuickPeriod.YEAR;

    }

    public static QuickPeriod last(QuickPeriod current) {
        if (current==QuickPeriod.M01_JANUARY || current==QuickPeriod.M02_FEBRUARY
        || current==QuickPeriod.M03_MARCH || current==QuickPeriod.M04_APRIL
        || current==QuickPeriod.M05_MAY || current==QuickPeriod.M06_JUNE
        || current==QuickPeriod.M07_JULY || current==QuickPeriod.M08_AUGUST
        || current==QuickPeriod.M09_SEPTEMBER || current==QuickPeriod.M10_OCTOBER
        || current==QuickPeriod.M11_NOVEMBER || current==QuickPeriod.M12_DECEMBER)
            return QuickPeriod.M12_DECEMBER;

        if (current==QuickPeriod.QUARTER1 || current==QuickPeriod.QUARTER2
        || current==QuickPeriod.QUARTER3 || current==QuickPeriod.QUARTER4)
            return QuickPeriod.QUARTER4;

        return QuickPeriod.YEAR;

    }

    /**
     * Find the matching quick period for given time period.
     * This method tries all existing quick periods in the two years
     * before and after the start year and finds the matching one based
     * on time difference.
     * @param timePeriod
     * @param year         receives the year of the matching period
     * @return
     */

    public static QuickPeriod findQuickPeriod(TimePeriod timePeriod, DateTime year) {

        // Tries every quick period across five years, from two years before to two years after the
        // start year, and keeps the one with the smallest total distance.
        long bestDiff = Long.MAX_VALUE;
        QuickPeriod bestQuickPeriod = null;
        int y = timePeriod.getStart().get(Calendar.YEAR);
        QuickPeriod[] list = QuickPeriod.all();
        y -= 2;


        for (int j=0; j<5; j++) {
            for (int i=0; i<list.length; i++) {
                TimePeriod tp = createPeriod(list[i], y+j, 0);
                long diff = calculateDiff(timePeriod, tp);
                // The strict comparison keeps the first candidate on a tie, so the order of
                // QuickPeriod.all() and the earlier year win.
                if (diff<bestDiff) {
                    bestDiff = diff;
                    bestQuickPeriod = list[i];
                    // Writes the year into the caller's DateTime as a side effect each time a
                    // better match is found.
                    year.set(Calendar.YEAR, tp.getStart().get(Calendar.YEAR));
                }
            }
        }

        return bestQuickPeriod;

    }

    private static long calculateDiff(TimePeriod tp, TimePeriod ref) {

        // The distance is the absolute gap between the starts plus the absolute gap between the
        // ends, in milliseconds.
        long diff = Math.abs(ref.getStart().getTime().getTime()-tp.getStart().getTime().getTime());
        diff += Math.abs(ref.getEnd().getTime().getTime()-tp.getEnd().getTime().getTime());
        return diff;
    }

    /**
     * Returns the next day that matches one of the selected weekdays,
     * starting from the given date
     * @param date
     * @param monday
     * @param tuesday
     * @param wednesday
     * @param thursday
     * @param friday
     * @param saturday
     * @param sunday
     * @return
     */

    public static DateTime getNextSelectedWeekday(DateTime date, boolean monday, boolean tuesday,
                                                  boolean wednesday, boolean thursday, boolean friday,
                                                  boolean saturday, boolean sunday) {

        // With no weekday selected the loop could never end, so null is returned.
        if (!(monday || tuesday || wednesday || thursday || friday || saturday || sunday))
            return null;

        boolean end = false;

        date = new DateTime(date);

        while (!end) {
            // Advances before testing, so the result is always strictly after date, up to seven
            // days later.
            date.add(java.util.Calendar.DAY_OF_WEEK, 1);
            switch (date.get(java.util.Calendar.DAY_OF_WEEK)) {
                case java.util.Calendar.MONDAY: if (monday) end=true; break;
                case java.util.Calendar.TUESDAY: if (tuesday) end=true; break;
                case java.util.Calendar.WEDNESDAY: if (wednesday) end=true; break;
                case java.util.Calendar.THURSDAY: if (thursday) end=true; break;
                case java.util.Calendar.FRIDAY: if (friday) end=true; break;
                case java.util.Calendar.SATURDAY: if (saturday) end=true; break;
                case java.util.Calendar.SUNDAY: if (sunday) end=true; break;
            }
        }

        return date;

    }

    /**
     * Groups consecutive dates into closed ranges.
     *
     * @param breakOfDays sorted dates
     * @return ranges of consecutive days
     */
    public static List<Range<PureDate>> createRanges(SortedSet<PureDate> breakOfDays) {

        List<Range<PureDate>> ranges = new ArrayList<>();
        Range<PureDate> range = null;

        for (PureDate currentDate : breakOfDays) {
            if (range==null) {
                range = new SimpleRange<PureDate>(
                        currentDate, true, currentDate, true);
            } else {
                // A date extends the current range only if it falls on the day after the range's
                // high value. Any gap starts a new range.
                PureDate yesterday = currentDate.addDays(-1);
                if (range.getHighValue().equals(yesterday)) {
                    range = new SimpleRange<PureDate>(
                            range.getLowValue(), true,
                            currentDate, true);
                } else {
                    ranges.add(range);
                    range = new SimpleRange<PureDate>(
                            currentDate, true, currentDate, true);
                }
            }
        }

        // write last range
        if (range!=null) {
            ranges.add(range);
        }

        return ranges;
    }

    /**
     * Returns t1 if its smaller, else returns t2
     * Returns null if both parameters are null
     * {@link PersonDayTime} */
    public static PersonDayTime getMin (PersonDayTime t1, PersonDayTime t2 ) {
        if (t1 == null ) return t2;
        if (t2 == null ) return t1;
        // On a tie t1 is returned.
        if (!t1.after(t2)) return(t1);
            else return(t2);
    }

    /**
     * Returns t1 if its larger or both are equal, else returns t2
     * Returns null if both parameters are null
     * {@link PersonDayTime} */
    public static PersonDayTime getMax (PersonDayTime t1, PersonDayTime t2 ) {
        if (t1 == null ) return t2;
        if (t2 == null ) return t1;
        // On a tie t1 is returned.
        if (!t1.before(t2)) return(t1);
            else return(t2);
    }

    /**
     * Computes the number of hours between two dates
     */

    public static double getHoursBetweenDates(DateTime from, DateTime until) {

        double diff = 0.0;

        if (from!=null && until!=null) {

            long msecs = until.getTime().getTime()-from.getTime().getTime();
            diff = ((double)msecs)/3600000;

            // Adjusts by one hour when only one end lies in daylight saving time, so the result
            // counts wall-clock hours rather than elapsed hours.
            int offsetFrom = from.get(Calendar.DST_OFFSET);
            int offsetUntil = until.get(Calendar.DST_OFFSET);

            // Example: 00:00 to 12:00 on a spring-forward day is 11 elapsed hours. The DST offset
            // rises, so the result becomes 12.
            if (offsetFrom<offsetUntil) {
                diff++;
            } else if (offsetUntil<offsetFrom) {
                diff--;
            }

        }

        return diff;

    }

    /**
     * Number of hours of given date.
     *
     * This is either 24 or 23 or 25, depending on daylight
     * saved time went off or on that day.
     *
     * @param date
     * @return
     */

    public static double getHours(DateTime date) {

        // Measures the span from the start-of-day mark to the end-of-day mark of the same date.
        // The span is shorter or longer on the days daylight saving time changes.
        DateTime midnight1 = new DateTime(date);
        midnight1.setMidnight(false);

        DateTime midnight2 = new DateTime(date);
        midnight2.setMidnight(true);

        long diff = midnight2.getTime().getTime()-midnight1.getTime().getTime();
        // Converts milliseconds to hours, e.g. 86 400 000 ms gives 24.0.
        return (((double)diff/1000)/60)/60;

    }

    public static synchronized boolean isToday(long currentTimeMillis) {

        long millis = System.currentTimeMillis();

        checkCurrent(millis);

        // Both bounds are inclusive, so any timestamp from this morning up to the midnight mark
        // counts as today.
        return currentTimeMillis>=todayMorning && currentTimeMillis<=todayMidnight;

    }

    public static synchronized boolean isYesterday(long currentTimeMillis) {

        long millis = System.currentTimeMillis();

        checkCurrent(millis);

        // The upper bound is exclusive so that this morning's first instant counts as today, not
        // yesterday.
        return currentTimeMillis>=yesterdayMorning && currentTimeMillis<todayMorning;

    }

    // current today's morning, current day's midnight, previous day's morning
    private static long yesterdayMorning = -1;
    private static long todayMorning = -1;
    private static long todayMidnight = -1;

    /**
     * Caches today's and yesterday's bounds and recomputes them only on first use or once the
     * clock passes todayMidnight. Shared static state, guarded by the class lock of the callers.
     */
    private static void checkCurrent(long currentTime) {

        // yesterdayMorning being -1 marks that the cache has never been filled. After that, only a
        // time past todayMidnight triggers a refresh, so a clock moved backwards keeps the old
        // bounds.
        if (yesterdayMorning==-1 || currentTime>todayMidnight) {

            DateTime dateTime = new DateTime(currentTime);
            dateTime.setMidnight(false);
            todayMorning = dateTime.getTimeMillis();

            dateTime.setMidnight(true);
            todayMidnight = dateTime.getTimeMillis();

            // Subtracts two days because dateTime now sits at tonight's midnight mark. Going back
            // two days lands on yesterday's morning, e.g. 23:59:59.999 on the 10th minus 2 days is
            // the end of the 8th.
            dateTime.add(Calendar.DAY_OF_MONTH, -2);
            yesterdayMorning = dateTime.getTimeMillis();

        }

    }

    public static final String COLLECTION_UNTIL_NOW_BEGIN = "BeginOfPeriodUntilNow";

    public static final int BEGIN_OF_DECADE = 0;
    public static final int BEGIN_OF_YEAR = 1;
    public static final int BEGIN_OF_HALF_YEAR = 2;
    public static final int BEGIN_OF_QUARTER = 3;
    public static final int BEGIN_OF_MONTH = 4;
    public static final int BEGIN_OF_CENTURY = 5;

    /**
     * This method returns the begin date of decade, century,
     * etc...
     * @param beginOfWhat = BEGIN_OF_QUARTER, BEGIN_OF_DECADE,
     * BEGIN_OF_CENTURY, BEGIN_OF_MONTH...
     * @param refDate a reference date
     * @return the beginning date
     */
    public static DateTime getBeginOf(int beginOfWhat, DateTime refDate) {
        DateTime retVal = new DateTime(refDate);
        retVal.set(Calendar.DAY_OF_MONTH, 1);
        retVal.setMidnight(false);
        if (beginOfWhat == BEGIN_OF_CENTURY) {
            retVal.set(Calendar.MONTH, Calendar.JANUARY);
            int year = retVal.get(Calendar.YEAR);
            // Rounds the year down to a multiple of 100, e.g. 2037 gives 2000. BEGIN_OF_DECADE
            // rounds to a multiple of 10 in the same way.
            int rest = year % 100;
            year -= rest;
            retVal.set(Calendar.YEAR, year);
        } else if (beginOfWhat == BEGIN_OF_DECADE) {
            retVal.set(Calendar.MONTH, Calendar.JANUARY);
            int year = retVal.get(Calendar.YEAR);
            int rest = year % 10;
            year -= rest;
            retVal.set(Calendar.YEAR, year);
        } else if (beginOfWhat == BEGIN_OF_YEAR) {
            retVal.set(Calendar.MONTH, Calendar.JANUARY);
        } else if (beginOfWhat == BEGIN_OF_HALF_YEAR) {
            int month = retVal.get(Calendar.MONTH);
            if (month >= Calendar.JULY) {
                month = Calendar.JULY;
            } else {
                month = Calendar.JANUARY;
            }
            retVal.set(Calendar.MONTH, month);
        } else if (beginOfWhat == BEGIN_OF_QUARTER) {
            retVal = getQuarterBegin(retVal);
        } else if (beginOfWhat != BEGIN_OF_MONTH) {
            throw new RuntimeException(
                    "Invalid constant for beginOfWhat: " + beginOfWhat);
        }
        return retVal;
    }

    public static TimePeriod getQuarter(DateTime date) {
        DateTime begin = getQuarterBegin(date);
        DateTime end = new DateTime(begin);
        end.add(Calendar.MONTH, 3);
        end.add(Calendar.DAY_OF_MONTH, -1);
        return new TimePeriod(begin, end);
    }

    /**
     * Returns the quarter for the given quarter in the given year.
     * @param year  Year starting with 1
     * @param quarterNum  Value between 1 (first quarter) and 4 (last quarter)
     * @return
     */
    public static TimePeriod getQuarter(int year, int quarterNum) {
        if (quarterNum<1 || quarterNum>4) {
            throw new RuntimeException("Invalid quarter num: " + quarterNum + ". Must be between 1 and 4.");
        }
        // The month is 0-based, so this is January 1 at 00:00. Each quarter number adds three
        // months.
        DateTime date = new DateTime(year, 0, 1, 0, 0, 0, 0);
        date.add(Calendar.MONTH, (quarterNum-1)*3);
        return getQuarter(date);
    }

    public static DateTime getQuarterBegin(DateTime date) {
        int quarter = getQuarterNum(date);
        int month = Calendar.JANUARY;
        if (quarter == 2) {
            month = Calendar.APRIL;
        } else if (quarter == 3) {
            month = Calendar.JULY;
        } else if (quarter == 4) {
            month = Calendar.OCTOBER;
        }
        DateTime begin = new DateTime(date);
        begin.set(Calendar.MONTH, month);
        return begin;
    }

    /**
     * Returns quarter number from 1 to 4
     * @param date
     * @return
     */
    public static int getQuarterNum(DateTime date) {
        int month = date.get(Calendar.MONTH);
        if (month >= Calendar.OCTOBER) {
            return 4;
        } else if (month >= Calendar.JULY) {
            return 3;
        } else if (month >= Calendar.APRIL) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Finds the first day of a specific month relative to the given date.
     * Example: first day of June 2007 relative to today, Mar 6, 2007:
     *   offset = 3 months
     *   -> result: June 1, 2007

     * @param time current time
     * @param offset relative to current month
     * @return Date object representing the first day of the month
     */
    public static DateTime getFirstOfMonth(DateTime time, int offset) {
        DateTime begin = new DateTime(time);
        begin.set(Calendar.DAY_OF_MONTH, 1);
        begin.add(Calendar.MONTH, offset);
        return begin;
    }

    /**
     * Finds the last day of a specific month relative to the given date.
     * Example: last day of June 2007 relative to today, Mar 6, 2007:
     * - offset = 3 months
     * - result: June 30, 2007
     * - not June 31 ;)
     *
     * @param time current time
     * @param offset relative to current month
     * @return Date object representing the last day of the month
     */
    public static DateTime getLastOfMonth(DateTime time, int offset) {
        DateTime end = new DateTime(time);
        end.set(Calendar.DAY_OF_MONTH, 1);
        // Goes to the first of the month after the target, then steps back a day, so month lengths
        // are handled.
        end.add(Calendar.MONTH, offset+1);
        end.add(Calendar.DAY_OF_MONTH, -1);
        return end;
    }

    /**
     * Finds the first day of a specific quarter relative to the given date.
     * Example: first day of 3rd quarter relative to today, Mar 6, 2007:
     * - offset = 2 quarters
     * - result: Jul 1, 2007
     *
     * @param time current time
     * @param offset relative to current quarter
     * @return Date object representing the first day of the quarter
     */
    public static DateTime getFirstOfQuarter(DateTime time, int offset) {
        DateTime begin = new DateTime(time);
        begin.set(Calendar.DAY_OF_MONTH, 1);
        // Rounds the month down to its quarter's first month, e.g. March (2) gives 0. Offsets past
        // the year roll over through Calendar.
        int month = (begin.get(Calendar.MONTH)/3)*3;
        month += 3*offset;
        begin.set(Calendar.MONTH, month);
        return begin;
    }

    /**
     * Finds the last day of a specific quarter relative to the given date.
     * Example: last day of 3rd quarter relative to today, Mar 6, 2007:
     * - offset = 2 quarters
     * - result: Sep 30 2007
     *
     * @param time current time
     * @param offset relative to current quarter
     * @return Date object representing the last day of the quarter
     */
    public static DateTime getLastOfQuarter(DateTime time, int offset) {
        DateTime end = new DateTime(time);
        end.set(Calendar.DAY_OF_MONTH, 1);
        int month = (end.get(Calendar.MONTH)/3)*3;
        // Goes to the first month after the target quarter, then steps back one day to the
        // quarter's last day.
        month += 3*(offset+1);
        end.set(Calendar.MONTH, month);
        end.add(Calendar.DAY_OF_MONTH, -1);
        return end;
    }

    /**
     * Finds the first day of a specific year relative to the given date.
     * Example: first day of 2005 relative to today, Mar 6, 2007:
     * - offset = -2 years
     * - result: Jan 1, 2005
     *
     * @param time current time
     * @param offset relative to current year
     * @return DateTime object representing the first day of the year
     */
    public static DateTime getFirstOfYear(DateTime time, int offset) {
        DateTime begin = new DateTime(time);
        begin.set(Calendar.DAY_OF_MONTH, 1);
        begin.set(Calendar.MONTH, Calendar.JANUARY);
        begin.add(Calendar.YEAR, offset);
        return begin;
    }

    /**
     * Finds the last day of a specific year relative to the given date.
     * Example: last day of 2005 relative to today, Mar 6, 2007:
     * - offset = -2 years
     * - result: Dec 31, 2005
     *
     * @param time current time
     * @param offset relative to current year
     * @return DateTime object representing the last day of the year
     */
    public static DateTime getLastOfYear(DateTime time, int offset) {
        DateTime end = new DateTime(time);
        end.set(Calendar.DAY_OF_MONTH, 1);
        end.set(Calendar.MONTH, Calendar.JANUARY);
        end.add(Calendar.YEAR, offset+1);
        end.add(Calendar.DAY_OF_MONTH, -1);
        return end;
    }

    /**
     * Checks whether the year of given date lies within the given
     * number of years before or after the current year.
     * @param date
     * @param yearPast
     * @param yearFuture
     * @return
     */
    public static boolean isYearValid(DateTime date, int yearPast, int yearFuture) {
        int year = date.get(Calendar.YEAR);
        int actualYear = new DateTime().get(Calendar.YEAR);
        // Passes when the year lies in the range from actualYear - yearPast to actualYear +
        // yearFuture, both ends included.
        return year+yearPast >= actualYear && year-yearFuture <= actualYear;
    }

}
