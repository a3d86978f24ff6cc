package com.cyteto.v20.access.acl;

import com.cyteto.v20.locale.LocalizeableObject;

/**
 * An access key is a unique identifier for a feature
 * that can be protected.
 */
public interface AccessControlKey {

    /**
     * Null marks the top of the hierarchy; only RootKey returns null among the keys shown here.
     */
    public AccessControlKey getParent();
    
    public String getName();

    /**
     * Returns the localizable description of this key.
     */
    public LocalizeableObject getDescription();
}
