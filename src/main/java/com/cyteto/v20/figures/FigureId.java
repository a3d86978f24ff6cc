/*
 * Identifies a figure by type, source and document type, and tells whether its results should be
 * cached.
 */
package com.cyteto.v20.figures;

public interface FigureId {

    public FigureType getFigureType();

    public FigureSource getFigureSource();

    public String getDocumentType();

    public boolean doCache();

}
