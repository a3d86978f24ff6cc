/*
 * Builds a servlet GUI tool bar from a fixed set of buttons (mail, new message, home dir, archive,
 * logout) plus user entries taken from the application toolbox when ./config/Default.tools exists.
 * The constructor registers the tag as an interactive tag and creates the buttons. getButtons
 * turns access-list visibility and enabled flags into an ordered list for templates, while show
 * writes separators and the user-entry image buttons straight to the output. A request comes back
 * through handle, which finds this tag's parameter by id and routes it either to a user entry's
 * click or to click, which callback also uses. The user-entry collections are created together on
 * the first addUserEntry and stay null until then.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.access.acl.AccessControlEntry;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.password.gui.PasswordView;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.ApplicationToolbox;
import com.cyteto.v20.archive.gui.ArchiveSearchView;
import com.cyteto.v20.archive.gui.ArchivesAction;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.gui.access.ToolAcl;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.history.MenuAction;
import com.cyteto.v20.history.HistoryManager;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.impl.Inbox;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.webtest.Webtest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.velocity.VelocityContext;

@SuppressWarnings({ "deprecation", "serial", "rawtypes", "unchecked" })
public class ToolTag
    extends
    PaneImpl
    implements
    InteractiveTag, ToolAcl, SimpleCallback
{
  protected ServletApplication application;

  protected Text text;

  // Toolbox entries in insertion order; show and getButtons walk this list, so it fixes the order
  // of user buttons.
  private Vector<MenuEntry> userEntries;

  // Entries keyed by getName; a later entry with the same name replaces the earlier one here,
  // while both stay in userEntries.
  private Hashtable<String, MenuEntry> userEntriesByName;

  // One prebuilt image button per entry, keyed by the entry object itself; show picks this map or
  // the disabled one by getEnabled.
  private Hashtable<MenuEntry, ImageButton> userEntryButtons;

  private Hashtable<MenuEntry, ImageButton> userEntryDisabledButtons;

  // Tag id that handle compares with the text between "Id_" and the first dot of each parameter
  // name; it is also written into user-entry button names.
  public String id;

  private DesktopController desktopController;

  // Shown when the inbox has unread messages; nomail is the same mailer action with a plain icon.
  private ToolTagButton mail;

  private ToolTagButton nomail;

  private ToolTagButton sms;

  private ToolTagButton flyerB;

  private ToolTagButton attic;

  private ToolTagButton logout;

  private Inbox inbox = null;

  // True only when an inbox is given and the mailer config reports a full mailer; it gates the
  // new-message button.
  boolean isMailerPro = false;

  private List<ToolTagButton> buttons;

  public ToolTag (ServletApplication application,
      DesktopController desktopController, Inbox inbox)
  {
    this.application = application;
    this.desktopController = desktopController;
    this.inbox = inbox;
    if (inbox != null)
    {
      isMailerPro = BsmMailer.getInstance().getConfig().isFullMailer();
    }

    application.registerInteractiveTag(this, ServletApplication.LATE_PERFORMER);

    flyerB = new ToolTagButton(application.getCaption("Tooltip", "Home Dir"),
        "famfamfam/folder_user.png", "flyer");
    sms = new ToolTagButton(application.getCaption("Tooltip",
        "new Mail Message"), "famfamfam/email_go.png", "newSms");
    mail = new ToolTagButton(application.getCaption("Tooltip", "Mail"),
        "famfamfam/email_arrive.png", "openMailer");
    nomail = new ToolTagButton(application.getCaption("Tooltip", "Mail"),
        "famfamfam/email.png", "openMailer");
    attic = new ToolTagButton(ArchivesAction.CAPTION.toString(application),
        "famfamfam/database_save.png", "attic");

    // User entries are loaded only when this tools file exists; otherwise the bar has just the
    // fixed buttons.
    String fileName = application.fullname("./config/Default.tools");
    if (new File(fileName).exists())
    {
      ApplicationToolbox toolbox = application
          .getComponentOfType(ApplicationToolbox.class);

      Iterator children = toolbox.getRoot().iterator();
      if (children != null)
      {
        Iterator i = children;
        while (i.hasNext())
        {
          // Each root child of the toolbox becomes a user entry with its own enabled and disabled
          // image button.
          addUserEntry((MenuEntry) i.next());
        }
      }
    }

    logout = new ToolTagButton(application.getCaption("Tooltip", "Logout"),
        "off2_i1_16.gif", "logout");

  }

  @Override
  public void show (GuiRuntime guiRuntime, VelocityContext parentContext,
      String extra, boolean supportGui4)
      throws GuiRuntimeException
  {
    application.addInteractiveTag(this);

    AccessControlList acl = application.getAcl();

    // Counts visible buttons across all groups, so a line break falls on the 7th, 14th and so on;
    // e.g. with mail, home dir and archive visible plus four visible user entries, the fourth user
    // entry is number 7 and gets "<br/>" before it instead of a space.
    int buttonCount = 0;
    AccessControlEntry aclEntry = null;
    // Mail and new message are considered only when an inbox was given, and each fixed button
    // counts only when its access entry passes visibleOrNull.
    if (inbox != null)
    {
      aclEntry = acl.get(MAIL, true);
      if (acl.visibleOrNull(aclEntry))
      {
        if (++buttonCount > 0 && buttonCount % 7 == 0)
        {
          guiRuntime.getOut().println("<br/>");
        }
        else
        {
          Text.SPACE.show(guiRuntime, parentContext, null, supportGui4);
        }
      }

      aclEntry = acl.get(SMS, true);
      // The new-message slot also needs the full-mailer flag set in the constructor.
      if (acl.visibleOrNull(aclEntry) && isMailerPro == true)
      {
        if (++buttonCount > 0 && buttonCount % 7 == 0)
        {
          guiRuntime.getOut().println("<br/>");
        }
        else
        {
          Text.SPACE.show(guiRuntime, parentContext, null, supportGui4);
        }
      }
    }

    aclEntry = acl.get(FLYER, true);
    Flyer flyer = (Flyer) application.getModule("Flyer");
    // Home dir counts only when a Flyer module is loaded.
    if (flyer != null && acl.visibleOrNull(aclEntry))
    {
      if (++buttonCount > 0 && buttonCount % 7 == 0)
      {
        guiRuntime.getOut().println("<br/>");
      }
      else
      {
        Text.SPACE.show(guiRuntime, parentContext, null, supportGui4);
      }
    }

    aclEntry = acl.get(ATTIC, true);
    HistoryManager historyManager = HistoryManager.getInstance();
    // The archive slot also needs a HistoryManager instance.
    if (acl.visibleOrNull(aclEntry) && historyManager != null)
    {
      if (++buttonCount > 0 && buttonCount % 7 == 0)
      {
        guiRuntime.getOut().println("<br/>");
      }
      else
      {
        Text.SPACE.show(guiRuntime, parentContext, null, supportGui4);
      }
    }

    // User entries are filtered by their own getVisible flag, not by the access list.
    for (int i = 0; userEntries != null && i < userEntries.size(); i++)
    {
      MenuEntry entry = userEntries.get(i);
      if (entry.getVisible())
      {
        if (++buttonCount > 0 && buttonCount % 7 == 0)
        {
          guiRuntime.getOut().println("<br/>");
        }
        else
        {
          Text.SPACE.show(guiRuntime, parentContext, null, supportGui4);
        }

        // The entry's enabled flag selects which of its two prebuilt buttons is written.
        ImageButton button = (entry.getEnabled() ? userEntryButtons
            : userEntryDisabledButtons).get(entry);
        button.show(guiRuntime, parentContext, null, supportGui4);
      }
    }

    aclEntry = acl.get(LOGOUT, true);
    if (acl.visibleOrNull(aclEntry))
    {
      if (++buttonCount > 0 && buttonCount % 7 == 0)
      {
        guiRuntime.getOut().println("<br/>");
      }
      else
      {
        Text.SPACE.show(guiRuntime, parentContext, null, supportGui4);
      }
    }
  }

  public List getButtons ()
  {
    // A new list replaces the field on each call, so it reflects the current access and unread
    // state; order is mail, new message, home dir, archive, user entries, logout.
    buttons = new ArrayList<ToolTagButton>();

    AccessControlList acl = application.getAcl();

    AccessControlEntry aclEntry = null;
    // With gui4 active the fixed buttons other than logout are left out; user entries and logout
    // are still added.
    if (inbox != null
        && !application.gui4())
    {
      aclEntry = acl.get(MAIL, true);
      if (acl.visibleOrNull(aclEntry))
      {
        // Any unread message selects the mail icon, zero unread selects nomail; both need the
        // entry to be visible and enabled.
        boolean biff = inbox.getUnreadCount(application) > 0;

        if (acl.enabledOrNull(aclEntry))
        {
          if (biff)
          {
            buttons.add(mail);
          }
          else
          {
            buttons.add(nomail);
          }
        }
      }

      aclEntry = acl.get(SMS, true);
      if (acl.visibleOrNull(aclEntry) && isMailerPro == true
          && acl.enabledOrNull(aclEntry))
      {
        buttons.add(sms);
      }
    }

    if (!application.gui4())
    {
      Flyer flyer = (Flyer) application.getModule("Flyer");
      aclEntry = acl.get(FLYER, true);
      if (flyer != null && acl.visibleOrNull(aclEntry)
          && acl.enabledOrNull(aclEntry))
      {
        buttons.add(flyerB);
      }

      HistoryManager historyManager = HistoryManager.getInstance();
      aclEntry = acl.get(ATTIC, true);
      if (acl.visibleOrNull(aclEntry) && historyManager != null
          && acl.enabledOrNull(aclEntry))
        buttons.add(attic);
    }

    for (int i = 0; userEntries != null && i < userEntries.size(); i++)
    {
      MenuEntry entry = userEntries.get(i);
      if (entry.getVisible())
        buttons.add(new ToolTagButton(entry.getCaption().toString(application),
            entry.getImage(), entry.getName()));
    }

    aclEntry = acl.get(LOGOUT, true);
    if (acl.visibleOrNull(aclEntry) && acl.enabledOrNull(aclEntry))
      buttons.add(logout);

    return buttons;
  }

  @Override
  public String getId ()
  {
    return id;
  }

  @Override
  public void setId (String id)
  {
    this.id = id;
  }

  @Override
  public void handle (Request request)
  {
    // Parameter names look like "Id_<id>.<button>", optionally with "=" parts
    Iterator i = request.getParameterNames().iterator();
    while (i.hasNext())
    {
      String name = (String) i.next();
      if (name.indexOf(".") >= 3)
      {
        // The id sits between the three-character prefix "Id_" and the first dot, matching the
        // names built in addUserEntry; a name with a dot within that prefix is skipped.
        String currentId = name.substring(3, name.indexOf("."));
        if (!currentId.equals(getId()))
        {
          continue;
        }

        // Worked example for an image submit "Id_5.UserAction_Foo.x": with no "=", indexOf("=")+1
        // is 0, a dot is found, and the else branch cuts at the last dot to "Id_5.UserAction_Foo";
        // the step below keeps the text after its last dot, "UserAction_Foo".
        String value = null;
        // With "=", e.g. "Id_5.b=Logout.x", the text between the first "=" and the last dot,
        // "Logout", is used; with no later dot, the text after a single "=", or between the first
        // and last "=", is taken.
        if (name.indexOf(".", name.indexOf("=") + 1) == -1)
        {
          if (name.indexOf("=") == name.lastIndexOf("="))
          {
            value = name.substring(name.indexOf("=") + 1);
          }
          else
          {
            value = name.substring(name.indexOf("=") + 1,
                name.lastIndexOf("="));
          }
        }
        else
        {
          value = name.substring(name.indexOf("=") + 1, name.lastIndexOf("."));
        }

        value = value.substring(value.lastIndexOf('.') + 1);

        // Enabled user-entry buttons are looked up by entry name ("Foo" above); a disabled
        // button's "DisabledUserAction_" name goes to click, which matches it only if some entry
        // has that exact name.
        if (value.startsWith("UserAction_"))
        {
          MenuEntry entry = userEntriesByName
              .get(StringUtils.after(value, "UserAction_"));
          entry.click();
        }
        else
          click(value);
        // Only the first parameter carrying this tag's id is acted on.
        break;
      }
    }
  }

  public void click (String button)
  {
    // Fixed names are tried in order; anything else is looked up in the user entries with the TOOL
    // prefix, then the MENU prefix, then bare, and an unknown name does nothing.
    if (StringUtils.equal(button, "Password", true, true, true))
    {
      // Password and Attic only fetch the component of that type from the application.
      application.getComponentOfType(PasswordView.class);
    }
    else if (StringUtils.equal(button, "Logout", true, true, true))
    {
      application.logout();
    }
    else if (StringUtils.equal(button, "Flyer", true, true, true))
    {
      try
      {
        Flyer flyer = (Flyer) application.getModule("Flyer");
        application.show(flyer.home().getDocument());
      }
      catch (Exception ex)
      {
        // Any failure while getting the home document goes to application.show instead of
        // propagating.
        application.show(ex);
      }
    }
    else if (StringUtils.equal(button, "Attic", true, true, true))
    {
      application.getComponentOfType(ArchiveSearchView.class);
    }
    else if (StringUtils.equal(button, "Mail", true, true, true))
    {
      desktopController.mailer();
    }
    else if (StringUtils.equal(button, "SMS", true, true, true))
    {
      desktopController.newSMS();
    }
    else if (getUserEntries() != null)
    {
      MenuEntry entry = (MenuEntry) getUserEntries()
          .get(GuiAcl.TOOL.getName() + "." + button);
      if (entry == null)
      {
        entry = (MenuEntry) getUserEntries()
            .get(GuiAcl.MENU.getName() + "." + button);
      }
      if (entry == null)
      {
        entry = (MenuEntry) getUserEntries().get(button);
      }
      if (entry != null)
      {
        MenuAction.performAndKeep(entry, MenuAction.Source.TOOLBAR,
            application);
      }
    }
  }

  public void addUserEntry (MenuEntry entry)
  {
    // All four collections are created together, so a null userEntries means none exist yet.
    if (userEntries == null)
    {
      userEntries = new Vector<MenuEntry>();
      userEntriesByName = new Hashtable<String, MenuEntry>();
      userEntryButtons = new Hashtable();
      userEntryDisabledButtons = new Hashtable();
    }
    String entryName = entry.getName();
    userEntries.add(entry);
    userEntriesByName.put(entryName, entry);
    // handle parses this "Id_<id>.UserAction_<entryName>" name back; the id in force at this call
    // is the one written into it.
    ImageButton button = new ImageButton("Id_" + getId() + ".UserAction_"
        + entryName, "images/" + entry.getImage());
    button.setAlternativeText(entry.getCaption().toString(application));
    userEntryButtons.put(entry, button);
    ImageButton disabledButton = new ImageButton("Id_" + getId()
        + ".DisabledUserAction_" + entryName, "images/"
        + entry.getDisabledImage());
    // The disabled button's alternative text is prefixed with the localized "disabled" caption.
    disabledButton.setAlternativeText(
        application.getCaption("System", "disabled") + ": "
            + entry.getCaption().toString(application));
    userEntryDisabledButtons.put(entry, disabledButton);
  }

  // Returns the live name map itself, null until the first addUserEntry; click casts its values to
  // MenuEntry.
  public Hashtable getUserEntries ()
  {
    return userEntriesByName;
  }

  // Tooltip, image and action for one template button; the values are held in fields, not as map
  // entries.
  public class ToolTagButton
      extends
      HashMap
  {
    private static final long serialVersionUID = 1L;

    String tooltip;

    String image;

    String action;

    ToolTagButton (String tooltip, String image, String action)
    {
      this.tooltip = tooltip;
      this.image = image;
      this.action = action;
    }

    public String getTooltip ()
    {
      return tooltip;
    }

    public String getImage ()
    {
      return image;
    }

    public String getAction ()
    {
      return action;
    }

    /**
     * Returns a CSS-safe form of the action only while Webtest.SELENIUM is set, otherwise null.
     */
    public String getSeleniumId ()
    {
      if (Webtest.SELENIUM)
      {
        return Webtest.cleanCssClassName(action);
      }
      return null;
    }
  }

  // Callback values are treated as button names and go straight to click.
  @Override
  public void callback (String value)
  {
    click(value);
  }
}
