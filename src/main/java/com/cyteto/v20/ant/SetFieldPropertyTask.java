/*
 * Sets one property of an existing field to the value attribute, wrapped in a Value, and saves the
 * document back to the file it was loaded from.
 */
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.io.File;

import org.apache.tools.ant.BuildException;

public class SetFieldPropertyTask extends DocumentTask {

    /**
     * Passed unconverted to new Value when the property is set.
     */
    protected String value;
    protected String field;
    protected String property;
    
    
    public void setProperty(String property) {
        this.property = property;
    }
    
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
            
            // A missing field is refused rather than created. This BuildException is caught by the
            // generic handler below and rethrown with its message.
            if(!document.hasValue(field)) {
                throw new BuildException("Document not have a field named: " + field+".");
            }
            document.setProperty(field, property, new Value(value));
            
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
