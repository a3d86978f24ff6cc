/*
 * Wraps a TimedAction document, caching its next and first occurrence and discard window at
 * construction, and advances its schedule. The instance setupNextOccurrence picks the held or a
 * reloaded document, fetches the owner's calendar from DirectoryService, and calls the static
 * version. That version stamps LastOccurrence, steps NextOccurrence forward past now, and saves
 * the document if it changed. Each step uses addPeriod for the interval and getStartOfPeriod to
 * snap to a period start and shift by working days, while "Weekdaily" delegates to DateUtils. The
 * cached fields keep their construction-time values.
 */
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.access.Calendar;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.timedaction.TimedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.time.PureDate;

import java.util.Date;

public class TimedActionDocument
        extends AbstractPlannedActionDocument
        implements TimedAction {

    private Date nextOccurrence;
    private Date firstOccurrence;
    private int discardAfter;

    /**
     * Missing dates leave the fields null; TimedActionData.isDue then falls back from next to
     * first occurrence.
     */
    protected TimedActionDocument( Document document ) {
        super( document );

        // Next occurrence time
        DateTime date = document.dateTimeValue("NextOccurrence");
        if(date != null) {
            nextOccurrence = date.getTime();
        }

        // First occurrence time
        date = document.dateTimeValue( "FirstOccurrence" );
        if(date != null) {
            firstOccurrence = date.getTime();
        }

        // Minutes for discard
        discardAfter = document.intValue( "DiscardAfter" );
    }

    @Override
    public Date getNextOccurrence() {
        return nextOccurrence;
    }

    @Override
    public Date getFirstOccurrence() {
        return firstOccurrence;
    }

    @Override
    public int getDiscardAfter() {
        return discardAfter;
    }

    @Override
    public void setupNextOccurrence( boolean setLastOccurence,
            boolean setNextOccurence, boolean reload )
            throws DataNotFoundException {

        Application application = this.document.getApplication();

        Document document;
        if( reload ) {
            document = loadDocument( application );
        } else {
            document = this.document;
        }

        // The calendar belongs to the action's user and supplies the working-day checks in
        // getStartOfPeriod.
        DirectoryService directoryService
            = application.getComponentOfType(
                DirectoryService.class);

        setupNextOccurrence(getName(), document,
            application.now(),
            setLastOccurence,
            setNextOccurence, Application.getLogger(),
            directoryService.getCalendar(getUser())
        );
    }

    /**
     * @param name
     *            Name of the TimedAction
     * @param document
     *            TimedAction Document
     * @param now
     *            Current time
     */
    public static void setupNextOccurrence(
            String name,
            Document document,
            DateTime now,
            boolean setLastOccurence,
            boolean setNextOccurence,
            Logger logger,
            Calendar calendar) {

        if( setLastOccurence ) {
            document.setValue("LastOccurrence", new Value(now) );
        }

        if( setNextOccurence ) {
            // Occurrence = next, period and repetition
            // are used for calculation.
            DateTime occurence
                = document.dateTimeValue("NextOccurrence");
            if( occurence == null || occurence.isNull() ) {
                occurence = document.dateTimeValue("FirstOccurrence");
            }

            String period = document.stringValue("Period");
            // Steps until the occurrence is strictly after now, so missed occurrences are skipped
            // rather than replayed. For example, Daily with repetition 1, next at Monday 09:00 and
            // now Wednesday 10:00 gives Tuesday, Wednesday, then Thursday 09:00.
            while (!occurence.getTime().after(now.getTime())) {
                DateTime lastOccurrence = new DateTime(occurence);

                if (!period.equals("Weekdaily")) {
                    // A repetition below 1 is logged and treated as 1.
                    int repetition = document.intValue("Occurrence");
                    if (repetition < 1) {
                        logger.warn(
                            "missing repetition for " + "action: " + name);
                        repetition = 1; // Set to a default value.
                    }
                    addPeriod(occurence, period, repetition);
                    occurence = getStartOfPeriod(occurence, document, calendar);
                    DateTime tmp = new DateTime(lastOccurrence);
                    // Snapping and the day shift can land on or before the previous occurrence.
                    // tmp keeps accumulating whole periods until the snapped result is strictly
                    // later, which guarantees progress.
                    while (lastOccurrence.compareTo(occurence) >= 0) {
                        addPeriod(tmp, period, repetition);
                        occurence = getStartOfPeriod(tmp, document, calendar);
                    }

                    logger.info(
                            "Next occurrence set to '" + occurence + "' for "
                                + "action: " + name);
                    document.setValue("NextOccurrence", occurence);
                } else if (period.equals("Weekdaily")) {
                    // Repetition plays no part here. A null result ends the loop and leaves
                    // NextOccurrence at its last value.
                    occurence = getNextSelectedWeekday(occurence, document);
                    if (occurence == null) {
                        break;
                    }
                    document.setValue("NextOccurrence", occurence);
                }
            }
        }
        // The document is saved only when marked for update; save failures are logged, not thrown.
        if( document.getChangeState() == ChangeState.NeedUpdate ) {
            try {
                document.save(true);
            } catch (DatastoreException ex) {
                logger.log(ex);
            } catch (ApplicationException ex) {
                logger.log(ex);
            }
        }
    }

    /**
     * A missing or null OnlyWorkingDays counts as false, and DaysTillAfterPeriod as 0. The sign of
     * the day offset sets the step direction in the loop below.
     */
    private static DateTime getStartOfPeriod(DateTime occurence,
            Document document, Calendar calendar) {
        Application application = document.getApplication();
        boolean onlyWorkingDays = false;
        int days = 0;
        int count = 0;
        if (document.hasValue("OnlyWorkingDays")
                && !document.getValue("OnlyWorkingDays").isNull()) {
            onlyWorkingDays = document.booleanValue("OnlyWorkingDays");
        }

        if (document.hasValue("DaysTillAfterPeriod")
                && !document.getValue("DaysTillAfterPeriod").isNull()
                && document.intValue("DaysTillAfterPeriod") != 0) {
            days = document.intValue("DaysTillAfterPeriod");
            if (days < 0) {
                count = -1;
            } else {
                count = 1;
            }
        }

        String period = document.stringValue("Period");
        DateTime ret = new DateTime(occurence);

        if (period.equals("BeginYear")) {
            ret.set(java.util.Calendar.DAY_OF_YEAR, 1);
            // A negative offset counts back from the start of the next year. With -2 and no
            // calendar, the result is the second-to-last day of the occurrence's year.
            if (days < 0) {
                ret.add(java.util.Calendar.YEAR, 1);
            }
        } else if (period.equals("BeginMonth")) {
            ret.set(java.util.Calendar.DAY_OF_MONTH, 1);
            if (days < 0) {
                ret.add(java.util.Calendar.MONTH, 1);
            }
        } else if (period.equals("BeginQuarter")) {
            ret.set(java.util.Calendar.DAY_OF_MONTH, 1);
            // With a negative offset the month is advanced before rounding, so the count runs back
            // from the next quarter start. For example, February moves to March and rounds to
            // April, while an April start moves to May and rounds to July.
            if (days < 0) {
                ret.add(java.util.Calendar.MONTH, 1);
            }
            // Rounds the month up to the next quarter start, wrapping December to January of the
            // next year: May (4) becomes July (6).
            int month = ret.get(java.util.Calendar.MONTH);
            while (month != java.util.Calendar.JANUARY && month != java.util.Calendar.APRIL && month != java.util.Calendar.JULY && month != java.util.Calendar.OCTOBER) {
                ret.add(java.util.Calendar.MONTH, 1);
                month = ret.get(java.util.Calendar.MONTH);
            }
        }

        // In the zero-offset case only FULL_HOLIDAY moves the date, but in the offset loop any
        // value other than NO_HOLIDAY counts as a non-working day.
        final byte NO_HOLIDAY = 0;
        final byte FULL_HOLIDAY = 2;

        // With no offset and only working days, the date moves forward past full holidays.
        // Weekdaily and Hourly are exempt, and without a calendar nothing changes.
        if (days == 0 && onlyWorkingDays
                && !(period.equals("Weekdaily") || period.equals("Hourly"))) {
            if (calendar != null) {
                while (calendar.isWorkingDay(application, new PureDate(ret))
                        == FULL_HOLIDAY) {
                    ret.add(java.util.Calendar.DAY_OF_MONTH, 1);
                }
            }
        }

        // The check is made on the day being left, before the step. With OnlyWorkingDays, a step
        // away from a non-working day therefore does not count towards the offset.
        while (days != 0) {
            byte holidayMode;
            if (calendar != null) {
                holidayMode =
                    calendar.isWorkingDay(application, new PureDate(ret));
            } else {
                holidayMode = NO_HOLIDAY;
            }

            ret.add(java.util.Calendar.DAY_OF_MONTH, count);
            if (onlyWorkingDays && holidayMode != NO_HOLIDAY) {
                continue;
            }
            days -= count;
        }

        return ret;
    }

    private static DateTime getNextSelectedWeekday(DateTime current,
            Document timedAction) {
        return DateUtils.getNextSelectedWeekday(current,
            timedAction.booleanValue("Monday"),
            timedAction.booleanValue("Tuesday"),
            timedAction.booleanValue("Wednesday"),
            timedAction.booleanValue("Thursday"),
            timedAction.booleanValue("Friday"),
            timedAction.booleanValue("Saturday"),
            timedAction.booleanValue("Sunday"));
    }

    /**
     * This is a no-op for a null argument, a repetition below 1, or a period not listed below,
     * such as "Weekdaily".
     */
    public static void addPeriod(DateTime occurrence, String period,
            int repetition) {
        if (period == null || occurrence == null || repetition <= 0) {
            return;
        }

        if (period.equals("Yearly") || period.equals("BeginYear")) {
            occurrence.add(java.util.Calendar.YEAR, repetition);
        } else if (period.equals("Monthly") || period.equals("BeginMonth")) {
            occurrence.add(java.util.Calendar.MONTH, repetition);
        } else if (period.equals("Weekly")) {
            occurrence.add(java.util.Calendar.WEEK_OF_YEAR, repetition);
        } else if (period.equals("Daily")) {
            occurrence.add(java.util.Calendar.DAY_OF_YEAR, repetition);
        } else if (period.equals("Hourly")) {
            occurrence.add(java.util.Calendar.HOUR, repetition);
        } else if (period.equals("BeginQuarter")) {
            occurrence.add(java.util.Calendar.MONTH, 3 * repetition);
        }
    }

}
