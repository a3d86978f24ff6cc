package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Removes an entry, specified by 'entry' (or 'value'), from the collection, 
 * specified by 'field'.
 */
public class RemoveCollectionEntryTask extends SetFieldValueTask {

    protected String entry;
    
    public void setEntry(String entry) {
        this.entry = entry;
    }
    
    
    /**
     * Removes only the first entry equal to entry; a missing collection or missing entry is not an
     * error and the document is still saved.
     */
    @Override
    public void execute(File file) 
        throws BuildException {
        
        try {
        
            Document document = load(file);
            ValueList collection = document.hasValue(field) ? document.collectionValue(field) : null;
            if(collection!=null) {
                int index = collection.find(new Value(entry != null ? entry : value));
                if(index!=-1) {
                    collection.remove(index);
                }
            }
            
            save(document, file);
            
        } catch(Exception ex) {
            throw new BuildException(ex.getMessage());
        }
    }
}
