/*
 * Removes the value of the field named by the field attribute from the document in the given file,
 * then saves it back to that file. Errors surface as a BuildException carrying only the message.
 */
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

import java.io.File;

import org.apache.tools.ant.BuildException;

public class RemoveFieldTask extends DocumentTask {

    protected String field;
    
    
    public void setField(String field) {
        this.field = field;
    }
    
    
    @Override
    public void execute(File file) 
        throws BuildException {
        
        try {
        
            Document document = load(file);
            document.removeValue(field);
            save(document, file);
            
        } catch(Exception ex) {
            throw new BuildException(ex.getMessage());
        }
    }

}
