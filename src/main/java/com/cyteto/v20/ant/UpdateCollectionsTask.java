package com.cyteto.v20.ant;

import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.datastore.xml.XmlWriter;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.multiclient.util.ClientUtils;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Restores the entries of the editable collections in the current directory
 * from the backup. Collections that do not exist at a client level are first
 * copied there from the server level of the current directory.
 */
public class UpdateCollectionsTask extends DocumentTask {

    protected String currentDirectory;
    protected String backupDirectory;


    public void setCurrentDirectory(String currentDirectory) {
        this.currentDirectory = currentDirectory;
    }


    public void setBackupDirectory(String backupDirectory) {
        this.backupDirectory = backupDirectory;
    }


    @Override
    public void execute(File file) throws BuildException {
        
        try {
        
            // file contains the list of editable collections:
            Document document = load(file);
            // The loaded file only supplies the names of editable collections; it is not modified.
            ValueList editableCollections = document.collectionValue("Entries");
            
            // Update server as well as all clients:
            File baseDir = new File(backupDirectory);
            // The list includes the backup base directory itself (server level) as well as one
            // directory per client.
            List<File> dirs = ClientUtils.findDirsForClient(
                baseDir,
                true,
                AllClients.ALL_CLIENTS);
            
            Iterator<File> i = dirs.iterator();
            while(i.hasNext()) {
                File dir = i.next();
                String subDir = null;
                // The base directory maps to a null subDir (server level); client directories map
                // to a subDir of the same name under both current and backup directories.
                if(!dir.equals(baseDir)) {
                    subDir = dir.getName();
                }
                update(editableCollections, subDir);
            }
            
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new BuildException(ex.toString());
        }
    }


    /**
     * @throws BuildException in case of failure.
     */
    private void update(ValueList editableCollections, String subDir) {
        
        String target = currentDirectory;
        if(subDir!=null) {
            target += "/" + subDir;
        }

        String source = backupDirectory;
        if(subDir!=null) {
            source += "/" + subDir;
        }
        
        // 
        // If subDir!=null, (it is a "client" level)
        // then all collections from the server level that do not exist
        // at the client level are copied to the client level.
        //
        if(subDir!=null) {
                
            // The client directory is created before copying so that FileUtils.copy has a target
            // folder.
            new File(target).mkdirs();
            
            File[] files = new File(currentDirectory).listFiles(
                new CollectionsFilter());

            // listFiles returns null if currentDirectory is missing or unreadable, which would
            // fail here with a NullPointerException.
            for(int i=0; i<files.length; i++) {
                
                File targetFile = new File(target, files[i].getName());
                // Existing client collections are never overwritten; only those missing at the
                // client level are copied from the server level.
                if(!targetFile.exists()) {
                    try {
                        FileUtils.copy(files[i], targetFile);
                    } catch(IOException ex) {
                        throw new BuildException(
                            "Cannot copy file '"+files[i].getAbsolutePath()+"' to '" + 
                            target + "'", 
                            ex);
                    }
                }
            }
        }
        
        //
        // Now restore the entries of all editable collections
        // from the backup.
        //
        File f = new File(target);
        // A missing current directory is fatal only at server level; a missing client directory is
        // created.
        if(!f.exists()) {
            if(subDir==null) {
                throw new BuildException("Current directory: "+target+" does not exist");
            } else {
                // client directory does not exist yet
                f.mkdirs();
            }
        }

        File[] files = f.listFiles(new CollectionsFilter());
        for(int i=0; i<files.length; i++) {
            File currentFile = new File(target + "/" + files[i].getName());
            File backupFile = new File(source + "/" + files[i].getName());
            
            // Collections without a backup counterpart are left untouched.
            if(backupFile.exists()) {
                try {
                    Document currentDocument = XmlReader.read(currentFile, "0");
                    Document backupDocument = XmlReader.read(backupFile, "0");
                    // Every collection with a backup is rewritten, but Entries are restored only
                    // for those listed as editable.
                    if(editableCollections.contains(currentDocument.getValue("Name"))) {
                        currentDocument.setValue("Entries", backupDocument.getValue("Entries"));
                    }
                    XmlWriter writer = new XmlWriter(currentDocument);
                    writer.write(currentFile, true);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    throw new BuildException(ex.toString());
                }
            }
        }
    }
    

    /**
     * Empty because this task writes the collection files itself and must not save the task
     * document.
     */
    protected void save() throws Exception {
        // intentionally empty
    }


    /**
     * Accepts collection files by their file name (Collection_*.xml).
     */
    private class CollectionsFilter implements FileFilter {
        
        @Override
        public boolean accept(File pathname) {
            if(pathname.isFile()) {
                String name = pathname.getName();
                return name.startsWith("Collection_") && name.endsWith(".xml");
            }
            return false;
        }
    }
}
