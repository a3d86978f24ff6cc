/*
 * Builds the start page view under the fixed ref "Start". It fills the view's content by running a
 * script file as a class with this view in its context parameters, then sets the caption, the icon
 * and a padded background style.
 */
package com.cyteto.v20.gui.gui5.start;

import bsh.EvalError;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;
import java.io.FileNotFoundException;

public class StartView
	extends Gui5StandardView {
	
	
	public static final Gui5Ref REF = new Gui5Ref( "Start" );

	public static LocalizeableObject CAPTION =
		Loc.capital( Loc.system( "start page" ) );
	
	
	public StartView( final Application application ) {
		
		super( application, REF );
		
		setCloseOnLogout( false );
		
		ContextParameters parameters = new ContextParameters( this );
		// A missing script file or an evaluation error is shown through the application, and
		// construction continues, so the view is still created without the script's content.
		try {
			final File file = new File( Fullname.fullname( "scripts/CreateIntroView.java" ) );
			BshUtils.runAsClass( file, parameters );
		} catch (FileNotFoundException ex) {
			application.show( ex );
		} catch (EvalError ex ) {
			application.show( ex );
		}

		findActionListener();
		
		setCaption( CAPTION );
		
		setIcon( "fff_flag_blue" );
		
		// The build number goes into the image URL's query, so each build produces a different URL
		// and an image cached from another build is not matched.
		setCssStyle(
			"padding: 80px 0px 0px 80px; background-image: url( 'bsm-resources/gui5/images/start-view-shade.jpg?bsm=" +
			BsmVersion.getBuildNumber() +
			"' );" );
	}

}
