package com.cyteto.v20.mail.mail2.persistency;

/**
 * Names of the fields of a "Mail" document. The values are stored field names, so renaming one
 * breaks reading mails already saved; "Recipients" is only read and cleared here, new recipients
 * go to the internal and external fields.
 */
public interface MailerFields {


	//
	// Document field name definitions
	//

	// Unique id
	public static final String FIELD_ID = "Id";

	// Mail type
	public static final String FIELD_TYPE = "Type";

	// The sender
	public static final String FIELD_SENDER = "Sender";

	// The sender's name
	public static final String FIELD_SENDER_NAME = "SenderName";

	// Whether the mail was sent or not
	public static final String FIELD_SENT = "Sent";

	// Whether the mail was read or not
	public static final String FIELD_READ = "Read";

	// Time stamp
	public static final String FIELD_TIMESTAMP = "Timestamp";

	// Date for sending the message
	public static final String FIELD_SCHEDULED = "Scheduled";

	// The mail's subject line
	public static final String FIELD_SUBJECT = "Subject";

	// The mail's folder
	public static final String FIELD_FOLDER = "Folder";

	// Current owner
	public static final String FIELD_CURRENT_OWNER = "CurrentOwner";

	// Old field for the recipients
	public static final String FIELD_LEGACY_RECIPIENTS = "Recipients";

	// Field for external recipients
	public static final String FIELD_EXTERNAL_RECIPIENTS = "ExternalRecipients";

	// Field for internal recipients
	public static final String FIELD_INTERNAL_RECIPIENTS = "InternalRecipients";

	// Field for recipient groups
	public static final String FIELD_RECIPIENT_GROUPS = "RecipientGroups";

	// References
	public static final String FIELD_REFERENCES = "References";

	// Attachments
	public static final String FIELD_ATTACHMENTS = "Attachments";

}
