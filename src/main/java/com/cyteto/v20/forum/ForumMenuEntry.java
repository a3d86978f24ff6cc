/*
 * Menu entry that opens the forum app through the same "ref:app!forum" action that
 * ForumUtils.openForum performs.
 */
package com.cyteto.v20.forum;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.locale.Loc;

public class ForumMenuEntry extends SimpleMenuEntry implements ApplicationComponent
{
	
	public ForumMenuEntry( Application application )
	{
		super( null, application, new Action( "Forum", Loc.name( "Forum" ), "ref:app!forum", true, true, null, null, null, null, "forum_i1_16.gif", null, Access.ALL_RIGHTS ) );
		// Shown only when the module is installed and the system property bsm.forum.app reads
		// true; when the property is unset, the default "false" keeps the entry hidden.
		setVisible( application.hasModule( Forum.APPLICATION_ID ) && Value.toBoolean( System.getProperty( "bsm.forum.app", "false" ) ) );
	}

	
}
