/*
 * Contract for one consolidation job: it supplies the consolidator, the application and an
 * optional range optimization, and lets callers block until complete() marks the job finished.
 */
package com.cyteto.v20.consolidator;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.consolidator.optimizer.OptimizedIterator;
import com.cyteto.v20.util.TimeoutException;

public interface Request {

    Consolidator getConsolidator();

    void waitForCompletion( long timeout ) throws TimeoutException;

    void complete();

    void setOptimization( OptimizedIterator optimizedIterator );

    OptimizedIterator getOptimization();

    Application getApplication();

}
