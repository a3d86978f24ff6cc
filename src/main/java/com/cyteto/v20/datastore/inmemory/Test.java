/*
 * Generates synthetic time-tracking data for many employees over whole years and stores each
 * snippet in nested in-memory maps, printing one line per snippet. Command-line options fill a Cli
 * instance with counts, job duration and comment length. Each day, every employee gets jobsPerDay
 * jobs with timeTrackingsPerJobAndDay snippets each.
 */
package com.cyteto.v20.datastore.inmemory;

import com.cyteto.v20.common.Month;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.commandLine.BsmCommandLine;
import com.cyteto.v20.util.commandLine.CommandLineUtils;
import com.cyteto.v20.util.time.PureDate;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Test {

    private static Cli cli = new Cli();

    public static void main( String... args ) throws Exception {

        BsmCommandLine cmd = CommandLineUtils.parseCommandLine( cli, args );
        // Help prints the usage and returns before any data is generated.
        if( cli.help ) {
            System.out.println( cmd.printUsage() );
            return;
        }
        if( cli.debug ) {
            CommandLineUtils.waitForReturn();
        }

        int numberEmployees = cli.employees;
        int numberJobsPerDay = cli.jobsPerDay;
        int numberTimeTrackingsPerJobAndDay = cli.timeTrackingsPerJobAndDay;
        int numberYears = cli.years;
        int jobDuration = cli.jobDuration;
        int dataBytes = cli.dataLoad;

        // The range runs from 1 January 2011 to the day before start plus years; years=1 gives
        // 2011-01-01 through 2011-12-31 inclusive.
        PureDate start = new PureDate( 2011, Month.January, 1 );
        DateTime endDate = new DateTime( start );
        endDate.add( Calendar.YEAR, numberYears );
        endDate.add( Calendar.DATE, -1 );
        PureDate end = new PureDate( endDate );

        InMemory m = new InMemory();

        PureDate iDate = new PureDate( start );
        int dayCounter = 0;
        int jobSet = 0;
        for( ; !iDate.after( end ); iDate = iDate.addDays( 1 ) ) {
            dayCounter++;
            // jobSet advances every jobDuration days, shifting job indexes by jobsPerDay. With 20
            // and 5, days 1-19 use jobs 0-4 and day 20 switches to jobs 5-9. A jobDuration of 0
            // throws ArithmeticException here.
            if( dayCounter % jobDuration == 0 ) {
                jobSet++;
            }

            for( int iEmployee = 0; iEmployee < numberEmployees; iEmployee++ ) {
                for( int iJob = 0; iJob < numberJobsPerDay; iJob++ ) {
                    for( int iSnippets = 0; iSnippets < numberTimeTrackingsPerJobAndDay; iSnippets++ ) {
                        String tComment = StringUtils.repeat( "X", dataBytes );
                        // Slots are 60 apart, and tEnd wraps negative from iSnippets 546 on,
                        // because 547*60 exceeds Short.MAX_VALUE.
                        short tStart = (short) ( iSnippets * 60 );
                        short tEnd = (short) ( ( iSnippets + 1 ) * 60 );
                        m.addSnippet( iDate, jobSet * numberJobsPerDay + iJob, tStart, tEnd, tComment );
                    }
                }
            }
        }
    }

    static class DataLoad {
        short tStart;
        short tEnd;
        String tComment;
    }

    static class Data {

        short tStart;

        short tEnd;

        String tComment;
    }


    /**
     * Nests jobIndex, then year offset from 1970, then month ordinal, then day, and finally a
     * per-day map of snippets.
     */
    static class InMemory {

        private int line = 0;

        Map<Integer, Object> jobs = new HashMap<>();

        Map<SimpleCompoundKey, Object> snippets = new HashMap<>();


        public void addSnippet( PureDate iDate, int jobIndex, short tStart, short tEnd, String tComment ) {
            int yearIndex = iDate.getYear() - 1970;
            int monthIndex = iDate.getMonth().ordinal();
            int dayIndex = iDate.getDay();

            Map<Integer, Object> years = getMap( jobs, jobIndex );
            Map<Integer, Object> year = getMap( years, yearIndex );
            Map<Integer, Object> month = getMap( year, monthIndex );
            Map<Integer, Object> day = getMap( month, dayIndex );
            DataLoad load = new DataLoad();
            load.tStart = tStart;
            load.tEnd = tEnd;
            load.tComment = tComment;
            // Using day.size() as the key appends: the first snippet gets 0 and the second gets 1,
            // so snippets of one day never overwrite each other.
            day.put( day.size(), load );
            System.out.println( line++ + " " + iDate + " j:" + jobIndex + " " + tStart + "-" + tEnd );
        }


        /**
         * Flat store keyed by date and job, so a later snippet for the same date and job replaces
         * the earlier one.
         */
        public void addSnippet2( PureDate iDate, int jobIndex, short tStart, short tEnd, String tComment ) {
            Data data = new Data();
            data.tStart = tStart;
            data.tEnd = tEnd;
            data.tComment = tComment;
            SimpleCompoundKey key = new SimpleCompoundKey( iDate, jobIndex );
            snippets.put( key, data );
            System.out.println( line++ + " " + iDate + " j:" + jobIndex + " " + tStart + "-" + tEnd );
        }


        /**
         * Returns the child map at index, inserting an empty one if absent. The unchecked cast
         * assumes every value at this level is a map.
         */
        private Map<Integer, Object> getMap( Map<Integer, Object> elements, int index ) {
            Map<Integer, Object> map = (Map<Integer, Object>)get( elements, index );
            if( map == null ) {
                map = new HashMap<>();
                elements.put( index, map );
            }
            return map;
        }


        private Object get( Map<Integer, Object> elements, int index ) {
            return elements.get( index );
        }
    }
}
