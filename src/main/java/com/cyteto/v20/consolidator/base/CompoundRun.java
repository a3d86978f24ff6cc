/*
 * Run that takes its datastore, document type and order from the first run and merges the
 * loaded-field sets of every run added; a null set is skipped, and the first non-null set becomes
 * the one that later sets are added into.
 */
package com.cyteto.v20.consolidator.base;

import com.cyteto.v20.consolidator.Run;

public class CompoundRun extends SimpleRun {

  public CompoundRun( Run run ) {

    super( run.getDatastore(), run.getDocumentType(), run.getDocumentOrder() );

    add( run );

  }


  public void add( Run run ) {

    if ( loadedFields == null ) { 
  
      loadedFields = run.getLoadedFields();
  
    } else if ( run.getLoadedFields() != null ) {
  
      loadedFields.addAll( run.getLoadedFields() );
  
    }
  
  }

}
