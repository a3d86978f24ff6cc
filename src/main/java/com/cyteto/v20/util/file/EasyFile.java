/*
 * Holds a file together with its parent directory, bare name and extension, keeping the four in
 * step: every change goes through set, which rebuilds the File and then splits it again with
 * makeNames.
 */
package com.cyteto.v20.util.file;

import java.io.File;
import java.io.Serializable;

public class EasyFile implements Serializable {

    private static final long serialVersionUID = 1L;


    private File file;
    private File dir;
    private String nameNoExt;
    private String extension;

    public EasyFile(File file) {

        this.file = file;
        makeNames();
    }

    public EasyFile(File dir, String nameNoExt, String extension) {

        set(dir, nameNoExt, extension);
    }

    public EasyFile(EasyFile easyFile) {
        this(easyFile.getFile());
    }


    /**
     * Splits at the last dot, so "a.tar.gz" gives name "a.tar" and extension "gz", a name with no
     * dot has a null extension, and ".cfg" gives an empty name. Throws for a path that exists as a
     * directory.
     */
    private void makeNames() {

        if (file.isDirectory()) {
            throw new RuntimeException("Operation not allowed with directories. File= '" + file + "'");
        }


        // Cleared first because extension is only assigned when a dot is found; a stale value
        // would otherwise survive.
        dir = null;
        nameNoExt = null;
        extension = null;

        dir = file.getParentFile();


        nameNoExt = file.getName();
        int sep = nameNoExt.lastIndexOf('.');
        if (sep != -1) {
            extension = nameNoExt.substring(sep + 1);
            nameNoExt = nameNoExt.substring(0, sep);
        }
    }


    public void setNameNoExt(String nameNoExt) {

        set(dir, nameNoExt, extension);
    }


    /**
     * Because the rebuilt name is split again, parts can move: setExtension(null) on "x.tar.gz"
     * yields file "x.tar", then name "x" and extension "tar".
     */
    private void set(File dir, String nameNoExt, String extension) {

        this.file = new File(dir, nameNoExt + (extension == null ? "" : "." + extension));

        makeNames();
    }


    public String getNameNoExt() {
        return nameNoExt;
    }


    public void setExtension(String extension) {

        set(dir, nameNoExt, extension);
    }


    public String getExtension() {
        return extension;
    }

    public void setDir(File dir) {

        set(dir, nameNoExt, extension);
    }


    public File getDir() {
        return dir;
    }


    public String getFileName() {

        return nameNoExt + (extension == null ? "" : "." + extension);
    }


    public File getFile() {
        return file;
    }

    public String toString() {
        return file.toString();
    }
}
