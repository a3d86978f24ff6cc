/*
 * Caches the server's public directories as a sorted name-to-path map, loaded lazily from
 * PublicDirectory documents in the Settings datastore. Every lookup calls checkLoad first, and
 * reload only drops the map, so the next lookup queries the datastore again. Documents made by
 * createDocument call reload after insert or update, which keeps the cache in step with stored
 * directories. getPath turns a stored path into a File after putting the user directory name in
 * place of the placeholders.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 *
 * A public directory is a directory on the server.
 * It consists of two properties: Name of the directory and path. The placeholders
 * $user, $User and $USER in the path are replaced by the user directory name.
 */
public class PublicDirectories implements Serializable
{

  private static final long serialVersionUID = 1L;
  private Application application;
  /**
   * Null until first use and again after reload; being a TreeMap, it gives getNames its names in
   * sorted order.
   */
  private SortedMap<String, String> publicDirectories;

  public PublicDirectories( Application application )
  {
    this.application = application;
  }

  public void reload()
  {
    publicDirectories = null;
  }

  public CollectionDocument queryDocuments()
  {
    Query query = Query.create( true, "PublicDirectory" );
    return application.perform( query, "Settings" );
  }

  /**
   * Adds only to the in-memory map; nothing is written to the datastore, and the next reload
   * discards it.
   */
  public void add( String name, String path )
  {
    checkLoad();
    publicDirectories.put( name, path );
  }

  public Collection<String> getNames()
  {
    checkLoad();
    return publicDirectories.keySet();
  }

  private void checkLoad()
  {
    if(publicDirectories == null)
    {
      // The map is assigned before the loop, so the add calls below see it non-null and do not
      // start another query.
      publicDirectories = new TreeMap<String,String>();
      CollectionDocument documents = queryDocuments();
      for( int i = 0; i < documents.getDocumentCount(); i++ )
      {
        Document document = documents.getDocument( i );
        add( document.stringValue( "Name" ), document.stringValue( "Path" ) );
      }
    }
  }

  public File getPath( String name )
  {
    checkLoad();
    // An unknown name gives a null path here and is reported as an unknown directory.
    String pathName = publicDirectories.get( name );
    if( pathName == null )
      throw new IllegalArgumentException( "Unknown public directory: " + name );
    String userDir = application.getUserDirectoryName();
    
    // All three spellings are replaced, e.g. "/srv/$USER/out" with user directory "u1" becomes
    // "/srv/u1/out".
    pathName = StringUtils.replace( pathName , "$user" , userDir );
    pathName = StringUtils.replace( pathName , "$User" , userDir );
    pathName = StringUtils.replace( pathName , "$USER" , userDir );
    
    return new File( pathName );
  }
  
  public Document createDocument() {

    Document document = new Document( application );
    document.setType( "PublicDirectory" );
    document.setDatastore( application.getDatastore( "Settings" ) );
    
    // These scripts clear the cache once the document is stored, so new or edited directories show
    // up on the next lookup.
    document.setProperty( "AfterInsert" , new Value( "bsh:application.getPublicDirectories().reload();" ) );
    document.setProperty( "AfterUpdate" , new Value( "bsh:application.getPublicDirectories().reload();" ) );
    
    try
    {
      // The Id joins the application's string form with the current time in milliseconds.
      document.addValue( "Id" , new Value( application + ":" + System.currentTimeMillis() ) , true );
      document.addValue( "Name" , new Value( "" ) , false );
      document.addValue( "Path" , new Value( "" ) , false );
    }
    catch( DuplicateValueException ex )
    {
    }

    document.setProperty( "Id" , "Descriptive" , new Value( false ) );
    
    // Name and Path may not be null, and Name is the descriptive field.
    document.setProperty( "Name" , "Null" , new Value( false ) );
    document.setProperty( "Name" , "TextColumns" , new Value( 80 ) );
    document.setProperty( "Name" , "Descriptive" , new Value( true ) );

    document.setProperty( "Path" , "Null" , new Value( false ) );
    document.setProperty( "Path" , "TextColumns" , new Value( 120 ) );

    return document;
  }

}
