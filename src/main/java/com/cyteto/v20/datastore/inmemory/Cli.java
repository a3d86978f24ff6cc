package com.cyteto.v20.datastore.inmemory;

public class Cli {
    public boolean debug;
    public boolean help;

    public int employees = 1000;
    public int jobsPerDay = 5;
    public int timeTrackingsPerJobAndDay = 2;
    public int years = 1;

    /**
     * After this number of days, the job will be replaced by a new one.
     */
    public int jobDuration = 20;

    /**
     * The length of the 'comment' field of a time-tracking-snippet in bytes.
     */
    public int dataLoad = 200;
}
