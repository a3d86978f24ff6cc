/*
 * Builds an ordered chain of PathStep objects from a SimpleNode configuration and runs data
 * through it. The node's name is the base type, which must be a template in the current datastore,
 * and its value is the first target type. A child named after the current target type adds a
 * further step and supplies the next target. go passes the input through every step in order, each
 * step's output feeding the next.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.SimpleNode;

import java.util.Vector;

class Path {

  /**
   * PathStep objects in execution order; a step that could not be created is left out.
   */
  protected Vector steps;
  protected String baseType;
  /**
   * After construction, holds the type at the end of the whole chain.
   */
  protected String targetType;

  public Path( Application application, SimpleNode config ) {
    steps = new Vector();
    if ( Templates.getTemplate( application,
                                application.getCurrentDatastoreName(),
                                config.getName() ) != null ) // Path config starts with system-templates
    {
      baseType = config.getName();
      targetType = config.getValue();
      PathStep step = null;
      // A special step replaces the default one. Query builds a query step from the node's value,
      // SourceField and TargetField, with TargetField defaulting to the node's name. Any other
      // value goes to getSpecial together with the base type.
      if ( getAttribute( config, "Special" ) != null ) // Path starts with special step
      {
        String value = getAttribute( config, "Special" );
        if ( value.equals( "Query" ) ) {
          String field = getAttribute( config, "TargetField" );
          if ( field == null ) {
            field = config.getName();
          }
          step =
              PathStep.getQuery( config.getValue(),
                                 config.getAttribute( "SourceField" ),
                                 field );
        }
        else {
          step =
              PathStep.getSpecial( baseType, config.getAttribute( "Special" ) );
        }
        if ( step == null ) {
          application.handleException( new NullPointerException( "Pathstep is NULL!!!" ) );
        }
        // A null step is not added once its exception is handled.
        else {
          steps.addElement( step );
        }
      } // end special step
      else {
        step = PathStep.getDefault( baseType, targetType );
        if ( step == null ) {
          application.handleException( new NullPointerException( "Pathstep is NULL!!!" ) );
        }
        else {
          steps.addElement( step );
        }
      } // end default step
      // Example: a node named A with value B and a child B with value C give the steps A to B and
      // B to C, and targetType ends as C.
      while ( config.get( targetType ) != null ) // not just one step
      {
        // The old target is both the child's name and the source type of that child's default
        // step.
        String oldType = targetType;
        targetType = config.get( targetType ).getValue();
        SimpleNode child = config.get( oldType );
        step = null;
        if ( getAttribute( child, "Special" ) != null ) {
          String value = getAttribute( child, "Special" );
          if ( value.equals( "Query" ) ) {
            String field = getAttribute( child, "TargetField" );
            if ( field == null ) {
              field = child.getName();
            }
            step =
                PathStep.getQuery( child.getValue(),
                                   child.getAttribute( "SourceField" ), field );
          }
          else {
            step =
                PathStep.getSpecial( baseType, getAttribute( child, "Special" ) );
          }
          if ( step == null ) {
            application.handleException( new NullPointerException( "Pathstep is NULL!!!" ) );
          }
          else {
            steps.addElement( step );
          }
        } // special step, no default
        else {
          step = PathStep.getDefault( oldType, targetType );
          if ( step == null ) {
            application.handleException( new NullPointerException( "Pathstep is NULL!!!" ) );
          }
          else {
            steps.addElement( step );
          }
        } // no Special step, default step
      } // end while
    } // end first type is system-template
    else {
      // With an unknown base type no steps are added, so go returns its input unchanged.
      application.handleException( new NullPointerException( "Predefined Paths in Charts are not implemented yet!" ) );
    }
  }

  /**
   * Runs the steps in order, passing useAccessControl to each one; with no steps the input itself
   * is returned.
   */
  public CollectionDocument go( CollectionDocument inputData,
                                boolean useAccessControl ) {
    CollectionDocument actualData = inputData;
    for ( int i = 0; i < stepCount(); i++ ) {
      actualData = doStep( i, actualData, useAccessControl );
    }
    return actualData;
  }

  protected CollectionDocument doStep( int index,
                                       CollectionDocument inputData,
                                       boolean useAccessControl ) {
    return ( (PathStep) steps.elementAt( index ) ).doStep( inputData,
                                                           useAccessControl );
  }

  public String getBaseType() {
    return baseType;
  }

  public String getTargetType() {
    return targetType;
  }

  public int stepCount() {
    return steps.size();
  }

  /**
   * Returns null for an absent attribute so callers can test presence with a null check.
   */
  private String getAttribute( SimpleNode node, String name ) {
    if ( !node.hasAttribute( name ) ) {
      return null;
    }
    else {
      return node.getAttribute( name );
    }
  }
}
