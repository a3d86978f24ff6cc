/*
 * Declares a per-field set of on/off switches, one for each Button constant, reached either
 * through a named getter and setter pair or through get and set that take a Button. It is iterable
 * over Button values and can turn itself into text through format. Field.getButtons returns this
 * type, so a layout carries one such set for each field.
 */
package com.cyteto.v20.gui.layouts;

public interface Buttons extends Iterable<Button> {

   /**
    * Each named pair below covers one of the twelve Button constants, though not in the enum's
    * declaration order. A constant added without a pair can be reached only through get and set.
    */
   public boolean getNew();

   public void setNew( boolean newButton );

   // ------------------------------------------------------------------------

   public boolean getCut();

   public void setCut( boolean cutButton );

   // ------------------------------------------------------------------------

   public boolean getCopy();

   public void setCopy( boolean copyButton );

   // ------------------------------------------------------------------------

   public boolean getPaste();

   public void setPaste( boolean pasteButton );

   // ------------------------------------------------------------------------

   public boolean getRemove();

   public void setRemove( boolean removeButton );

   // ------------------------------------------------------------------------

   public boolean getNavigator();

   public void setNavigator( boolean navigatorButton );

   // ------------------------------------------------------------------------

   public boolean getUpload();

   /**
    * Upload is the one Button constant whose isDefault() returns false.
    */
   public void setUpload( boolean uploadButton );

   // ------------------------------------------------------------------------

   public boolean getSort();

   public void setSort( boolean sortButton );

   // ------------------------------------------------------------------------

   public boolean getFind();

   public void setFind( boolean findButton );

   // ------------------------------------------------------------------------

   public boolean getGoto();

   public void setGoto( boolean gotoButton );

   // ------------------------------------------------------------------------

   public boolean getInvert();

   public void setInvert( boolean invertButton );

   // ------------------------------------------------------------------------

   public boolean getReport();

   /**
    * The generic set and get that follow take a Button constant instead of a name, so callers can
    * loop over the enum rather than calling each named method.
    */
   public void setReport( boolean reportButton );

   // ------------------------------------------------------------------------

   public void set( Button button, boolean buttonValue );

   // ------------------------------------------------------------------------

   public boolean get( Button button );

   // ------------------------------------------------------------------------

   public String format();

   // ------------------------------------------------------------------------

}
