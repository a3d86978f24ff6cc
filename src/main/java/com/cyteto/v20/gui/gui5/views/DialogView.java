/*
 * Builds a message, warning, error or input dialog from a ViewDialog configuration and routes its
 * button presses. install lays out a caption, an icon and a message label, followed by either an
 * input field with OK and Cancel, or a row or column of option buttons. When a button fires,
 * actionPerformed captures the entered value, closes the dialog, and then either calls the
 * configured callback or forwards the action to the view that opened the dialog.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;

/**
 * A dialog View.
 * 
 *
 */
public class DialogView extends View implements ExtendedActionListener {

	private View parent;
	private Value value;
	private SimpleCallback callback;
	
	/**
	 * Constructs a dialog
	 * 
	 * @param application The application
	 * @param viewDialog The configured dialog
	 */
	public DialogView( Application application, ViewDialog viewDialog ) {

		// Each dialog gets a fresh unique reference, which the close actions built in install
		// embed.
		super( application, View.createUidRef() );
	
		parent = viewDialog.getView();
		// Without an initial value the input field starts from an empty STRING value.
		value = viewDialog.getValue() != null ? viewDialog.getValue() : new Value( 
			Value.STRING );
		callback = viewDialog.getCallback();
		
		// The dialog handles its own button actions through actionPerformed.
		setActionListener( this );

		install( viewDialog );
		
	}

	@Override
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		
		// The value is read back before closing, so getValue returns the entered input afterwards.
		value = getDocument().getValue( "Value" );
		application.close( this );
		
		String action = actionEvent.getActionCommand();
		
		// A command of the form "callback.x" passes "x" to the callback, a plain "callback" passes
		// null, and every other command, or any command when there is no callback, goes to the
		// parent view prefixed with "actionEvent:".
		if ( action.startsWith( "callback." ) && callback != null ) {
			String callbackAction = StringUtils.after( 
					action, "callback." );
			callback.callback( callbackAction );
		} else if ( action.equals( "callback" ) && callback != null ) {
			callback.callback( null );
		} else {
			action = "actionEvent:" + action;
			application.performViewAction( parent, action );
		}
		
	}
	
	/**
	 * Installs the field views according to ViewDialog configuration
	 * 
	 * @param viewDialog The ViewDialog configuration
	 */
	private void install( ViewDialog viewDialog ) {
		
		setComponentSpacing( 10 );
		setName( "Dialog" );
		
		// Anything that is not a warning or an error, input dialogs included, keeps the Info title
		// and icon.
		String title = "Info";
		String icon = "info";
		
		// dialog types: 1 = warning, 2 = error, 3 = input
		if ( viewDialog.type == ViewDialog.WARNING ) {
			
			title = "Warning";
			icon = "warning";
			
		} else if ( viewDialog.type == ViewDialog.ERROR ) {
			
			title = "Error";
			icon = "error";
			
		}
		
		// The title word is looked up as a caption in the System category.
		setCaption( application.getCaption( "System", title ) );
		setIcon( GUI5.iconUrl( icon, false ) );
		
		Geometry geometry = new Geometry();

		String message = viewDialog.getMessage();
		// Line breaks become HTML breaks so a multi-line message shows as several lines in the
		// label.
		message = message.replace( "\n", "<br>" );
		
		ViewComponent component = addLabel( geometry, message );
		
		geometry = geometry.newLine();
		( ( LabelComponent ) component ).setFontSize( 2 );
		
		if ( viewDialog.type == ViewDialog.INPUT ) {
		
			component = addField( geometry, "Value" );
			( ( FieldComponent ) component ).setSecret( viewDialog.secret );
		
			if ( viewDialog.options != null ) {

				ValueList optionsCollection = new ValueList();

				// Only captions go into the collection, and captions must have at least as many
				// entries as options.
				for ( int i = 0; i < viewDialog.options.length; i++ ) {
					optionsCollection.add( new Value( viewDialog.captions[ i ] ) );
				}

				// The collection is stored under one fixed name in the application's collection
				// manager, so each input dialog with options replaces the previous one.
				application.getCollectionManager().setCollection( 
						"DialogViewOptionsCollection",
						optionsCollection );

				( ( FieldComponent ) component ).setCollection( 
						"DialogViewOptionsCollection" );

			}
			
			getDocument().addValue( "Value", value );

			geometry = geometry.newLine();
			String action = viewDialog.getAction();

			// With a callback, OK always calls it with a null argument instead of running the
			// configured action.
			if ( viewDialog.getCallback() != null ) {
				action = "actionEvent:callback";
			}

			component = addButton( geometry, "OK", null, null, action );
			geometry = geometry.next();
			// Cancel only closes the dialog by its reference; its action has no actionEvent
			// prefix.
			component = addButton( geometry, "Cancel", null, null, 
					"application.close( \"" + getRef() + "\" );" );
			
		} else {
			
			if ( viewDialog.options != null ) {
				
				for ( int i = 0; i < viewDialog.options.length; i++ ) {
		
					String caption = viewDialog.captions[ i ];
					// Options with an empty caption get no button.
					if ( J.isEmpty( caption ) ) {
						continue;
					}

					String action = "";
					if ( viewDialog.getAction() != null ) {
						action = viewDialog.getAction();
					} else if ( viewDialog.getCallback() != null ) {
						action = "actionEvent:callback.";
					}
					// The option is appended to the configured action or the callback prefix, e.g.
					// a callback and option "yes" give "actionEvent:callback.yes".
					action += viewDialog.options[ i ];
					
					// With neither action nor callback only the option remains; an empty result,
					// or "null" from a null option, becomes a plain close action.
					if ( action.isEmpty() || action.equals( "null" ) ) {
						action = "application.close( \"" + getRef() + "\" );";
					}
					
					component = addButton( geometry, caption, null, caption, action );
					if ( viewDialog.horizontalOptions ) {
						geometry = geometry.next();
					} else {
						geometry = geometry.newLine();					
					}
					
				}
				
			} else {
				// Without options a single OK button just closes the dialog.
				component = addButton( geometry, "OK", null, null, 
						"application.close( \"" + getRef() + "\" );" );
			}

		}

		
	}


	/**
	 * @return the value
	 */
	public Value getValue() {
		// Holds the initial value until a button handled by actionPerformed replaces it with the
		// field's value.
		return value;
	}

}
