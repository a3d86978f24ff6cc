/*
 * Draws a boxed legend of numbered text lines, each in an equal-height band, with an optional fill
 * per line and clickable areas in an ImageMap. add collects lines by number, and the highest
 * number sets the line count. calculateWidth derives the band height and a bold font that fits it.
 * draw fills the box, draws each band and outlines it.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.util.GraphicsUtils;
import com.cyteto.v20.util.ImageMap;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

public class TimeLegend {


	ImageMaker imageMaker;
	private int x,y,width,height;
	private int linesCount=0;
	private float scaleHeight;
	private int inset;
	private FontMetrics fontMetrics;

	class Text {
		int line;
		String text;
		Color color;
		int style;
		public Color backgroundColor;
		public Object clickableEntry;
	}

	/**
	 * Keyed by the line number as a string, so a second add for the same line replaces the first.
	 */
	Map<String,Text> texts = new HashMap<String,Text>();
	
	private ImageMap imageMap;
	
	public final static int BLACK = -1;
	public final static int WHITE = -2;
	public final static int LEFT = 1, CENTER=2, RIGHT=3;
	
	

	/**
	 * Constructor
	 */
	public TimeLegend( ImageMaker imageMaker, int x, int y, int height ) {
		this( imageMaker, x, y, height, null );
	}


	/**
	 * Constructor
	 */
	public TimeLegend( ImageMaker imageMaker, int x, int y, int height, ImageMap imageMap ) {
		this.imageMaker = imageMaker;
		this.x = x;
		this.y = y;
		this.height = height;
		this.imageMap = imageMap;
	}

	public int calculateWidth() {
		calculateYs();
		// Width is computed only while it is 0, so a setWidth value or an earlier result is kept
		// even after more lines are added. Otherwise it is the widest text plus an inset of 2 on
		// each side.
		if ( width == 0 ) {
			Text t;
			if ( fontMetrics != null ) {
				for (int i=1;i<=linesCount;i++) {
					t =  texts.get("" +i );
					if (t!=null) {
						int stringWidth = fontMetrics.stringWidth(t.text!=null? t.text:"" );
						if (stringWidth > width) width = stringWidth;
					}
				}
			}
			width+=2*inset;
		}
		return width;
	}

	/**
	 * Sets the width.
	 * @param width The width to set
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	public void draw( ) {
		draw( LEFT );
	}
	
	public void draw( int align ) {
		// The font is derived only if no earlier call has derived one.
		if ( fontMetrics == null )
			calculateWidth();
		
		imageMaker.setColor( Color.white );
		imageMaker.fillRect( x, y, width, height-1 );
		drawLines( align );
		imageMaker.setColor( Color.black );
		imageMaker.drawRect( x, y, width, height-1 );
	}

	private void calculateYs() {
		scaleHeight=0;
		// Each line gets an equal share of the height. A height of 60 with 3 lines gives 20.
		if (linesCount>0)
			scaleHeight = (float)height / linesCount;
		inset = 2;
		fontMetrics = createFontForHeight( scaleHeight );
	}

	
	public void add( int line, String text, Color color, int style ) {
		add( line, text, color, style, null, null );
	}
	
	public void add( int line, String text, int colorInt, int style ) {
		Color color = Color.black;
		// BLACK and WHITE map to fixed colors, and any other value is passed to
		// NiceColors.getColor.
		if (colorInt!=BLACK)
		    if (colorInt==WHITE)
			    color = Color.white;
			else
			    color = NiceColors.getColor(colorInt);
		add( line, text, color, style, null, null );
	}
	
	
	
	public void add( int line, String text, Color color, int style, Color backgroundColor, Object clickableEntry ) {
		Text t = new Text();
		t.line=line;
		t.text=text;
		t.color=color;
		t.style=style;
		t.backgroundColor = backgroundColor;
		t.clickableEntry = clickableEntry;
		if (t.line>linesCount) linesCount=t.line;
		texts.put("" +t.line,t);
	}

	private void drawLines( int align ) {
		if (linesCount==0) return;
		Text t;
		// Without a font that fits the band height, nothing is drawn.
		if ( fontMetrics == null )
			return;
		Font original = fontMetrics.getFont();
		for (int i=1;i<=linesCount;i++) {
			t = texts.get("" + i );
			if (t==null) continue;
			int y0 = y+(int)((t.line-1)*scaleHeight);
			int y1 = y+(int)(t.line*scaleHeight);

			if ( t.backgroundColor != null ) {
				imageMaker.setColor( t.backgroundColor );
				imageMaker.fillRect( x, y0, width, y1 - y0 );
				imageMaker.setColor( Color.WHITE );
			}
			
			if ( (imageMap != null) && (t.clickableEntry != null) ) {
				imageMap.add( new Rectangle( x, y0, width, y1 - y0 ), t.clickableEntry );
			}

			if (t!=null) {
				Font f = original;
				if (t.style!=Font.BOLD) {
					// The shared font is bold, so only other styles need a new font of the same
					// name and size.
					f = new Font(f.getName(),t.style,f.getSize());
				}
				imageMaker.setFont(f);
				imageMaker.setColor(t.color);

				int x1 = x+inset;
				int stringWidth = fontMetrics.stringWidth(t.text!=null?t.text:"");
				if ( align == RIGHT )
					x1 = x + width - stringWidth - inset;
				else
					if ( align == CENTER )
						x1 = x + width - stringWidth - (width-stringWidth) /2; 
				imageMaker.drawString(t.text!=null?t.text:"", x1, y1 - inset );
				imageMaker.setColor( Color.lightGray );
				imageMaker.drawLine( x, y1, x + width, y1 );
			}
		}
	}

	private FontMetrics createFontForHeight( float fontHeight ) {
		String fontName;
		fontName = System.getProperty("DefaultGraphicsFont");
		if (fontName==null) fontName = "Dialog";

		Font font = new Font(fontName, Font.BOLD, (int)fontHeight );

		// Shrinks the size one point at a time until the font's line height fits. A height of 12.5
		// starts at 12. It returns null when even size 1 is too tall or the height is under 1.
		for (int i=(int)fontHeight; i>0; i--) {
			FontMetrics fontMetrics = GraphicsUtils.getFontMetrics( font ); 
			if (fontMetrics.getHeight() <= fontHeight ) {
				return fontMetrics;
			} else {
				font = new Font( font.getName(), Font.BOLD, i - 1 );
			}
		}

		return null;
	}

}
