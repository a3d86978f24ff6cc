package com.cyteto.v20.infomarket;

import com.cyteto.v20.util.TimeoutException;

import java.util.Date;

/**
 * Servlet-Container eines Info-Marktes.
 *
 */

public interface InfoMarket {

    /**
     * Identifier passed to RestUtils.ensureRestability and used as the application key.
     */
    public final static String APPLICATION_ID = "Infomarket";

    public InfoMarketConfig getConfig();

    /**
     * Klickt einen Visitable an.
     */
    public void trackVisit(Integer ownerId, Visitable target, Date clickTime, LastVisitTracker lastVisitTracker);

    /**
     * Liefert interne Statistiken.
     *
     * @param includeAdvancedStats
     *            Auch erweiterte Statistiken bearbeiten.
     */
    public Statistics getStatistics(String ownerId, boolean includeAdvancedStats);

    /**
     * Führt einen Alterungszyklus durch. Dabei zum Beispiel verblassen sehr alte
     * Links.
     *
     * @param agingDate
     *            Alle Links, die erheblich aelter als dieses Datum sind, erfahren
     *            eine Schwächung.
     */
    public void performAging(Date agingDate);

    /**
     * Time of the last change affecting this top list; clients compare it with the time they
     * cached the list.
     */
    public long getTopListTimestamp(TopListMode mode);

    /**
     * Records that the list for this mode has changed; InfoMarketClient calls it after adding a
     * star and when filling its cache.
     */
    public void setTopListTimestamp(TopListMode mode);

    /**
     * Marks every top list as changed, as after inserting or deleting a node.
     */
    public void setAllTopListTimestamps();

    /**
     * Lock eines Keywords.
     */
    public void lockKeyWord(String keyWord) throws TimeoutException;

    /**
     * Unlock eines Keywords.
     */
    public void unlockKeyWord(String keyWord);

    /**
     * Detaillierte Statistik über ein Schlagwort.
     */
    public DetailedStatistics getDetailedStatistics(String keyWord);

    /**
     * Der Server soll seine Statistiken bei nächstbester Gelegenheit neu rechnen.
     */
    public void invalidateStatistics();

}
