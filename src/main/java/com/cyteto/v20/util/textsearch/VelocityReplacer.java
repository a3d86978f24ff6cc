/*
 * Computes each regex replacement by merging a Velocity template with the current match. The
 * template is created once in the constructor and reused for every match. Each call to replace
 * builds a new context holding the whole match and its groups, so no values carry over from one
 * match to the next.
 */
package com.cyteto.v20.util.textsearch;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.util.NumberUtils;

import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class VelocityReplacer implements RegexReplacer {
  
  Template template;
  
   public VelocityReplacer( Application application, String velocity ) 
       throws ParseErrorException, Exception {
     
    try {
      VelocityComponent velocityComponent = VelocityComponent.getInstance( application );
      template = velocityComponent.createTemplate( velocity );
    }
    catch ( ResourceNotFoundException ex ) {
      // A missing resource is rethrown unchecked; other creation failures propagate as declared.
      throw new RuntimeException( ex );
    }
     
   }

  @Override
  public String replace( String match, String[] groups ) {
    
    StringWriter result = new StringWriter();
    
    try {

      // Group0 is the whole match and groups[i] becomes Group(i+1), so the names line up with
      // regex group numbers.
      VelocityContext velocityContext = new VelocityContext();
      velocityContext.put( "Group0", match );
      
      for( int i = 0; i < groups.length; i ++ )
        velocityContext.put( "Group" + NumberUtils.formatInt( i + 1 ), groups[i] );
      
      template.merge( velocityContext, result );
      
    }
    catch (Exception e) {
      // Report template failures to the caller instead of returning partial output
      throw new RuntimeException( e );
    }
    
    return result.toString();
    
  }
  
}
