/*
 * A standard view with no behaviour of its own, built only from an application and a ref.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;

public class EmptyView extends Gui5StandardView {
	
	public static final String REF = "EmptyView";

	public EmptyView( Gui5Application application, Gui5Ref ref ) {
		super( application, ref );
	}

}
