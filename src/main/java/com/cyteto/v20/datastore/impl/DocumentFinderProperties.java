/*
 * Holds a finder's name, datastore, document types, access-control flag and an ordered list of
 * user parameters. Types accumulate: setDocumentType appends, and getDocumentType reports the
 * first type added. User parameters are declared by name and field; their values are filled either
 * by name through replaceDefaultParameters or by position through setUserInputs, so the order of
 * addUserParameter calls fixes which input reaches which parameter.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A small collection of properties defining a {@link DocumentFinder},
 * separated from the interface.
 *
 */
public class DocumentFinderProperties {

  private String name;


  public String getName() {
    return name;
  }



  public void setName( String name ) {
    this.name = name;
  }



  public String getDocumentType() {
    // The first type added counts as the document type; null when none has been added.
    return types.size()==0 ? null : types.get( 0 );
  }



  public void setDocumentType( String documentType ) {
    // Appends rather than replaces, so a second call adds a second type and leaves the first as
    // the document type.
    addType( documentType );
  }



  public void addType( String documentType ) {
    this.types.add( documentType );
  }



  public List<UserParameter> getUserParameters() {
    // Returns the internal list itself, so changes by callers affect this object.
    return userParameters;
  }



  private List<String> types  = new ArrayList<String>();



  private String datastore;


  public String getDatastore() {
    return datastore;
  }



  public void setDatastore( String datastore ) {
    this.datastore = datastore;
  }



  public int getTypeCount() {
    return types.size();
  }



  public Collection<String> getTypes() {
    return types;
  }




  /**
   * Access control is on unless turned off.
   */
  private boolean accessControl = true;

  private List<UserParameter> userParameters = new ArrayList<UserParameter>();



  public boolean getAccessControl() {
    return accessControl;
  }



  public void setAccessControl( boolean accessControl ) {
    this.accessControl = accessControl;
  }



  public void addUserParameter( String name, String field ) {

    UserParameter p = new UserParameter();
    p.name = name;
    p.field = field;
    userParameters.add( p );
  }



  /**
   * @param defaultInputs Map of name->value pairs. Each value is set
   * as the value of the user parameter with the same name, if there is one.
   */
  public void replaceDefaultParameters( Map<String, String> defaultInputs ) {

    // Names with no matching parameter are skipped, so extra entries in the map are harmless.
    for( Map.Entry<String, String> entry : J.iterable( defaultInputs ) ) {
      String name = entry.getKey();
      String value = entry.getValue();

      UserParameter parameter = getUserParameter( name );
      if( parameter!=null ) {
        parameter.value = value;
      }
    }

  }



  public void setUserInputs( List<String> inputs ) {
    setUserInputs( inputs, null );
  }



  public void setUserInputs( List<String> inputs, Application application ) {

    int index = 0;
    // Inputs are matched by position; an input list shorter than the parameter list makes get
    // throw, and extra inputs are ignored.
    for( UserParameter userParameter : userParameters ) {
      userParameter.value = inputs.get( index );
      index++;
    }
  }



  public UserParameter getUserParameter( String name ) {

    for( UserParameter parameter : userParameters ) {
      // With duplicate names, the first parameter added is the one returned.
      if( parameter.name.equals( name ) ) {
        return parameter;
      }
    }

    return null;
  }
}
