/*
 * Adds setters to Statistics so the persister can fill a StatisticsImpl with a creation time and
 * counts of keywords, info nodes and soft links.
 */
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.infomarket.Statistics;

import java.util.Date;

public interface MutableStatistics extends Statistics {

    public void setCreatedTime( Date createdTime );

    public void setKeyWordCount( int keyWordCount );

    public void setInfoNodeCount( int infoNodeCount );

    public void setSoftLinkCount( int softLinkCount );

}
