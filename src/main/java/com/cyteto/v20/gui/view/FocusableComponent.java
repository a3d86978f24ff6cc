/*
 * Declares reading and setting a component's focus flag, as FieldComponent does.
 */
package com.cyteto.v20.gui.view;

public interface FocusableComponent {

   public abstract boolean getFocus();

   public abstract void setFocus(boolean focus);

}
