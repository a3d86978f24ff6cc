/*
 * Handles the commands of the top navigation bar. Each handler is found by name through
 * BaseGuiAction.doPerform and receives the entity as an InteractiveGuiEntity. Most handlers cast
 * that entity to TopBar and click a named toolbar entry. The rest move through the view history,
 * close the current view, run a document or help search, open a document chosen from the clipboard
 * list, or show the intro.
 */
package com.cyteto.bsm.webgui.action;

import com.cyteto.bsm.webgui.guiEntity.InteractiveGuiEntity;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.ajax.extjs.NorthbarAdapter;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationConfig;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.impl.ToolTag;
import com.cyteto.v20.gui.topbar.TopBar;
import com.cyteto.v20.intro.SearchAction;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;

public class Action_TopBar extends BaseGuiAction {

  
  public void doChangePassword(InteractiveGuiEntity naviBar) throws GuiActionException {
    // The cast requires the entity to be a TopBar; any other entity throws ClassCastException,
    // which doPerform wraps in a GuiActionException.
    ToolTag tool = ((TopBar) naviBar).getMenu().getToolbar();
    tool.click("Password");
  }


  public void doOpenMailer(InteractiveGuiEntity naviBar) throws GuiActionException {
    ToolTag tool = ((TopBar) naviBar).getMenu().getToolbar();
    tool.click("Mail");
  }

  
  public void doNewSms(InteractiveGuiEntity naviBar) throws GuiActionException {
    ToolTag tool = ((TopBar) naviBar).getMenu().getToolbar();
    tool.click("SMS");
  }
  

  public void doFlyer(InteractiveGuiEntity naviBar) throws GuiActionException {
    ToolTag tool = ((TopBar) naviBar).getMenu().getToolbar();
    tool.click("Flyer");
  }
  
  public void doAttic(InteractiveGuiEntity naviBar) throws GuiActionException {
    ToolTag tool = ((TopBar) naviBar).getMenu().getToolbar();
    tool.click("Attic");
  }

  public void doTimeTracker(InteractiveGuiEntity naviBar) throws GuiActionException {
    ToolTag tool = ((TopBar) naviBar).getMenu().getToolbar();
    tool.click("TimeTracker");
  }


  public void doShowNewProject(InteractiveGuiEntity naviBar) throws GuiActionException {
    ToolTag tool = ((TopBar) naviBar).getMenu().getToolbar();
    tool.click("ShowNewProject");
  }

  
  public void doLogout(InteractiveGuiEntity naviBar) throws GuiActionException {
    ToolTag tool = ((TopBar) naviBar).getMenu().getToolbar();
    tool.click("Logout");
  }

  
  public void doTool(InteractiveGuiEntity naviBar) throws GuiActionException {
    ToolTag tool = ((TopBar) naviBar).getMenu().getToolbar();
    // The entry key joins the TOOL ACL name, a dot and commandParameter, which doPerform stores
    // before it calls this method.
    SimpleMenuEntry entry = 
        (SimpleMenuEntry) tool.getUserEntries().get(
            GuiAcl.TOOL.getName() + "." + commandParameter);
    entry.click();
  }

  
  public void doBack(InteractiveGuiEntity viewNavi) throws GuiActionException {
    viewNavi.getUserApplication().getGuiHistoryManager().backwards();
  }


  public void doForward(InteractiveGuiEntity viewNavi) throws GuiActionException {
    viewNavi.getUserApplication().getGuiHistoryManager().forward();
  }


  public void doCloseWindow(InteractiveGuiEntity viewNavi) throws GuiActionException {
    Application application = viewNavi.getApplication();
    // Closes whichever view the application reports as current, which is looked up at call time
    // rather than taken from the entity.
    application.close(application.getCurrentView());
  }

  
  /**
   * Action performed when searching documents or finding a document using the 
   * link dialog.
   */
  public void doDocumentQuery(InteractiveGuiEntity naviBar) throws GuiActionException {
    
    // The search action is resolved in two steps: its component name comes from the application
    // config, and then the component is looked up by that name.
    ApplicationConfig applicationConfig = naviBar.getApplication().getComponentOfType(ApplicationConfig.class);
    SearchAction searchAction;
    try {
      searchAction = (SearchAction) naviBar.getApplication().getComponentOfName(applicationConfig.getSearchAction());
      // A missing component and a ClassNotFoundException both end as a RuntimeException with the
      // same message.
      if (searchAction == null) throw new RuntimeException("Error loading available document types collection");
    }
    catch (ClassNotFoundException ex) {
      throw new RuntimeException("Error loading available document types collection", ex);
    }

    InteractiveGuiEntity.EntityParameters input = naviBar.getUserInput();
    
    // queryLogic and querystring are passed to the search unchanged, so they may be null if the
    // user did not send them.
    String queryLogic = input.asString("queryLogic");
    String doctype = input.asString("doctype");
    String querystring = input.asString("querystring");
    
    // A blank doctype or one that trims to "-1" becomes null; for example " -1 " trims to "-1", so
    // search receives null instead of that placeholder.
    if ((doctype != null) && ((doctype.trim().length() == 0) || doctype.trim().equals("-1"))) {
      doctype = null;
    }
    
    searchAction.search(querystring, queryLogic, doctype);
    
  }


  public void doHelpSearch(InteractiveGuiEntity naviBar) throws GuiActionException {
    ServletApplication application = naviBar.getUserApplication();
    InteractiveGuiEntity.EntityParameters input = naviBar.getUserInput();
    String keyword = input.asString("keyword");
    // The keyword goes to the help search as given, with no trimming or null check here.
    NorthbarAdapter.helpSearch(application, keyword);
  }


  public void doGotoClipboard(InteractiveGuiEntity naviBar) throws GuiActionException {
    
    Application application = naviBar.getApplication();
    InteractiveGuiEntity.EntityParameters input = naviBar.getUserInput();
    
    String linkText = input.asString("clipboardSelect");
    
    if (linkText == null) return;
    // A null, blank or exactly "-1" selection means nothing was chosen, so the method returns
    // without showing anything.
    if ((linkText.trim().length() == 0) || linkText.equals("-1")) return;
    
    try {
      DocumentLink link = new DocumentLink(linkText);
      
      // The document is loaded through the link and then shown; each failure case is handled
      // differently below.
      application.show(application.getDocument(link));
    } 
    catch (MalformedDocumentLinkException ex) {
      // Link text that cannot be parsed is ignored silently, with no message to the user.
      return;
    }
    catch (DataNotFoundException ex) {
      // A link that parses but has no stored document gets a localized error message, while
      // application and access errors are shown via show(ex).
      application.showMessage(
          new LocalizedString("Error", "Document not found in datastore"));
    } 
    catch (ApplicationException ex) {
      application.show(ex);
    } 
    catch (AccessException ex) {
      application.show(ex);
    }    
    
  }


  /**
   * doPerform cannot reach this method, because dispatch needs a "do" prefix and a single
   * InteractiveGuiEntity parameter; it closes the view it is given.
   */
  public void cancel(ActionEvent actionEvent, View view) {
    Application application = view.getUserApplication();
    application.close(view);
  }


  public void doIntro(InteractiveGuiEntity naviBar) throws GuiActionException {
    naviBar.getUserApplication().showIntro();
  }

  
}
