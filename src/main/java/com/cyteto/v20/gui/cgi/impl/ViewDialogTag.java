/*
 * Builds the HTML table that shows a dialog: the first row holds the type icon and the message,
 * and the second row holds an empty cell and the button cell. The constructor hands everything to
 * init. init picks an icon and prepares OK, Cancel and More image buttons, then fills the cells by
 * one of four paths: options with INPUT type give a select field; other options give one button
 * each; INPUT without options gives a text field with OK and Cancel; anything else gives a single
 * hide button. Every form name starts with "Id_" plus the interactive tag's id.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.application.Constants;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.ValueRenderer;
import com.cyteto.v20.gui.cgi.html.Button;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.Table;
import com.cyteto.v20.gui.cgi.html.Tablecell;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.html.Textfield;
import com.cyteto.v20.gui.selectfield.DefaultSelectfieldModel;
import com.cyteto.v20.gui.selectfield.Selectfield;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;

/**
 * Generates the HTML code for {@link com.cyteto.v20.gui.ViewDialog}.
 */
public class ViewDialogTag extends Table
{

    /**
     * Created in init under a shared placeholder name; each branch below renames a button before
     * adding it to the button cell.
     */
    private ImageButton okButton, cancelButton, moreButton;

    private Image icon;

    public ViewDialogTag( ServletApplication application,
            ViewDialog viewDialog,
            InteractiveTag interactiveTag )
    {
        // All construction work sits in the protected init, so a subclass can override it.
        init( application, viewDialog, interactiveTag );
    }

