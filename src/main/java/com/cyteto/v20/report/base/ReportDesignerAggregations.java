/*
 * Fills a server collection named NAME with aggregation names for the report designer. Entries
 * follow the declaration order of Aggregator.Type, so adding a type adds an entry and reordering
 * the enum reorders the list.
 */
package com.cyteto.v20.report.base;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.Aggregator;

/**
 * Server component managing a collection of
 * available aggregations (one entry per aggregator type).
 */
public class ReportDesignerAggregations extends SimpleServerCollection
    implements ServerComponent {

  public static final String NAME = "ReportDesigner_Aggregations";


  public ReportDesignerAggregations(
      ServerCollectionManager serverCollectionManager ) {
    super( serverCollectionManager, NAME );
    // Uses name(), so entries match the enum constants' identifiers exactly.
    for ( Aggregator.Type type : Aggregator.Type.values() ) {
      add( new Value( type.name() ) );
    }
  }

}
