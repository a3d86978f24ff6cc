/*
 * Wraps a File and compares by canonical path, so two spellings such as "a/../b" and "b" count as
 * equal when they resolve to the same place against the working directory.
 */
package com.cyteto.v20.util.file;

import java.io.File;
import java.io.IOException;

public class RelativeFile {


    private File relativeFile;

    /**
     * Create a new RelativeFile from a file, which must represent a relative location.
     */
    public RelativeFile(File relativeFile) {
        this.relativeFile = relativeFile;
    }

    public File getRelativeFile() {
        return relativeFile;
    }


    public boolean equals(Object o) {

        if (o instanceof RelativeFile) {

            RelativeFile other = (RelativeFile) o;
            try {

                // An I/O failure while resolving either side makes the files unequal.
                return relativeFile.getCanonicalFile().equals(other.getRelativeFile().getCanonicalFile());

            } catch (IOException ex) {

                return false;
            }

        } else {
            return false;
        }
    }

    public int hashCode() {
        try {
            // Falls back to the raw File hash when canonicalisation fails.
            return relativeFile.getCanonicalFile().hashCode();
        } catch (IOException ex) {
            return relativeFile.hashCode();
        }
    }

    public String toString() {
        return relativeFile.toString();
    }
}
