package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Removes an entry, specified by 'value', from the collection, 
 * specified by 'field'.
 */
public class RemoveCollectionEntryTask extends SetFieldValueTask {

    protected String entry;
    
    public void setEntry(String entry) {
        this.entry = entry;
    }
    
    
    /**
     * Removes only the first entry equal to value; a missing collection or missing entry is not an
     * error and the document is still saved.
     */
    @Override
    public void execute(File file) 
        throws BuildException {
        
        try {
        
            Document document = load(file);
            ValueList collection = document.collectionValue(field);
            if(collection!=null) {
                // The entry attribute is not used; the entry to remove comes from the inherited
                // value attribute.
                int index = collection.find(new Value(value));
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
