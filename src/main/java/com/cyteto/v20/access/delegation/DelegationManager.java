/*
 * Server component that answers delegation questions by forwarding them to a pluggable
 * DelegationBackend. Until a backend is set, both queries return an empty immutable list instead
 * of failing.
 */
package com.cyteto.v20.access.delegation;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.util.time.PureDate;

import java.util.Collection;
import java.util.Collections;

public class DelegationManager implements ServerComponent {
    
    /**
     * Stays null until setDelegationBackend is called, and the null checks in both getters depend
     * on that.
     */
    private DelegationBackend backend;

    
    public void setDelegationBackend(DelegationBackend backend) {
        this.backend = backend;
    }
    
    
    public Collection<User> getDelegators(User me, PureDate day) {
        if (backend == null) {
            return Collections.emptyList();
        }

        return backend.getDelegators(me, day);
    }
    
    
    public Collection<UserId> getDelegations(User me, PureDate day) {
        if (backend == null) {
            return Collections.emptyList();
        }

        return backend.getDelegations(me, day);
    }

    
    @Override
    public void reload() {
    }


    /**
     * Looks up the DelegationManager component registered with the running server rather than
     * creating one.
     */
    public static DelegationManager getInstance() {
        return Server.getServer().getComponentOfType(DelegationManager.class);
    }
}
