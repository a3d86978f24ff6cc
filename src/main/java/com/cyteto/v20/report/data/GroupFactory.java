package com.cyteto.v20.report.data;

/**
 * Creates a new group for a new CompoundDataGroup.
 *
 */
public interface GroupFactory {

    /**
     * Called with the compound group's own id, which is the column index the new subgroup starts
     * from.
     */
    public DataGroup createSubGroupFor( int columnIndexFrom );

}
