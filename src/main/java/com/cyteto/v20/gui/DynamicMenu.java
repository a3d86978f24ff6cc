/*
 * A menu entry whose children are read through checkUpToDate, an empty public hook called before
 * size, iteration and leaf checks, so that an overriding subclass can refresh them first. It
 * accepts only MenuEntry children and is never selectable. It always reports its children as
 * unresolved. It can run an optional secondary action, and failures of that action are shown
 * rather than thrown.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.tree.TreeNode;

import java.util.Iterator;

public class DynamicMenu extends AbstractMenuEntry implements MenuPlugin {

  private Action secondaryAction;

  public DynamicMenu(MenuEntry parent, String name) {
    super(parent, name);
  }


  public DynamicMenu(MenuEntry parent, Application application, String name, LocalizedString caption, String image, String disabledImage) {
    super(parent, application, name);
    setCaption(caption);
    setImage(image);
    setDisabledImage(disabledImage);
  }


  @Override
  public void setExtraParam(String param) {
    // no param
  }


  public void add(TreeNode child) {
    // Any other TreeNode is rejected with a ClassCastException before it reaches the parent's
    // list.
    if ( !(child instanceof MenuEntry)) {
        throw new ClassCastException("Cannot add objects of type "+child.getClass()+
                                     " to a simple menu entry.");
    }

    super.add(child);
  }


  public int size() {
    checkUpToDate();
    return super.size();
  }


  public Iterator<TreeNode> iterator() {
    checkUpToDate();
    return super.iterator();
  }


  @Override
  public boolean getChildrenResolved() {
    return false;
  }


  public void checkUpToDate() {
  }


  public boolean isSelectable() {
    return false;
  }


  public boolean isLeaf() {
    checkUpToDate();
    return super.isLeaf();
  }


  public Action getSecondaryAction() {
    return secondaryAction;
  }


  public void setSecondaryAction(Action secondaryAction) {
    this.secondaryAction = secondaryAction;
  }


  public boolean hasSecondaryAction() {
    return secondaryAction != null;
  }


  /**
   * Does nothing without a secondary action; any exception from performAction goes to
   * application.show instead of the caller.
   */
  public void clickSecondary() {
    if (secondaryAction != null) {
      try {
        application.performAction(secondaryAction);
      }
      catch (Exception ex) {
        application.show(ex);
      }
    }
  }

}
