/*
 * Picks the files that may hold documents for a query, judged by file name alone.
 */
package com.cyteto.v20.datastore.xml;

import com.cyteto.v20.datastore.Query;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public class FilesMatchQuery implements FileFilter {

    private List<String> types;

    public FilesMatchQuery(Query query) {
        types = query.getDocumentTypes();
    }

    public boolean accept(File pathname) {

        if (pathname.isFile()) {
            String name = pathname.getName();
            if (name.toLowerCase().endsWith(".xml")) {
                // With no types every .xml file passes; otherwise the name must start with a type
                // and an underscore, so type Order accepts Order_17.xml but not Orders.xml.
                if (types == null || types.size() == 0) {
                    return true;
                }
                for (int i = 0; i < types.size(); i++) {
                    if (name.startsWith(types.get(i) + "_")) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

}
