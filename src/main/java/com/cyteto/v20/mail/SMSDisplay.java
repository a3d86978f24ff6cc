/*
 * Builds a pane of links to an inbox's unread SMS and opens the one that is followed. The
 * anonymous pane calls update before both show and render, so its links reflect the inbox at that
 * moment. Each link's action command is OPEN plus the mail reference id, and actionPerformed
 * strips that prefix to hand the id to MailViewCreator.
 */
package com.cyteto.v20.mail;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.impl.SimpleLinkTag;
import com.cyteto.v20.mail.impl.Inbox;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.util.HtmlUtils;

import java.awt.event.ActionEvent;

import org.apache.velocity.VelocityContext;

/**
 * Shows the unread SMS of an inbox as links, newest first; following a link opens that SMS. The
 * pane is rebuilt each time it is shown.
 */
public class SMSDisplay implements ExtendedActionListener {

    /**
     * Prefix of each link's action command; the rest is the mail id, so "Open_42" opens id "42".
     */
    private static final String OPEN = "Open_";

    private ServletApplication application;

    /** One SMS per line (menu) or all on one line (banner) */
    private boolean oneLinePerSMS;

    private Inbox inbox;

    /**
     * Both entry points are overridden so that either way of drawing the pane rebuilds it first.
     */
    private Pane pane = new PaneImpl() {
        @Override
        public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws GuiRuntimeException {
            update();
            super.show( guiRuntime, parentContext, extra, supportGui4 );
        }

        @Override
        public void render( GuiRuntime guiRuntime ) throws GuiRuntimeException {
            update();
            super.render( guiRuntime );
        }
    };


    public SMSDisplay( ServletApplication application, boolean oneLinePerSMS, Inbox inbox ) {
        this.application = application;
        this.oneLinePerSMS = oneLinePerSMS;
        this.inbox = inbox;
    }

    private void update() {
        // Clearing first keeps repeated renders from piling up duplicate links.
        pane.clear();
        for ( MailReference reference : inbox.getUnreadSMS( application, MailFolder.MailSorting.NEWEST_FIRST ) ) {
            PersistentMail sms = PersistentMail.load( application, reference );
            // An SMS that fails to load gets neither a link nor a separator.
            if ( sms == null ) {
                continue;
            }
            // A null subject becomes an empty caption, and the caption is escaped before it goes
            // into the link.
            String caption = sms.getSubject() == null ? "" : sms.getSubject();
            pane.add( new SimpleLinkTag( application, HtmlUtils.escapeHtml_Old( caption ), OPEN + reference.getId(), this ) );
            // The separator follows every link, the last one included.
            pane.add( oneLinePerSMS ? Text.NEWLINE : Text.SPACE );
        }
    }

    public Pane getPane() {
        return pane;
    }

    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
        String command = e.getActionCommand();
        // Null commands and commands without the prefix are ignored.
        if ( command != null && command.startsWith( OPEN ) ) {
            MailViewCreator.showMail( application, command.substring( OPEN.length() ) );
        }
    }

}
