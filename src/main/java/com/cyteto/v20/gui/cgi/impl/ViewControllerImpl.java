/*
 * Runs the on-action of a named button in one view through the application, and turns any failure
 * into an error shown on that same view.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.impl.BsmExceptions;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.ViewController;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.lang.reflect.InvocationTargetException;

public class ViewControllerImpl
    implements
    ViewController
{
  private View view;

  private Application application;

  public ViewControllerImpl (Application application, View view)
  {
    this.application = application;
    this.view = view;
  }

  @Override
  public void button (String buttonName)
  {
    ViewComponent button = view.get(buttonName);
    // A missing component, or one that is not a ButtonComponent, ends in the NullPointerException
    // below; a button with no on-action does nothing.
    if (button != null && button instanceof ButtonComponent)
    {
      String action = ((ButtonComponent) button).getOnAction();
      if (action != null)
      {
        try
        {
          application.performViewAction(view, action);
        }
        catch (Exception ex)
        {
          // The exception is logged first; for an InvocationTargetException the wrapped exception
          // is used for both message and display, otherwise ex itself is used.
          application.log(ex);
          Throwable te = null;
          if (ex instanceof InvocationTargetException)
          {
            te = ((InvocationTargetException) ex).getTargetException();
          }

          Throwable targetException = te != null ? te : ex;
          Throwable displayException = te != null ? te : ex;
          // Application exceptions show a localized type name plus their message object; anything
          // else shows the APPLICATION_ERROR text with the raw message.
          if (targetException instanceof BsmExceptions)
          {
            BsmExceptions applicationException = (BsmExceptions) targetException;
            LocalizeableObject extendedMessage = Loc.local("ExceptionType",
                applicationException.getClass().getName())
                .append(":<br>", applicationException.getMessageObject());
            view.showError(extendedMessage, displayException);
          }
          else
          {
            view.showError(Loc.error("APPLICATION_ERROR").append("<br>",
                targetException.getMessage()), displayException);
          }
        }
      }
    }
    else
    {
      throw new NullPointerException(
          "Assertion failed: Button '" + buttonName + "' was not found.");
    }
  }
}
