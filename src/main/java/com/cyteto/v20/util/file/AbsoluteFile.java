/*
 * Pairs a base directory with a relative file and joins them only when asked, building a new File
 * on every call.
 */
package com.cyteto.v20.util.file;

import java.io.File;

public class AbsoluteFile {


    private AbsoluteDirectory baseDir;
    private RelativeFile relativeFile;

    public AbsoluteFile(AbsoluteDirectory baseDir, RelativeFile relativeFile) {
        this.baseDir = baseDir;
        this.relativeFile = relativeFile;
    }

    public AbsoluteDirectory getBaseDir() {
        return baseDir;
    }

    public RelativeFile getRelativeFile() {
        return relativeFile;
    }

    /**
     * Resolves the relative path under the base, so base /data with img/a.png gives
     * /data/img/a.png.
     */
    public File getAbsoluteLocation() {
        return new File(baseDir.getLocation(), relativeFile.getRelativeFile().getPath());
    }

    @Override
    public String toString() {
        return getAbsoluteLocation().toString();
    }
}
