package com.cyteto.v20.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FileRegistryPersister implements RegistryPersister {

   private File file;


   public FileRegistryPersister(File file) {
      this.file = file;
   }


   /**
    * Saves the whole registry; path is not used.
    */
   public void save(Registry registry, String path) {
      // save root of registry:
      Properties properties = new Properties();
      // The whole registry is written from the root prefix "", and load reads it back under the
      // same prefix.
      registry.toMap(properties, "");
      try {
         FileOutputStream out = new FileOutputStream(file);
         try {
            properties.store(out, "");
         }
         finally {
            out.close();
         }
      }
      catch (IOException ex) {
         // Failures are only logged, not passed on to the caller. The output stream is closed
         // even if store throws.
         Logger.getLogger("bsm").fatal(ex);
      }
   }


   public void load(Registry registry) {
      try {
         Properties properties = new Properties();
         FileInputStream in = new FileInputStream(file);
         try {
            properties.load(in);
            registry.fromMap(properties, "");
         }
         finally {
            in.close();
         }
      }
      catch (FileNotFoundException ex) {
         Logger.getLogger("bsm").fatal(ex);
      }
      catch (IOException ex) {
         Logger.getLogger("bsm").fatal(ex);
      }
   }

}
