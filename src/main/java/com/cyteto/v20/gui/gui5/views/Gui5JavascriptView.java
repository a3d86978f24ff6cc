/*
 * A standard view that also carries a JavaScript base class name and a config map for the client;
 * setJavascriptProperty converts each Value to its JSON form through JSONMaker before storing it.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.json.JSONMaker;

import java.util.HashMap;
import java.util.Map;

public class Gui5JavascriptView extends Gui5StandardView implements ClientJavascriptView {


  private String javascriptBaseClass;



  public Gui5JavascriptView (Document document) {
    super (document);
  }



  public Gui5JavascriptView (Application application, Gui5Ref ref) {
    super (application, ref);
  }




  @Override
  public String getJavascriptBaseClass () {
    return javascriptBaseClass;
  }


  @Override
  public void setJavascriptBaseClass (String value) {
    this.javascriptBaseClass = value;
  }





  /**
   * getJavascriptConfig returns this map itself, so callers see later changes, and a repeated
   * property name overwrites the earlier entry.
   */
  private Map<String, Object> viewConfig = new HashMap<String, Object> ();

	@Override
	public Map<String, Object> getJavascriptConfig() {
		return viewConfig;
	}


  @Override
  public void setJavascriptProperty (String name, Value value) {
    viewConfig.put (name, JSONMaker.value2json (value));
  }

}
