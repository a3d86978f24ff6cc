/*
 * Describes a dialog box: its type (INFO, WARNING, ERROR, INPUT or CONFIRM), message, optional
 * button keys and captions, the action to run and the value the user returned. For option dialogs
 * the returned value holds the chosen index, possibly carrying a "BSMINDEX_" prefix. getIndex
 * turns it into a number and getValue maps that number onto captions. Static helpers build the
 * usual option and caption pairs, and pleaseConfirm wires a two-button dialog to confirm and
 * cancel callbacks. The class also converts between dialog type bytes and LogLevel or Message
 * severity, and can show an exception's stack trace in a separate view.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.dialog.DisplayDuration;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.exception.ExceptionUtils;

/** A class for handling dialog boxes
 */
public class ViewDialog {
    
    /**
     * Button keys for YES, NO, MORE_INFORMATION, DISCARD and CANCEL, for use as entries of
     * options.
     */
    public static final String YES = "YES";
    public static final String NO = "NO";
    public static final String MORE_INFORMATION = "MORE_INFORMATION";
    public static final String DISCARD = "DISCARD";
    public static final String CANCEL = "CANCEL";

    /**
     * Dialog type codes stored in type; toByte and fromByte map only WARNING and ERROR specially.
     */
    public static final byte INFO = 0;
    public static final byte WARNING = 1;
    public static final byte ERROR = 2;
    public static final byte INPUT = 3;
    public static final byte CONFIRM = 4;
    public byte type;
    public String message;
    /**
     * Set only through the six-argument constructor; every other constructor leaves it true.
     */
    public boolean horizontalOptions = true;
    public String[] options; // buttons
    public String[] captions; // captions for buttons
    /**
     * For option dialogs this holds the chosen index, either plain or prefixed with "BSMINDEX_";
     * for INPUT dialogs it holds the entered text. getIndex may replace it.
     */
    private Value value; // the returned value of the dialog
    private String action; // the action to perform (can be null)

    /**
     * Only the two constructors that take it set this flag; all others leave it false.
     */
    public boolean secret = false; // if set (for INPUT dialog only),
    // hidden characters will be shown


    public ViewDialog( byte type,
                       String message,
                       String action ) {
        this.type = type;
        this.message = message;
        this.action = action;
        // Only INPUT dialogs start with an empty STRING value; other types keep value null until
        // setValue, and getValue and getIndex treat null as "nothing chosen".
        if ( type == INPUT ) {
            value = new Value( Value.STRING );
        }
    } // Constructor


    /** Input-Dialog */
    public ViewDialog( String message,
                       String action,
                       Value value ) {
        this.type = INPUT;
        this.message = message;
        // The caller's Value is kept as is rather than copied, so a later setValue writes into
        // that same object.
        this.value = value;
        this.action = action;
    } // Constructor


    /** Input-Dialog */
    public ViewDialog( String message,
                       String action,
                       Value value,
                       boolean secret ) {
        this.type = INPUT;
        this.message = message;
        this.value = value;
        this.action = action;
        this.secret = secret;
    } // Constructor


    public ViewDialog( byte type,
                       String message,
                       String action,
                       String[] options,
                       String[] captions ) {
        this.type = type;
        this.message = message;
        this.options = options;
        this.captions = captions;
        this.action = action;
        if ( type == INPUT ) {
            value = new Value( Value.STRING );
        }
    } // Constructor



    public ViewDialog( byte type,
                       String message,
                       String action,
                       String[] options,
                       String[] captions,
                       boolean horizontal ) {
        this.type = type;
        this.message = message;
        this.options = options;
        this.captions = captions;
        this.action = action;
        this.horizontalOptions = horizontal;
        if ( type == INPUT ) {
            value = new Value( Value.STRING );
        }
    } // Constructor



    public ViewDialog( Application application, Message message ) {
        // Severity is converted to a type byte and the message text is rendered for the
        // application; no action is set.
        this( Severity.toByte( message.getSeverity() ),
              message.getMessage().toString( application ), null );
        // Assigned after the chained constructor, so it overrides the MANUAL default from the
        // field initializer.
        displayDuration = message.getDisplayDuration();
    }



    /**
     * Creates a Value when none exists, otherwise changes the existing Value in place, which also
     * changes a Value the caller passed to an INPUT constructor.
     */
    public void setValue( String newValue ) {
        if ( value == null ) {
            value = Value.create( newValue );
        }
        else {
            value.setValue( newValue );
        }
    } // setValue()


    /** Returns a Value, that is either the text from the selected option
     * (if options were specified) or the Value entered using an INPUT Box
     * or null (if no options were specified and no Value was entered)
     */
    public Value getValue() {
        // With captions present, value is read as an index. For example, captions {"Yes","No"} and
        // value "BSMINDEX_1" give index 1 and return a Value of "No"; an index outside the array
        // gives a fresh STRING Value.
        if ( captions != null ) { // options
            if ( value == null ) {
                return null;
            }
            // getIndex may replace value as a side effect, so getValue and getIndex can be called
            // in either order.
            int index = getIndex();
            if ( index >= 0 && index < captions.length ) {
                return new Value( captions[ index ] );
            }
            return new Value( Value.STRING );
        }

        return value;
    } // getValue()


