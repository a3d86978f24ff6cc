/*
 * Wraps a directory and lists the entries below it that match a wildcard path.
 */
package com.cyteto.v20.util;

import java.io.File;
import java.util.Arrays;

public class Dir {
  
  private File file;
  
  public Dir( File file ) {
    this.file = file;
  }
  
  public File getFile() {
    return file;
  }
  
  /**
   * Returns the joined path, a colon and newline, then the FileUtils.dir results with commas
   * replaced by newlines.
   */
  public String ls( String pathWithWildcards ) {
    String pathAndWildcards = file.getAbsolutePath() + "/" + 
      pathWithWildcards;
    return 
      pathAndWildcards + ":\n" + 
      Arrays.asList( FileUtils.dir( pathAndWildcards ) ).toString().replace( 
        ',', '\n' )
    ;
  }
}
