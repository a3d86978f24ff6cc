package com.cyteto.v20.access.delegation;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.util.time.PureDate;

import java.util.Collection;

/**
 * Specify access delegation
 */
public interface DelegationBackend {

    /**
     * Get a list of all employees on whose behalf I may act.
     */
    Collection<User> getDelegators(User me, PureDate day);
    
    
    /**
     * Get a list of all employees who may act on my behalf.
     */
    Collection<UserId> getDelegations(User me, PureDate day);
}
