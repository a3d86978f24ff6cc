/*
 * Collects, for one named table, the columns to add and remove and the indexes to drop and create.
 * Callers feed collections in through the add and remove methods, which append to the internal
 * lists and sets. The getters then return those same live collections.
 */
package com.cyteto.v20.sql.ddl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Index;

/**
 * @internal
 */
public class TableDiff {

    /**
     * The column lists keep insertion order and allow duplicates, so adding the same column twice
     * stores it twice.
     */
    private List<Column> addColumns = new ArrayList<>();
    private List<Column> removeColumns = new ArrayList<>();
    private String tableName;
    /**
     * The index sets are hash sets: duplicates collapse according to Index equality, and iteration
     * order is not defined.
     */
    private Set<Index> removeableIndexes = new HashSet<>();
    private Set<Index> creatableIndexes = new HashSet<>();
    

    public TableDiff( String tableName ) {

        this.tableName = tableName;
    }



    public void addColumns( Collection<Column> addColumns ) {

        this.addColumns.addAll( addColumns );
    }



    public void removeColumns( Collection<Column> removeColumns ) {

        this.removeColumns.addAll( removeColumns );
    }



    public String getTableName() {

        return tableName;
    }



    public boolean hasAddColumns() {

        return addColumns.size() > 0;
    }



    public boolean hasRemoveColumns() {

        return removeColumns.size() > 0;
    }



    public Collection<Column> getAddColumns() {

        // The internal list itself is returned, so changes made by the caller change this diff.
        return addColumns;
    }



    public Collection<Column> getRemoveColumns() {

        return removeColumns;
    }



    @Override
    public String toString() {

        // The index sets are left out of this text.
        return "TableDiff " + tableName + " add: " + addColumns + " remove: " + removeColumns ;
    }



    public void removeIndexes( Set<Index> removeableIndexes ) {

        this.removeableIndexes.addAll( removeableIndexes );
    }



    public void addIndexes( Set<Index> creatableIndexes ) {

        this.creatableIndexes.addAll( creatableIndexes );
    }



    public Set<Index> getRemoveableIndexes() {

        return removeableIndexes;
    }



    public Set<Index> getCreatableIndexes() {

        return creatableIndexes;
    }
    
}
