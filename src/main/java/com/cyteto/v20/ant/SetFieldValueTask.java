/*
 * Replaces the value of an existing field with the value attribute and writes the document back.
 * RemoveCollectionEntryTask reuses the field and value attributes.
 */
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.io.File;

import org.apache.tools.ant.BuildException;

public class SetFieldValueTask extends DocumentTask {

    protected String value;
    protected String field;
    
    
    public void setValue(String value) {
        this.value = value;
    }
    
    
    public void setField(String field) {
        this.field = field;
    }
    
    
    @Override
    public void execute(File file) 
        throws BuildException {
        
        try {
        
            Document document = load(file);
            
            // Switched off before the field check and the change, and not switched back on before
            // saving.
            document.setNotifyOn(false);
            // Only existing fields can be set. This BuildException is caught by the generic
            // handler, which rewraps only its message.
            if(!document.hasValue(field)) {
                throw new BuildException("Document not have a field named: " + field+".");
            }
            document.setValue(field, new Value(value));
            
            save(document, file);
            
        } catch(NullPointerException ex) {
            ex.printStackTrace();
            throw new BuildException(ex.getMessage());
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new BuildException(ex.getMessage());
        }
    }

}
