package com.cyteto.v20.gui.dialog;

import com.cyteto.v20.BSM;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Iterator;

/**
 * Displays dialogs, for example to enter one or more values.
 */
public class Dialogs {

  /**
   * Ask user to enter a value.
   * @param application Current application
   * @param message Question
   * @param inputListener Callback for the answer
   */
  public static void input(
    Application application,
    final LocalizedString message,
    final InputListener inputListener ) {

    final InputListener listener = inputListener;
    final ViewDialog viewDialog = new ViewDialog( ViewDialog.INPUT , message.toString( application ), null );
    viewDialog.setUseDefaultOkCancelIcons( false );
    viewDialog.setCallback( new SimpleCallback() {

      @Override
      public void callback( String value ) {
        // The value entered is read from the dialog's view when the callback runs, not taken from
        // the callback's string argument.
        listener.afterInput( viewDialog.getView().getDialogValue() );
      }

    } );
    application.getCurrentView().showDialog( viewDialog );

  }


  /**
   * Ask user to answer an offered set of possible answers.
   * @param application Current application
   * @param question Question
   * @param answerListener Callback for the anser
   * @param options Answer objects to present.
   */
  public static void answer(
    Application application,
    LocalizeableObject question,
    final AnswerListener answerListener,
    BSM.Answer... options ) {

    // Option names are the Answer enum names, so valueOf in the callback turns the clicked option
    // back into the same Answer.
    String[] optionNames = makeOptions( options );
    // Captions are looked up in the "System" category using the name in capitalized form, for
    // example YES becomes Yes.
    String[] captions = makeCaptions( application, "System",
      optionNames, true );

    final AnswerListener listener = answerListener;
    ViewDialog viewDialog = new ViewDialog(
      ViewDialog.CONFIRM,
      question.toString( application ),
      null,
      optionNames,
      captions );

    viewDialog.setUseDefaultOkCancelIcons( false );
    viewDialog.setShowButtonsAsText( false );
    viewDialog.setCallback( new SimpleCallback() {

      @Override
      public void callback( String value ) {
        // Throws IllegalArgumentException if the dialog returns a string that is not an Answer
        // name.
        listener.afterAnswer( BSM.Answer.valueOf( value ) );
      }

    } );
    application.getCurrentView().showDialog( viewDialog );

  }


  /**
   * Ask user to select from an offered set of possible answers.
   * @param application Current application
   * @param message Question
   * @param selection Possible answers
   * @param inputListener Callback for the answer
   */
  public static void select(
    Application application,
    final LocalizedString message,
    ValueList selection,
    final InputListener inputListener ) {

    String[] optionNames = makeOptions( selection );
    String[] captions = null;

    // When every entry is a document link, each caption is the linked document's caption;
    // otherwise captions are looked up from the option strings with no category. An empty
    // selection counts as all links.
    if( areDocumentLinks( selection )) {
      int i = 0;
      // The iterator and the index walk the list in the same order, so captions[i] lines up with
      // optionNames[i].
      captions = new String[optionNames.length];
      for( Iterator i2 = selection.iterator(); i2.hasNext(); ) {
        Value value = (Value) i2.next();
        captions[i] = application.getCaption( value.documentLinkValue());
        i++;
      }
    } else {
      captions = makeCaptions( application,
        null,
        optionNames, false );
    }

    final InputListener listener = inputListener;
    final ViewDialog viewDialog = new ViewDialog(
      ViewDialog.INPUT,
      message.toString( application ),
      null,
      optionNames,
      captions );

    viewDialog.setCallback( new SimpleCallback() {

      @Override
      public void callback( String value ) {
        listener.afterInput( viewDialog.getView().getDialogValue() );
      }

    } );
    application.getCurrentView().showDialog( viewDialog );

  }

  private static boolean areDocumentLinks( ValueList selection ) {
    for( Iterator i = selection.iterator(); i.hasNext(); ) {
      Value value = (Value) i.next();
      // 8 is the value type of document links
      if( value.getType() != Value.DOCUMENT_LINK ) return false;
    }
    return true;
  }


  private static String[] makeCaptions( Application application,
    String category,
    String[] options,
    boolean upperCase ) {
    String[] captions = new String[options.length];
    String intern;
    for( int i = 0; i < options.length; i++ ) {
      intern = options[i];
      // If there is more than one letter:
      if( upperCase && intern.length() > 1 ) {
        intern = options[i].toUpperCase();
        // For example "CANCEL" becomes "Cancel" before the caption lookup.
        intern = intern.charAt( 0 ) + intern.substring( 1 ).toLowerCase();
      }
      captions[i] = application.getCaption( category, intern );
    }
    return captions;
  }

  
  private static String[] makeOptions( BSM.Answer... options ) {
    String[] result = new String[options.length];
    for( int i = 0; i < options.length; i++ ) {
      result[i] = options[i].name();
    }
    return result;
  }

  
  /**
   * Get list of valid options to choose from.
   */
  private static String[] makeOptions( ValueList options ) {
    String[] captions = new String[options.size()];
    for( int i = 0; i < options.size(); i++ ) {
      // Option values are the entries' string values, in list order.
      captions[i] = options.get( i ).stringValue();
    }
    return captions;
  }


}
