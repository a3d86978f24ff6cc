package com.cyteto.v20.document.importProcessor;

/**
 * This interface describes a component that reads data from a third party localtion(DB, file, etc. (which we call "import system")) to import the data into projetile
 */
public interface DocumentImportProcessor {

  /**
   * Runs one import pass; failures are reported as ImportException.
   */
  public abstract void execute() throws ImportException;

}
