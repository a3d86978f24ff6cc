/*
 * A Visitable term that holds its info nodes, along with its visit count, stars, and creation and
 * modification times.
 */
package com.cyteto.v20.infomarket;

import com.cyteto.v20.access.model.IndividualAccessRights;

import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

/**
 * Schlüsselwort mit Urlap und Inhalt.
 * 
 */
public interface KeyWord extends Visitable {
    
    /** Der eigentliche Begriff
     */
    public String getKeyWord();
    
    public void setKeyWord(String keyWord);
    
    public SortedSet< InfoNode > getInfoNodes(boolean readInfoNodeContent );
	
    public void setInfoNodes( Set infoNodes );
	
    /**
     * TopListMode.MOST_VISITED sorts keywords by this count, highest first.
     */
    public int getVisitCount();

    public int getStars();
	
    public Date getTimeCreated();

    public void setTimeCreated(Date timeCreated);
	
    /**
     * Every other TopListMode sorts keywords by this time, newest first, with null times last.
     */
    public Date getLastModifiedTime();
	
    public InfoNode get( String uid );
	
    public void add( InfoNode node );
	
    public void remove( InfoNode node );

    public void setVisitCount( int visitCount );

    public void setLastModifiedTime(Date lastModifiedTime);

    public byte getAccess();

    /**
     * Incremented by InfoMarketClient.addStar alongside the node's own star.
     */
    public void addStar();
    
    public Object getCount( TopListMode topListMode );

    public void setAccessRights(IndividualAccessRights accessRights);
}
