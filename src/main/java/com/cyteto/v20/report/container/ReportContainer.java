package com.cyteto.v20.report.container;

import com.cyteto.v20.application.Application;

import java.util.Collection;

/**
 * Supplies the report names that can be offered for a source group or for the whole application
 * state.
 */
public interface ReportContainer {

    /**
     * Returns a list of possible report names for the given report source (group). A frequent source group
     * is a document type, but other information, e.g. the document view state, can be used to refine the
     * selection as well.
     */
    public Collection<String> getNames(
            Application application,
            String source );

    /**
     * Returns a list of possible report names for the given application state.
     *
     */
    public Collection<String> getNames(
            Application application );

    /**
     * Flags the container so its cached names can be rebuilt.
     */
    public void markDirty();

}
