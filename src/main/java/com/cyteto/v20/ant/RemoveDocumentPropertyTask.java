/*
 * Loads the document from the given file, removes the named document-level property and writes the
 * document back to the same file.
 */
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * ANT task to remove a property of a document.
 */
public class RemoveDocumentPropertyTask extends PropertyTask {

    @Override
    public void execute(File file) throws BuildException {
        
        try {
          
          Document document = load(file);
          document.removeProperty(property);
          save(document, file);
          
      } catch(Exception ex) {
          // Only the message is kept, so the original stack trace is lost.
          throw new BuildException(ex.getMessage());
      }
    }

}
