/*
 * Writes a run of text, optionally inside a span whose inline style and size class come from its
 * font, colour, weight, slant and decoration settings. setText rewrites the text as it is stored,
 * turning line breaks into <br> and edge spaces into &nbsp;, so show and render output that stored
 * form. show writes the HTML directly, while render goes through the "text" Velocity template.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.StringUtils;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class Text extends PaneImpl {

    protected String text;

    protected String font;

    protected Color color;

    /**
     * 0 means no size class; a positive value becomes the pcl_textsize_ class in show.
     */
    protected int size = 0;

    protected boolean bold = false;

    protected boolean italic = false;

    protected boolean underline = false;

    /**
     * Non-breaking space.
     */
    public static final Text SPACE = new Text( " &nbsp;" );

    /**
     * Line break is represented as <br>.
     */
    public static final Text NEWLINE = new Text( " <br>" );

    public static int defaultSize = 2;

    public Text( String newText ) {
        setText( newText );
    }

    public Text() {
    }

    //Copy constructor
    public Text( Text original ) {
        // Fields are copied directly, so the text is taken in its already converted form without
        // passing through setText again.
        this.text = original.text;
        this.font = original.font;
        this.color = original.color;
        this.size = original.size;
        this.bold = original.bold;
        this.italic = original.italic;
        this.underline = original.underline;
    }

    //Copy constructor
    public Text( Text original, String text ) {
        // The formatting is copied first, then setText converts the new text.
        this( original );
        setText( text );
    }

    @Override
    public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws
            GuiRuntimeException {
        if ( !StringUtils.isEmpty( text ) ) {
            PrintWriter out = guiRuntime.getOut();

            // Any formatting setting, strikethrough included, switches the span on; otherwise the
            // text is written bare.
            boolean useFontTag = font != null || color != null || size > 0 || bold || italic || underline ||
                    strikethrough;

            if ( useFontTag ) {
                out.print( "<span" );

                out.print( " style=\"" );

                if ( font != null ) {
                    out.print( "font-family:" + font + ";" );
                }
                if ( color != null ) {
                    out.print( "color:#" + Value.toHex( color ) + ";" );
                }
                if ( bold ) {
                    out.print( "font-weight:bold;" );
                }
                if ( italic ) {
                    out.print( "font-style:italic;" );
                }
                if ( underline ) {
                    out.print( "text-decoration:underline;" );
                }
                if ( strikethrough ) {
                    out.print( "text-decoration:line-through;" );
                }

                out.print( "\"" );

                // Size is emitted as a CSS class rather than a style entry, so size 3 becomes
                // class pcl_textsize_3.
                if ( size > 0 ) {
                    out.print( " class=\"pcl_textsize_" + size + "\"" );
                }

                out.print( ">" );
            }

            // Text may already hold &nbsp; and <br> inserted by setText, which this encoding pass
            // must leave intact.
            out.print( EncodingManager.getInstance().unicode2browser( text ) );

            if ( useFontTag ) {
                out.print( "</span>" );
            }
        }
    }

    /**
     * A null text, or exactly the SPACE text, is stored as given.
     */
    public void setText( String newText ) {
        this.text = newText;

        if ( text == null ) {
            return;
        }

        if ( text.equals( " &nbsp;" ) ) {
            return;  // the standard SPACE text is kept unchanged
        }

        // Only plain spaces are counted. The trailing scan stops at the leading count, so an
        // all-space text such as "   " counts three leading spaces and no trailing ones and
        // becomes three &nbsp;.
        int leading = 0;
        int trailing = 0;

        for ( int i = 0; i < text.length(); i++ ) {
            if ( text.charAt( i ) == ' ' ) {
                leading++;
            } else {
                break;
            }
        }

        // A final newline stops the trailing count at once. For example, "  a\n" counts 2 leading
        // and 0 trailing spaces and ends as "&nbsp;&nbsp;a<br>".
        for ( int i = text.length() - 1; i >= leading; i-- ) {
            if ( text.charAt( i ) == ' ' ) {
                trailing++;
            } else {
                break;
            }
        }

        // Convert line breaks to HTML
        text = StringUtils.change( "\n", "<br>", text );

        // if there are white-spaces at the beginning or at the end of the text, then replace them by &nbsp;
        if ( leading > 0 || trailing > 0 ) {
            // trim also strips other leading or trailing whitespace such as tabs and the converted
            // line breaks' neighbours, yet only the counted spaces are restored; "  a " becomes
            // "&nbsp;&nbsp;a&nbsp;".
            text = text.trim();

            // For NEWLINE's " <br>", leading is 1 and trailing is 0, so its stored text becomes
            // "&nbsp;<br>".
            for ( int i = 0; i < leading; i++ ) {
                text = "&nbsp;" + text;
            }

            for ( int i = 0; i < trailing; i++ ) {
                text = text + "&nbsp;";
            }
        }
    }

    public String getText() {
        return text;
    }

    public void setSize( int newSize ) {
        size = newSize;
    }

    public void setFont( String newFont ) {
        font = newFont;
    }

    public String getFont() {
        return font;
    }

    public int getSize() {
        return size;
    }

    public void setColor( Color newColor ) {
        color = newColor;
    }

    public Color getColor() {
        return color;
    }

    public void setBold( boolean newBold ) {
        bold = newBold;
    }

    public boolean getBold() {
        return bold;
    }

    public void setUnderline( boolean newUnderline ) {
        underline = newUnderline;
    }

    public boolean getUnderline() {
        return underline;
    }

    public void setItalic( boolean newItalic ) {
        italic = newItalic;
    }

    public boolean getItalic() {
        return italic;
    }

    private boolean strikethrough = false;

    public boolean getStrikethrough() {
        return strikethrough;
    }

    public void setStrikethrough( boolean strikethrough ) {
        this.strikethrough = strikethrough;
    }

    @Override
    public void render( GuiRuntime guiRuntime ) throws GuiRuntimeException {
        // Text that J.notEmpty rejects writes nothing. The template receives only this element,
        // not the runtime.
        if ( !J.notEmpty( text ) ) {
            return;
        }

        Template template = guiRuntime.getTemplate( "text" );

        // put the element into the context, so we can call its methods from within
        // the template
        Map<String, Object> contextData = new HashMap<String, Object>();
        contextData.put( "text", this );

        VelocityContext velocityContext = new VelocityContext( contextData );

        try {
            // generate the HTML code:
            template.merge( velocityContext, guiRuntime.getOut() );

        } catch ( Exception ex ) {
            // A template failure is logged and replaced by a red error notice rather than thrown.
            BsmLogger.logger.fatal( "Error while rendering GUI-entity.", ex );
            guiRuntime.getOut().println( "<span style=\"color:red\">Error while rendering GUI-entity.</span>" );
        }
    }

    @Override
    public String toString() {
        // Returns the converted stored text, including any &nbsp; and <br> that setText inserted.
        return text;
    }
}
