/*
 * Drives an Ext JS web client through a Selenium RC session for automated GUI tests. Each method
 * either issues Selenium clicks and keystrokes or evaluates JavaScript in the page with getEval,
 * then polls until the page shows the change. Elements are found by CSS selectors that
 * createCssSeletor builds from a view ref, a tab and a field name, and component ids read back
 * from the page aim the clicks. Most waits count polls of waitForGui milliseconds, while page
 * loads and waitForCondition use waitForReload. Time spent in sleep(long) is summed so that
 * stopTimer can report elapsed time without it, which needs startTimer to be called first.
 */
package com.cyteto.v20.webtest.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.webtest.Config;
import com.thoughtworks.selenium.Selenium;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Gui5Browser {


  public int debug = 3; // 0 = errors, 1 = warnings, 2 = commands, 3 = details


  private Selenium selenium;
  /**
   * Login and reload open only the path of this URL; openView appends a '#!/' fragment to the full
   * URL instead.
   */
  private URL url;
  /**
   * Supplies the default login credentials and the sleep settings used by sleep().
   */
  private Config config;
  public long waitForReload = 10000; // 10 seconds, to wait for first Selenium action after page reload
  public long waitForGui = 100; // COULDDO: Sometimes 100ms is not enough here: Maybe wait for something GUI-specific?




  public Gui5Browser( Selenium selenium, URL url, Config config ) {
    this.selenium = selenium;
    this.url = url;
    this.config = config;
    log( "Browser initialized", 2 );
  }

  /**
   * Set by startTimer; together with sleepTime it is the baseline for stopTimer.
   */
  private long startTime;
  /**
   * Milliseconds spent in sleep(long) since startTimer, subtracted by stopTimer so that pauses are
   * not counted as measured time.
   */
  private long sleepTime = 0;

  public void startTimer() {
    startTime = System.currentTimeMillis();
    sleepTime = 0;
  }

  public long stopTimer() {
    long now = System.currentTimeMillis();
    // Example: started at 1000, now 5000, with 1200 ms slept gives 2800.
    return now - (startTime + sleepTime);
  }


  public void reload() {
    log( "Reload Page", 2 );
    selenium.open( url.getPath() );
    waitForPageToLoad( true ); // Reload -> wait for ext
  }




  public void login( String login, String password ) {
    log( "login: " + login + " (" + url.getPath() + ")", 2 );
		selenium.open( url.getPath() );
    waitForPageToLoad( false ); // no ext here
		selenium.type( "css=#bsm-name input", login );
		selenium.type( "css=#bsm-password input", password );
		selenium.click( "css=#bsm-login-button input" );
    waitForPageToLoad( true ); // wait for ext
    // Up to 20 polls of waitForGui (2 s by default) for the .bsm root, which createCssSeletor
    // anchors unreferenced selectors to.
    waitForVisible( "css=.bsm", 20 );
	}



	public void logout() {
    log( "logout", 2 );
		selenium.click( "css=.bsm-role-logout" );
	}


	public boolean isHome() {
    log( "isHome", 3 );
		return selenium.isVisible("css=.bsm-home");
	}


	public void toggleHome() {
    log( "toggleHome", 2 );
		String id = null;
		// Tries each matching component index in turn until one has a visible element, then clicks
		// that one.
		for( int i = 0; id == null; i++ ) {
			id = this.getCmpElId( "*[role=\"toggleHome\"]", i );
			if( !selenium.isVisible( "id=" + id ) ) id = null;
		}
		selenium.click( "id=" + id );
    // Waits up to 2 s for the clicked toggle to become hidden.
    waitForNotVisible( "id=" + id, 20 );
	}



  public void openView( String ref ) {
    String oldRef = getActiveRef();
    // Skips opening when ref is already the active one.
    if( !J.equal( ref, oldRef ) ) {

      log( "openView: " + ref, 2 );
      // Example: ref 'Contacts' is appended to the full URL as the fragment '#!/Contacts'.
      String viewUrl = url.toString() + "#!/" + ref;

      selenium.open( viewUrl );
      waitForNewView( ref, oldRef );

    }

  }



  public String createDocument( String type, boolean internalName ) {

    log( "createDocument: " + type, 2 );
    // Name of the field in the creation dialog where the document type is entered.
    String name = "DocumentType";
    String oldRef = getActiveRef();

    // 1. Type
	  selenium.click( "css=.bsm-icon-topbar-create" );
    // 2000 polls of waitForGui, so up to 200 s by default.
    waitForVisible( "css=" + createCssSeletor( null, null, name ), 2000 );
    // With internalName, the type is first translated through getCaption with the 'Document'
    // filter so that the displayed caption is typed.
    if( internalName ) type = getCaption( "Document", type );
    setGuiValue( null, name, type );
    // The confirm click submits the type. waitForNewView with a null ref then waits only for the
    // active ref to move away from oldRef.
    confirmValue( null, name );
    waitForNewView( null, oldRef );
    String ref = getActiveRef();

    log( "View changed: " + oldRef + " -> " + ref, 3 );
    return ref;
  }



  public void batchCreate( String type, int count, Map<String, List<String>> values, boolean internalName ) {

    log( "batchCreate: " + type + "(" + count + ")", 2 );

    // create 'count' documents
    for( int i = 0; i < count; i++ ) {

      // create
      String ref = createDocument( type, internalName );

      // set values
      for( String name : values.keySet() ) {
        List<String> list = values.get( name );
        // Values cycle per document: a list of two values over three documents uses indices 0, 1,
        // 0. An empty list makes the modulo throw ArithmeticException.
        setGuiValue( ref, name, list.get( i % list.size() ) );
      }



      // The ref that is active before saving lets waitForNewView detect the view change after
      // Save, or the saved ref becoming active.
      String activeRef = getActiveRef(); // wait for all now valid refs in ext...
      sleep( waitForGui ); // TODO: Make this threadsafe... check for refs in ExtJS
      performAction( "Save", ref );
      waitForNewView( ref, activeRef );

    }

  }




  public void setTab( String tab ) {

    log( "setTab: " + tab, 2 );
    // Example: tab 'Details' gives '.x-tab.bsm-tab-Details'. The tab name is not passed through
    // clsProtect here.
    String css = ".x-tab.bsm-tab-" + tab;
    selenium.click( "css=" + css );
    // Waits until the tab element carries the x-active class.
    waitForCondition( "var tabEl = Ext.get( Ext.query('" + css + "' )[0] ); tabEl && tabEl.hasCls('x-active')" );
  }


  public void find( String pattern, String type ) {

    String ref = "Find";
    // A null pattern or type is entered as an empty string, which setGuiValue turns into a
    // backspace key press.
    setGuiValue( ref, "Pattern", pattern == null ? "" : pattern );
    setGuiValue( ref, "DocumentType", type == null ? "" : type );
    // The interval count comes from the timings: 10000/2/100 = 50 polls, which is half of
    // waitForReload.
    waitForVisible( "css=.bsm-workspace-overview", (int)(this.waitForReload/2/this.waitForGui) );


  }





  public String[] getRequiredFields( String ref ) {

    log( "getRequiredFields: " + ref, 2 );

    // The script collects the names of the required values that belong to ref and returns them
    // joined with commas.
    String fields = getEval(
      "var s = Ext.getStore('Values'), fields = [];" +
      "s.each( function( item ) { " +
	    " if( item.get('required') && item.getRef() == '" + ref + "' )" +
	    "    fields.push(item.get('name'));" +
	    "});" +
	    "fields.join(',');"
    );

    // With no required fields the script returns an empty string, and split then yields a
    // one-element array holding ''.
    return fields.split( "," );
  }




  public String getCaption( String filter, String caption ) {

    // The key is the filter and the caption joined by '|', e.g. 'Document|Invoice'.
    String jsCode = "bsm.Captions.get( '" + filter + "|" + caption + "', false );";
    String translated = getEval( jsCode );

    // An unchanged result is taken as a translation that has not loaded yet. There are up to 5
    // retries 200 ms apart, after which the caption itself may come back. These sleeps bypass
    // sleep(long), so the timer does not exclude them.
    for( int tries = 0; J.equal( translated, caption ) && tries < 5; tries++ ) {
      try { Thread.sleep( 200 ); } catch( InterruptedException ex ) {}
      translated = getEval( jsCode ); // 5 x 200ms for asynchronous translation...
    }

    return translated;
  }




  public void setGuiValue( String ref, String name, String value ) {

    log( "setGuiValue: " + ref + " / " + name + " : " + value, 2 );

    String css = createCssSeletor( ref, null, name );
    // The id of the first matching element serves as the Ext component id for the hasOptions and
    // isExpanded checks.
    String cmpId = getEval( "Ext.query('" + css + "')[0].id" );
    boolean hasOptions = "true".equals( getEval( "var c = Ext.getCmp('" + cmpId + "'); c.hasOptions && c.hasOptions();" ) ); // like date fields etc
    // Keystrokes target the inner input of the field component.
    String selector = "css=" + css + " .x-form-field";

    // Check if visible in GUI
    if( selenium.isVisible( selector ) ) {

      log( "setGuiValue: " + cmpId + " (options: " + hasOptions + ")", 3 );
      selenium.click( selector );
      // Clearing first makes the typed keys replace the old value rather than append to it.
      selenium.type( selector, "" );
      if( hasOptions ) { // Open list
        // Key code 40 (down arrow) expands the option list, and the expansion is awaited before
        // typing.
        selenium.keyPress( selector, "\\40" );
        waitForCondition( "var c = Ext.getCmp('" + cmpId + "'); c.isExpanded;" );
      }
      if( value.length() > 0 ) selenium.typeKeys( selector, value ); // Create value. TODO: make sure target is right
      else selenium.keyPress( selector, "\\8" ); // Delete value
      if( hasOptions ) {
        // Once the typed text has filtered the option store, key code 13 (Enter) picks the
        // highlighted option.
        waitForCondition( "var c = Ext.getCmp('" + cmpId + "'); c.store.isFiltered();" );
        selenium.keyPress( selector, "\\13" );
      }



    // Fallback: value not visible in GUI... set values in background
    } else if( !hasOptions ) setValue( ref, name, value );
    else log( "setGuiValue: Cmp not visible, change tab or use setValue()", 0 );

  }



  public void confirmValue( String ref, String name ) {

    String css = createCssSeletor( ref, null, name );
    // createDocument relies on this click to submit the chosen type.
    selenium.click( "css=" + css + " .bsm-field-confirm" );

  }


  public void setValue( String ref, String name, String value ) {
    setValue( ref, name, value, false );
  }

  public void setValue( String ref, String name, String value, boolean raw ) {

    // Example: abc becomes 'abc' as a JS literal. With raw, numbers or booleans pass through
    // unquoted.
    if( !raw ) value = "'" + value + "'";
    log( "setValue: " + ref + " / " + name, 2 );
    String getValue = "bsm.getValue('" + ref + "','" + name + "')";
    // The old value is read first so that the wait below can detect the change.
    String old = getEval( getValue + ".getValue();" );
    log( "setValue: " + old + " -> " + value + ")", 3 );
    getEval( getValue + ".setValue(" + value + ");" );
    // value is already a JS expression (quoted unless raw)
    waitForCondition( "var v = " + getValue + ".getValue();" +
       "v != '" + old + "' || v == " + value );
  }


  /**
   * selects all rows having a cell that contains 'pattern'.
   * @param ref ref of the focused view
   * @param name name of the grid e.g. 'Contacts'
   * @param pattern attribute value to match
   */
  public void select( String ref, String name, String pattern ) {

    log( "select: " + ref + " / " + name + " : " + pattern, 2 );
    String css = createCssSeletor( ref, null, name );
    waitForVisible( "css=" + css, 20 );
    String cmpId = getEval( "Ext.query('" + css + "')[0].id" );

    // Rows and cells are scanned from last to first, and cells with class x-grid-cell-special are
    // skipped. The first matching cell of a row records that row's checker id, so each row is
    // selected at most once.
    String[] checkerIds = getEval(
        "var rows = Ext.query( '#" + cmpId + " .x-grid-row' ), i = rows.length, result = [];" +
        "while( i-- ) {" +
        "  var row = rows[i], cols = Ext.fly( row ).query('.x-grid-cell'), j = cols.length, found = 0;" +
        "  while( j-- && !found ) {" +
        "    var col = cols[j], cls = col.className;" +
        "    if( cls.indexOf( 'x-grid-cell-special' ) < 0 && col.innerHTML.indexOf( '" + pattern + "' ) > -1 ) {" +
        "      var el = Ext.fly( row ).down( '.x-grid-row-checker' );" +
        "      found = result.push( el && el.id );" +
        "    }" +
        "  }" +
        "};" +
        "result.join(';');"

    ).split(";");

    // With no match the split yields one empty id, which is skipped but still counted in the log.
    for( String checker : checkerIds ) if( checker.length() > 0 ) selenium.click( "css=#" + checker ); // jumps to top on selection...

    log( "select END: " + checkerIds.length + " item(s) selected.", 3 );
  }



  /**
   * selects the row at the given index.
   * @param ref ref of the focused view
   * @param name name of the grid e.g. 'Contacts'
   * @param index to check row index
   */
  public void select( String ref, String name, int index ) {

    log( "select: " + ref + " / " + name + " Index: " + index, 2 );
    String css = createCssSeletor( ref, null, name );
    waitForVisible( "css=" + css, 20 );
    String cmpId = getEval( "Ext.query('" + css + "')[0].id" );
    // An index past the last row finds no row and so returns an empty string.
    String[] checkerIds = getEval(
          "var row = Ext.query( '#" + cmpId + " .x-grid-row' )[ " + index + " ], result = []," +
          "  el = row && Ext.fly( row ).down( '.x-grid-row-checker' );" +
          "if( el ) result.push( el.id );" +
          "result.join(';');"
     ).split(";");
     for( String checker : checkerIds ) if( checker.length() > 0 ) selenium.click( "css=#" + checker ); // jumps to top on selection...
    log( "select END: " + checkerIds.length + " item(s) selected.", 3 );
  }



  /**
   * Clicks on a row having a cell that contains 'pattern'.
   * @param ref ref of the focused view
   * @param name name of the grid e.g. 'Contacts'
   * @param pattern attribute value to match
   * @return new ref or null in case of error
   */
  public String listOpen( String ref, String name, String pattern ) {

    log( "listOpen: " + ref + " / " + name + " : " + pattern, 2 );
    String css = createCssSeletor( ref, null, name );
    waitForVisible( "css=" + css, 20 );
    String cmpId = getEval( "Ext.query('" + css + "')[0].id" );
    // Same scan as select, but it stops at the first match from the bottom and returns the id of
    // the row-numberer cell, or '' when nothing matches.
    String id = getEval(
        "var rows = Ext.query( '#" + cmpId + " .x-grid-row' ), i = rows.length, result;" +
        "while( i-- && !result ) {" +
        "  var row = rows[i], cols = Ext.fly( row ).query('.x-grid-cell'), j = cols.length;" +
        "  while( j-- && !result ) {" +
        "    var col = cols[j], cls = col.className;" +
        "    if( cls.indexOf( 'x-grid-cell-special' ) < 0 && col.innerHTML.indexOf( '" + pattern + "' ) > -1 ) {" +
        "      var el = Ext.fly( row ).down( '.x-grid-rownumberer' );" +
        "      result = el ? el.id : '';" +
        "    }" +
        "  }" +
        "};" +
        "result || '';"
    );

    if( id.length() < 1 ) {
      log( "Could not find list entry for: '" + pattern + "'", 1 );
      return null;
    }

    // Clicking the row number opens the entry. A null ref makes waitForNewView wait only for the
    // active ref to leave ref.
    selenium.click( "css=#" + id );
    waitForNewView( null, ref );
    String newRef = getActiveRef();

    log( "View changed: " + ref + " -> " + newRef, 3 );
    return newRef;
  }



  public String getActiveRef() {
    // Read from the page's bsm object; the wait helpers compare against this value.
    return getEval( "bsm.getActiveRef();" );
  }



  // TODO: Duplicated!
  /**
   * Clicks on the row at the given index.
   * @param ref ref of the focused view
   * @param name name of the grid e.g. 'Contacts'
   * @param index to be opened
   * @return new ref or null in case of error
   */
  public String listOpen( String ref, String name, int index ) {

    log( "listOpen: " + ref + " / " + name + " Index: " + index, 2 );
    String css = createCssSeletor( ref, null, name );
    waitForVisible( "css=" + css, 20 );
    String cmpId = getEval( "Ext.query('" + css + "')[0].id" );
    // Same lookup by position. The script's value is its final assignment: the row-numberer id or
    // ''.
    String id = getEval(
          "var row = Ext.query( '#" + cmpId + " .x-grid-row' )[ " + index + " ], result = []," +
          "  el = row && Ext.fly( row ).down( '.x-grid-rownumberer' );" +
          "result = el ? el.id : '';"
    );

    if( id.length() < 1 ) {
      log( "Could not find list entry for index: " + index, 1 );
      return null;
    }

    selenium.click( "css=#" + id );
    waitForNewView( null, ref );
    String newRef = getActiveRef();

    log( "View changed: " + ref + " -> " + newRef, 3 );
    return newRef;
  }



  public void optionsSelect( String name, String pattern ) {
    // Option lists live in the view whose ref is 'Overview'.
    select( "Overview", name, pattern );
  }


  public void optionsSelect( String name, int index ) {
    select( "Overview", name, index );
  }


  public void optionsConfirm( String name ) {

    log( "optionsConfirm: " + name + "", 2 );

    String css = createCssSeletor( "Overview", null, name );
    String selector = "css=" + css;

    // Presence is checked before visibility, so isVisible is only asked about an element that
    // exists.
    if( !selenium.isElementPresent( selector ) || !selenium.isVisible( selector ) ) {
      log( "No options list visible for '" + name + "'", 1 );
      return;
    }

    // Looks inside the list component for the child whose role is IncludeSelection and returns its
    // element id, or ''.
    String id = getEval(
      "var c = Ext.getCmp('" + getFieldId( css ) + "'), btn = c && c.down('*[role=\"IncludeSelection\"]');" +
      "btn ? btn.el.id : '';"

    );

    if( id.length() < 1 ) {
      log( "Could not find 'IncludeSelection'-Button for '" + name + "'", 0 );
      return;
    }

    selenium.click( "css=#" + id );

  }



  /**
   *
   * @param path absolute path to select
   * @param secondary if true clicks on secondary action in the row (e.g. delete/duplicate)
   */
  public void menu( String path, boolean secondary ) {

    log( "menu: " + path + (secondary ? "(secondary)" : "" ), 2 );

    String menuId = getFieldId( ".bsm-context-menu" );
    waitForVisible( "css=#" + menuId, 20 );
    String id = "";
    // Walks the context-menu tree one path part per depth. A row matches when its bsm-tree-depth-N
    // class equals the part's depth and its tag-stripped HTML contains the part. If a shallower
    // row comes right after a collapsed, non-leaf match, the walk ends with '#' plus that row's id
    // to signal that it must be expanded. A part with no match yields ''.
    String script =
      "var u, parts = '" + path + "'.split('/'), tagExp = /(<[^>]*>)/gm, exp = /.*bsm-tree-depth-([^\\s]+).*/," +
      "  el = Ext.get('" + menuId + "').down('.x-grid-table .x-grid-header-row'), end = false;" +
      "for( var i = 0, len = parts.length; !end && el && i < len; i++ ) {" +
      "  var part = parts[i], cls = 'bsm-tree-depth-' + (i+1), pos = el, found = false;" +
      "  for( var j = 0; !end && !found && (pos = pos.next()); j++ ) {" +
      "    var depth = pos.dom.className.replace( exp, '$1' );" +
      "    if( depth == (i+1) && (found = pos.dom.innerHTML.replace( tagExp, '' ).indexOf( part ) > -1) ) el = pos;" +
      "    else if( (end = depth < (i+1)) )" +
      "      found = !j && !el.hasCls( 'x-grid-tree-node-leaf' ) && !el.hasCls( 'x-grid-tree-node-expanded' );" +
      "  }" +
      "  if( !found ) el = false;" +
      "}" +
      "el ? (end ? '#' : '' ) + el.id : '';"
    ;

    // Expands collapsed ancestors one at a time and reruns the walk after a 1 s render pause each
    // time, until the script returns a full match or ''. Example: for 'Admin/Users' with Admin
    // collapsed, the first run returns '#' plus Admin's id, and after the click the second run
    // returns the id of the Users row.
    for( ;; ) {
      id = getEval( script );
      if( !id.startsWith( "#" ) ) break;
      selenium.click( "css=" + id ); // expand parent
      sleep(1000); // render
    }

    log( "Menu element found: #" + id, 3 );
    if( id.length() > 0 ) {
      // With secondary, clicks the row's action cell; otherwise it clicks the tree label cell.
      String css = "#" + id + (secondary ? " .bsm-context-menu-action" : " .x-grid-cell-treecolumn") + " .x-grid-cell-inner";
      log( "Action element found: " + css, 3 );
      selenium.click( "css=" + css );
      sleep(1500); // menu screen close animation
    }

  }




  public String getFieldId( String ref, String tab, String name ) {
    return getFieldId( createCssSeletor( ref, tab, name ) );
  }


  public String getFieldId( String selector ) {

    log( "- getFieldId: " + selector, 3 );

    // Returns the id of the first DOM node that matches the selector.
    return getEval(
        "Ext.query('" + selector + "')[0].id"
    );
  }





  public String createCssSeletor( String ref, String tab, String name ) {

    // Example: (null, null, 'DocumentType') gives '.bsm > .bsm-name-DocumentType'; ('Overview',
    // null, 'Contacts') gives ' .bsm-ref-Overview .bsm-name-Contacts'.
    String selector = "";
    if( ref != null ) selector += " .bsm-ref-" + clsProtect( ref );
    else selector += ".bsm >";
    if( tab != null ) selector += " .bsm-tab-" + clsProtect( tab );
    if( name != null ) selector += " .bsm-name-" + clsProtect( name );

    return selector;
  }



  /**
   * Matches a non-letter at the start, or any character other than a letter, a digit, '_' or '-',
   * ignoring case.
   */
  private Pattern clsExp = Pattern.compile( "(^[^a-z])|([^_a-z0-9-])", Pattern.CASE_INSENSITIVE );



  public String clsProtect( String cls ) {
    Matcher matcher = clsExp.matcher( cls );
    // Example: 'My Customers/New' becomes 'My_Customers_New' and '2nd' becomes '_nd'.
    return matcher.replaceAll("_");
  }


  public String getValue( String ref, String name ) {

    log( "getValue: " + ref + " / " + name, 3 );

    return getEval(
      "bsm.getValue('" + ref + "','" + name + "').getValue();"
    );
  }



  public void performAction( String action ) {
    performAction( action, null, null );
  }

  public void performAction( String action, String ref ) {
    performAction( action, ref, null );
  }

  public void performAction( String action, String ref, String name ) {

    String id = (ref != null ? ref : "*") + "/" + (name != null ? name : "*") + "/" + action;

    log( "performAction: " + id, 2 );

    // The action is awaited until it is registered before execute is called. The trailing 200 ms
    // pause gives the GUI time to react.
    waitForCondition( "bsm.getAction( '" + id + "' ) != null;" );
    getEval( "bsm.getAction( '" + id + "' ).execute();" );
    sleep( waitForGui * 2 );

  }






  public String getCmpElId( String selector, int index ) {

    log( "getCmpElId: " + selector + " (index: " + index + ")", 3 );

    // The index chooses among all components that match the component query.
    return getEval(
      "Ext.ComponentQuery.query('" + selector + "')[" + index + "].el.dom.id"
    );
  }





  public String getEval( String script ) {
    log( "- eval: " + script, 3 );
    return selenium.getEval( script );
  }



  /**
   * maxIntervals counts polls of waitForGui ms. A timeout only logs a warning, so callers carry on
   * either way.
   */
  public void waitForVisible( String selector, int maxIntervals ) {

    log( "- waitForVisible: " + selector, 3 );

    int i = 0;
    for( ; i < maxIntervals && (!selenium.isElementPresent( selector ) || !selenium.isVisible( selector ) ) ; i++ ) {
      sleep( waitForGui );
    }

    if( i >= maxIntervals ) log( "= Waited too long (visible): " + selector, 1 );

  }




  public void waitForNotVisible( String selector, int maxIntervals ) {

    log( "- waitForNotVisible: " + selector, 3 );

    int i = 0;
    // An element that is absent counts as not visible and ends the wait.
    for( ; i < maxIntervals && selenium.isElementPresent( selector ) && selenium.isVisible( selector ) ; i++ ) {
      sleep( waitForGui );
    }

    if( i >= maxIntervals ) log( "= Waited too long (not visible): " + selector, 1 );

  }





  // ref == null -> no ref test (needed for create new document)
  public void waitForNewView( String ref, String old ) {
    // A null or empty old ref is replaced by 'Start'.
    if( old == null || old.length() < 1 ) old = "Start";
    // The condition holds once the active ref equals ref or differs from old. With a null ref the
    // first test compares against '', so only the change away from old counts.
    waitForCondition(
        String.format(
            "var ref = bsm.getActiveRef();('%1$s' == ref || '%2$s' != ref);"
          , ref != null ? ref : ""
          , old
        )
    );
  }



  public void waitForCondition( String script  ) {

    log( "- waitForCondition: " + script, 3 );
    // Selenium takes the timeout as a string of milliseconds: 10000/2 gives '5000'. The pause
    // afterwards lets the GUI settle.
    selenium.waitForCondition( script, "" + waitForReload/2 );
    sleep( waitForGui );

  }



  public void waitForPageToLoad( boolean waitForExt ) {

    log( "- waitForPageToLoad", 3 );
    selenium.waitForPageToLoad( "" + waitForReload );

    if( waitForExt ) {

      // poll until Ext is ready and the viewport is rendered, or the time is up
      long timeLeft = waitForReload/2;
      // Each pass subtracts waitForGui from a budget of waitForReload/2, which allows up to 50
      // polls by default. The viewport check runs only once Ext.isReady is true.
      for(
          ; ( timeLeft > 0 )
            && (
              !"true".equals(
                getEval( "!!(Ext && Ext.isReady)" )
              ) || !"true".equals(
                getEval( "var v = Ext.ComponentQuery.query('viewport')[0];!!(v && v.rendered)" )
              )
            )
          ; timeLeft -= waitForGui
      ) {
        sleep( waitForGui );
      }

      // One more pause after Ext reports ready.
      sleep( waitForGui );

    }

  }




  /*
    Use this method to wrap thread.sleep()
   */
  public void sleep( long milis ) {
    try {
      Thread.sleep( milis );
      // Only completed sleeps are added to sleepTime; an interrupted one is not counted.
      sleepTime += milis;
    } catch( InterruptedException ex ) {}
  }




  public void sleep() {
    long millis = config.sleep;
    if( millis > 0 ) {
      // With randomsleep the pause is drawn from half up to full: config.sleep 1000 gives 500 to
      // 999 ms.
      if( config.randomsleep ) {
        long s2 = millis/2;
        millis = s2 + ( (long)(s2 * Math.random()) );
      }
      sleep( millis );
    }
  }




  public Selenium getSelenium() {
    return selenium;
  }

  public void stop() {
    selenium.stop();
  }



  public void log( String msg, int level ) {
    if( level <= debug ) {
      final String depth = "------";
      // The prefix grows with the level: level 0 prints '-' and level 3 prints '----'.
      System.out.println( depth.substring( 0, level + 1 ) + " " + msg );
    }
  }

  public void login() {
    login( config.login, config.password );
  }




  public boolean hasToolbarButton( String buttonName ) {

    // Searches the active view's action-bar buttons from last to first for one whose action name
    // equals buttonName, and returns its action id or ''.
    String jsCode =
      "var action = null, view = bsm.getActiveView(), buttons = view ? view.query('> actionbar *[action]') : [], i = buttons.length, a;" +
      "while( !action && i-- ) { a = buttons[i].action; if( a.data.action == '" + buttonName + "' ) action = a; }" +
      "action ? action.getId() : ''"
    ;
    String action = getEval( jsCode );
    return J.notNull( action );
  }




  /**
   *
   * @param ref e.g. 'MyCustomers/New'
   * @return true if the action has an indicator
   */
  public boolean getIndicator( String ref ) {

    // The ref is prefixed with '/', so 'MyCustomers/New' becomes '/MyCustomers/New'. The script
    // yields the indicator or ''.
    String jsCode =
      "var a = bsm.getAction( '/" + ref + "' );" +
      "(a && a.data.indicator) || ''"
    ;
    String action = getEval( jsCode );
    return J.notNull( action );
  }





  public void listAction( String ref, String fieldName, String button ) {

    // The button name is lower-cased before it builds the bsm-icon- class and is compared with
    // 'find'.
    button = button.toLowerCase();

    log( "listButton: " + ref + " / " + fieldName + " Button: " + button, 2 );

    String css = createCssSeletor( ref, null, fieldName );
    String collectionFieldId = getEval( "Ext.query('" + css + "')[0].id" );

    // show collection field toolbar...
    css = css + " .x-row-numberer";
    // The field toolbar's element id is the field id plus '_tm', which is used to find the button.
    selenium.click( "css=" + css );

    // click on button
    String selector = "#" + collectionFieldId + "_tm .bsm-icon-" + button;

    // Only 5 polls (500 ms by default) are allowed for the button to appear.
    waitForVisible( "css=" + selector, 5 );
    selenium.click( "css=" + selector );

    // The find button opens an options list in the Overview view, and that list is awaited.
    if( "find".equals( button ) ) waitForVisible( "css=" + createCssSeletor( "Overview", null, fieldName ), 20 );

  }



}
