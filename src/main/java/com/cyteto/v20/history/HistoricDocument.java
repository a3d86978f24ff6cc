/*
 * Shows a past version of a host document and lets a user with write access copy chosen field
 * values back into it. The constructor builds the view's document: value 0 is a timestamp,
 * followed by the action selector and a disabled copy of every host field, with a Select_<i> flag
 * for each host field that is not a key and is enabled. createGUI lays out a header, the action
 * field, a button and one row per visible field, and installs a listener that runs invert or
 * copyToOriginal according to the chosen action string. apply replays a HistoryEvent onto the
 * document and moves the timestamp in value 0 to that of the event.
 */
package com.cyteto.v20.history;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.util.DateTime;

import java.awt.Color;
import java.awt.event.ActionEvent;

public class HistoricDocument extends View implements History {
	
  /**
   * The live document that copyToOriginal writes into.
   */
  private Document hostDocument;
   
  public HistoricDocument(Document hostDocument) {
	  
    super(hostDocument.getApplication(), new Gui5Ref("HistoricDocument", hostDocument));
    this.hostDocument = hostDocument;
    Document document = getDocument();    
    // Notifications stay off on this copy, because nothing in this class switches them back on.
    document.setNotifyOn(false);
    // The action list is kept server-wide and created only once, and later instances reuse it. The
    // listener compares the chosen value against these exact strings.
    ValueList actions = Server.getServerCollectionManager().getCollection(null, "HistoricDocument_Actions");
    if (actions == null) {
      actions = new ValueList(Server.getServer());
      try {
        actions.add(new Value("0 - Invert"));
        actions.add(new Value("1 - CopyToOriginal"));
      } catch (Exception ex) {}
      Server.getServerCollectionManager().setCollection(null, "HistoricDocument_Actions", actions);
    }    
    try {
      // Value 0 must come first because createGUI reads it as dateTimeValue(0) and apply
      // overwrites index 0.
      document.addValue("" + System.currentTimeMillis(), new Value(new DateTime()), true);
      document.addValue("HistoricDocument_Actions", new Value(Value.STRING), false);
      document.setProperty("HistoricDocument_Actions", "Collection", new Value("HistoricDocument_Actions"));
      // Users below WRITE do not see the action selector.
      if (hostDocument.getApplication().getAccessManager().getAccess(hostDocument) < Access.WRITE) {
        document.setProperty("HistoricDocument_Actions", "Visible", new Value(0));        
      }
      // Each host value is copied under its own name and set to disabled so that it is read-only.
      // Select_<i> uses the host index i, and invert and copyToOriginal loop over the same
      // indexes.
      for (int i = 0; i < hostDocument.size(); i++) {
        document.addValue(hostDocument.getName(i), new Value(hostDocument.getValue(i)), false);
        document.setProperty(hostDocument.getName(i), "Enabled", new Value(false));
        // Key fields and fields whose Enabled property is false get no selection flag. A missing
        // property counts as enabled.
        if (!hostDocument.isKey(i) && (hostDocument.getProperty(i, "Enabled") == null ||
            hostDocument.getProperty(i, "Enabled").booleanValue())) {
          document.addValue("Select_" + i, new Value(false), false);
          // The flag exists but is hidden when the user lacks WRITE or when isEnabled reports the
          // host field as disabled.
          if (hostDocument.getApplication().getAccessManager().getAccess(hostDocument) < Access.WRITE
              || !hostDocument.isEnabled(i)) {
            document.setProperty("Select_" + i, "Visible", new Value(0));              
          }        
        }
        // The default category for a field "Price" is "Value.Price", unless the host sets its own
        // CaptionsCategory.
        String captionsCategory = "Value." + hostDocument.getName(i);     
        if (hostDocument.getProperty(i, "CaptionsCategory") != null) {
          captionsCategory = hostDocument.getProperty(i, "CaptionsCategory").stringValue();
        }
        Value autoTranslate = hostDocument.getProperty(i, "AutoTranslate");
        Value collection = hostDocument.getProperty(i, "Collection");
        Value query = hostDocument.getProperty(i, "Query");
        if (autoTranslate != null) {
          document.setProperty(hostDocument.getName(i), "AutoTranslate", autoTranslate);
        }
        document.setProperty(hostDocument.getName(i), "CaptionsCategory", new Value(captionsCategory));
        if (collection != null) {
          document.setProperty(hostDocument.getName(i), "Collection", new Value(collection));
        }
        if (query != null) {
          document.setProperty(hostDocument.getName(i), "Query", new Value(query));
        }
      } //for
    } catch (DuplicateValueException ex) {
      application.log(ex);
    }    
  }
  
