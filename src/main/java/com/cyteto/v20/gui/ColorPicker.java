/*
 * Color chooser view that edits the color at one index of a host document. install rebuilds the
 * whole view from a layout file, with swatches for the original and current color, red, green and
 * blue fields, a grey strip and a 39 by 40 color grid of buttons. confirm writes the current color
 * to the host and closes; cancel closes without writing.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;

public class ColorPicker extends View implements ExtendedActionListener {

	private ActionListenerHelper actionHelper;
	private Document hostDocument;
	private int index;
	private Color originalColor;
	private Color color;
		
	public ColorPicker(Application application, Document hostDocument, int index) {
		super(application, new Gui5Ref(ColorPicker.class, new DocumentLink(hostDocument).toString()));

		this.hostDocument = hostDocument;
		this.index = index;
		
		this.actionHelper = new ActionListenerHelper(this);
		setActionListener(this);
		
		getDocument(true);
		// Both colors start equal; original stays fixed for the first swatch while color tracks
		// picks and edits.
		originalColor = hostDocument.colorValue(index);
		color = originalColor;
		
		install();
	}

	private void install() {
		clear();
		document.clear();
		
		try {
			
			RapidView rapidView = new RapidView(application, this, "ColorPicker.rav");
			rapidView.install(this);
			
			get("s1").setBackgroundColor(originalColor);
			((LabelComponent)get("s1")).setCaption(HtmlUtils.format(originalColor));
			
			get("s2").setBackgroundColor(color);
			((LabelComponent)get("s2")).setCaption(HtmlUtils.format(color));
							
			document.addValue("fR", new Value(color.getRed()), false);
			document.setProperty("fR", "TextColumns", new Value(6));
			// Marked unchanged so updateModel later sees only the user's own edits.
			document.getValue("fR").setUnchanged();
			
			document.addValue("fG", new Value(color.getGreen()), false);
			document.setProperty("fG", "TextColumns", new Value(6));
			document.getValue("fG").setUnchanged();
			
			document.addValue("fB", new Value(color.getBlue()), false);
			document.setProperty("fB", "TextColumns", new Value(6));
			document.getValue("fB").setUnchanged();

			final int YRES=39;
			final int XRES=40;
			// With 39 rows each third of the grid spans 13 rows: YTHIRD is 13 and YTHIRD2 is 26.
			final int YTHIRD=YRES/3;
			final int YTHIRD2=YTHIRD*2;
			
			for (int i=0; i<YRES; i++) {
				// Grey runs from 255 at row 0 down to 0 at row 38; row 19 gives 255 - (int)127.5 =
				// 128.
				int grey=255-(int)(((float)i)/(YRES-1)*255);
				Color c=new Color(grey, grey, grey);
				String code=HtmlUtils.format(c);				
				// The leading character of the formatted code is dropped so the remainder parses
				// as base 16 in actionPerformed.
				ViewComponent component=addButton(new Geometry(1, 1, i, 0), null, "new_time_entry.gif", 
						code, "actionEvent:Pick_"+code.substring(1),"MAIN");
				component.setBackgroundColor(c);
			}
			
			for (int y=0; y<YRES; y++) {
				for (int x=0; x<XRES; x++) {
					// Hue goes from 0 in the first grid column to 1 in the last.
					float h=(float)x/(XRES-1);
					int yInv=YRES-1-y;
					float s,b;
					// yInv counts rows from the bottom. The lowest third fades white (b 1, s 0) to
					// black, the middle third goes black to full color, and the top third goes
					// full color back to white.
					if (yInv<YTHIRD) {
						b=1.0f-(float)yInv/(YTHIRD-1);
						s=(float)yInv/(YTHIRD-1);
					} else if (yInv>=YTHIRD && yInv<YTHIRD2) {
						b=(float)(yInv-YTHIRD)/(YTHIRD-1);
						s=(float)(yInv-YTHIRD)/(YTHIRD-1);
					} else {
						b=1.0f;
						s=1.0f-(float)(yInv-YTHIRD2)/(YTHIRD-1);
					}
					Color c=new Color(Color.HSBtoRGB(h, s, b));
					String code=HtmlUtils.format(c);				
					ViewComponent component=addButton(new Geometry(1, 1, y, 1+x), null, "new_time_entry.gif", 
							code, "actionEvent:Pick_"+code.substring(1),"MAIN");
					component.setBackgroundColor(c);
				}
			}
						
		} catch (DuplicateValueException e) {
		} catch (IOException ex) {
			application.log(ex);
		}
				
		redisplay();
	}
	
	@Override
	public void actionPerformed(ActionEvent actionEvent) throws Exception {
		if (actionEvent.getActionCommand().startsWith("Pick_")) {
			// "Pick_ff0000" parses to 16711680, pure red, and then the view rebuilds around it.
			color=new Color(Integer.parseInt(StringUtils.after(actionEvent.getActionCommand(), "Pick_"), 16));
			install();
		} else {
			actionHelper.handle(actionEvent);
		}
	}
	
	/**
	 * Reloads the colors in this view. If values have been changed by the user, the document is 
	 * updated and the view reloaded with the new values (which are not applied to the host 
	 * document).
	 */
	public void reload(ActionEvent actionEvent, View source) throws BaseException {
		if (updateModel()) {
			install();
		}
	}
	
	/**
	 * Closes the view without applying any changes to the host document.
	 */
	public void cancel(ActionEvent actionEvent, View source) throws BaseException {
		application.close(this);
	}
	
	/**
	 * Applies the current color to the host document and closes the view.
	 */
	public void confirm(ActionEvent actionEvent, View source) throws BaseException {
		updateModel();
		if (hostDocument.getValue(index).getType() == Value.COLLECTION) {
			// For a collection the color is appended; getRGB includes opaque alpha, so pure red is
			// stored as -65536.
			hostDocument.collectionValue(index).add(Value.create(color.getRGB()));
		} else {
			hostDocument.setValue(index, color.getRGB());
		}
		application.close(this);
	}
	
	private boolean updateModel() {
		if (document.getValue("fR").hasChanged() || document.getValue("fG").hasChanged() || document.getValue("fB").hasChanged()) {
			// Each channel is clamped to 0..255, so 300 becomes 255 and -5 becomes 0.
			color = new Color(Math.max(0, Math.min(255, document.intValue("fR"))), Math.max(0, Math.min(255, document.intValue("fG"))), Math.max(0, Math.min(255, document.intValue("fB"))));			
			return true;
		} else {
			return false;
		}
	}
	
}
