/*
 * Sort buffer of report rows: add everything, then iterate in order.
 */
package com.cyteto.v20.report.stream;

public interface Stream {

    void add( Row row );

    boolean hasNext();

    Row next();

}
