package com.cyteto.v20.application;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Named command with caption, images and context names; the flags and accessRights decide whether
 * perform passes the command on to the application.
 */
public class Action {

    private String name;
    private LocalizeableObject caption;
    private String command;
    private boolean autoPerform;
    private boolean enabled;
    private boolean visible;
    private String enabledContext;
    private String disabledContext;
    private String visibleContext;
    private String invisibleContext;
    private String image;
    private String disabledImage;
    private byte accessRights;
    
    private Object context;

    public Action(
            String name, LocalizeableObject caption, String command,
            boolean visible, boolean enabled,
            String enabledContext, String disabledContext,
            String visibleContext, String invisibleContext,
            String image, String disabledImage
    ) {
        // Carries default access rights of 5 into the full constructor; by isVisible and isEnabled
        // below, 5 counts as both visible and enabled.
        this(
            name, caption, command, visible, enabled,
            enabledContext, disabledContext, visibleContext, invisibleContext,
            image, disabledImage, Access.ALL_RIGHTS
        );
    }

    public Action(
            String name, LocalizeableObject caption, String command,
            boolean visible, boolean enabled,
            String enabledContext, String disabledContext,
            String visibleContext, String invisibleContext,
            String image, String disabledImage, byte accessRights
    ) {
        // autoPerform defaults to false for every action built through the shorter constructors.
        this( name, caption, command, false, visible, enabled, enabledContext, disabledContext, visibleContext, invisibleContext, image, disabledImage, accessRights );
    }

    public Action(
            String name, LocalizeableObject caption, String command,
            boolean autoPerform, boolean visible, boolean enabled,
            String enabledContext, String disabledContext,
            String visibleContext, String invisibleContext,
            String image, String disabledImage, byte accessRights
    ) {
        this.name = name;
        this.caption = caption;
        this.command = command;
        this.autoPerform = autoPerform;
        this.visible = visible;
        this.enabled = enabled;
        this.enabledContext = enabledContext;
        this.disabledContext = disabledContext;
        this.visibleContext = visibleContext;
        this.invisibleContext = invisibleContext;
        this.image = image;
        this.disabledImage = disabledImage;
        this.accessRights = accessRights;
    }

 /**
   * Getter for property caption.
   * @return Value of property caption.
   */
  public LocalizeableObject getCaption() {
    return caption;
  }

  /**
   * Getter for property command.
   * @return Value of property command.
   */
  public String getCommand() {
    return command;
  }

  /**
   * Getter for property disabledContext.
   * @return Value of property disabledContext.
   */
  public String getDisabledContext() {
    return disabledContext;
  }

  /**
   * Getter for property enabled.
   * @return Value of property enabled.
   */
  public boolean getEnabled() {
    return enabled;
  }

  /**
   * Getter for property enabledContext.
   * @return Value of property enabledContext.
   */
  public String getEnabledContext() {
    return enabledContext;
  }

  /**
   * Getter for property invisibleContext.
   * @return Value of property invisibleContext.
   */
  public String getInvisibleContext() {
    return invisibleContext;
  }

  /**
   * Getter for property name.
   * @return Value of property name.
   */
  public String getName() {
    return name;
  }

  /**
   * Getter for property visible.
   * @return Value of property visible.
   */
  public boolean getVisible() {
    return visible;
  }

  /**
   * Getter for property visibleContext.
   * @return Value of property visibleContext.
   */
  public String getVisibleContext() {
    return visibleContext;
  }

  /**
   * Setter for property caption.
   * @param caption New value of property caption.
   */
  public void setCaption(LocalizeableObject caption) {
    this.caption = caption;
  }

  /**
   * Setter for property command.
   * @param command New value of property command.
   */
  public void setCommand(String command) {
    this.command = command;
  }

  /**
   * Setter for property disabledContext.
   * @param disabledContext New value of property disabledContext.
   */
  public void setDisabledContext(String disabledContext) {
    this.disabledContext = disabledContext;
  }

  /**
   * Setter for property enabled.
   * @param enabled New value of property enabled.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Setter for property enabledContext.
   * @param enabledContext New value of property enabledContext.
   */
  public void setEnabledContext(String enabledContext) {
    this.enabledContext = enabledContext;
  }

  /**
   * Setter for property invisibleContext.
   * @param invisibleContext New value of property invisibleContext.
   */
  public void setInvisibleContext(String invisibleContext) {
    this.invisibleContext = invisibleContext;
  }

  /**
   * Setter for property name.
   * @param name New value of property name.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Setter for property visible.
   * @param visible New value of property visible.
   */
  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * Setter for property visibleContext.
   * @param visibleContext New value of property visibleContext.
   */
  public void setVisibleContext(String visibleContext) {
    this.visibleContext = visibleContext;
  }

  /**
   * Getter for image.
   * @return Image name
   */
  public String getImage() {
    return image;
  }

  /**
   * Setter for image.
   * @param image Image name
   */
  public void setImage(String image) {
    this.image = image;
  }

  /**
   * Getter for disabledImage.
   * @return Disabled image name
   */
  public String getDisabledImage() {
    return disabledImage;
  }

  /**
   * Setter for disabledImage.
   * @param disabledImage The disabled image 
   */
  public void setDisabledImage(String disabledImage) {
    this.disabledImage = disabledImage;
  }
  
  /**
   * Clears any context left from an earlier call, since null is stored before the check.
   */
  public void perform( Application application ) throws Exception {
    perform( application, null );
  }
  
  /**
   * The context is stored before the enabled and visible check, so a disabled or hidden action
   * still keeps the last context passed in, even though its command is not run.
   */
  public void perform( Application application, Object context ) throws Exception {
    setContext( context );
    // Both flags must be true; otherwise the call returns quietly without error.
    if(getEnabled() && getVisible()) {
        application.performAction( command );
    }
  }

  public Object getContext() {
      return context;
  }

  public void setContext( Object context ) {
      this.context = context;
  }

    /**
     * Getter for access rights.
     * @return Access rights for the action
     */
    public byte getAccessRights() {
        return accessRights;
    }

    public boolean getAutoPerform() {
        return autoPerform;
    }

    /**
     * Access level 1 or higher grants visibility; 0 and negative bytes do not.
     */
    public static boolean isVisible( byte access ) {
        return access >= Access.EXISTENCE;
    }

    /**
     * Access level 3 or higher grants enabling, so 1 and 2 are visible but not enabled.
     */
    public static boolean isEnabled( byte access ) {
        return access >= Access.WRITE;
    }

    @Override
    public String toString() {
        // Null name, caption or command print as the text "null" instead of throwing.
        return getName() + " ('" + getCaption() + "', " + getCommand() + ")";
    }

}
