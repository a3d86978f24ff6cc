/*
 * Enumerates the two archive kinds, File and Flag.
 */
package com.cyteto.v20.archive;

public enum ArchiveType {

    File,

    Flag
    
}
