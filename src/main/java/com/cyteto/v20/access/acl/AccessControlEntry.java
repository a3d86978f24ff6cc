package com.cyteto.v20.access.acl;

/**
 * An AccessControlEntry defines the access rights for a given key.
 */
public interface AccessControlEntry {
    public AccessControlKey getKey();
    /**
     * The raw access byte; the ACL implementation compares it against fixed levels, 1 for visible
     * and 3 for enabled in the menu entry.
     */
    public byte getAccess();
}