    protected void init( ServletApplication application,
            ViewDialog viewDialog,
            InteractiveTag interactiveTag )
    {

        addCssClass( "viewDialog" );

        // Stays false unless the LockToDisable system property is set and the browser class is not
        // NS4. The value is passed on to the select field or text field.
        boolean lockToDisable = false;
        if ( System.getProperty( "LockToDisable" ) != null )
            if ( application.getBrowserClass() != Constants.BROWSER_CLASS_NS4 )
                lockToDisable = Value.toBoolean( System.getProperty( "LockToDisable" ) );

        icon = null;

        String imagePath = "images/";

        // WARNING and ERROR get their own icons; every other type, INPUT included, gets the info
        // icon.
        if ( viewDialog.type == ViewDialog.WARNING ) {
            icon = new Image( imagePath + "warning_i1_22.gif" );
        } else if ( viewDialog.type == ViewDialog.ERROR ) {
            icon = new Image( imagePath + "error_i1_22.gif" );
        } else {
            icon = new Image( imagePath + "info_i1_22.gif" );
        }

        // For interactive tag id 7 the placeholder name is "Id_7.ViewDialogAction"; Cancel and
        // More share it until renamed.
        okButton =
            new ImageButton( "Id_" + interactiveTag.getId() + ".ViewDialogAction",
                imagePath + "ok_b1_green_22.gif" );

        cancelButton =
            new ImageButton( "Id_" + interactiveTag.getId() + ".ViewDialogAction",
                imagePath + "cancel_b1_red_22.gif" );

        // OK gets its tooltip only in the branches below, because there it depends on the option
        // caption.
        cancelButton.setAlternativeText( application.getCaption( "Tooltip", "Cancel" ) );

        moreButton =
            new ImageButton( "Id_" + interactiveTag.getId() + ".ViewDialogAction",
                imagePath + "more_b1_lightgray_22.gif" );

        moreButton.setAlternativeText( application.getCaption( "Tooltip", "More information" ) );

        String message = viewDialog.message;
        // A missing message is only logged with a stack dump; rendering continues and the null
        // goes into the Text below.
        if ( message == null ) {
            System.err.println( "ViewDialog without message used, see stack trace below:" );
            Thread.dumpStack();
        }

        setCellpadding( 5 );

        Geometry g;

        // The cursor moves with next to the right and with newLine to the next row, so the buttons
        // sit under the message column and not under the icon.
        g = new Geometry();

        final Tablecell iconCell = addCell( g );
        g = g.next();
        final Tablecell textCell = addCell( g );
        g = g.newLine();

        Tablecell buttonCell = null;

        addCell( g );
        g = g.next();
        buttonCell = addCell( g );
        buttonCell.addCssClass( "viewDialogButtons" );

        iconCell.add( icon );

        Text text = new Text( message );

        textCell.add( text );

        // One Text instance is added wherever a line break is needed, so each add repeats the same
        // break.
        Text br = new Text( "<br>" );

        Throwable ex = viewDialog.getException();
        // When the dialog carries an exception, a "show Detail" button named
        // "Id_<id>.ViewDialog.ShowDetails" is added, with two breaks before it and two after.
        if ( ex != null ) {
            Button hideButton =
                new Button( Phrase.show( Loc.name( 2, "Detail" ) ).toString( application ),
                    "Id_" + interactiveTag.getId() +
                        ".ViewDialog.ShowDetails" );
            hideButton.setShowAsText( viewDialog.getShowButtonsAsText() );

            textCell.add( br );
            textCell.add( br );
            textCell.add( hideButton );
            textCell.add( br );
            textCell.add( br );
        }

        // Branch choice: options present gives an INPUT select or per-option buttons; no options
        // with INPUT gives a text field; no options otherwise gives only a hide button.
        if ( ( viewDialog.options != null ) &&
            ( interactiveTag != null ) )

        {
            if ( viewDialog.type == ViewDialog.INPUT ) {
                textCell.add( br );
                textCell.add( br );
                // Only the captions become select entries. The loop is bounded by options.length,
                // so captions needs at least that many entries.
                ValueList optionsCollection = new ValueList( application );
                for (int i = 0; i < viewDialog.options.length; i++) {
                    optionsCollection.add( new Value( viewDialog.captions[i] ) );
                }

                TemplateManager templateManager =
                    application.getComponentOfType( TemplateManager.class );
                // It shares the name "Id_<id>.ViewDialogInput" with the text field of the
                // option-less INPUT path, so both inputs post the same parameter.
                final Selectfield selectfield =
                    new Selectfield( application, "Id_" + interactiveTag.getId() +
                        ".ViewDialogInput",
                        new DefaultSelectfieldModel( application, optionsCollection, null, null ),
                        new ValueRenderer( application, "System", false ), 1, lockToDisable, null,
                        null, null, templateManager, null, null, null, null, viewDialog.getView()
                            .getSupportGui4() );
                textCell.add( selectfield );

                textCell.add( br );
                textCell.add( br );

                // This prefix ends with a dot so "OK" can be appended, for example
                // "Id_7.ViewDialogAction.OK", or "Id_7.ViewDialogCallback.OK" when a callback is
                // set.
                String namePrefix = "Id_" + interactiveTag.getId() + ".ViewDialogAction.";

                if ( viewDialog.getCallback() != null ) {
                    namePrefix = "Id_" + interactiveTag.getId() + ".ViewDialogCallback.";
                }

                okButton.setName( namePrefix + "OK" );
                okButton
                    .setAlternativeText( application.getCaption( "Tooltip", "OK" ) );
                buttonCell.add( okButton );

                buttonCell.add( Text.SPACE );

                // Cancel loses its placeholder name here and gets no name of its own.
                cancelButton.setName( null );
                cancelButton
                    .setAlternativeText( application.getCaption( "Tooltip", "Cancel" ) );
                buttonCell.add( cancelButton );
            } else {
                // When false, every option below falls through to a plain captioned Button.
                boolean icons = viewDialog.getUseDefaultOkCancelIcons();

                for (int i = 0; i < viewDialog.options.length; i++) {
                    String name = null;

                    // Precedence is action, then callback, then the prefix alone. The parts are
                    // joined with no separator: prefix "Option.", action "Delete." and option
                    // "Yes" give "Id_7.Option.Delete.Yes".
                    if ( viewDialog.getAction() != null )
                        name =
                            "Id_" + interactiveTag.getId() + "." + viewDialog.getOptionPrefix() +
                                viewDialog.getAction() +
                                viewDialog.options[i];
                    else if ( viewDialog.getCallback() != null ) {
                        name =
                            "Id_" + interactiveTag.getId() + ".ViewDialogCallback." +
                                viewDialog.options[i];
                    } else
                        name =
                            "Id_" + interactiveTag.getId() + "." + viewDialog.getOptionPrefix() +
                                viewDialog.options[i];

                    // Spacing comes before each button, so in vertical layout even the first
                    // button starts on a new line.
                    if (viewDialog.horizontalOptions == true) {
                        buttonCell.add(Text.SPACE);
                        buttonCell.add(Text.SPACE);
                    } else {
                        buttonCell.add(br);
                    }

                    // Null options or captions become empty strings, so the matching below cannot
                    // fail on null.
                    String option =
                            viewDialog.options[i] != null ? viewDialog.options[i]
                                    .toLowerCase() : "";
                    String caption =
                            viewDialog.captions[i] != null ? viewDialog.captions[i]
                                    .toLowerCase() : "";
                    // Both the localized captions and the option strings are lowercased, so the
                    // matches below ignore case.
                    String localizedYes = application.getCaption("System", "YES").toLowerCase();
                    String localizedOK = application.getCaption("System", "OK").toLowerCase();
                    String localizedNo = application.getCaption("System", "NO").toLowerCase();
                    String localizedCancel = application.getCaption("System", "Cancel")
                            .toLowerCase();

                    // An option "Dialog.Yes" lowercases to "dialog.yes", which ends with ".yes"
                    // and takes the OK icon; a caption equal to the localized YES or OK does the
                    // same.
                    if (icons
                            && (option.endsWith(".ok") || option.endsWith(".yes")
                                    || option.equals("yes") || option.equals("ok")
                                    || caption.equals(localizedYes) || caption.equals(localizedOK))) {
                        okButton.setName(name);
                        okButton.setAlternativeText(viewDialog.captions[i]);
                        buttonCell.add(okButton);

                        // Keyboard focus goes to the OK-like button by setting its name on the
                        // top-level view.
                        if (viewDialog.getView() != null)
                            ((View) viewDialog.getView().getTopLevelParent()).setFocusTag(name);

                    } else if (icons
                            && (option.endsWith(".cancel") || option.endsWith(".no")
                                    || option.equals("no") || option.equals("cancel")
                                    || caption.equals(localizedNo) || caption
                                    .equals(localizedCancel))) {
                        // Options ending in ".cancel" or ".no", equal to "no" or "cancel", or
                        // captioned with the localized NO or Cancel take the red cancel icon.
                        cancelButton.setName(name);
                        cancelButton.setAlternativeText(viewDialog.captions[i]);
                        buttonCell.add(cancelButton);
                    } else if (icons && option.equals("more")) {
                        // The More icon needs the option to be exactly "more" after lowercasing;
                        // captions are not checked.
                        moreButton.setName(name);
                        moreButton.setAlternativeText(viewDialog.captions[i]);
                        buttonCell.add(moreButton);
                    } else {
                        // Every option without a matching icon becomes a plain button labelled
                        // with its caption.
                        Button button = new Button(viewDialog.captions[i], name);
                        button.setShowAsText( viewDialog.getShowButtonsAsText() );
                        buttonCell.add(button);
                    }
                }
            }
        } else if ( viewDialog.type == ViewDialog.INPUT ) {
            // This is the INPUT path without options: a text field goes after the message, with OK
            // and Cancel buttons.
            textCell.add( Text.SPACE );

            // The width defaults to 25, grows to the value length, and is capped at 80. A
            // 10-character value gives 25, a 40-character value gives 40, and a 120-character
            // value gives 80.
            int columns = 25;

            String inputValue =
                viewDialog.getValue() == null ? null : viewDialog.getValue().stringValue();

            if ( inputValue != null &&
                inputValue.length() > 25 )
                columns = inputValue.length();

            if ( columns > 80 )
                columns = 80;

            Textfield textfield =
                new Textfield( columns, "Id_" + interactiveTag.getId() +
                    ".ViewDialogInput", inputValue, false, lockToDisable,
                    null, 0, application, TemplateManager
                        .getInstance( application ), viewDialog.getView()
                        .getSupportGui4(), false );

            // The dialog's secret flag is passed through to the text field.
            textfield.setSecret( viewDialog.secret );
            textCell.add( textfield );

            // Unlike the option path, there is no trailing dot: OK is posted as exactly
            // "Id_7.ViewDialogAction", or "Id_7.ViewDialogCallback" when a callback exists.
            String namePrefix = "Id_" + interactiveTag.getId() + ".ViewDialogAction";

            if ( viewDialog.getCallback() != null ) {
                namePrefix = "Id_" + interactiveTag.getId() + ".ViewDialogCallback";
            }

            okButton.setName( namePrefix );
            okButton.setAlternativeText( application.getCaption( "Tooltip", "OK" ) );
            buttonCell.add( okButton );

            buttonCell.add( Text.SPACE );

            cancelButton.setName( null );
            cancelButton
                .setAlternativeText( application.getCaption( "Tooltip", "Cancel" ) );
            buttonCell.add( cancelButton );

        } else {
            // With no options and no input, the only control is a hide button named
            // "Id_<id>.ViewDialogAction.Hide".
            Button hideButton =
                new Button( application.getCaption( "System",
                    "Hide these messages" ),
                    "Id_" + interactiveTag.getId() + ".ViewDialogAction.Hide" );
            hideButton.setShowAsText( viewDialog.getShowButtonsAsText() );
            buttonCell.add( hideButton );
        }

    }
}
