/*
 * Extends File so that its path is deleted when the object is finalized; the constructors only
 * forward to File.
 */
package com.cyteto.v20.util.file;

import java.io.File;
import java.net.URI;

/**
 * A file that gets deleted in finalize().
 */
public class TransientFile extends File {


  public TransientFile(File original) {
    
    // Rebuilds the path from parent and name; a null parent leaves just the name.
    super(original.getParentFile(), original.getName());
  }
  

  
  public TransientFile(File parent, String child) {
    super(parent, child);
  }


  public TransientFile(String pathname) {
    super(pathname);
  }


  public TransientFile(String parent, String child) {
    super(parent, child);
  }


  public TransientFile(URI uri) {
    super(uri);
  }
  
  
  @Override
  public void finalize() {
    
    if (exists()) {
      
      try {
        // A failed delete returns false, and exceptions are swallowed.
        delete();
      }
      catch (Exception ex) {
        // ignore
      }
    }
  }

}
