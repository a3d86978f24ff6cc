package com.cyteto.v20.archive.impl;

import com.cyteto.v20.document.CollectionDocument;

public interface TransferUtils {

  /**
   * Adjusts the time tracking values of the documents for an archive or restore step.
   */
  CollectionDocument transformTimeTrackings(CollectionDocument input, boolean restoring);
}
