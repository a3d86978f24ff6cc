package com.cyteto.v20.infomarket;

import java.util.Collection;

/**
 * A detailed statistics entity supports a very deep analysis into the mechanics
 * of a certain user or category (tags).
 *
 *
 */
public interface DetailedStatistics {

    /**
     * Returns the owner IDs ranked for this keyword; each can be passed to getNodeCountForUser.
     */
    public java.util.Collection<Integer> getUserTopList();

    public int getNodeCountForUser(Integer ownerId);

    public Collection<String> getCategoryTopList();

    public int getNodeCountForCategory(String category);

}
