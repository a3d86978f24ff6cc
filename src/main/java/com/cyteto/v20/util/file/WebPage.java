/*
 * Ordered list of files, with the page's own file placed first at construction and further files
 * appended after it.
 */
package com.cyteto.v20.util.file;

import com.cyteto.v20.util.Fileset;

import java.io.File;
import java.util.ArrayList;

public class WebPage extends ArrayList<File> {


    private static final long serialVersionUID = 1L;


    public WebPage(File file) {
        add(file);

    }


    public WebPage(File file, Fileset files) {

        // The fileset entries follow in iteration order, skipping any equal to the main file so it
        // appears once.
        add(file);
        for (File f : files) {
            if (! f.equals(file)) {
                add(f);
            }
        }
    }


    public File getFile(int index) {
        return get(index);
    }


    public void addFile(File file) {

        add(file);
    }

}
