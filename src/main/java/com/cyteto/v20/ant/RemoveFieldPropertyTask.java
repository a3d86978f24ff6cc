/*
 * Removes one property from one field and saves the document back to the file it came from.
 */
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * ANT task to remove a property of a field.
 */
public class RemoveFieldPropertyTask extends RemoveDocumentPropertyTask {
    
    protected String field;

    
    
    public void setField(String field) {
        this.field = field;
    }
    
    
    /**
     * Replaces the parent's removal rather than extending it, so no document-level property is
     * touched.
     */
    @Override
    public void execute(File file) 
        throws BuildException {
        
        try {
        
            Document document = load(file);
            // The field name is turned into an index by the document on every run before the
            // property is removed.
            document.removeProperty(document.getIndex(field), property);
            save(document, file);
            
        } catch(Exception ex) {
            throw new BuildException(ex.getMessage());
        }
    }
    
}
