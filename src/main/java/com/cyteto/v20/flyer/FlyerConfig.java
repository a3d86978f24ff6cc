package com.cyteto.v20.flyer;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ModuleConfig;
import com.cyteto.v20.datastore.DatastoreException;

/**
 * Configuration of the Flyer module: where files live, the stored datastore version that drives
 * the one-time upgrades, and view options.
 */
public interface FlyerConfig extends ModuleConfig {


  /**
   * Base folder for the files flyer is managing
   * 
   * @return 
   */
  public String getFilesRoot();
    
  /**
   * Version of the datastore
   * 
   * @return
   * @throws DatastoreException
   * @throws ApplicationException 
   */
  public int getVersion() throws DatastoreException, ApplicationException;
  
  /**
   * Set the version of the datastore
   * 
   * @param version to be set
   * @throws DatastoreException
   * @throws ApplicationException 
   */
  public void setVersion( int version ) throws DatastoreException, ApplicationException;
  
  /**
   * If set to true, the file manager is using the folders structure to navigate 
   * through the file system, otherwise it shows all files as one list.
   * 
   * @return 
   */
  public boolean getFolderNavigation();
  
  /**
   * If the field returns anything other than an empty string, the upload button
   * in the collection view will be visible and the value will be used as prefix
   * for the automatically created file names. If this feature is not wanted set
   * the property to "".
   * 
   * @return 
   */
  public String getUploadFilenamePrefixCollection();
  
}
