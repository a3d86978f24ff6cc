package com.cyteto.v20.infomarket;

import java.util.Date;

/**
 * Interne Statistiken
 */

public interface Statistics {
    /**
     * Time these statistics were computed; the values may be stale after invalidateStatistics.
     */
    public Date getCreatedTime();

    /** Anzahl der Schlagwörter */
    public int getKeyWordCount();

    /** Anzahl der Aufzeichnungen/Notizen */
    public int getInfoNodeCount();

    /** Anzahl der Querverweise */
    public int getSoftLinkCount();
}
