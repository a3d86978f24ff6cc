/*
 * Renders a GUI entity through a Velocity template and maps the submitted form back to a call on a
 * matching action class. The button and field helpers build parameter names of the form
 * Id_<tagId>.<type>.<rest>. handle parses those names, keeps FIELD values in userInput, reads
 * command and parameter from the BUTTON name, then creates Action_<short class name> by reflection
 * and calls doPerform on it. show fills contextData with standard entries, registers the entity
 * with the servlet application and calls merge, which renders the template and then empties
 * tempData.
 */
package com.cyteto.bsm.webgui.guiEntity;

import com.cyteto.bsm.webgui.action.GuiAction;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.velocity.entity.AttachedIsolatedPaneGuiEntity;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * Base class for all GUI entities which contain some interaction with Java code (user input).
 * Every interactive GUI entity consists of 2 parts <ol><li>the velocity template <li>the java action</ol>
 * e.g. the action class Action_DocumentEditor belongs to the entity class DocumentEditor.
 */
public class InteractiveGuiEntity implements GuiEntity, InteractiveTag {

  /**
   * Action classes are found by name at runtime: an entity class DocumentEditor maps to
   * com.cyteto.bsm.webgui.action.Action_DocumentEditor, so renaming either class breaks the link
   * without a compile error.
   */
  private static final String PACKAGE_NAME = "com.cyteto.bsm.webgui.action";
  private static final String CLASSNAME_PREFIX = "Action_";

  /**
   * Id written into every generated parameter name; handle acts only on names whose id part equals
   * it, and a null id matches nothing.
   */
  protected String tagId;
  protected WebBasedApplication application;
  /**
   * Holds the FIELD values of the latest handled request; handle clears it first, so values from
   * an earlier request do not carry over.
   */
  protected EntityParameters userInput = new EntityParameters();

  public InteractiveGuiEntity(WebBasedApplication application, String templateType, byte performingOrder) {
    this.application = application;

    if (application instanceof ServletApplication) {
      ((ServletApplication)application).createInteractiveTag(
          this, performingOrder);
    }
    
    this.templateType = templateType;
  }

  /**
   * @return HTML tag id.
   */
  public String getId() {
    return tagId;
  }

  /**
   * HTML tag id.
   */
  public void setId(String id) {
    this.tagId = id;
  }

  /**
   * InteractiveTag interface: Invoke corresponding action class if class related to
   * InteractiveTag.tag occurs in request
   */
  public void handle(Request request) {
    String actionCommand = null;
    String commandParameter = null;

    userInput.clear();

    // collect parameters of choosen action
    for (String name : request.getParameterNames()) {
      // names look like "Id_<tagId>.<type>.<value>"
      if (name.indexOf(".") < 3) {
        continue;
      }
      String currentId = name.substring(3, name.indexOf("."));

      // if action belongs to current id?
      if (currentId.equals(tagId)) {
        // For Id_7.BUTTON.save.3 this leaves BUTTON.save.3, giving type BUTTON and value save.3; a
        // name with no second dot, such as Id_7.BUTTON, is skipped.
        String fieldInfo = name.substring(name.indexOf(".") + 1);
        if (fieldInfo.indexOf(".") == -1) {
          continue;
        }
        String type = fieldInfo.substring(0, fieldInfo.indexOf("."));
        String value = fieldInfo.substring(fieldInfo.indexOf(".") + 1);

        // The value is stored under everything after the type, so field("name", 3) is read back
        // under the key name.3.
        if (type.equals("FIELD")) {
          String fieldValue = request.get(name);
          userInput.put(value, fieldValue);
        }

        if (type.equals("BUTTON")) {
          // Image inputs submit name.x and name.y; cutting two characters turns save.3.x into
          // save.3.
          if (value.endsWith("x") || value.endsWith("y")) {
            value = value.substring(0, value.length() - 2);
          }

          // Split at the first dot: save.3 gives command save and parameter 3, and without a dot
          // the parameter stays null; if several buttons for this id arrive, the last name
          // iterated wins.
          if (value.indexOf(".") != -1) {
            actionCommand = value.substring(0, value.indexOf("."));
            commandParameter = value.substring(value.indexOf(".") + 1);
          } else {
            actionCommand = value;
          }
        }
      }
    }

    if (actionCommand == null) {
      return;
    }

    // call the class 'Action_' + ClassName
    String thisClassname = ClassUtils.getShortClassName(this.getClass());
    String actionClassname = PACKAGE_NAME + "." + CLASSNAME_PREFIX + thisClassname;

    // Any failure here is only logged and the request goes on: a missing action class, one that is
    // not a GuiAction, one that cannot be instantiated, or an exception from doPerform.
    try {
      Class<?> actionClass = Class.forName(actionClassname);
      GuiAction instance = (GuiAction)actionClass.newInstance();
      instance.doPerform(this, actionCommand, commandParameter);

    }
    catch (Exception e) {
      application.log(e);
    }
  }

  /**
   * Register tag handler to ready list for processing
   */
  protected void registerTagForRequest() {
    ServletApplication application = (ServletApplication) this.application;
    application.addInteractiveTag(this);
  }

