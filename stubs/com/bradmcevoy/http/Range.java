// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http;

/** A byte range of a GET; a null finish means up to the end. */
public class Range {

    private final long start;
    private final Long finish;

    public Range( long start, Long finish ) {
        this.start = start;
        this.finish = finish;
    }

    public long getStart() {
        return start;
    }

    public Long getFinish() {
        return finish;
    }

}