    /** Returns a Value, that is either the ordinal number of the selected option
     * (if options were specified) or the Value entered using an INPUT Box
     * or -1 (if no options were specified and no Value was entered)
     */
    public int getIndex() {
        // A null value or the literal "BSMINDEX_-1" both mean no choice and give -1.
        if ( J.isNull( value )
             || value.stringValue().equals( "BSMINDEX_-1" ) ) {
            return -1;
        }

        // A prefixed value is replaced by a new Value built from the J.after result, so later
        // calls skip this branch.
        if ( value.stringValue().startsWith( "BSMINDEX_" ) ) {
            value = new Value( J.after( value.stringValue(),
                                            "BSMINDEX_" ) );
        }
        return value.intValue();
    } // getIndex()


    /**
     * Fixed keys in the same positions as yesNoCaptions: index 0 is yes and index 1 is no. Each
     * call returns a new array.
     */
    public static String[] yesNoOptions() {
        String[] options = new String[ 2 ];
        options[ 0 ] = "Yes";
        options[ 1 ] = "No";
        return options;
    }


    /**
     * Localized captions matching yesNoOptions, resolved through Loc.system for the given
     * application.
     */
    public static String[] yesNoCaptions( Application app ) {
        String[] options = new String[ 2 ];
        options[ 0 ] = Loc.system( "YES" ).toString( app );
        options[ 1 ] = Loc.system( "NO" ).toString( app );
        return options;
    }


    public static String[] okCancelOptions() {
        String[] options = new String[ 2 ];
        options[ 0 ] = "Ok";
        options[ 1 ] = "Cancel";
        return options;
    }


    /**
     * Localized captions matching okCancelOptions in order: OK first, then CANCEL.
     */
    public static String[] okCancelCaptions( Application app ) {
        String[] options = new String[ 2 ];
        options[ 0 ] = Loc.system( "OK" ).toString(app);
        options[ 1 ] = Loc.system( "CANCEL" ).toString(app);
        return options;
    }


    public static String[] discardCancelOptions() {
        String[] options = new String[ 2 ];
        options[ 0 ] = "Discard";
        options[ 1 ] = "Cancel";
        return options;
    }


    /**
     * Captions come from the translator's "System" group, in the same order as
     * discardCancelOptions.
     */
    public static String[] discardCancelCaptions( Translator translator ) {
        String[] options = new String[ 2 ];
        options[ 0 ] = translator.getCaption( "System", "DISCARD" );
        options[ 1 ] = translator.getCaption( "System", "CANCEL" );
        return options;
    }


    public static String[] yesNoMoreOptions() {
        String[] options = new String[ 3 ];
        options[ 0 ] = "Yes";
        options[ 1 ] = "No";
        options[ 2 ] = "More";
        return options;
    }


    /**
     * The third caption uses the key "More information", while the matching option key in
     * yesNoMoreOptions is "More".
     */
    public static String[] yesNoMoreCaptions( Translator translator ) {
        String[] captions = new String[ 3 ];
        captions[ 0 ] = translator.getCaption( "System", "YES" );
        captions[ 1 ] = translator.getCaption( "System", "NO" );
        captions[ 2 ] = translator.getCaption( "System", "More information" );
        return captions;
    }



    /**
     * Starts false; only setHasBeenShown changes it.
     */
    private boolean hasBeenShown = false;


    public boolean getHasBeenShown() {
        return hasBeenShown;
    }


    public void setHasBeenShown( boolean hasBeenShown ) {
        this.hasBeenShown = hasBeenShown;
    }



    /**
     * Starts as "Option." and changes only through setOptionPrefix.
     */
    private String optionPrefix = "Option.";


    public String getOptionPrefix() {
        return optionPrefix;
    }


    public void setOptionPrefix( String prefix ) {
        this.optionPrefix = prefix;
    }


    public String getAction() {
        return action;
    }


    public String getMessage() {
        return message;
    }



    private View view;


    public View getView() {
        return view;
    }


    public void setView( View view ) {
        this.view = view;
    }


    private SimpleCallback callback;


    public SimpleCallback getCallback() {
        return callback;
    }


    public void setCallback( SimpleCallback callback ) {
        this.callback = callback;
    }


    /**
     * Starts true; pleaseConfirm switches it off for its dialogs.
     */
    private boolean useDefaultOkCancelIcons = true;


    public boolean getUseDefaultOkCancelIcons() {
        return useDefaultOkCancelIcons;
    }


    public void setUseDefaultOkCancelIcons( boolean useIcons ) {
        this.useDefaultOkCancelIcons = useIcons;
    }


