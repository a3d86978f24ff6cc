/*
 * Shows a resubmission dialog for a mail. The user enters either a count of minutes, hours or days
 * from now or an exact date, and on OK a copy of the mail is scheduled to come back to the user at
 * that time. update clears and rebuilds the layout. It adds the TimeUnits, TimeUnit and
 * ResubmissionDate values to the view's own document, plus OK and Cancel buttons and, when a mail
 * is set, a transient sub-view of it. actionPerformed checks the input, builds a copy addressed
 * only to the current user, passes it to BsmMailer, closes the view and shows a confirmation.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ReminderView extends View implements ExtendedActionListener {
  
  
    /**
     * These strings are both the drop-down entries and the values actionPerformed compares
     * against; a selection matching none of them adds nothing to the date.
     */
    private static final String DAYS = "0 - days";
    private static final String HOURS = "1 - hours";
    private static final String MINUTES = "2 - minutes";
    
    /**
     * Cached sub-view of the current mail; created by the first update that has a mail, and reset
     * by setMail.
     */
    private MailView mailView;

    /**
     * The mail to resubmit; when null, no mail sub-view is shown and OK does nothing.
     */
    protected PersistentMail mail;
    
    protected ReminderView( Application application ) {
        
        this( application, null );
        
    }
    
    
    protected ReminderView( Application application, PersistentMail mail ) {
        
        super( application );

        // setMail runs before update, so the first layout already includes this mail's sub-view.
        this.setMail( mail );
        
        update();
        this.setActionListener( this );
        
    }

    
    /**
     * Rebuilds the grid. Row 1 holds the "in" label, count and unit; row 3 the "on" label and
     * date; row 5 the buttons; and, with a mail, row 7 the sub-view and row 8 a separator.
     */
    protected void update() {
        
        clear();
        
        Document document = this.getDocument();
        
        this.setComponentSpacing( 1 );
        this.setCaption( application.getCaption( "Mail", "Resubmission" ) );
        int row = 1;
        
        // Resubmission in:
        ViewComponent c = this.createViewComponent( LABEL, "" + row + ",0", 0, row, 1, 1 );
        ((LabelComponent)c).setCaption( application.getCaption( "Mail", "Resubmission in: " ) );
        this.install( c );
    
    // Value: Time units.
    try {
    // The inputs live in the view's document, not in the mail, so actionPerformed reads them from
    // the event source's document.
    document.addValue( "TimeUnits", new Value( Value.INTEGER ), false );
    c = this.createViewComponent( FIELD, "TimeUnits", 1, row, 5, 1 );
    this.install( c );
    
    // Collection: Time units.
    ValueList timeUnits = new ValueList( application );
    timeUnits.add( new Value( MINUTES ) );
    timeUnits.add( new Value( HOURS ) );
    timeUnits.add( new Value( DAYS ) );
    // The unit list is registered with the application's collection manager under
    // MailReminder_TimeUnits, and the TimeUnit field refers to it by that name.
    application.getCollectionManager().setCollection( "MailReminder_TimeUnits", timeUnits );
    
    // Value: Time unit.
    document.addValue( "TimeUnit", new Value( MINUTES ), false );
    
    // Drop down: Time units (choosing time unit).
    document.setProperty( "TimeUnit", "Collection", new Value( "MailReminder_TimeUnits" ) );
    // Drop-down captions come from the Mail category; the initial selection is minutes.
    document.setProperty( "TimeUnit", "CaptionsCategory", new Value( "Mail" ) );
    c = this.createViewComponent( FIELD, "TimeUnit", 2, row, 5, 1 );
    this.install( c );
    row+=2;
    
    c = this.createViewComponent( LABEL, "" + row + ",0", 0, row, 1, 1 );
    ((LabelComponent)c).setCaption( application.getCaption( "Mail", "Resubmission on: " ) );
    this.install( c );
    
    // Value: Resubmission date.
    document.addValue( "ResubmissionDate", new Value( Value.DATETIME ), false );
    c = this.createViewComponent( FIELD, "ResubmissionDate", 1, row, 5, 1 );
    this.install( c );
    row++;
    
    } catch( Exception e ) {}
    
    row++;
    
    c = this.createViewComponent( BUTTON, "OK", 1, row, 1, 1 );
    ((LabelComponent)c).setImage( "ok_b1_green_22.gif" );
    ((ButtonComponent)c).setOnAction( "actionEvent:OK" );
    this.install( c );

    c = this.createViewComponent( BUTTON, "Cancel", 2, row, 1, 1 );
    ((LabelComponent)c).setImage( "cancel_b1_red_22.gif" );
    ((ButtonComponent)c).setOnAction( "actionEvent:Cancel" );
    this.install( c );
    row+=2;
    
    if ( mail != null) {
      // Later updates reuse the cached sub-view instead of building a new one; its actions also go
      // to this listener.
      if ( mailView == null ) {
        mailView = new MailView( application, mail );
        mailView.setTransient( true );
        mailView.setActionListener( this );
      }
      c = this.createViewComponent( SUB_VIEW, "SubView_Mail", 0, row, 13, 1 );
      ((ParentComponent)c).setSubView( mailView );
      this.install( c );
      row++;
      
      c = this.createViewComponent( LABEL, "Label_Sep2", 0, row, 13, 1 );
      ((LabelComponent)c).setCaption( "<hr size=\"1\" noshade=\"noshade\" >" );
      this.install( c );
      row++;
    }
    
    
  }

  
    /**
     * Cancel closes the view. OK needs either a count plus unit or a date. A count of zero or
     * less, or a date not after now, shows an error dialog and leaves the view open. If both are
     * filled, the date is used.
     */
    @Override
    public void actionPerformed( ActionEvent e )
        throws Exception {
        
        View view = (View)e.getSource();
        Document data = view.getDocument();
        
        if( e.getActionCommand().equals( "Cancel" ) ) {
            application.close( this );

        } else if( e.getActionCommand().equals( "OK" ) ) {
            PersistentMail mail = this.mail;
            if ( mail != null ) {

                DateTime now = application.now();
                if( ( !data.getValue( "TimeUnits" ).isNull() && !data.getValue( "TimeUnit" ).isNull() )
                    || !data.getValue( "ResubmissionDate" ).isNull() ) {
                    if( !data.getValue( "TimeUnits" ).isNull() && data.intValue( "TimeUnits" ) <= 0 ) {
                        String message = application.getCaption( "Error", "Number of time units must be greater than 0" ) + " ";
                        this.showDialog( new ViewDialog( ViewDialog.CONFIRM, message, null ) );
                    } else if( !data.getValue( "ResubmissionDate" ).isNull() && data.dateTimeValue( "ResubmissionDate" ).compare( now ) <= 0 ) {
                        String message = application.getCaption( "Error", "Date of resubmission must not be in the past" ) + " ";
                        this.showDialog( new ViewDialog( ViewDialog.CONFIRM, message, null ) );
                    } else {

                    // Copy mail.
                    PersistentMail copy = new PersistentMail( mail.getDocument() );
                    
                    // Example: count 3 with unit "1 - hours" at 10:17:42 gives 13:17:42, which is
                    // cut below to 13:17:00.
                    DateTime mailDate = application.now();
                    if( !data.getValue( "ResubmissionDate" ).isNull() ) {
                        mailDate = new DateTime( data.dateTimeValue( "ResubmissionDate" ) );
                    } else {
                        // Add time units according to choice to current date/time.
                        int timeUnits = data.intValue( "TimeUnits" );
                        String timeUnit = data.stringValue( "TimeUnit" );
                        if( timeUnit.equals( DAYS ) ) {
                            mailDate.add( Calendar.DATE, timeUnits );
                        } else if( timeUnit.equals( HOURS ) ) {
                            mailDate.add( Calendar.HOUR_OF_DAY, timeUnits );
                        } else if( timeUnit.equals( MINUTES ) ) {
                            mailDate.add( Calendar.MINUTE, timeUnits );
                        }
                    }
                    // cut milliseconds and seconds
                    mailDate.set( Calendar.SECOND, 0 );
                    mailDate.set( Calendar.MILLISECOND, 0 );
                    
                    // The copy drops all recipients and groups and goes only to the current user,
                    // found by remapping the application user through the DirectoryService.
                    copy.clearRecipients();
                    copy.clearRecipientGroups();
                    DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
                    AccessManager accessManager = application.getAccessManager();
                    Document employeeDocument = directoryService.remapUser( application.getUser() );
                    copy.addRecipient( new EntityBasedInternalRecipient( application.getClientId(), directoryService, accessManager, new DocumentLink( employeeDocument ) ) );
                    
                    // Timestamp and schedule both take the resubmission time, and read and sent
                    // are cleared, so the copy counts as new and unsent.
                    copy.setTimestamp( mailDate );
                    copy.setScheduled( mailDate );
                    copy.setRead( false );
                    copy.setSent( false );
                    
                    MemoryLog sendLog = new MemoryLog( application );
                    BsmMailer mailer = BsmMailer.getInstance();
                    // After send, schedule is called on the mailer; errors collected in the
                    // MemoryLog go to the application log, not to a dialog.
                    mailer.send( copy, sendLog );
                    mailer.schedule();
                    if( sendLog.hasErrors() ) application.log( sendLog.toString( application ) );
                    
                    
                    // The view is cleared and closed before the confirmation, which names the
                    // subject and the resubmission time.
                    clear();
                    application.close( this );
    
                    LocalizedString message = new LocalizedString( "Mail", "Email '$0' will be resubmitted at '$1' ", copy.getSubject(), mailDate.getDateTimeString() );
                    application.showMessage( message );
                    }
                } else {
                    // Built from captions so that, in the base texts, it reads "Field has to be
                    // set: either Resubmission in: or Resubmission on:".
                    String message = application.getCaption( "Error", "Field has to be set: " ) + " ";
                    message += application.getCaption( "Application", "either" ) + " ";
                    message += application.getCaption( "Mail", "Resubmission in: " ) + " ";
                    message += application.getCaption( "Application", "or" ) + " ";
                    message += application.getCaption( "Mail", "Resubmission on: " );
                    this.showDialog( new ViewDialog( ViewDialog.CONFIRM, message, null ) );
                }
            }
        }
        
    }

  /**
   * Does not rebuild the layout; call update afterwards so that a new MailView is made for this
   * mail.
   */
  public void setMail( PersistentMail mail ) {
    
    this.mail = mail;
    mailView = null;
    
  }
  
}
