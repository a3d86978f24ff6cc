/*
 * Holds global boolean switches read from system properties. Each switch keeps a default when its
 * property is unset, and reload can read all of them again.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.application.impl.AbstractReloadHook;
import com.cyteto.v20.document.Value;

public class EmergencyFlags extends AbstractReloadHook
  {

  public static boolean reactivateDataViewServiceAfterReadFromCache = false;

  public static boolean showParentTreeStructure = true;

  public static boolean checkAccessRightsInHierarchySelectField = true;
  
  public static boolean useFlyerApplication = true;

  public static boolean pasteDuplicatedDocuments = true;

  /**
   * The static block creates one instance when the class is first initialized, so any first access
   * to a flag already sees the values read from the properties.
   */
  static
    {
    new EmergencyFlags();
    }

  /**
   * The default strings here match the field initializers, so a flag whose property is unset keeps
   * its initial value after a reload.
   */
  public void reload()
    {
    reactivateDataViewServiceAfterReadFromCache = Value.toBoolean( System.getProperty(
        "bsm.cache.reactivateDataViewServiceAfterReadFromCache",
        "false"
        ) );
    showParentTreeStructure = Value.toBoolean( System.getProperty(
        "bsm.treeView.showParentStructure",
        "true"
        ) );
    checkAccessRightsInHierarchySelectField = Value.toBoolean( System.getProperty(
        "bsm.checkAccessRightsInHierarchySelectField",
        "true"
        ) );
    useFlyerApplication = Value.toBoolean( System.getProperty(
        "bsm.flyer.app",
        "true"
        ) );
    pasteDuplicatedDocuments = Value.toBoolean( System.getProperty(
        "bsm.pasteDuplicatedDocuments",
        "true"
        ) );
    }

  public EmergencyFlags()
    {
    super( EmergencyFlags.class.getName(), true );
    reload();
    }

  }
