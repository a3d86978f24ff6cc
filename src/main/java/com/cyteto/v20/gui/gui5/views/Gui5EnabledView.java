/*
 * Declares what the GUI5 layer needs from a view. This covers reading fields, properties and flags
 * by field name, snapshots and validity, JSON output for the client, handling of actions, values
 * and saves, grid state, a parent chain and a per-view data cache. The methods that answer the
 * client take the Gui5Application, a Gui5Ref and a Reply to write into.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.Location;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.buffer.DocumentSnapshot;
import com.cyteto.v20.gui.gui5.json.GridData;
import com.cyteto.v20.gui.gui5.json.JSONValue;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.protocol.Gui5ViewJson;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;
import java.util.Map;

public interface Gui5EnabledView {


  public DocumentSnapshot makeSnapshot ();


  public Value getFieldValue (String fieldName);

  public void setFieldValue (String fieldName, Value value);

  public Value getFieldProperty (String fieldName, String propertyName);

  /**
   * Overload that takes a FieldProperty constant instead of a property name string.
   */
  public Value getFieldProperty (String fieldName, FieldProperty prop);

  public Value getProperty (String propertyName);

  public DocumentValidity getValidity ();

  public Iterable<String> getFieldNames ();

  /**
  * Reference to this view.
  **/

  public Gui5Ref getRef ();

  public boolean isDirty (String fieldName);

  public void validate ();

  public LocalizeableObject getDisplayValue (String fieldName);

  public boolean isFieldVisible (String fieldName);

  public boolean isFieldEnabled (String fieldName);

  public boolean isNullAllowed (String fieldName);

  public boolean hasOptions (String fieldName);

  public ListStyle getListStyle (String fieldName);

  public boolean hasField (String fieldName);

  public String getType ();


  public String getCaption (boolean includeCategory);


  public Gui5ViewJson getGui5Json (boolean forListEntry);


  /**
   * GlobalDataView implements this by ignoring the arguments and rebuilding its toolbar.
   */
  public void createActions
    (Gui5Application application, Gui5Ref ref, Reply reply);


  public void setSelection (JSONValue selection);



  public Document getDocument ();


  public void setDocument (Document document);


  /**
   * methodName carries the action name; GlobalDataView compares it with ChangePassword, ShowAbout
   * and HelpCurrent and passes others to its superclass.
   */
  public void performAction
    (Gui5Application application,
     String methodName,
     Gui5Ref ref,
     String fieldName,
     Map<String, Value> params,
     Reply reply
    );


  public void init ()
    throws ApplicationException;



  /**
   * Actions built by GlobalDataView.createViewAction capture getRef when created, so they keep the
   * ref they were made with.
   */
  public void setRef (Gui5Ref ref);


  /**
   * Declared to throw the project's own JSONException, which callers must handle.
   */
  public void getValues
    (Gui5Application application,
     Gui5Ref ref,
     List<String> fields,
     Reply reply
    )
    throws com.cyteto.v20.ajax.json.JSONException;



  public Application getApplication ();


  public ViewComponent get (String name);


  public Map<Location, ViewComponent> getAllComponents (boolean includeSystemFields);


  public boolean getShowAsList ();


  /**
   * GlobalDataView returns print constants instead of currency links for SecondCurrency, so
   * options need not be links.
   */
  public ValueList getOptions (String fieldName);



	public String getCaptionsCategory (String fieldName);



	public DocumentField getDocumentField (String fieldName);


	public DocumentTemplate getTemplate (String templateName);



	public void reopen (Gui5Application application, Reply reply);


	public DropDownOptions getDropDownOptions (String fieldName);



	public boolean requestClose (boolean force);


  public boolean getCloseOnLogout ();


  /**
   * GlobalDataView sets this to false in its constructor.
   */
  public void setCloseOnLogout (boolean value);
  public boolean getRecreatable ();

	public void setRecreatable (boolean value);


	public Gui5EnabledView getParentView ();
  public Gui5EnabledView getTopLevelParent ();


	public Gui5EnabledView createEditRowView
	  (NewDocumentLink link, boolean newRow);


  public void setParentView (Gui5EnabledView view);


  public String getIcon ();


  public boolean doNotShow ();



	public boolean showInTimeline ();


  public boolean performSave
    (Gui5Application application,
     Gui5Ref ref,
     Reply reply,
     boolean close,
     boolean queued,
     boolean remoteCall
    );


  /**
   * Declared to throw MalformedDocumentLinkException and DataNotFoundException, which callers must
   * handle.
   */
  public Gui5EnabledView createNewInstance (Gui5Ref ref)
    throws MalformedDocumentLinkException, DataNotFoundException;


  public boolean hasUnsavedData (boolean includeChildren);


  public String getCssStyle ();


  public List<String> getGridColumns (String fieldName);


  public void setGridColumns (String fieldName, List<String> columns);


  public boolean getCheckForChanges ();


  public void setCheckForChanges (boolean value);


  public GridData getGridData (String gridName);


  public void setGridData (String gridName, GridData gridData);


  public Map<Location, ViewComponent> getForName (String fieldName);


  public void resetFilteredList (String fieldName);

  public ValueList getSelected (String fieldName);


  /**
   * The view's data map (see putData), or null if nothing was put yet.
   */
  public Map<String, Object> getDataCache ();


  /**
   * Generic in the value type, but getDataCache returns values as Object, so readers must cast
   * them back.
   */
  public <T> void putData (String key, T value);
}
