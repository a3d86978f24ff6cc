/*
 * Renders an input field as HTML, either by merging a Velocity template (GUI4) or by printing the
 * tag directly (GUI3); show picks the path from application.gui4() and the caller's supportGui4
 * flag. Setters only store state such as value, alignment, unit, secrecy, link preview,
 * auto-confirm and max length, and each render reads it fresh. Both paths read the shown value
 * through getValueForDisplay, which subclasses may override. When the field is a link, the value
 * is also treated as a URL and shown as a link, image or iframe. The protected counter helpers
 * emit a character counter only when the field is enabled and maxLength > 0, and Textarea reuses
 * them.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.Parameters;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.webtest.Webtest;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class Textfield extends PaneImpl implements AutoConfirmable {

	/**
	 * These are the values setTextAlign accepts; because textAlign is a byte field that is never
	 * initialised, an unset field counts as LEFT.
	 */
	public static final byte LEFT		= 0;
	public static final byte RIGHT	= 1;
	public static final byte CENTER	= 2;
	public static final byte JUSTIFY	= 3;
	
	protected int columns;
	protected String name;
	protected String value;
	protected Text text = new Text();

	private String 			   linkPreference = null;
	protected Parameters	linkPreviewMode;
	protected boolean			lockToDisable = true;

	private byte textAlign;
	protected boolean isLink = false;
	protected Link link;
	protected Image linkImage;
	protected boolean secret = false;
	protected Text unit;
	protected String aboveCaption;
	protected AutoConfirmAction autoConfirmAction;
	
	protected int maxLength;
	protected String charactersLeftMessage;
	
	protected TemplateManager templateManager;
	protected Application application;
	
	private static HtmlUtils htmlUtils = new HtmlUtils();
	
	protected int rows = 1;
	private boolean htmlEditor;
	

	/**
	 * Delegates to the overload without supportGui4; whether GUI4 is used is decided on each
	 * render by the flag passed to show.
	 */
	public Textfield( 
			
			int columns, String name, 
			boolean isLink, boolean lockToDisable,
			String aboveCaption, int maxLength,
			// just for GUI4
			Application application, TemplateManager templateManager, boolean supportGui4, boolean htmlEditor) {
		
		this( columns, name, isLink, lockToDisable, aboveCaption, maxLength, 
				application, templateManager, htmlEditor);
		
	}
	
	public Textfield( 
			
			int columns, String name, 
			boolean isLink, boolean lockToDisable,
			String aboveCaption, int maxLength,
			// just for GUI4
			Application application, TemplateManager templateManager, boolean htmlEditor) {
		
		// The value starts as null, so a link field built this way gets a Link with null text.
		this( columns, name, null, isLink, lockToDisable, aboveCaption, maxLength, 
				application, templateManager, htmlEditor);
		
	}

	public Textfield( 
			
			int columns, String name, 
			String value, boolean isLink, boolean lockToDisable,
			String aboveCaption, int maxLength,
			// just for GUI4
			Application application, TemplateManager templateManager, boolean supportGui4, boolean htmlEditor) {
		
		this( columns, name, value, isLink, lockToDisable, aboveCaption, maxLength, 
			application, templateManager, htmlEditor);
		
	}
	
	
	public Textfield( 
			
			int columns, String name, 
			String value, boolean isLink, boolean lockToDisable,
			String aboveCaption, int maxLength,
			// just for GUI4
			Application application, TemplateManager templateManager, boolean htmlEditor) {

		this.columns = columns;
		this.name = name;
		this.value = value;
		this.isLink = isLink;
		this.lockToDisable = lockToDisable;
		this.aboveCaption = aboveCaption;
		this.maxLength = maxLength;
		this.application = application;
		this.templateManager = templateManager;
		
		this.htmlEditor	= htmlEditor;
		
		// The English text is replaced by its localized form only when an application is
		// available.
		charactersLeftMessage = "characters left";
		if ( application != null ) {
			charactersLeftMessage = Loc.system( charactersLeftMessage ).toString( application );
		}
		
		// Link fields always get a width of 100 columns, whatever was passed in; a later
		// setColumns call can still change it.
		if ( isLink ) {
			link = new Link( value );
			this.columns = 100;	// width of link fields
		}
		
	} // c'tor (...)
	
	
	/**
	 * @param secret The secret to set.
	 */
	public void setSecret(boolean secret) {
		this.secret = secret;
	}
	
	
	public void setLinkImage( String imagePath ) {
		this.linkImage = new Image( imagePath );
	} // setLinkImage(..)
	
	
	/**
	 * The mode string is parsed by Parameters; both render paths read entry 0 as the mode name and
	 * the optional "w" and "h" keys as width and height.
	 */
	public void setLinkPreviewMode ( String mode ) {
		if ( mode == null ) {
			this.linkPreviewMode = null;
		} else {
			this.linkPreviewMode = new Parameters( mode );
		}
	}
	
	public void setUnit( String text ) {
		if ( text == null ) {
			this.unit = null;
		} else {
			this.unit = new Text( text );
		}
	} // setUnit(..)
	
	
	public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws GuiRuntimeException {
		
		if ( application != null && application.gui4() && supportGui4 ) {
			this.showGui4( guiRuntime, parentContext );
		} else {
			this.showGui3( guiRuntime, parentContext );
		}
		
	} // show(..)
	
	
	public void showGui4( GuiRuntime guiRuntime, VelocityContext parentContext ) throws GuiRuntimeException {
		
		// JUSTIFY falls back to "center" here, while GUI3 gives it its own "justify" class; any
		// value outside 0–3 leaves align null, and no "align" key is put.
		String align = null; 
		if ( textAlign == LEFT ) 
			align = "left";
		if ( textAlign == RIGHT ) 
			align = "right";
		if ( textAlign == CENTER || textAlign == JUSTIFY ) 
			align = "center";
		
		// This compares the pane's TYPE attribute with "FILE" so the template can render a
		// file-upload field.
		boolean isFile = StringUtils.equal( "FILE", get( "TYPE" ), true, true, true );
		
		// The template is looked up by the runtime's GUI level, so different levels can render
		// this field differently.
		Template template = templateManager.get( "textfield", guiRuntime.getGuiLevel() );
		Map<String,Object> contextData = new HashMap<String,Object>(); // the model for merging
		contextData.put( "application", application );
		contextData.put( "entity", this );
		contextData.put( "name", name );
		
		contextData.put( "rows", Integer.valueOf( rows ) );
		
		contextData.put( "toolTip",  getToolTip() );
		contextData.put( "value", getValueForDisplay() );
		contextData.put( "secret", secret );
		contextData.put( "columns", Integer.valueOf( columns ) );
		contextData.put( "aboveCaption", aboveCaption );
		contextData.put( "unit", unit == null ? null : unit.getText() );
		contextData.put( "maxLength", Integer.valueOf( maxLength ) );
		contextData.put( "charactersLeftMessage", charactersLeftMessage );
		contextData.put( "isLink", Boolean.valueOf( isLink ) );
		contextData.put( "style", style );
		contextData.put( "isFile", Boolean.valueOf( isFile ) );
		
		if ( Webtest.SELENIUM ) {
			contextData.put( "seleniumId", Webtest.cssForField( name ) );
		}
		
		
		// link preview mode
		if ( J.notNull(this.linkPreviewMode) ) {
			// The mode name is lower-cased here, but the width and height are passed through
			// unchanged.
			contextData.put( "linkPreviewMode", this.linkPreviewMode.get( 0 ).toLowerCase() );
			if ( this.linkPreviewMode.has( "w" ) ) {
				contextData.put( "width" , this.linkPreviewMode.getValue( "w" ) );			 
			}
			if ( this.linkPreviewMode.has( "h" ) ) {
				contextData.put( "height" , this.linkPreviewMode.getValue( "h" ) );  
			}
		}
		
		
		contextData.put( "linkImage", this.linkImage );
		if ( isLink ) {
			// The URL is built from the shown value and linkPreference; linkPreference stays null
			// unless setLinkPreference was called.
			String url = StringUtils.makeURL( getValueForDisplay(), linkPreference );
			contextData.put( "url", url );
		}

		if ( align != null )
			contextData.put( "align", align );
				
		
		contextData.put( "htmlUtils", htmlUtils );
		contextData.put( "htmlEditor", htmlEditor );
		
		
		// merge the model with the template
		
		VelocityContext velocityContext = null;
		
		// With a parent context, keys that are not in this model are looked up in the enclosing
		// context.
		if ( parentContext == null ) {
			
			velocityContext = new VelocityContext( contextData );
			
		} else {
			
			velocityContext = new VelocityContext( contextData, parentContext );
			
		}

		// Merge failures are logged and replaced with an inline red message rather than rethrown,
		// so the rest of the page still renders.
		try {

			
			template.merge( velocityContext, guiRuntime.getOut() );

			
		} catch ( Exception ex ) {

			BsmLogger.logger.fatal( "Error while rendering GUI-entity.", ex );
			guiRuntime.getOut().println(  "<span style=\"color:red\">Error while rendering GUI-entity.</span>" );
			
		}
		
		
		
	} // showGui4(..)
	
	
	public void showGui3( GuiRuntime guiRuntime, VelocityContext parentContext ) throws GuiRuntimeException {

		PrintWriter out = guiRuntime.getOut();
		if( aboveCaption != null )
			out.println( aboveCaption + "<br>" );
		// The nobr keeps the input and its unit on one line; it is closed only in the matching
		// unit block below.
		if( unit != null )
			out.println( "<nobr>" );
		
		String value = getValueForDisplay();
		
		// A disabled link field skips the input entirely, and only the link or preview below is
		// written.
		if( ! isLink || enabled == true ) {
			if ( enabled || lockToDisable ) {
				StringBuffer onFocus = new StringBuffer("document.bsmform['CurrentFocusField'].value='" + name + "';");
				String messageField = "msg_" + name;
				startCounterDiv( out, messageField );
				endCounterDiv( out );
				
				out.print( "<input name=\"" + name + "\" id=\"" + name + "\" size=" + columns );
				setCounterEvents( out, messageField, onFocus );
				out.println( " onFocus=\"" + onFocus + "\"" );
				if( secret )
					out.print( " type=password" );
				// A change submits the form at once with a code such as "Id_7.save" for action id
				// 7 and action "save".
				if ( autoConfirmAction != null ) {
					String confirmCode = "Id_" + autoConfirmAction.getId() + "." + autoConfirmAction.getAction();
					out.println( " onchange=\"submitNow('" + confirmCode + "')\"" );
				}
				// Inside the double-quoted attribute, quotes become &quot;, and the text is then
				// converted to the browser encoding.
				if ( getValueForDisplay() != null ) {
					String valueEnc = value;
					valueEnc = StringUtils.change("\"", "&quot;", valueEnc);
					valueEnc = EncodingManager.getInstance().unicode2browser( valueEnc );
					out.print( " value=\"" + valueEnc+ "\"" );
				}
				super.showAttributes( guiRuntime );
				if ( extraHtmlTagAttributes != null ) {
					out.print( " " + extraHtmlTagAttributes );
				}
				if ( style != null ) {
					out.print( " style=\"" + style + "\"" );
				}
				
				if ( enabled == false ) {
					out.print( " readonly=\"true\"" );
				}
				// The class joins rw or ro with the alignment suffix, so a disabled right-aligned
				// field gets "roright"; with an alignment outside 0–3, no class is written.
				String cls = ( enabled ) ? "rw" : "ro";
				if ( textAlign == LEFT ) 
					out.print( " class=\"" + cls + "\"" );
				else if ( textAlign == RIGHT ) 
					out.print( " class=\"" + cls + "right\"" );
				else if ( textAlign == CENTER ) 
					out.print( " class=\"" + cls + "center\"" );
				else if ( textAlign == JUSTIFY ) 
					out.print( " class=\"" + cls + "justify\"" );
				if ( toolTip != null ) {
					out.print( " title=\"" + toolTip + "\"" );
				}
				out.print( " >" );
			} else {
				// Secret values are never written as plain text; a fixed run of asterisks is shown
				// instead.
				if ( secret ) {
					text.setText( "*************" );
				} else if( getValueForDisplay() == null ) {
					text.setText( "" );
				} else {
					text.setText( encodeAttribute( getValueForDisplay() ) );
				}
				text.show( guiRuntime, parentContext, null, false );
			}
		}	// if ! is link
			
		if( unit != null ) {
			unit.show( guiRuntime, parentContext, null, false );
			out.println( "</nobr>" );
		}
		if( isLink ) {
			// Enabled link fields put the link on the line below the input.
			if ( enabled ) {
				out.println( "<br>" );
			}
			String url = StringUtils.makeURL( getValueForDisplay(), linkPreference );
			// Nothing is shown when either the URL or the value is null.
			if ( url != null && getValueForDisplay()!= null ) {
				// Without a preview mode, an optional image and then the text link are shown, and
				// both open in the "WWW" target; with a preview mode, only the preview is written.
				if ( linkPreviewMode == null ) {
					if ( linkImage != null ) {
						linkImage.setHref( url );
						linkImage.setTarget( "WWW" );
						linkImage.show( guiRuntime, parentContext, null, false );
						out.println( " &nbsp; " );
					}
					link.setText( url );
					link.setHref( url );
					link.setTarget( "WWW" );
					link.show( guiRuntime, parentContext, null, false );
				}
				// The mode is compared case-insensitively. "image" writes an img only when the URL
				// ends in an image extension, "iframe" always writes a frame, and any other name
				// throws with that name in the message.
				if( linkPreviewMode != null && linkPreviewMode.size() > 0 ) {
					if( linkPreviewMode.get( 0 ).toLowerCase().equals( "image" ) ) {
						if( isImage( url ) ) {
							out.print( "<img src=\"" + encodeAttribute( url ) + "\"" );
							if( linkPreviewMode.has( "w" ) )
								out.println( " width=\"" + linkPreviewMode.getValue( "w" ) + "\"" );
							if( linkPreviewMode.has( "h" ) )
								out.println( " height=\"" + linkPreviewMode.getValue( "h" ) + "\"" );
							out.println( "/>" );
						}
					} else if( linkPreviewMode.get( 0 ).toLowerCase().equals( "iframe" ) ) {
							out.print( "<iframe src=\"" + encodeAttribute( url ) + "\"" );
							if( linkPreviewMode.has( "w" ) )
								out.println( " width=\"" + linkPreviewMode.getValue( "w" ) + "\"" );
							if( linkPreviewMode.has( "h" ) )
								out.println( " height=\"" + linkPreviewMode.getValue( "h" ) + "\"" );
							out.println( "/>" );
					} else {
						throw new NullPointerException( "Error: Invalid LinkPreviewMode '" + linkPreviewMode.get(0) + "'"  );
					}
				}
			}
		}
		
	} // showGui3(..)
	
	
	public void setValue( Value value ) {
		// A null Value is stored as an empty string, whereas setText(null) stores null.
		this.value = value==null ? "" : value.stringValue();
	}
	
	public void setText( String value ) {
		this.value = value;
	}

	public void setUserInput( String userInput ) {
		value = userInput;
	}

	public String getText() {
		return value;
	}

	public void setColumns( int columns ) {
		this.columns = columns;
	}

	public void setLinkPreference( String linkPreference ) {
		this.linkPreference = linkPreference;
	}

	public void setTextAlign( byte textAlign ) {
		this.textAlign = textAlign;
	}

	/**
	 * This is a case-insensitive suffix check: "Photo.JPG" matches and "pic.bmp" does not. A null
	 * url throws.
	 */
	public static boolean isImage( String url ) {
		url = url.toLowerCase();
		return url.endsWith( ".gif" ) || url.endsWith( ".jpg" ) || url.endsWith( ".png" ) || url.endsWith( ".jpeg" );
	}

	
	protected String getValueForDisplay() {
		return value;
	}
	
	/**
	 * The & is replaced first so the entities added later stay intact; for example a&"x" becomes
	 * a&amp;&quot;x&amp;quot; only if & were replaced last, and here it gives a&amp;&quot;x&quot;.
	 */
	protected static String encodeAttribute( String s ) {
		s = StringUtils.change( "&", "&amp;", s );
		s = StringUtils.change( "\"", "&quot;", s );
		s = StringUtils.change( "<", "&lt;", s );
		s = StringUtils.change( ">", "&gt;", s );
		return s;
	}
	
	public void setAutoConfirmAction( AutoConfirmAction action ) {
		this.autoConfirmAction = action;
	}

	
	public void setMaxLength( int maxLength ) {
		this.maxLength = maxLength;
	} // setMaxLength(..)
	
	/**
	 * This opens a container holding a hidden message div; endCounterDiv closes it under the same
	 * condition, so the two always pair up.
	 */
	protected void startCounterDiv( PrintWriter out, String messageField ) {
		if ( enabled && maxLength > 0) {
			out.println( "<div class=\"counterContainer\">" );
			out.println( "<div class=\"counter\" style=\"visibility:hidden\" id=\"" + messageField + "\"></div>" );
		}
	}
	
	protected void setCounterEvents( PrintWriter out, String messageField, StringBuffer onFocus ) {
		if ( enabled && maxLength > 0) {
			// For name "memo" and maxLength 200, this gives checkTextOverflow( 'memo', 'msg_memo',
			// 200, true, 'characters left' );.
			String checkOverflowAlert = "checkTextOverflow( '" + name + "', '" + messageField + "', " + maxLength + ", true, '" + charactersLeftMessage + "' );";
			out.println( " onKeyUp=\"" + checkOverflowAlert + "\"" );
			
			// On blur, the message div that the key handler filled is hidden again.
			out.println( " onBlur=\"hideMessage('" + messageField + "');\"" );
			
		}
	}
	
	protected void endCounterDiv( PrintWriter out ) {
		if ( enabled && maxLength > 0) {
			out.println( "</div>" );
		}
	}

	
} // Textfield