  /**
   * @return User application instance.
   */
  public ServletApplication getUserApplication() {
    return (ServletApplication) this.application;
  }
  
  /**
   * @return Generic application instance
   */
  public WebBasedApplication getApplication() {
    return application;
  }
  
  public EntityParameters getUserInput() {
    return userInput;
  }

  /**
   * Parameters for the current GUI entity, part of the current request.
   */
  public class EntityParameters {
    private Map<String, String> data = new HashMap<String, String>();

    public String asString(String name) {
      return data.get(name);
    }

    public String get(String name) {
      // Gives an empty string for a missing name, where asString gives null.
      return data.containsKey(name) ? asString(name) : "";
    }

    public int asInt(String name) {
      // Throws NumberFormatException when the name is missing or its value is not a decimal
      // integer.
      return Integer.parseInt(data.get(name));
    }

    private void put(String key, String value) {
      data.put(key, value);
    }
    
    private void clear() {
      data.clear();
    }
  }

  private boolean isVisible = true;

  protected Map<String, Object> contextData = new HashMap<String, Object>();

  protected String templateType;

  /**
   * The template is looked up by templateType at the application's GUI level when gui4 is
   * supported, and at GuiLevel.THREE otherwise. With a parent context, names not found in
   * contextData are looked up in the parent. A render failure is logged and a red error span is
   * written instead of throwing, and tempData is emptied afterwards in either case.
   */
  protected void merge(GuiRuntime guiRuntime, VelocityContext parentContext, boolean supportGui4) throws GuiRuntimeException {
    
    ServletApplication application = (ServletApplication)this.application;
    
    Template template = application.getVelocityTemplateManager().get(templateType,
        supportGui4? application.getGuiLevel() : GuiLevel.THREE);

    VelocityContext velocityContext = null;
    if (parentContext == null) {
      velocityContext = new VelocityContext(contextData);
    } else {
      velocityContext = new VelocityContext(contextData, parentContext);
    }
    put("context", velocityContext);
    try {
      template.merge(velocityContext, guiRuntime.getOut());
    }
    catch (Exception ex) {
      application.log(ex, "Error while rendering GUI-entity.");
      guiRuntime.getOut().println("<span style=\"color:red\">Error while rendering GUI-entity.</span>");
    }
    tempData.clear();
  }

  /**
   * An empty suffix gives Id_7.BUTTON, which handle skips because the name has no second dot, so
   * such a button never triggers an action.
   */
  public String button(String suffix) {
    return "Id_" + tagId + '.' + "BUTTON" + (suffix.length() > 0 ? ("." + suffix) : "");
  }

  /**
   * With id 7, button("save", 3) gives Id_7.BUTTON.save.3, which handle reads as command save and
   * parameter 3; a dot inside the suffix would move that split.
   */
  public String button(String suffix, Object parameter) {
    return "Id_" + tagId + '.' + "BUTTON" + "." + suffix + "." + parameter;
  }

  public String field(String suffix) {
    return "Id_" + tagId + '.' + "FIELD" + "." + suffix;
  }

  public String field(String suffix, Object parameter) {
    return "Id_" + tagId + '.' + "FIELD" + "." + suffix + "." + parameter;
  }

  public String rawField(Object suffix1, Object suffix2) {
    return "Id_" + tagId + '.' + suffix1 + "." + suffix2;
  }

  public String rawField(Object suffix1) {
    return "Id_" + tagId + '.' + suffix1;
  }

  /**
   * Temporary data that remains in the entity only for the duration of rendering
   * the template, after which it is deleted automatically.
   */
  protected Map<String, Object> tempData = new HashMap<String, Object>();
  public void setTemp(String name, Object o) {
    tempData.put(name, o);
  }
  public Object getTemp(String name) {
    return tempData.get(name);
  }
  
  /**
   * Put object into the contextData - hash of current entity
   * 
   * @param name Name of object
   * @param object Object
   */
  public void put (String name, Object object) {
    contextData.put(name, object);
  }

  public void putAll(Map<String, Object> map) {
    this.contextData.putAll(map);
  }
  
  /**
   * The entries are put before merge so the template can read entity, supportGui4, rewrittenURL,
   * runtime and guiLevel, and each call overwrites the previous values. Instances of
   * AttachedIsolatedPaneGuiEntity are rendered without being added to the application's
   * interactive tags.
   */
  public void show(GuiRuntime guiRuntime, VelocityContext parentContext, String templateVersion, boolean isGui4) throws GuiRuntimeException {
    put("entity", this);
    if (!(this instanceof AttachedIsolatedPaneGuiEntity)) {
      registerTagForRequest();
    }
    put("supportGui4", isGui4);
    put("rewrittenURL", guiRuntime.getEncodedURI());
    put("runtime", guiRuntime);
    put("guiLevel", guiRuntime.getGuiLevel());
    merge(guiRuntime, parentContext, isGui4);
  }

  public boolean getVisible() {
    return isVisible;
  }

  public void setVisible(boolean v) {
    isVisible = v;
  }
}
