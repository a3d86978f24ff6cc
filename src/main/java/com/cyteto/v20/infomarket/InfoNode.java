/*
 * Describes one entry under a keyword: its uid, owner, creation and modification times, category,
 * content, link collection, star count and access rights. It has setters for most of these and a
 * duplicate method that returns a copy.
 */
package com.cyteto.v20.infomarket;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.util.CompoundComparable;

import java.util.Collection;
import java.util.Date;

public interface InfoNode extends Comparable {
	
    public String getUid();

    /**
     * InfoMarketClient locks on this keyword's string before insert and addStar.
     */
    public KeyWord getKeyWord();
	
    /** 
     * Liefert die ID des Besitzers (bei WebApps: Accesspoint).
     */
    public Integer getOwnerId();
	
    public Date getCreatedTime();

    public Date getLastModifiedTime();

    public CompoundComparable getComparable();
	
    /**
     * Liefert die Kategorie des Eintrags.
     */
    public String getCategory();
	
    /**
     * Liefert den Inhalt des Eintrags.
     */
    public String getContent();

    public void setContent(String content);
	
    public void setCategory(String category);
	
    public InfoNode duplicate();

    public Collection getLinks();
	
    public void setLinks(Collection links);

    /**
     * Liefert bestimmte Optionen codiert.
     */
    public byte getAccess();

    public void setUid(String uid);

    public void setKeyWord(KeyWord keyWord);

    public void setOwnerId(Integer ownerId);

    public void setCreatedTime(Date created);

    public void setLastModifiedTime(Date lastModified);

    public int getStars();

    /**
     * InfoMarketClient.addStar calls this together with the keyword's addStar, then saves the
     * node.
     */
    public void addStar();

    public IndividualAccessRights getAccessRights();
}