    /**
     * Builds a CONFIRM dialog with no action, option keys CONFIRM and CANCEL, the given captions
     * in that order and default OK/Cancel icons turned off. The chosen key is routed to
     * confirmCallback or cancelCallback.
     */
    public static ViewDialog pleaseConfirm( String message,
                                            String confirmCaption,
                                            String cancelCaption,
                                            final SimpleCallback confirmCallback,
                                            final SimpleCallback cancelCallback ) {

        String[] options = new String[] { "CONFIRM", "CANCEL" };
        ViewDialog dialog = new ViewDialog( CONFIRM,
                message, null, options, new String[] {
                confirmCaption, cancelCaption } );
        dialog.setCallback( new ConfirmCancelCallback( confirmCallback,
                cancelCallback ) );
        dialog.setUseDefaultOkCancelIcons( false );
        return dialog;
    }



    /**
     * Dispatches the dialog's result string to one of two callbacks; a null callback is skipped.
     */
    private static class ConfirmCancelCallback
            implements SimpleCallback {

        private SimpleCallback confirmCallback, cancelCallback;


        public ConfirmCancelCallback(
                final SimpleCallback confirmCallback,
                final SimpleCallback cancelCallback ) {
            this.confirmCallback = confirmCallback;
            this.cancelCallback = cancelCallback;
        }


        @Override
        public void callback( String value ) {
            // Each callback is called with an empty string, not with the chosen value; a value
            // matching neither key calls nothing.
            if ( confirmCallback != null
                    && StringUtils.equal( value, "CONFIRM", true, true, false ) ) {
                confirmCallback.callback( "" );
            }
            if ( cancelCallback != null
                    && StringUtils.equal( value, "CANCEL", true, true, false ) ) {
                cancelCallback.callback( "" );
            }
        }
    }



    /**
     * Only WARNING and ERROR have their own codes; any other level, null included, gives INFO.
     */
    public static byte toByte( LogLevel severity ) {
        if ( severity == LogLevel.WARNING ) {
            return WARNING;
        }
        else if ( severity == LogLevel.ERROR ) {
            return ERROR;
        }
        return INFO;
    }


    /**
     * INFO, INPUT and CONFIRM all map to LogLevel.INFO, so a round trip through toByte cannot
     * bring back INPUT or CONFIRM.
     */
    public static LogLevel fromByte( byte type ) {
        if ( type == WARNING ) {
            return LogLevel.WARNING;
        }
        else if ( type == ERROR ) {
            return LogLevel.ERROR;
        }
        return LogLevel.INFO;
    }



    /**
     * Defaults: manual display duration, buttons shown as text, and no exception attached.
     */
    private DisplayDuration displayDuration = DisplayDuration.MANUAL;
    private boolean showButtonsAsText = true;
    private Throwable exception;


    public DisplayDuration getDisplayDuration() {
        return displayDuration;
    }


    public void setDisplayDuration( DisplayDuration displayDuration ) {
        this.displayDuration = displayDuration;
    }


    /**
     * Only severity, message text (as untranslated) and display duration are carried over;
     * options, captions, action and value are not.
     */
    public Message createMessage() {
        return new Message( Severity.fromByte( type ),
                Loc.untranslated( message ), displayDuration );
    }


    public void setShowButtonsAsText( boolean asText ) {
        this.showButtonsAsText = asText;
    }


    public boolean getShowButtonsAsText() {
        return showButtonsAsText;
    }


    public Throwable getException() {
        return exception;
    }


    public void setException( Throwable exception ) {
        this.exception = exception;
    }


    /**
     * With an exception attached, opens a new view with a labelled text field holding the stack
     * trace; without one, shows a "not available" message instead.
     */
    public void showDetails( Application app ) {
        if ( exception != null ) {
            View view = new View( app );

            Document doc = view.getDocument();
            Throwable rootCause = ExceptionUtils.findRootCause( exception );
            String stacktrace = ExceptionUtils.getStackTrace( exception );
            // The root cause's trace is put first only when it is a different throwable, so the
            // same trace never appears twice.
            if ( rootCause != null && rootCause != exception ) {
                stacktrace = ExceptionUtils.getStackTrace( rootCause )
                        + "\n\n" + stacktrace;
            }
            doc.addValue( "Exception", new Value( stacktrace ) );
            // The trace field is sized at 200 text columns by 20 text rows.
            doc.setProperty( "Exception", "TextColumns", 200 );
            doc.setProperty( "Exception", "TextRows", 20 );
            Geometry g = new Geometry();
            view.addLabel( g, Loc.name( 2, "Detail" ) );
            g = g.newLine();
            view.addField( g,  "Exception" );

            app.show( view );
        }
        else {
            app.showMessage( Phrase.notAvailable( Loc.name( 2, "Detail" ) ) );
        }

    }

    
} // ViewDialog
