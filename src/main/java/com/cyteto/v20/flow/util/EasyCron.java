/*
 * Builds a six-field cron expression (second, minute, hour, day of month, month, day of week)
 * through chained setter calls, and toString joins the fields with spaces. Each field is held as
 * text, and every setter replaces its field's earlier value. The day and weekday fields are
 * linked: choosing a weekday turns a wildcard day into "?", and everyWeekDay turns a "?" day back
 * into "*". The repeat setters return void, so they have to end a chain.
 */
package com.cyteto.v20.flow.util;

import com.cyteto.v20.common.Month;
import com.cyteto.v20.common.Weekday;

public class EasyCron {
    
    /**
     * Together with the defaults below, toString gives "0 0 0 * * ?", which fires at midnight
     * every day.
     */
    private String month = "*";
    private String day = "*";
    private String weekDay = "?";
    private String hour = "0";
    private String minute = "0";
    private String second = "0";
    
    public EasyCron() {
    }

    public EasyCron everyMonth() {
        month = "*";
        return this;
    }

    public EasyCron atMonth( Month spec ) {
        // Cron months count from 1, the enum ordinal from 0.
        month = "" + ( spec.ordinal() + 1 );
        return this;
    }

    /**
     * An empty argument list leaves month as an empty string.
     */
    public EasyCron atMonths( Month... specs ) {
        String sep = "";
        month = "";
        for ( Month spec : specs ) {
            // sep is "" on the first pass and "," afterwards, so sep += value yields "2" and then
            // ",5". For ordinals 1 and 4 this gives "2,5".
            month += (sep += spec.ordinal() + 1);
            sep = ",";
        }
        return this;
    }

    public EasyCron everyDay() {
        day = "*";
        return this;
    }

    public EasyCron atDay( int spec ) {
        day = "" + spec;
        return this;
    }
    
    public EasyCron atDays( int... specs ) {
        String sep = "";
        day = "";
        for ( int spec : specs ) {
            // This is the same separator trick as atMonths: days 1, 15 give "1,15", and no
            // arguments give an empty field.
            day += (sep += spec);
            sep = ",";
        }
        return this;
    }

    public EasyCron everyWeekDay() {
        weekDay = "?";
        // The day field is reset only if it holds "?", so specific days set earlier stay
        // unchanged.
        if ( day.equals( "?" ) )
            day = "*";
        return this;
    }

    public EasyCron atWeekDay( Weekday spec ) {
        weekDay = spec.getShortName().toUpperCase();
        // Only a wildcard day becomes "?". A specific day set with atDay is kept alongside the
        // weekday.
        if ( day.equals( "*" ) )
            day = "?";
        return this;
    }

    public EasyCron atWeekDays( Weekday... specs ) {
        String sep = "";
        weekDay = "";
        // The day is adjusted before the loop, just as in atWeekDay, so an empty weekday list
        // still turns "*" into "?".
        if ( day.equals( "*" ) )
            day = "?";
        for ( Weekday spec : specs ) {
            // Short names are upper-cased before joining, so two weekdays give their short names
            // separated by a comma.
            weekDay += (sep += spec.getShortName().toUpperCase());
            sep = ",";
        }
        return this;
    }

    public EasyCron everyHour() {
        hour = "*";
        return this;
    }

    public EasyCron atHour( int spec ) {
        hour = "" + spec;
        return this;
    }

    public EasyCron atHours( int... specs ) {
        String sep = "";
        hour = "";
        for ( int spec : specs ) {
            hour += (sep += spec);
            sep = ",";
        }
        return this;
    }

    public EasyCron everyMinute() {
        minute = "*";
        return this;
    }

    public EasyCron atMinute( int spec ) {
        minute = "" + spec;
        return this;
    }

    public EasyCron atMinutes( int... specs ) {
        String sep = "";
        minute = "";
        for ( int spec : specs ) {
            minute += (sep += spec);
            sep = ",";
        }
        return this;
    }

    public EasyCron everySecond() {
        second = "*";
        return this;
    }

    public EasyCron atSecond( int secondSpec ) {
        second = "" + secondSpec;
        return this;
    }

    public EasyCron atSeconds( int... specs ) {
        String sep = "";
        second = "";
        for ( int spec : specs ) {
            second += (sep += spec);
            sep = ",";
        }
        return this;
    }

    @Override
    public String toString() {
        // Field order is second, minute, hour, day, month, weekday. For example, atHour(3) alone
        // gives "0 0 3 * * ?".
        return second + " " + minute + " " + hour + " " + day + " " + month + " " + weekDay;
    }

    public void atSecondRepeatEvery( int start, int repeat ) {
        // This writes start/step form, so (5, 15) gives "5/15".
        second = start + "/" + repeat;
    }

    public void atMinuteRepeatEvery( int start, int repeat ) {
        minute = start + "/" + repeat;
    }

    public void atHourRepeatEvery( int start, int repeat ) {
        hour = start + "/" + repeat;
    }

    public void atDayRepeatEvery( int start, int repeat ) {
        day = start + "/" + repeat;
    }

    /**
     * The start month is written as its number, as in atMonth.
     */
    public void atMonthRepeatEvery( Month start, int repeat ) {
        // For a start month with ordinal 2 and a repeat of 3, the field becomes "3/3".
        month = ( start.ordinal() + 1 ) + "/" + repeat;
    }

}
