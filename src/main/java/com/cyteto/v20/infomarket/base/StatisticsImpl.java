/*
 * Plain holder for the creation time and counts that getStatistics has the persister fill and then
 * caches per client.
 */
package com.cyteto.v20.infomarket.base;

import java.util.Date;

public class StatisticsImpl
	implements MutableStatistics {

    protected Date
    	createdTime = new Date();
    
    /**
     * Each count starts at 0 until the persister sets it.
     */
    protected int
    	keyWordCount,
	infoNodeCount,
	softLinkCount;

    public StatisticsImpl() {
    }

    public Date getCreatedTime() {
        return createdTime;
    }
    
    public void setCreatedTime( Date createdTime ) {
	this.createdTime = createdTime;
    }

    public int getKeyWordCount() {
	return keyWordCount;
    }
    
    public void setKeyWordCount( int keyWordCount ) {
	this.keyWordCount = keyWordCount;
    }

    public int getInfoNodeCount() {
	return infoNodeCount;
    }
    
    public void setInfoNodeCount( int infoNodeCount ) {
	this.infoNodeCount = infoNodeCount;
    }

    public int getSoftLinkCount() {
	return softLinkCount;
    }
    
    public void setSoftLinkCount( int softLinkCount ) {
	this.softLinkCount = softLinkCount;
    }
}