  public void createGUI() {
    
	Document document = getDocument();
	Color shaded1 = application.getSystemProperty("Shaded1").colorValue();
    Color shaded2 = application.getSystemProperty("Shaded2").colorValue();	
	ViewComponent c;
	
    // The header takes its date from value 0, which is the creation time or the timestamp of the
    // last applied event.
    String header = application.getCaption("History", "HistoricVersion") + " " + 
    		document.dateTimeValue(0).getDateTimeString() + " " + hostDocument.getDisplayName();

	setComponentSpacing(2);
    setName("History");
    setCaption(header);
    
	c = createViewComponent(LABEL, "Header", 0, 0, 6, 1);
	((LabelComponent)c).setCaption("<STRONG>" + header + "</STRONG>");
	((LabelComponent)c).setFontSize(2);
    ((LocalizeableComponent)c).setAutoTranslate(false);
    c.setBackgroundColor(shaded2);
	
	c = createViewComponent(FIELD, "HistoricDocument_Actions", 1, 2, 1, 1);

	// The PerformAction button appears only for users with WRITE, matching the hidden selector in
	// the constructor.
	if (hostDocument.getApplication().getAccessManager().getAccess(hostDocument) >= Access.WRITE) {
	  c = createViewComponent(BUTTON, "PerformAction", 2, 2, 1, 1);
    ((ButtonComponent)c).setOnAction("actionEvent:PerformAction");
    ((LabelComponent)c).setImage("perform.gif");
	}
    
	// Field rows start at row 4, and row advances only for visible fields, so shading alternates
	// over what is shown. The first visible field, on row 4, is shaded, and the second, on row 5,
	// is not.
	int row = 4;
	for (int i = 0; i < hostDocument.size(); i++) {
	  String fieldName = hostDocument.getName(i);
	  if (hostDocument.isVisible(i)) {
	    // A checkbox appears only where the constructor created a Select_<i> flag.
	    if (document.hasValue("Select_" + i)) {
	      c = createViewComponent(FIELD, "Select_" + i, 0, row, 1, 1);
	      if (row % 2 == 0) {
	        c.setBackgroundColor(shaded1);
	      }
	    }
	    c = createViewComponent(LABEL, "Caption_" + fieldName, 1, row, 1, 1);
	    ((LabelComponent)c).setCaption(hostDocument.getCaption(fieldName));
	    ((LocalizeableComponent)c).setAutoTranslate(false);
	    if (row % 2 == 0) {
	      c.setBackgroundColor(shaded1);
	    }
	    c = createViewComponent(FIELD, fieldName, 2, row, 1, 1);
	    if (row % 2 == 0) {
	      c.setBackgroundColor(shaded1);
	    }
	    row++;
	  }
	}
	setActionListener(new ExtendedActionListener() {			
	  @Override
	  public void actionPerformed(ActionEvent e) throws Exception {
	    String action = getDocument().stringValue("HistoricDocument_Actions");
	    // The listener does nothing when no action is chosen or when the command does not start
	    // with PerformAction.
	    if (action == null || !e.getActionCommand().startsWith("PerformAction")) {
	      return;
	    }	    
	    if (action.equals("0 - Invert")) {
	      invert();
	    } else if (action.equals("1 - CopyToOriginal")) {
	      try {
	        copyToOriginal();
	        // After copying, the history view is closed and the host is shown again, with a
	        // message that it is not yet saved.
	        application.close(application.getCurrentView());
	        application.show(hostDocument);
	        application.getCurrentView().redisplay();
	        application.getCurrentView().showMessage(application.getCaption("History", "Values were copied. Document is not saved yet."));
	      } catch (AccessException ex) {
	        // The exception message serves as the caption key for the error text.
	        showError(application.getCaption("History", ex.getMessage()));	        
	      }
	    }
	  }
	});
  }

  public void apply(HistoryEvent event) {
    
    Document document = getDocument();
    // The event writes into this view's document, and the timestamp is then moved to value 0.
    event.apply(document);
    document.setValue(0, event.getTimestamp());
  }
  
  private void invert() {
    
    Document document = getDocument();
    for (int i = 0; i < hostDocument.size(); i++) {
      // Only existing flags are flipped, so fields without a checkbox are left unchanged.
      if (document.hasValue("Select_" + i)) {
        document.setValue("Select_" + i, new Value(!document.booleanValue("Select_" + i)));
      }
    }
  }
  
  private void copyToOriginal() throws AccessException {
    
    // Access is checked again here, even though the button is only created for users with WRITE.
    if (hostDocument.getApplication().getAccessManager().getAccess(hostDocument) < Access.WRITE) {
      throw new AccessException(hostDocument);
    }
    Document document = getDocument();
    for (int i = 0; i < hostDocument.size(); i++) {
      if (document.hasValue("Select_" + i) && document.booleanValue("Select_" + i)) {
        // The historic value is looked up by the field name and written to the host at index i.
        // The flag is then cleared so that running the action again does not copy it twice.
        hostDocument.setValue(i, new Value(document.getValue(hostDocument.getName(i))));
        document.setValue("Select_" + i, false);
      }
    }
  }  
}
