package com.cyteto.v20.gui.velocity.engine;

import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * This class retrieves velocity templates
 * from the web application resources.
 */
public class TemplateManager implements ApplicationComponent {

    /**
     * Finds and loads Velocity templates by component type, trying the web application resources
     * first and then the bundled jar directory.
     */
    public static final String TEMPLATE_LOGIN = "login";

    public static final String BSM_JAR_REPO_DIR = "gui-default/templates/";
    
	
	private VelocityComponent velocityComponent;
    private SystemConfig systemConfig;
	
	public TemplateManager( VelocityComponent velocityComponent, Application application, 
		SystemConfig systemConfig ){
		
		this.velocityComponent = velocityComponent;
        this.systemConfig = systemConfig;
		
	}

	/**
	 * Returns the velocity template for the given
	 * component type. A "common" template is used first,
	 * then a GUI level specific one, and as a last
	 * fallback a default template, if available.
	 * @throws GuiRuntimeException To throw FRM exceptions instead of Velocity exceptions
	 */
	public Template getTemplate( String type, GuiLevel guiLevel )
		throws GuiRuntimeException {
		
		return get( type, guiLevel );
		
	}

	/**
	 * Returns the velocity template for the given
	 * component type. A "common" template is used first,
	 * then a GUI level specific one, and as a last
	 * fallback a default template, if available.
	 */
	public Template get( String type, GuiLevel guiLevel )
		throws GuiRuntimeException {
		
        
        Template template = null;
        
        // If there is a "common" definition, take it first.
        template = getCommon( type );
		
        if( template == null && guiLevel.isFour()){
            template = get( type, true );
        }
		
        if( template == null ){
            template = get( type, false );
        }

        return template;
        
	}
	

    /** 
     * Load template for given component type
     */
    private Template get( String type, boolean gui4 )
        throws GuiRuntimeException {
        
        Template template = null;
        
        if( gui4 ){
            // For example, type "field" becomes "field4.vm" in GUI 4 mode.
            type = type + "4";
        }
        
        String name = type + ".vm";
        
        try {
            
            template = velocityComponent.getTemplate( name );            
            
        } catch( Exception e1 ){

            if( !(e1 instanceof ResourceNotFoundException )){
                BsmLogger.logger.fatal(
                        "Error loading velocity file: '" + name + "'", e1 );
            }

            name = type + "-default.vm";
            
            try {
                
                template = velocityComponent.getTemplate( name );
                
            } catch( Exception e2 ){
                
                if( !(e2 instanceof ResourceNotFoundException )){
                    BsmLogger.logger.fatal(
                            "Error loading velocity file: '" + name + "'", e2 );
                }
                                
                // Not found. Try default.
                
                name = BSM_JAR_REPO_DIR + type + "-default.vm";
                
                try {
                    template = velocityComponent.getTemplate( name );
                } catch( Exception e3 ){
                    
                    // When nothing is found in GUI 4 mode, this returns null so the caller can
                    // fall back to the plain type. Failing in plain mode throws.
                    if( !gui4 ){

                        // A missing GUI 4 template is not an error,
                        // the plain template is tried afterwards.
                        
                        throw new GuiRuntimeException( e3 );
                        
                    }
                        
                }
                
            }
        
        }
        
        return template;
        
        
    }
    
    /**
     * Returns null when neither the local nor the jar common template exists. Other load errors
     * are logged and are not thrown.
     */
    private Template getCommon( String type ){
        
        String name = "common/" + type + ".vm";
                    
        try {
                                        
            return velocityComponent.getTemplate( name );
                
        } catch( ResourceNotFoundException e ){
            // ignore
        } catch( Exception e ){
        	BsmLogger.logger.fatal( "error loading vm file " + name, e );
        }
        
        name = BSM_JAR_REPO_DIR + name;
        
        try {
            
            return velocityComponent.getTemplate( name );
                
        } catch( ResourceNotFoundException e ){
            // ignore
        } catch( Exception e ){
        	BsmLogger.logger.fatal( "error loading vm file " + name, e );
        }
        
        return null;
        
    }
    
	/**
	 * Returns the name for the given template type.
	 */
	public String getTemplateName( String type, GuiLevel guiLevel ){		
		return find( type, guiLevel );				
	}
    
    /**
     * Only find "common" template for given type, no
     * GUI-level specific ones.
     * Returns <code>null</code> if no suitable template was found.
     * @param type Template type
     * @return Resource path of template
     */
    public String findCommon( String type ){
        
        Template template = getCommon( type );
        return template == null ? null : template.getName();
        
    }
    
    /**
     * GUI-level specific template lookup.
     * @param type Template type
     * @param guiLevel GUI level
     * @return Resource path of template, <code>null</code> if not found
     */
	public String find( String type, GuiLevel guiLevel ){
		
		try {
		
            Template template = get( type, guiLevel);
            return template == null ? null : template.getName();
			
		} catch( GuiRuntimeException ex ){
			
			// A failed lookup is logged and reported as null to the caller.
			BSM.fatal( ex, "Cannot load template '" + type + "'" );
			return null;
			
		}
		
	}
    
    public VelocityComponent getVelocityComponent(){
        return velocityComponent;
    }

	public static TemplateManager getInstance( Application application ){
		return application.getComponentOfType( TemplateManager.class );		
	}
	
    
    /**
     * Tries to find the given file and returns the file content as a string.
     * The directory is prepended from the WAP directory setting.
     */
    public String importFile( String plugin, String filename ){
        return importFile( plugin, filename, true );
    }
    
	/**
	 * Tries to find the given file and returns the file content as a string.
	 * The directory is prepended from the WAP directory setting.
     * @param plugin Path to plugin directory
	 * @param filename Filename relative to plugin dir
	 * @param replace Replace relative URLs
     */
	public String importFile( String plugin, String filename, boolean replace ){
		
		try {
			return importFileImpl( plugin, filename, replace );
		} catch( Exception ex ){
			BsmLogger.logger.fatal( "Error importing file '" + filename + "'", ex );
			return ex.getMessage();
		}
		
	}
    
    /**
     * Imports the file and merges it using velocity
     */
    public String importAndMergeFile( String plugin, String filename, Context context, boolean replace ){
        
        try {
            
            String text = importFileImpl( plugin, filename, replace );
            return VelocityUtils.mergeString( text, context );
            
        } catch( Exception ex ){
            
            BsmLogger.logger.fatal( "Error importing file '" + filename + "'", ex );
            return ex.getMessage();
            
        }
        
        
    }
	
	protected String importFileImpl( String plugin, String filename, boolean replace ) 
		throws FileNotFoundException, IOException {
			
		String text = FileUtils.readFile( 
			new File( 
				Fullname.fullname( 
					systemConfig.getWAPDir() + "/" + plugin + "/" + filename ))).toString();
					
		if( replace )
			text = text.replaceAll( "src=\"(?![a-zA-Z][a-zA-Z0-9+.-]*:|/)([^\\$])", "src=\"" + plugin + "/$1" );
		
		return text;		
		
	}
	
}
