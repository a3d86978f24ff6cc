package com.cyteto.v20.util.file;

import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Create a temporary file with specified name.
 * File and directory and content is auto-deleted as soon
 * as the lifeTime-object is garbage collected.
 * 
 */
public class NamedTempFile {

  
  private File tempDir = FileUtils.createTempDir("NamedTempFile", "dir");
  private File file;
  
  
  /**
   * Keys are held weakly: an entry, and with it this object, stays reachable only while its
   * lifeTime object is, after which finalize can remove the directory.
   */
  protected static Map<Object, NamedTempFile> weakReferences = new WeakHashMap<Object, NamedTempFile>();

  
  public NamedTempFile( String name, Object lifeTime ) throws IOException {

    file = new File(tempDir, name);
    file.createNewFile();
    file.deleteOnExit();
    tempDir.deleteOnExit();
    
    // The map is shared by all instances, and a WeakHashMap is not synchronized by itself.
    synchronized (weakReferences) {

      weakReferences.put(lifeTime, this);
    }
  }

  
  public File getFile() {
    
    return file;
  }
  

  @Override
  public void finalize() {

    if (tempDir.exists()) {
      try {
        FileUtils.rmdir(tempDir);
      }
      catch (Exception ex) {
        // ignore
      }
    }
  }
}
