package com.cyteto.v20.gui.documenttoolbar;

import com.cyteto.v20.BSM;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.action.impl.CallbackForwarder;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractController;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;

/**
 * Toolbar actions for one document view. Each actXxx handler delegates to a public method of the
 * same name, and most of those end with viewTag.afterToolbarAction().
 */
public class ToolbarController extends AbstractController
	implements ExtendedActionListener, SimpleCallback {
	
	private ActionListenerHelper actionListenerHelper;
	private ToolbarTag tag;
	private ViewTag viewTag;
	
	/**
	 * Callback values with none of the prefixes handled in callback() are passed on to this
	 * forwarder.
	 */
	private CallbackForwarder callbackForwarder = new CallbackForwarder( this );
	
	
	public ToolbarController( WebBasedApplication application,
							  ToolbarTag tag,
							  ViewTag viewTag ) {
		
		// The byte argument is passed through to AbstractController unchanged; its meaning is
		// defined there.
		super( application, ServletApplication.LATE_PERFORMER );
		
		this.tag = tag;
		this.viewTag = viewTag;
		
		// actionPerformed() delegates every event to this helper, which receives this controller
		// at construction.
		actionListenerHelper = new ActionListenerHelper( this );
		
	} // end of ToolbarController
	
	
	
	public void actDuplicate( Request request, String name, String value ) {
		
		duplicate();
		
	} // end of actDuplicate
	
	
	
	public void duplicate() {
		
		viewTag.newDocument();
		viewTag.afterToolbarAction();
		
	} // end of duplicate
	
	
	
	public void actSaveAndClose( Request request, String name, String value ) {
		
		// Without write access the save is skipped, an access-denied error is shown, and the
		// document is reloaded so the view reflects the current rights.
		if( viewTag.hasWriteAccess() ) {
			saveAndClose();
		} else {
			View view = viewTag.getView();
			view.showError( application.getCaption( "System", "AccessDenied" ) );
			try {
				// A DatastoreException from reload or rightsChanged is ignored, so only the error
				// message remains visible.
				view.getDocument().reload();
				view.getDocument().rightsChanged();
			} catch( DatastoreException ex ) {
			}
		}
		
	} // end of actSaveAndClose
	
	
	
	/**
	 * Save data and close the view. The correct way to do this
	 * is first to save and then close.
	 */
	public void saveAndClose() {
		
		// save() runs first, so validity and any dialog it opens are known before deciding to
		// close.
		save();
		
		View view = viewTag.getView();
		
		// The view stays open if the document is invalid or a dialog is pending, so the user can
		// still see the message or answer. A dialog already shown on an earlier page is not pending.
		if( view.getDocument().isValid() &&
		    ( view.getDialog()==null || view.getDialog().getHasBeenShown() ) ) {				
			
			application.close( view );
			
		}
		
	} // end of saveAndClose()
	
	
	
	public void actSave( Request request, String name, String value ) {
		
		if( viewTag.hasWriteAccess() ) {
			save();
		} else {
			View view = viewTag.getView();
			view.showError( application.getCaption( "System", "AccessDenied" ) );
			try {
				view.getDocument().reload();
				view.getDocument().rightsChanged();
			} catch( DatastoreException ex ) {
			}
		}
		
	} // end of actSave
	
	
	
	/**
	 * Save data, but keep the view's state.
	 */
	public void save() {
		
		View view = viewTag.getView();
		Document document = view.getDocument();
		// This is read before saving, because viewTag.save() may make the document persistent and
		// the insert case could then no longer be told apart.
		boolean insert = document.getChangeState().notPersistent();
		
		// The layout id is captured before saving so Migration can compare it with the layout the
		// view has afterwards.
		String oldLayoutId = view.getLayoutId();
		
		boolean success = viewTag.save();
		
		if( insert ) {
			
			view.redisplay();
			
			// The full-view prompt is offered only when a new-document view really persisted its
			// document. If the first save failed, the state is still not persistent and the prompt
			// is skipped.
			if( view.isNewDocumentView() &&
			    document.getChangeState().isPersistent() ) {
				
				LocalizedString message =
					Phrase.wasSaved( document.getDisplayName( false ) );
				// Builds a two-line question: the saved message, then a request to show the full
				// view, ending with a question mark.
				message.append( "\n", Phrase.show( Loc.name( "Fullview" ) )
					.append( Loc.untranslated( "?" ) ) );
				
				BSM.answer(
					application,
					message,
					new AnswerListener() {
						public void afterAnswer( BSM.Answer answer ) {
							if( answer==BSM.Answer.YES ) {
								// The view and document are fetched again when the answer arrives,
								// not taken from the enclosing save() call.
								View view = viewTag.getView();
								Document document = view.getDocument();
								// The current view is closed before the document is shown in a new
								// one. A failure to show it is reported through
								// application.show(ex).
								application.close( view );
								try {
									application.show( document );
								} catch( ApplicationException ex ) {
									application.show( ex );
								}
							}
						}
					},
					BSM.Answer.YES, BSM.Answer.NO
						);
				
			}
			
		}
		
		// Layout changes are checked only for top-level views and only after a successful save.
		if( viewTag.isSubView()==false && success ) {
			
			// Check for layout change.
			Migration.checkForLayoutChange( oldLayoutId, view );
			
		}
		
		viewTag.afterToolbarAction();
		
	} // end of save
	
	
	
	public void actDelete( Request request, String name, String value ) {

		delete();
		
	} // end of actDelete
	
	
	
	public void delete() {
		
		viewTag.delete();
		viewTag.afterToolbarAction();
		
	} // end of delete
	
	
	
	public void actCopy( Request request, String name, String value ) {
		
		copy();
		
	} // end of actCopy
	
	
	
	public void copy() {
		
		Migration.copy( viewTag.getView(), application );
		
	} // end of copy
	
	
	
	// ////////////////////////////////////////////
	// Navigator
	// ////////////////////////////////////////////
	
	
	
	public void actNavigator( Request request, String name, String value ) {

		navigator();
		
	} // end of actNavigator
	
	
	
	public void navigator() {
		
		View view = viewTag.getView();
		
		application.showNavigator( view.getDocument() );
		
		viewTag.afterToolbarAction();
		
	} // end of navigator
	
	
	
	// ////////////////////////////////////////////
	// Actions
	// ////////////////////////////////////////////
	
	
	
	public void actToClipboard( Request request, String name, String value ) {
		
		toClipboard();
		
	} // end of actToClipboard
	
	
	
	public void toClipboard() {
		
		viewTag.toClipboard();
		viewTag.afterToolbarAction();
		
	} // end of toClipboard
	
	
	
	// ////////////////////////////////////////////
	// Document URL
	// ////////////////////////////////////////////
	
	
	
	public void actExternalUrl( Request request, String name, String value ) {
		
		externalUrl();
		
	} // end of actExternalUrl
	
	
	
	public void externalUrl() {
		
		View view = viewTag.getView();
		
		String message = application
			.getCaption( "System", "URL of this document" );
		
		DocumentLink link = new DocumentLink( view.getDocument() );
		String url = application
			.createExternalDocumentURL( view.getDocument().getClientId(), link );
		
		// The URL is placed into HTML without escaping. It is also passed as the dialog value.
		message += "<br><a href=\"" + url + "\">" + url + "</a>";
		
		view.showDialog(
			new ViewDialog( 
				message, "", new Value( url ) )
			);
		
	} // end of externalUrl
	
	
	
	// ////////////////////////////////////////////
	// View properties
	// ////////////////////////////////////////////
	
	
	
	public void actProperties( Request request, String name, String value ) {
		
		properties();
		
	} // end of actProperties
	
	
	
	public void properties() {
		
		viewTag.properties();
		
		viewTag.afterToolbarAction();
		
	} // end of properties
	
	
	
	// ////////////////////////////////////////////
	// Layout
	// ////////////////////////////////////////////
	
	
	
	public void actEditLayout( Request request, 
							   String name, 
							   String value ) throws IOException {
		
		editLayout();
		
	} // end of actEditLayout
	
	
	
	public void editLayout() throws IOException {
		
		LayoutUtils.editLayout( viewTag.getView() );
		
	} // end of editLayout
	
	
	
	// ////////////////////////////////////////////
	// Validation
	// ////////////////////////////////////////////
	
	
	
	public void actValidate( Request request, String name, String value ) {

		validate();
		
	} // end of actValidate
	
	
	
	public void validate() {
		
		viewTag.validate();
		
		viewTag.afterToolbarAction();
		
	} // end of validate
	
	
	
	// ////////////////////////////////////////////
	// Reload
	// ////////////////////////////////////////////
	
	
	
	/**
	 * Reload the document (abondening changes).
	 */
	public void actReload( Request request, String name, String value ) {

		reload();
		
	} // end of actReload
	
	
	
	/**
	 * Reload the document (abondening changes).
	 */	
	public void reload() {
		
		viewTag.reload();
		viewTag.clearValidity();
		viewTag.afterToolbarAction();
		
	} // end of reload
	
	
	
	// ////////////////////////////////////////////
	// Recalculation of figures
	// ////////////////////////////////////////////
	
	
	
	/**
	 * Recalculate all non-persitent figures.
	 */
	public void actRecalculateFigures( Request request, 
									   String name, 
									   String value ) {

		recalculateFigures();
		
	} // end of actRecalculateFigures
	
	
	
	/**
	 * Recalculate all non-persitent figures.
	 */
	public void recalculateFigures() {
		
		viewTag.recalculateFigures( true );
		viewTag.clearValidity();
		viewTag.afterToolbarAction();
		
	} // end of recalculateFigures
	
	
	
	// ////////////////////////////////////////////
	// History
	// ////////////////////////////////////////////
	
	
	
	public void actHistory( Request request, String name, String value ) {

		history();
		
	} // end of actHistory
	
	
	
	public void history() {
		
		viewTag.history();
		
		viewTag.afterToolbarAction();
		
	} // end of history
	
	
	
	// ////////////////////////////////////////////
	// Additional information
	// ////////////////////////////////////////////
	
	
	
	public void actAdditionalInformation( Request request, 
										  String name, 
										  String value ) {
		
		additionalInformation();
		
	} // end of actAdditionalInformation
	
	
	
	public void additionalInformation() {
		
		viewTag.additionalInformation();
		
		viewTag.afterToolbarAction();
		
	} // end of additionalInformation
	
	
	
	// ////////////////////////////////////////////
	// Edit / View mode
	// ////////////////////////////////////////////
	
	
	
	public void actViewMode( Request request, String parameter, String value ) {

		viewMode();
		
	} // end of actViewMode
	
	
	
	public void viewMode() {
		
		View view = viewTag.getView();
		view.setEditMode( false );
		
		viewTag.afterToolbarAction();
		viewTag.getView().redisplay();
		
	} // end of viewMode
	
	
	
	// ////////////////////////////////////////////
	// Event log
	// ////////////////////////////////////////////
	
	
	
	public void actEventLog( Request request, String parameter, String value ) {
		
		eventLog();
		
	} // end of actEventLog
	
	
	
	public void eventLog() {
		
		View view = viewTag.getView();
		Document document = view.getDocument();
		
		Migration.eventLog( document );
		
	} // end of eventLog
	
	
	
	// ////////////////////////////////////////////
	// Ballots
	// ////////////////////////////////////////////
	
	
	
	public void actRunningBallots( Request request, 
								   String parameter, 
								   String value ) {
		
		runningBallots();
		
	} // end of actRunningBallots
	
	
	
	public void runningBallots() {
		
		View view = viewTag.getView();
		Document document = view.getDocument();
		
		Migration.runningBallots( document );
		
	} // end of runningBallots
	
	
	
	// ////////////////////////////////////////////
	// Edit / View mode
	// ////////////////////////////////////////////
	
	
	
	public void actEditMode( Request request, String name, String value ) {

		editMode();
		
	} // end of actEditMode
	
	
	
	public void editMode() {
		
		View view = viewTag.getView();
		view.setEditMode( true );
		
		viewTag.afterToolbarAction();
		viewTag.getView().redisplay();
		
	} // end of editMode
	
	
	
	// ////////////////////////////////////////////
	// Flyer
	// ////////////////////////////////////////////
	
	
	
	public void actFlyer( Request request, String name, String value ) {

		flyer();
		
	} // end of actFlyer
	
	
	
	public void flyer() {
		
		viewTag.flyer();
		
	} // end of flyer
	
	
	
	// ////////////////////////////////////////////
	// Mail
	// ////////////////////////////////////////////
	
	
	
	public void actMail( Request request, String name, String value ) {

		mail();
		
	} // end of actMail
	
	
	
	public void mail() {
		
		viewTag.mailer();
		
	} // end of mail
	
	
	
	// ////////////////////////////////////////////
	// Interface impl: ExtendedActionListener
	// ////////////////////////////////////////////
	
	
	
    public void actionPerformed( ActionEvent actionEvent ) 
    	throws Exception {
	
        // isHandle always returns true and both pre-handle and post-handle always return false, so
        // the helper handles every method directly.
        actionListenerHelper.handle( actionEvent );
		
	} // end of actionPerformed
	
    
    
    public boolean isHandle( String method ) {
        
        return true;
        
    } // end of isHandle



	public boolean isPostHandle( String method ) {
		
		return false;
		
	} // end of isPostHandle

	
	
	public boolean isPreHandle( String method ) {
		
		return false;
		
	} // end of isPreHandle



	public void preHandle() {
		
	} // end of preHandle

	
	
	// ////////////////////////////////////////////
	// User action
	// ////////////////////////////////////////////
	
	
	
	/**
	 * One method to handle any user action.
	 */
    public void actUserAction( Request request, 
    						   String suffix, 
    						   String value ) {
		
    	viewTag.performAction( suffix );
    	
    } // end of actUserAction
    
    
    
    // ////////////////////////////////////////////
	// User action
	// ////////////////////////////////////////////
	
	
	
	public void callback( String value ) {
		
		// Prefixes are tested in this order and the prefix is stripped. For example,
		// "Referrer_abc" calls tag.referrer("abc").
		if( value.startsWith( "USERACTION" ) ) {
			
			value = StringUtils.after( value, "USERACTION" );
			
			viewTag.performAction( value );
			
		} else if( value.startsWith( "VELOCITYACTION" ) ) {
			
			value = StringUtils.after( value, "VELOCITYACTION" );
			
			viewTag.performVelocityTemplate( value );
			
		} else if( value.startsWith( "Referrer_" ) ) {
			
			value = StringUtils.after( value, "Referrer_" );
			
			tag.referrer( value );
			
		} else if( value.startsWith( "StateChange_" ) ) {
			
			value = StringUtils.after( value, "StateChange_" );
			
			tag.stateChange( value );
			
		} else {
			
			callbackForwarder.callback( value );
			
		}
		
	} // end of callback
    
	
	
	// Referrer
	// ////////////////////////////////////////////
	
	
	
	public void actReferrer( Request request, String name, String value ) {
		
		// Unlike the Referrer_ callback, this passes the action name rather than the value.
		tag.referrer( name ); 
		
	} // end of actReferrer



	// Show all state changes
	// ////////////////////////////////////////////



	/**
	 * This is just a handler.
	 */
	public void actShowAllStateChanges( Request request, 
	                                    String name, 
		                                 String value ) {
		
		showAllStateChanges();
		
	} // end of actShowAllStateChanges
		
	
	
	public void showAllStateChanges() {
		
		tag.showAllStateChanges();
		
	} // end of showAllStateChanges
	
	
	
} // end of ToolbarController
