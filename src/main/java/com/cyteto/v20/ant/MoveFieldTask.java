package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Ant task for moving a field in ANT documents in a file set. "field" is the
 * field to be moved, "target" is the place where the moved field is inserted,
 * i.e. the field is inserted just before target. Use * for appending and ! for
 * insert at begin.
 *
 */
public class MoveFieldTask extends RemoveFieldTask {
  
  
  /**
   * Hides the inherited field, so only this class's setter fills it.
   */
  protected String field;
  protected String target;

  
  public MoveFieldTask() {
  }


  @Override
  public void setField( String field ) {
    this.field = field;
  }


  public void setTarget( String target ) {
    this.target = target;
  }
  

  /**
   * Concrete implementation.
   */
  @Override
  public void execute( File file ) throws BuildException {

    try {
      Document document = load( file );
      // "*" appends and "!" inserts at the start; otherwise field is placed after target and
      // target then after field, so field stands just before target in target's place.
      if ( "*".equals( target ) )
        document.moveField( field, document.getName( document.size() - 1 ) );
      else if ( "!".equals( target ) )
        document.moveField( field, null );
      else {
        document.moveField( field, target );
        document.moveField( target, field );
      }
      save( document, file );
    }
    catch ( Exception ex ) {
      throw new BuildException( ex.getMessage() );
    }
  }
}
