package com.cyteto.v20.application;

/**
 * Application constants: Detail levels, registry scopes, etc.
 */
public interface Constants
  {

  /**
   * Browser class codes, unknown being 0.
   */
  public byte BROWSER_CLASS_UNKNOWN = 0;
  public byte BROWSER_CLASS_IE = 1;
  public byte BROWSER_CLASS_NS4 = 2;
  public byte BROWSER_CLASS_MOZILLA = 3;
  public byte BROWSER_CLASS_OPERA = 4;

  /**
   * Registry scope "global" 
   */
  public byte REG_GLOBAL = 0;
  
  /**
   * Registry scope "user" 
   */
  public byte REG_USER = 1;

  /**
   * Details include rights 
   */
  public byte VIEWDETAILS_VIEW = -3;

  /**
   * Details display only root and one nested level of values 
   */
  public byte VIEWDETAILS_SIMPLE = -2;

  /**
   * Details display only first level of values 
   */
  public byte VIEWDETAILS_REDUCED = -1;

  /**
   * Details display all nested levels of not-derived values, includes rights 
   */
  public byte VIEWDETAILS_COMPLETE = 0;

  }
