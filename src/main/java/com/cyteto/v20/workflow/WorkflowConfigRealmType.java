/*
 * A fixed set of three entity types, built as a class with private construction instead of a Java
 * enum. Each constant gets an ordinal from a static counter in declaration order. That ordinal
 * drives compareTo and indexes VALS in readResolve, so deserialization returns the shared
 * constant. Name lookups scan VALS linearly, and getDefaultImplementation maps each constant to
 * its entity class.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class WorkflowConfigRealmType 
  implements 
    EntityType, EntityTypes, 
    Comparable<EntityType>, 
    Serializable {


  private static final long serialVersionUID = 7793622120044759162L;

  private final String name;

  /**
   * Static fields initialise in textual order, so this counter is 0 before the constants below are
   * built, giving them ordinals 0, 1 and 2.
   */
  private static int nextOrdinal = 0;
  private final int ordinal = nextOrdinal++;

  private WorkflowConfigRealmType( String name ) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return getName();
  }

  /**
   * The subtraction orders types by declaration order. An EntityType of another class throws
   * ClassCastException here.
   */
  public int compareTo( EntityType object ) {
    return (ordinal - ((WorkflowConfigRealmType)object).ordinal);
  }

  public final static WorkflowConfigRealmType WORKFLOW_CONFIG = new WorkflowConfigRealmType( "WorkflowConfig" );
  public final static WorkflowConfigRealmType BALLOT_CONFIG = new WorkflowConfigRealmType( "BallotConfig" );
  public final static WorkflowConfigRealmType WORKFLOW_GROUP = new WorkflowConfigRealmType( "WorkflowGroup" );

  /**
   * The array order must equal the ordinal order, because readResolve indexes this array by
   * ordinal.
   */
  private final static WorkflowConfigRealmType[] VALS = {
    WORKFLOW_CONFIG,
    BALLOT_CONFIG,
    WORKFLOW_GROUP,
  };

  /**
   * Replaces each deserialized copy with the shared constant, so identity comparisons such as
   * those in getDefaultImplementation keep working.
   */
  private Object readResolve() throws ObjectStreamException {
    return VALS[ordinal];
  }
  
  public static WorkflowConfigRealmType forName( String name ) throws ClassNotFoundException {
    
    for( int i=0; i<VALS.length; i++ )
      if( VALS[i].name.equals( name ) )
        return VALS[i];
      
    // An unknown or null name never matches, and the lookup ends in this ClassNotFoundException.
    throw new ClassNotFoundException( "Invalid WorkflowConfigRealmType name: '"+name+"'");
  }
  
  public EntityType get( String name ) throws ClassNotFoundException {
    return forName( name );
  }

   public Class<? extends Entity> getDefaultImplementation() {
    if( this == WORKFLOW_CONFIG )
      return WorkflowConfig.class;
    else if( this == BALLOT_CONFIG )
      return BallotConfig.class;
    else if( this == WORKFLOW_GROUP )
      return WorkflowGroup.class;
    return null;
  }



  public List<? extends EntityType> getAll() {
    // Arrays.asList gives a fixed-size list view backed by VALS.
    return Arrays.asList( VALS );
  }
  
  public static WorkflowConfigRealmType[] all() {
    // Returns the VALS array itself, the same array that forName, has and readResolve read.
    return VALS;
  }
  
  public boolean has( String typeName ) {
    for( int i=0; i<VALS.length; i++ )
      if( VALS[i].getName().equals( typeName ) )
        return true;
    return false;
  }
  
}
