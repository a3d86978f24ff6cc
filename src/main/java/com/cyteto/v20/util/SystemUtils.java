package com.cyteto.v20.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SystemUtils {
  
  
  /**
   * Execute a system command
   * @return complete output of the process
   */
  public static String exec( String systemCommand )
      throws IOException, InterruptedException {

    // The command string is split by Runtime.exec on whitespace, with no shell.
    return getAllOutput( Runtime.getRuntime().exec( systemCommand ) );
  }
  
  
  /**
   * Collect the output of a process
   * @return complete output of the process (stdout and stderr)
   */
  public static String getAllOutput( Process process )
      throws IOException, InterruptedException {

    // Both stdout and stderr are written to one buffer and returned together, decoded with the
    // platform default charset.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    FileUtils.pipe( process.getInputStream(), process.getErrorStream(), out );

    return out.toString();
    
  }
  

}
