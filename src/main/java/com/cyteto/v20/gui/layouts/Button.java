/*
 * Lists the twelve buttons a Buttons set can switch, each with a fixed flag read through
 * isDefault(); Upload is the only constant created with false.
 */
package com.cyteto.v20.gui.layouts;

public enum Button {

   New(true),
   Cut(true),
   Copy(true),
   Paste(true),
   Remove(true),
   Invert(true),
   Find(true),
   Report(true),
   Sort(true),
   Navigator(true),
   Upload(false),
   Goto(true);

   private boolean isDefault;

   Button ( boolean isDefault ) {
      this.isDefault = isDefault;
   }

   // ------------------------------------------------------------------------

   public boolean isDefault() {
      return isDefault;
   }

   // ------------------------------------------------------------------------

}
