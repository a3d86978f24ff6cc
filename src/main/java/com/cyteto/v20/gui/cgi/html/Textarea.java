/*
 * Renders a multi-line text input by extending Textfield and reusing its GUI4 template path and
 * its character-counter helpers. Under GUI4 it defers to the inherited showGui4, which passes this
 * field's rows to the template. Otherwise it writes a TEXTAREA tag directly, or a plain read-only
 * Text when the field is disabled and lockToDisable is off. A static helper derives a row count
 * from a column width.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.gui.cgi.BrowserInfo;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.StringUtils;

import java.io.PrintWriter;

import org.apache.velocity.VelocityContext;

public class Textarea extends Textfield {

	/**
	 * The argument order differs from Textfield's: isLink comes last here and is passed third to
	 * super, and rows is stored after super returns. The initial value is null.
	 */
	public Textarea( int rows, int columns, String name, 
			boolean lockToDisable, String aboveCaption, int maxLength,
			Application application, TemplateManager templateManager, boolean supportGui4, boolean htmlEditor,  boolean isLink ) {
		
		super( columns, name, isLink, lockToDisable, aboveCaption, maxLength, application, templateManager, supportGui4, htmlEditor );
		this.rows = rows;
		
	}

	public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws GuiRuntimeException {
		
		if ( application != null && application.gui4() && supportGui4 ) {
			super.showGui4( guiRuntime, parentContext );
		}
		else {
			PrintWriter out = guiRuntime.getOut();
			if ( aboveCaption != null )
				out.println( aboveCaption + "<br>" );
			// A disabled field with lockToDisable still gets a real TEXTAREA, marked read-only
			// below; only a disabled field without it falls through to plain text.
			if ( enabled || lockToDisable ) {
				String messageField = "msg_" + name;
				startCounterDiv( out, messageField );
				endCounterDiv( out );
				int displayRows = rows;
				BrowserInfo b = new BrowserInfo( guiRuntime.getBSMRequestFacade().getServletRequest() );
				// With a rows value of 1, this gives a TEXTAREA with ROWS=0.
				if ( b.getBrowserClass() == Constants.BROWSER_CLASS_MOZILLA ) {
					// browser class 3 gets one row less
					displayRows = rows - 1;
				}
				out.println( "<TEXTAREA NAME=\"" + name + "\" ROWS=" + displayRows + " COLS=" + columns );
				// The id is added only when a length limit exists, although the counter events
				// themselves also require the field to be enabled.
				if ( maxLength > 0 ) {
					out.println( " id=\"" + name + "\"" );
				}
				// On focus, the field's name is written into the form's CurrentFocusField input.
				StringBuffer onFocus = new StringBuffer("document.bsmform['CurrentFocusField'].value='" + name + "';");
				setCounterEvents( out, messageField, onFocus );
				out.println(" onFocus=\"" + onFocus + "\"" );
				String cls = "";
				if ( !enabled ) {
					cls += " ro";
					out.print( "READONLY=\"TRUE\" CLASS=\"RO\"" );
				}
				
				out.print( "class=\"" + cls + "\"" );
				if ( extraHtmlTagAttributes != null ) {
					out.print( " " + extraHtmlTagAttributes );
				}
				out.println( ">" );
				if ( value != null ) {
					String valueEnc= value;
					// The & is replaced first so the entities added afterwards are not escaped
					// again; for example "a<b&c" becomes "a&lt;b&amp;c".
					valueEnc = StringUtils.change("&", "&amp;", valueEnc);
					valueEnc = StringUtils.change("<", "&lt;", valueEnc);
					valueEnc = StringUtils.change(">", "&gt;", valueEnc);
					valueEnc = StringUtils.change("\"", "&quot;", valueEnc);
					valueEnc = EncodingManager.getInstance().unicode2browser( valueEnc );
					out.println( valueEnc );
				}
				out.println( "</TEXTAREA>" );
			}
			else {
				// A null value is shown as empty text, and any other value is entity-encoded by
				// encodeAttribute.
				if ( value == null ) {
					text.setText( "" );
				} else {
					text.setText( encodeAttribute( value ) );
				}
				text.show( guiRuntime, parentContext, null, supportGui4 );
			}
			// The unit text follows the field in both the editable and the plain-text branch.
			if ( unit != null ) {
				unit.show( guiRuntime, parentContext, null, supportGui4 );
			}
		}
		
	}
	
	
	// make default size(y) for text fields depending on
	// the textfield's x size
	
	public static int defaultTextRows( int size ) {
		// For sizes above 80 this is size/80 + 1 rounded down; size 81 gives 161/80 = 2, and size
		// 200 gives 280/80 = 3.
		if( size > 80 ) {
			return( ( size + 80 ) / 80 );
		} else {
			return( 1 );
		}
	} // defaultTextRows(..)
	
	
} // Textarea
