/*
 * Shows the personal clipboard as a list tag built from a PersonalClipboardData. It registers
 * itself as the list's change callback, so every list change saves the clipboard. It also keeps a
 * TimestampClient seeded with the clipboard's last-change time. Before each render, show checks
 * that client and, when it reports expiry, redisplays from the clipboard document before
 * delegating to ListTag.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.common.Constants;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ListChangeCallback;
import com.cyteto.v20.gui.cgi.list.impl.ListTag;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.util.time.TimestampClient;

import org.apache.velocity.VelocityContext;

public class PersonalClipboardTag
	extends ListTag
	implements ApplicationComponent, ListChangeCallback
{

	private TimestampClient clipboardChanged;

	public PersonalClipboardTag(
		ServletApplication application,
		PersonalClipboardData data,
		ReportManager reportManager,
		ArchiveManagerContainer archiveManagerContainer )
	{
		super(
			application,
			data.getModel(),
			data.getListConfig(),
			data.getFieldProperties(),
			null,
			0,
			reportManager,
			archiveManagerContainer,
			Constants.SessionContext.SESSION,
			null,
			ListStyle.List,
			"personalClipboard"
		);

		setChangeCallback( this );

		// Seeded with the clipboard's last change at construction, so the first check compares
		// against that moment.
		clipboardChanged = new TimestampClient(
			application.getPersonalClipboard().getLastChange() );
	}

	@Override
	public void callback() {

		// Saves the whole clipboard after each list change reported through the callback.
		application.getPersonalClipboard().save();
	}

	@Override
	public void show(
		GuiRuntime guiRuntime,
		VelocityContext parentContext,
		String extra,
		boolean supportGui4 )
		throws GuiRuntimeException
	{
		// sth else has changed the personal clipboard
		if( clipboardChanged.hasExpired( true ) ) {

			// The redisplay runs before super.show, so this render already uses the refreshed
			// clipboard contents.
			redisplay( application.getPersonalClipboard() );
		}

		super.show( guiRuntime, parentContext, extra, supportGui4 );
	}
}
