package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.access.User;

import java.util.Collection;

/**
 * Provides the recipient groups for timed actions and the users in them.
 */
public interface TimedActionsRecipientGroups {

    /**
     * Users in the group for the given year.
     */
    Collection< ? extends User> getUsers(String group, String year);

    Collection<String> getGroups();

}
