package com.cyteto.v20.util.file;

import java.io.File;

public class AbsoluteDirectory {


    private File location;


    /**
     * Create a new AbsoluteDirectory from either an absolute or relative location.
     */
    public AbsoluteDirectory(File location) {
        this.location = location;
    }

    /**
     * The sub-directory is built on the parent's location as given, so a relative parent yields a
     * relative result.
     */
    public AbsoluteDirectory(AbsoluteDirectory dir, String subDirName) {
        this(new File(dir.getLocation(), subDirName));
    }

    public File getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
