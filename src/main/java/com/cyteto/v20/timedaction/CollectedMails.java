package com.cyteto.v20.timedaction;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.util.Fileset;

import java.util.List;
import java.util.Set;

/**
 * A collection of mails, which should be formatted and sent with one mail per
 * recipient.
 */
public interface CollectedMails {

    /** adds text message to collection */
    void add(MailRecipient recipient, String header, String sender, String message);

    /** adds fileset to collection of mails */
    void add(MailRecipient recipient, String header, String sender, Fileset fileset);

    /** adds a document to collection of mails */
    void add(MailRecipient recipient, String header, String sender, DocumentLink link);

    /** returns the set of recipients (a set of MailRecipient objects) */
    Set getRecipients();

    /** returns the set of mail headers for the recipient (a set of Strings) */
    Set getSubjects(MailRecipient recipient);

    /**
     * returns the number of subtitles for the recipient across all of its mail headers
     */
    int totalSubTitles(MailRecipient recipient);

    /** returns the set of subtitles for a combination of recipient and mail header (a set of Strings) */
    Set getSubTitles(MailRecipient recipient, String subject);

    /** returns a list of message parts for the combination of recipient/header/subtitle (a list of MessagePart objects) */
    List getMessageParts(MailRecipient recipient, String subject, String subTitle);

    /**
     * formats and sends one mail per recipient from everything added so far; errors go to the
     * given log
     */
    void send(SystemConfig systemConfig, DirectoryService directoryService, SymbolicNames names, Log log);

}
