/*
 * Toolbar action that opens the mailer and shows mail status on its button. The inbox is looked up
 * once, in the constructor, from the given folder cache. perform() opens a view of the newest
 * unread mail in that inbox, or a view for a new mail if none is unread. The caption and the
 * highlight both call checkUpToDate() first, which re-reads the message from MailMessage. A null
 * message means no message: the caption then falls back to the no-mail text and the button is not
 * highlighted. The action is registered under the mailer key, and access requires ToolAcl.MAIL.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.build.impl.AbstractBuildNode;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.gui.access.ToolAcl;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.cache.MailFolderCache;
import com.cyteto.v20.mail.gui.MailMessage;
import com.cyteto.v20.mail.impl.Inbox;

import java.awt.Color;

/**
 * An action to be used in toolbar buttons to launch the mailer application.
 *
 */
public class MailerAction extends AbstractBuildNode implements Action, ApplicationComponent {

    /** Mailer icon */
    public static final String ICON = "mail";

    /** the mail message, constantly updated */
    private MailMessage mailMessage;

    /**
     * Latest message from mailMessage. It is null when there is nothing to report, and it is
     * refreshed on every caption or highlight query.
     */
    private LocalizedString message;

    /**
     * Fixed at construction, so perform() always reads the same inbox object.
     */
    private Inbox inbox;

    /**
     * Constructor
     */
    public MailerAction(Application application, MailMessage mailMessage, MailFolderCache folderCache) {
        super(StandardApplicationBuilder.MAILER_KEY, null);
        this.mailMessage = mailMessage;
        // Sets the inherited action field to this object, so the build node acts as its own
        // action.
        action = this;
        inbox = folderCache.getInbox(application);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccessControlKey getAccessControlKey() {
        return ToolAcl.MAIL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIcon() {
        return ICON;
    }

    @Override
    public void perform(Application application) {
        // Delegates to MailViewCreator, which picks the newest unread mail of the inbox or falls
        // back to a new-mail view.
        application.show(MailViewCreator.createMailView(application, inbox));
    }

    @Override
    public LocalizedString getCaption() {
        checkUpToDate();
        // With no current message, the caption shows MailMessage's no-mail text.
        if (message == null) {
            return mailMessage.getNoMailMessage();
        }
        return message;
    }

    @Override
    public boolean getHighlight() {
        checkUpToDate();
        // The button is highlighted exactly when a message is present.
        return message != null;
    }

    @Override
    public void checkUpToDate() {
        message = mailMessage.getMessage();
    }

    @Override
    public String getName() {
        return getKey().getName();
    }

    @Override
    public Color getBackgroundColor() {
        return null;
    }

    @Override
    public boolean isNewLine() {
        return false;
    }

    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    /**
     * Defaults to false. Only setAjax changes it.
     */
    private boolean ajax = false;

    @Override
    public boolean getAjax() {
        return ajax;
    }

    public void setAjax(boolean ajax) {
        this.ajax = ajax;
    }

}
