package com.cyteto.v20.ant;

import com.cyteto.v20.J;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.FilterSet;

/**
 * Util methods for ant. 
 *
 */
public class AntUtils {


  public static Copy copyTask() {
    return new Copier();
  }
  
  /**
   * A Copy task made usable outside a running build by giving it its own initialised project, its
   * name and an empty target.
   */
  private static class Copier extends Copy {
    
    public Copier() {
      super(  );
      
      project = new Project();
      project.init();
      taskType = "copy";
      taskName = "copy";
      target = new Target();
    }
  }

  
  /**
   * Run ant in the current java process.
   * 
   * @param buildScript the ant build script.
   * @param workDir working directory. Can be null to use default.
   * @param target target of the build. Can be null to use default.
   * @param properties properties passed to the build
   * @param taskDefinitions custom tasks. Can be null to use only the default ant tasks.
   */
  public static void ant( 
      File buildScript, 
      File workDir,
      String target, 
      Map<?,?> properties,
      Map<String,Class<?>> taskDefinitions ) {
  
    Project p = new Project();
    // Set as a user property so the build script cannot override it; basedir below is an ordinary
    // property.
    p.setUserProperty( "ant.file", buildScript.getAbsolutePath() );
    if ( workDir != null )
      p.setProperty( "basedir", workDir.getAbsolutePath() );
    
    // Properties must not be null. Keys and values are converted with string concatenation, so
    // null values become the text "null".
    for ( Object name : properties.keySet() )
      p.setProperty( "" + name, "" + properties.get( name ) );
    
    // Initialising the project must precede parsing so the built-in tasks are defined when the
    // script is read.
    p.init();
    
    ProjectHelper helper = ProjectHelper.getProjectHelper();
    p.addReference( "ant.projectHelper", helper );
    helper.parse( p, buildScript );
    
    // Custom tasks are registered after parsing but before the target executes.
    if ( taskDefinitions != null )
      for ( Map.Entry<String,Class<?>> entry : taskDefinitions.entrySet() )
        p.addTaskDefinition( entry.getKey(), entry.getValue() );
    
    // A null target runs the script's default target.
    p.executeTarget( target != null ? target : p.getDefaultTarget() );    
  }
  
  /**
   * Copies files / file sets from one dir to another. Missing directories are created.
   * 
   * @param source the source dir. Can also be a file. Does nothing if the source does
   * not exists.
   * @param target the target directory.
   * @param filters Replacement strings. Can be null to no filtering.
   * @param includesExcludes File names to include or to exclude. Sorry, if you want
   * to use "exclude", prefix your file names with "exclude=".
   */
  public static void copy( File source, File target, Map<String,String> filters, String... includesExcludes ) {
    
    if ( source.exists() ) {
      Copy copy = AntUtils.copyTask();
      copy.setOverwrite( true );
      copy.setTodir( target );

      FileSet fileset = new FileSet();
      fileset.setDir( source );

      if ( J.notEmpty( filters ) ) {
        FilterSet filterSet = copy.createFilterSet();
        for ( String token : filters.keySet() )
          filterSet.addFilter( token, filters.get( token ) );
      }

      for ( String includeExclude : J.iterable( includesExcludes ) ) {

        boolean include = true;

        // A leading "include=" is stripped and "exclude=" marks an exclusion; a name with neither
        // prefix is treated as an include.
        if ( includeExclude.startsWith( "include=" ) )
          includeExclude = J.after( includeExclude, "include=" );

        if ( includeExclude.startsWith( "exclude=" ) ) {
          includeExclude = J.after( includeExclude, "exclude=" );
          include = false;
        }

        // Each call replaces the earlier pattern, so with several entries the last include and the
        // last exclude win; a single pattern string may still hold comma-separated names.
        if ( include )
          fileset.setIncludes( includeExclude );

        else
          fileset.setExcludes( includeExclude );
      }

      copy.addFileset( fileset );
      copy.execute();
    }
  }
}
