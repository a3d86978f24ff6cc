package com.cyteto.v20.access.jwt;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.RandomStringUtils;

/** Provides secret passwords stored in files.
  */
public class SecretPassword {

  
  /**
   * Cache from file name to secret. The file is read once per JVM, so changes to it are picked up
   * only after a restart.
   */
  private static Map<String,String> passwords = Collections.synchronizedMap( new HashMap<>() );


  /** Get password stored in given file.
    * Creates the file if it does not exist.
    *
    * @param secretFile The secret file. It is
    * resolved to a full path name by {@link Fullname}.
    *
    * @return A secret for creating or verifying
    * jwt tokens or cookies.
    *
    * @throws RuntimeException Thrown when
    * file could not be read or created.
    */
  public static String getPassword( String secretFile ) {
    // The check and the put are not atomic. Two threads can both miss, but each then reads the
    // same file afterwards.
    String password = passwords.get( secretFile );
    if( password == null ) {
      try {
        File file = new File( Fullname.fullname( secretFile ) );
        if( ! file.exists() ) {
          // Create random secret
          Random random = new SecureRandom();
          byte[] key = new byte[ 64 ];
          random.nextBytes( key );
          // 40 alphanumeric characters drawn from SecureRandom; the key byte array is not used.
          password = RandomStringUtils.random( 40, 0, 0, true, true, null, random );
          FileUtils.setText( file, password );
        }
        // The file is always read back, even after it was just created, so the cached value
        // matches what is on disk.
        password = FileUtils.readFile( file ).toString();
        passwords.put( secretFile, password );
      } catch( IOException ex ) {
        throw new RuntimeException( ex );
      }
    }

    return password;
  }



  
}
