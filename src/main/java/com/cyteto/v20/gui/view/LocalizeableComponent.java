/*
 * Declares caption category accessors, in singular and plural spelling, and an auto-translate flag
 * for components that can be translated.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.ViewComponent;

public interface LocalizeableComponent extends ViewComponent {


	String getCaptionCategory();

	String getCaptionsCategory();

	void setCaptionCategory( String captionCategory );

	void setCaptionsCategory( String captionsCategory );

	boolean getAutoTranslate();

	void setAutoTranslate( boolean autoTranslate );

}
