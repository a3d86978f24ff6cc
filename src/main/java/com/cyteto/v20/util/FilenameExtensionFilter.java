package com.cyteto.v20.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * <h2 style="border:none; clear:both;">Beispiel</h2>
 * <pre>
 *   public static void main(String [] args)
 *   {
 *     FilenameExtensionFilter extensionFilter;
 *     extensionFilter = new FilenameExtensionFilter("java");
 *     File    dir   = new File(".");
 *     String[]list  = dir.list(extensionFilter);
 *     for (int i=0; i<list.length; i++) {
 * 	    System.out.println(list[i]);
 *     }
 *   }
 * </pre>
 */
public class FilenameExtensionFilter implements FilenameFilter  {
    String ext;

    public FilenameExtensionFilter(String extension) {
        ext = extension;
    }

    /**
     * Only the text after the last dot counts, compared case-sensitively, so "a.JAVA" is rejected
     * for "java".
     */
    public boolean accept(File dir, String name) {
        int    p = name.lastIndexOf(".");
        String e = "";

        // A name without a dot has the extension "", so it matches an empty ext.
        if (p >= 0) {
            e = name.substring(p + 1);
        }

        if (e.equals(ext)) {
            return true;
        } else {
            return false;
        }
    }
}
