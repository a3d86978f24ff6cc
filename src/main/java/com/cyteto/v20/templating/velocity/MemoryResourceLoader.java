/*
 * Serves Velocity templates from strings held in memory instead of files. Callers register sources
 * with put and drop them with remove. Velocity then reads them through getResourceStream and calls
 * isSourceModified to decide whether a cached template must be reloaded. The three static maps are
 * shared by every loader instance and guarded by the class lock, which the static synchronized
 * methods take as well.
 */
package com.cyteto.v20.templating.velocity;

import com.cyteto.v20.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Read templates from memory.
 * 
 */
public class MemoryResourceLoader extends ResourceLoader {
  
  
  /**
   * Template source, last-change time and last-read time, each keyed by template name; remove
   * clears a name from all three together.
   */
  private static Map<String, String> templates = new HashMap<String, String>();
  private static HashMap<String, Long> modifyTimestamps = new HashMap<String, Long>();
  private static HashMap<String, Long> readTimestamps = new HashMap<String, Long>();
  
  
  @Override
  public void init( ExtendedProperties properties ) {
  }
  
  
  @Override
  public InputStream getResourceStream( String name ) throws ResourceNotFoundException {
    
    synchronized ( MemoryResourceLoader.class ) {
      if ( !templates.containsKey( name ) ) {
        throw new ResourceNotFoundException( "No such template '" + name + "'" );
      }

      // Recording the read time makes isSourceModified report false until a later put changes the
      // source.
      readTimestamps.put( name, new Long( System.currentTimeMillis() ) );
      String template = templates.get( name );
      // getBytes uses the platform default charset.
      return new ByteArrayInputStream( template.getBytes() );
    }
  
  }
  

  @Override
  public boolean isSourceModified( Resource resource ) {

    synchronized ( MemoryResourceLoader.class ) {
      String name = resource.getName();
      Long modifyTimestamp = modifyTimestamps.get( name );
      Long readTimestamp = readTimestamps.get( name );
      
      long modify = 0;
      if ( modifyTimestamp != null ) modify = modifyTimestamp;
      
      long read = 0;
      if ( readTimestamp != null ) read = readTimestamp;
      
      // A name with no recorded times compares 0 with 0 and gives false. If put runs at t=100 and
      // a read at t=150, the result is false; another changing put at t=200 gives true. A put and
      // a read in the same millisecond compare equal, so the result is false.
      return modify > read;
    }
  
  }
  
  
  @Override
  public long getLastModified( Resource resource ) {
    
    synchronized ( MemoryResourceLoader.class ) {
      Long timestamp = modifyTimestamps.get( resource.getName() );
      if ( timestamp != null ) return timestamp;
      return 0;
    }
  
  }
  

  /**
   * Put or replace template.
   * 
   * @param name
   * @param source
   */
  public static synchronized void put( String name, String source ) {
    
    String oldSource = templates.get( name );
    
    // An identical source keeps its old modify time, so putting the same text again does not make
    // Velocity reload it.
    if ( oldSource == null || !StringUtils.equal( oldSource, source, true, true, false ) ) {
      templates.put( name, source );
      modifyTimestamps.put( name, new Long( System.currentTimeMillis() ) );
    }

  }
  
  
  public static synchronized void remove( String name ) {
    templates.remove( name );
    modifyTimestamps.remove( name );
    readTimestamps.remove( name );
  }
  
  
}
