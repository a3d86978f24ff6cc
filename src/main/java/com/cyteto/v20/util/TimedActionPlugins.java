/*
 * Declares the operations that timed-action plugins offer to an Application: registering available
 * actions, running a planned action against a main document for mail recipients, working out those
 * recipients, creating configuration documents and collections, and finding the plugin that
 * handles a planned action.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionPlugin;

public interface TimedActionPlugins  {

	public void setAvailableActions(Application app, String fidoId);

	public void performAction(Application app, PlannedAction plannedAction,
			Document mainDocument, MailRecipient[] recipients, CollectedMails collectedMails);
	/**
	 * Single-recipient form of the array overload above, taking the same CollectedMails argument.
	 */
	public void performAction(Application app, PlannedAction plannedAction, Document mainDocument,
			MailRecipient recipient, CollectedMails collectedMails);
	
	public MailRecipient[] getRecipients(Application app, PlannedAction plannedAction, Document mainDocument, 
										 boolean firstPlanDate, boolean considerDocumentUsers);
	
	public Document createConfigurationDocument(Application app, String actionId, String mainDocumentFidoId);

	public void createCollections(Application app);
	
	public TimedActionPlugin getPlugin(PlannedAction plannedAction);
}
