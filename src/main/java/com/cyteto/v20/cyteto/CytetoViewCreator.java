package com.cyteto.v20.cyteto;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.View;

public class CytetoViewCreator implements DefaultViewCreator {

	@Override
	public View createView( Application application, Document document ) {
		// Chosen through the DefaultView property in the Cyteto template.
		return new CytetoView( document );
	}

}
