package com.cyteto.v20.application;

/**
 * This interface is used for all classes, enabling access via ID saved in a field
 */
public interface Identifiable
  {

  /**
   * ID stored in a field to look the object up again.
   */
  String getUniqueId();
  
  }
