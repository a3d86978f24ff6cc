/*
 * Concrete SystemConfig that adds nothing itself; all behaviour comes from the superclass built
 * with the given SystemProperties.
 */
package com.cyteto.v20.application.impl;

import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.impl.SystemProperties;

public class DefaultSystemConfig extends SystemConfig
{
   private static final long serialVersionUID = 1L;

   public DefaultSystemConfig( SystemProperties systemProperties )
   {
      super( systemProperties );
   }
}
