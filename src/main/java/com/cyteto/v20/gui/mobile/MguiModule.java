/*
 * Defines the mobile GUI module, plus a static check of whether the server has a module registered
 * under the name Mgui; the check runs once and its result is cached.
 */
package com.cyteto.v20.gui.mobile;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.Module;
import com.cyteto.v20.application.components.impl.SimpleModule;

/**
 * MGUI.
 *
 */
public class MguiModule extends SimpleModule {

   private static final long serialVersionUID = 1L;

   /**
    * Shared by all instances, and null until the first isAvailable call; once set, later changes
    * to the server's modules are not seen.
    */
   private static Boolean available;

   public MguiModule(Application application, MguiConfig config) {
      super( application, config );
   }
   
   
   public static boolean isAvailable() {
      if ( available == null ) {
         Module m = Server.getServer().getModule( "Mgui" );
         available = m != null;
      }
      return available;
   }
   
}
