/*
 * Renders an application menu as a collapsible tree of HTML panes and turns posted request
 * parameters back into menu actions. Each show rebuilds a header row with expand/collapse
 * controls, then walks the entry tree depth-first, numbering every rendered entry and recording it
 * in a map under that number. Button names carry "Id_", this tag's id, an action and the number,
 * and handle parses them and resolves the number through the map, so a request is matched against
 * the latest rendering only. Expanded entries whose scroller holds more children than one
 * increment get a nested toolbar tag that moves that scroller. The whole-menu expanded flag is
 * saved in user preferences and read back on construction.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.ApplicationMenu;
import com.cyteto.v20.build.menu.MenuMessage;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.MenuDefaults;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Button;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Table;
import com.cyteto.v20.gui.cgi.html.Tablecell;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.html.Tree;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.tree.TreeNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;

public class MenuTag extends PaneImpl implements InteractiveTag {

	public final static String ACTION_IMAGE = "menu_action_12.gif";
	public final static String FOLDER_IMAGE = "folder_16.gif";
	public final static String OPEN_FOLDER_IMAGE = "folderopen_16.gif";

	private ApplicationMenu menu;
	private ServletApplication application;
	private ImageButton disabledButton;
	/**
	 * Fills the toggle cell of entries that cannot expand.
	 */
	private Image empty;

	// images:
	private String actionImage;

	private String disabledImage;
	private String folderImage;
	private String folderOpenImage;

	public String id;
	/**
	 * Maps the decimal string of each rendered entry's index to the entry; replaced on every show
	 * and read by handle.
	 */
	private Map<String, MenuEntry> entries;
	/**
	 * The last rendered tree; held so that its checkbox tags, which the application keeps only
	 * weakly, still answer the next request.
	 */
	private Tree tree;
	private String imagePrefix;
	private String defaultDisabledImage;

	/**
	 * Keyed by menu entry, so the same toolbar object is reused across renderings while the entry
	 * keeps the same scroller.
	 */
	private Map scrollerToolbars = new HashMap();
	private String menuCaption;
	private UserPreferences userPref;
	private VisualConfig visualConfig;

	private static final String PREFERENCE_PREFIX = "gui.menupane.";

	private MenuMessage menuMessage;

	
	public MenuTag(
		ApplicationMenu menu,
		ServletApplication application,
		UserPreferences userPref,
		VisualConfig visualConfig ) {
	
		this.menu = menu;
		this.application = application;
		this.userPref = userPref;
		this.visualConfig = visualConfig;
		
		// Supplies the message shown in the header while the menu is collapsed.
		menuMessage = application.getComponentOfType(
				MenuMessage.class );
		
		MenuDefaults.init();
		
		menuCaption = application.getCaption("System", "Menu");
		application.registerInteractiveTag(this, ServletApplication.LATE_PERFORMER);
		
		imagePrefix = "images/";
		actionImage = imagePrefix + ACTION_IMAGE;
		disabledImage =
			imagePrefix + "menu_action_disabled_12.gif";
		folderImage =
			imagePrefix + FOLDER_IMAGE;
		folderOpenImage = 
			imagePrefix + OPEN_FOLDER_IMAGE;

		disabledButton = 
			new ImageButton("", imagePrefix + 
					defaultDisabledImage);
		disabledButton.setEnabled(false);
		
		empty = new Image( imagePrefix + "menu_empty_i0_9.gif" );
		
		// Restores the flag that expand stores under "gui.menupane.expanded"; with no stored value
		// the menu keeps its own state.
		Value v = userPref.get(PREFERENCE_PREFIX + "expanded");
		if ( v != null ) {
			menu.setExpanded(v.booleanValue());
		}
		
	}

	
	@Override
	public void show(
		GuiRuntime guiRuntime,
		VelocityContext parentContext,
		String format, boolean rerouteWriteApi
	) throws GuiRuntimeException {

		application.addInteractiveTag(this);
		// A fresh map per rendering means an index posted from an older page either finds whatever
		// entry now holds that number or nothing.
		entries = new HashMap<String, MenuEntry>();
		MenuEntry entry = menu.getRoot();
		
		tree = new Tree();
		
		// While collapsed, the walk still runs into a throwaway Tree so the entry map and scroller
		// toolbars are filled, yet nothing of it is shown.
		if (!menu.getExpanded()) {
			this.toTree(new Tree(), entry, 0, 0);
		}

		// The header always takes the first row at level 0; entries follow only when expanded.
		tree.add(0, createExpandCollapse());
		if (menu.getExpanded()) {
			this.toTree(tree, entry, 0, 0);
		}
		tree.setTableWidth("100%");
		tree.show(guiRuntime, parentContext, null, rerouteWriteApi);

	}
	
	/**
	 * Builds a four-column header: a folder button, the caption, a stretching cell and an arrow
	 * button. Both buttons post the same name, e.g. for id "m1" while expanded "Id_m1.Collapse=0",
	 * so either one toggles the whole menu.
	 */
	private Pane createExpandCollapse() {

		String action = null;

		Table t = new Table();
		t.setExtraHtmlTagAttributes(
				"style=\"border-width:0;border-bottom-width:1px;" +
				"border-color:#aaaaaa;border-style:solid;\"");
		t.setWSize("100%");
		t.setCellspacing(2);
		t.setBgcolor(visualConfig.getListHeaderColor());
		if (menu.getExpanded()) {
			action = ".Collapse=0";
			String name = "Id_" + this.getId() + action;
			t.addCell(
				0, 0, new Tablecell(
					1, 1, new ImageButton(
							name,
							imagePrefix + 
							"folder_tree_16.gif")));
		} else {
			action = ".Expand=0";
			String name = "Id_" + this.getId() + action;
			t.addCell(
				0, 0, new Tablecell(
					1, 1, new ImageButton(
							name,
							imagePrefix + 
							"folder_tree_16.gif")));
		}
		
		Pane p = null;
		if ( application.isJavascriptEnabled() ) {
			// With JavaScript the caption is a text-styled button posting the same toggle; without
			// it the caption is plain text.
			p = new Button(menuCaption, "Id_" + getId() + action);
			((Button)p).setShowAsText(true);
		}
		else {
			p = new Text(menuCaption);
		}
		Tablecell c = new Tablecell(1, 1, p);
		t.addCell(1, 0, c);

		c = new Tablecell(1, 1);
		c.setSize("100%");
		
		// The menu message only appears while the menu is collapsed, filling the stretching cell.
		if ( !menu.getExpanded() ) {
			LocalizedString l = menuMessage.getMessages(); 
			if ( l != null ) {
				Text t2 = new Text(l.toString(application));
				t2.setBold(true);
				c.add(t2);
			}
		}
		t.addCell(2, 0, c);

		if (menu.getExpanded()) {
			action = ".Collapse=0";
			String name = "Id_" + this.getId() + action;
			t.addCell(
				3, 0, new Tablecell(
					1, 1, new ImageButton(
							name,
							imagePrefix + 
							"scroll_top_b1_lightgray_16.gif")));
		} else {
			action = ".Expand=0";
			String name = "Id_" + this.getId() + action;
			t.addCell(
				3, 0, new Tablecell(
					1, 1, new ImageButton(
							name,
							imagePrefix + 
							"scroll_down_b1_lightgray_16.gif" )));
		}
		
		return t;

	}
	
	
	/**
	 * Adds the entry and its visible descendants to t and returns the next unused index. Entries
	 * with no action, no renderer and no expand ability are dropped with their whole subtree, as
	 * are invisible ones. The root (level 0) is never drawn, only descended into, and an entry at
	 * level n goes into tree level n-1, so the root's children sit at level 0 beside the header.
	 */
	private int toTree(
		final Tree t,
		final MenuEntry entry,
		final int level,
		int index) {
		
		if (	(!entry.hasAction()) &&
				(!entry.getExpandable()) &&
				(entry.getRenderer() == null)) {
			return index;
		}

		if ( !entry.getVisible() ) {
			return index;
		}

		Scroller scroller = entry.getScroller();
				
		if (level > 0) {
		
			PaneImpl content = null;
			
			MenuEntryRenderer renderer = entry.getRenderer();
			// A renderer replaces the whole default layout, but the entry is still numbered and
			// stored in the map below.
			if ( renderer != null ) {
				content = new PaneImpl();
				renderer.render(entry, content);
			}
			else {
				content = new Table();
				((Table)content).setCellspacing(2);
				((Table)content).setWSize("100%");
				
				// Cells are placed at successive positions obtained from pos.next(), in the order
				// they are added.
				Geometry pos = new Geometry(1, 1, 0, 0);
				
				boolean enabled = entry.getEnabled();
				String caption = entry.getCaption().toString(application);
							
				ImageButton imageButton = null;
				Button button = null;
				Tablecell cell = null;
				
				cell = ((Table)content).addCell(pos);
				pos = pos.next();
		
				// The toggle posts Plus while collapsed and Minus while expanded, e.g.
				// "Id_m1.Plus=4" for index 4; the icon and caption buttons reuse that name so
				// clicking them toggles too.
				if (entry.getExpandable()) {
					if (entry.getExpanded()) {
						String name = 
								"Id_" + getId() + 
								".Minus=" + index;
						cell.add(
							new ImageButton(
								name,
								imagePrefix + 
								"menu_minus_i0_9.gif" ) );
						imageButton = new ImageButton(name, null);
						button = new Button(caption, name);
					} else {
						String name = 
								"Id_" + getId() + 
								".Plus=" + index;
						cell.add(
							new ImageButton(
								name,
								imagePrefix + 
								"menu_plus_i0_9.gif" ) );
						imageButton = new ImageButton(name, null);
						button = new Button(caption, name);
					}
				} else {
					// Reaching this branch means the entry is not expandable and has no renderer,
					// so the filter at the top guarantees it has an action and imageButton is
					// assigned just below.
					cell.add( empty );
				}
		
				if ( entry.getSelectable() ) {
					cell = ((Table)content).addCell(pos);
					pos = pos.next();
					SimpleCheckboxTag tag =
						new SimpleCheckboxTag(application, entry);
					cell.add(tag);
				}
				
				// An entry with an action gets a click button,
				// also when it is expandable
				if ( entry.hasAction() ) {
					// An action overrides the toggle name, so on an expandable entry with an
					// action the icon clicks rather than toggles.
					imageButton = new ImageButton(
						"Id_" + getId() + ".Click=" + index, null);
				}				
				imageButton.setEnabled(enabled);
				
				cell = ((Table)content).addCell(pos);
				pos = pos.next();
					
				// An entry's own image is taken relative to the image prefix; otherwise actions
				// get the action icon and folders the open or closed folder depending on their
				// state.
				if (enabled) {
					String thisImage = entry.getImage();
					if ( thisImage == null) {
						if (entry.hasAction()) {
							imageButton.setImage(actionImage);
						} else if (entry.getExpanded()) {
							imageButton.setImage(folderOpenImage);
						} else {
							imageButton.setImage(folderImage);
						}
					}
					else {
						imageButton.setImage(imagePrefix + thisImage);
					}						
					cell.add(imageButton);
				} else {
					String thisImage = entry.getDisabledImage();
					if ( thisImage == null ) {
						imageButton.setImage(disabledImage);
					}
					else {
						imageButton.setImage(imagePrefix + thisImage);
					}
					cell.add(imageButton);
				}
		
				// The secondary image posts the same Click index as the main icon.
				if ( entry.getSecondaryImage() != null ) {
					ImageButton button2 = new ImageButton(
									"Id_" + getId() + 
									".Click=" + index, null);
					button2.setEnabled(enabled);
					button2.setImage(imagePrefix + entry.getSecondaryImage());
					cell.add(button2);
				}
				
				// caption
				
				cell = ((Table)content).addCell(pos);
				cell.setSize("100%");
				pos = pos.next();
								
				// button is non-null here: expandable entries got it with the toggle name, and
				// entries with an action get it just below.
				if (application.isJavascriptEnabled() &&
						enabled) {
					if ( entry.hasAction() ) {
						button = new Button(
							caption, "Id_" + getId() + ".Click=" + index);
					}
					button.setShowAsText(true);
					button.setBold(entry.getBold());
					cell.add(button);
				} else {
					// Disabled entries, and any entry when JavaScript is off, show a caption that
					// cannot be clicked, grey when disabled.
					Text text = new Text(caption);
					text.setColor(enabled ? Color.black : Color.gray);
					cell.add(text);
					text.setBold(entry.getBold());
				}
				
			}

			t.add(level - 1, content);
			
			// Stored as a decimal string to match what parseIndex extracts from the posted name.
			entries.put("" + index, entry);
			
			index++;
			
			// A toolbar appears only when the entry is expanded and its scroller holds more items
			// than one increment, and it goes one level deeper, among the children.
			if ( scroller != null &&
					entry.getExpanded() &&
					scroller.getSize() > scroller.getScrollIncrease()) {
				ScrollerToolbar tool = 
					(ScrollerToolbar)scrollerToolbars.get(entry);
				// A replaced scroller gets a new toolbar so the old one does not drive a stale
				// scroller.
				if (tool == null || tool.scroller != scroller) {
					tool = new ScrollerToolbar(application, scroller);
					scrollerToolbars.put(entry, tool);
				}
				t.add(level, tool);
			}
		}
		
		// Children are copied into a list; a scroller narrows the inclusive range, e.g. 25
		// children with position 10 and last position 19 render children 10 to 19. With no
		// scroller and no children, to is -1 and nothing is walked.
		if (entry.getExpandable() && entry.getExpanded()) {
			Iterator<TreeNode> iter = entry.iterator();
			List<TreeNode> l = new ArrayList<TreeNode>();
			if (iter != null) {
				CollectionUtils.add(l, iter);
			}
			int from = 0;
			int to = 0;
			if (l != null) {
				to = l.size() - 1;
			}
			if (scroller != null) {
				from = scroller.getPosition();
				to = scroller.getLastPosition();
			}
			for (
				int i = from; (l != null) && (i <= to); i++) {
				index = 
					this.toTree(t, (MenuEntry)l.get(i), level + 1, index);
			}
		}
		return index;
	}



	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}


	
	/**
	 * @see com.cyteto.v20.gui.cgi.InteractiveTag#handle(
	 * com.cyteto.v20.gui.cgi.Request
	 * )
	 */
	@Override
	public void handle(Request request) {
		
		// Only the first parameter naming this tag is acted on; the break stops the loop after it.
		Iterator i = request.getParameterNames().iterator();
		while (i.hasNext()) {
			
			String name = (String)i.next();

			// Skips names with no dot or a dot before position 3, the length of the "Id_" prefix.
			if (name.indexOf(".") < 3) continue;
				
			// For "Id_m1.Click=4.x" this yields id "m1" and action "Click"; the ".x" comes from an
			// HTML image input, which submits its name with ".x" and ".y".
			String currentId = name.substring(3, name.indexOf("."));			
			
			if ( ! currentId.equals(getId()) ) continue;
			
			String action =
				name.substring(
					name.indexOf(".") + 1,
					name.indexOf("="));
	
			if ( action.equals("Collapse") ) {
				expand(false);
			} else if ( action.equals("Expand") ) {
				expand(true);
			} else {
				String index = parseIndex(name);
				MenuEntry entry = entries.get(index);
				// Indices not present in the latest rendering are ignored.
				if ( entry == null ) {
					// no entry with this index in the latest rendering
				} else if ( action.equals("Click") ) {
					entry.click();
				} else if ( action.equals("Plus") ) {
					entry.setExpanded(true);
				} else if ( action.equals("Minus") ) {
					entry.setExpanded(false);
				}
			}
			
			break;
			
		}

	}

	
	
	/**
	 * Sets the menu state and saves it so the constructor restores it next time.
	 */
	private void expand(boolean b) {
		menu.setExpanded(b);
		userPref.set(PREFERENCE_PREFIX + "expanded", new Value(b));
	}
	
	
	
	/**
	 * Extracts the text after the first "=". "Id_m1.Click=4" gives "4"; "Id_m1.Click=4.x" has a
	 * dot after "=" and gives "4" up to the last dot; "a.b=4=c" has two "=" and gives "4" between
	 * them.
	 */
	private String parseIndex(String name) {

		String index = null;
		if (name.indexOf(".", name.indexOf("=") + 1) == -1) {
			if (name.indexOf("=") == name.lastIndexOf("=")) {
				index = name.substring(name.indexOf("=") + 1);
			} else {
				index =
					name.substring(
						name.indexOf("=") + 1,
						name.lastIndexOf("="));
			}
		} else {
			index =
				name.substring(
					name.indexOf("=") + 1,
					name.lastIndexOf("."));
		}
		return index;

	}

	
	
	/**
	 * A row showing the scroller's range with first, previous, less, more, next and last buttons,
	 * each of which moves or resizes the shared scroller when posted.
	 */
	private class ScrollerToolbar extends
		PaneImpl implements InteractiveTag {

		private ServletApplication application;
		private ImageButton first;
		private ImageButton prev;
		private ImageButton next;
		private ImageButton last;
		private ImageButton more;
		private ImageButton less;
		private Text positionText;
		private Scroller scroller;
		public String id;

		public ScrollerToolbar(
			ServletApplication application,
			Scroller scroller) {
			
			this.application = application;
			this.scroller = scroller;
			
			application.registerInteractiveTag(this, ServletApplication.LATE_PERFORMER);
			String imagePath = "images/";
			first = new ImageButton(
					"Id_" + id + ".First", 
					imagePath + "scroll_first_b1_lightgray_16.gif");
			first.setAlternativeText
					(application.getCaption("Tooltip", "First"));
			prev = new ImageButton(
					"Id_" + id + ".Prev",
					imagePath + "scroll_prev_b1_lightgray_16.gif");
			prev.setAlternativeText
					(application.getCaption("Tooltip", "Previous"));
			next = new ImageButton(
					"Id_" + id + ".Next",
					imagePath + "scroll_next_b1_lightgray_16.gif");
			next.setAlternativeText
					(application.getCaption("Tooltip", "Next"));
			last = new ImageButton(
					"Id_" + id + ".Last",
					imagePath + "scroll_last_b1_lightgray_16.gif");
			last.setAlternativeText
					(application.getCaption("Tooltip", "Last"));
			more = new ImageButton(
					"Id_" + id + ".More",
					imagePath + "scroll_more_b1_lightgray_16.gif");
			more.setAlternativeText
					(application.getCaption("Tooltip", "More"));
			less = new ImageButton(
					"Id_" + id + ".Less",
					imagePath + "scroll_less_b1_lightgray_16.gif");
			less.setAlternativeText
					(application.getCaption("Tooltip", "Less"));
			positionText = new Text();
			positionText.setSize(1);
			
			this.add(new Text("<nobr>"));
			this.add(positionText);
			this.add(new Text("</nobr>"));
			this.add(Text.SPACE);
			this.add(new Text("<nobr>"));
			this.add(first);
			this.add(Text.SPACE);
			this.add(prev);
			this.add(Text.SPACE);
			this.add(less);
			this.add(Text.SPACE);
			this.add(more);
			this.add(Text.SPACE);
			this.add(next);
			this.add(Text.SPACE);
			this.add(last);
			this.add(new Text("</nobr>"));
		}


		@Override
		public void show(
			GuiRuntime guiRuntime,
			VelocityContext parentContext,
			String format, boolean rerouteWriteApi
		) throws GuiRuntimeException {
			
			application.addInteractiveTag(this);
			// Shows a one-based inclusive range and the total, e.g. position 10, last position 19
			// and size 25 read "11 - 20 / 25".
			positionText.setText(
				"" + (scroller.getPosition() + 1) + 
				" - " + (scroller.getLastPosition() + 1) + 
				" / " + scroller.getSize());
			super.show(guiRuntime, parentContext, format, rerouteWriteApi);

		}


		@Override
		public void handle(Request request) {

			Iterator i = request.getParameterNames().iterator();
			while (i.hasNext()) {
				String name = (String) i.next();

				if (name.indexOf(".") < 3) continue;
					
				String currentId = 
					name.substring(3, name.indexOf("."));
				
				if ( ! currentId.equals(getId()) ) 
					continue;
				
				// After the id, startsWith matches the button word so suffixes such as ".x" do not
				// matter; the first matching button acts and ends the loop.
				name = name.substring(name.indexOf(".") + 1);
				if (name.startsWith("First")) {
					scroller.start();
					break;
				} else if (name.startsWith("Prev")) {
					scroller.backward();
					break;
				} else if (name.startsWith("Less")) {
					scroller.decrease();
					break;
				} else if (name.startsWith("More")) {
					scroller.increase();
					break;
				} else if (name.startsWith("Next")) {
					scroller.forward();
					break;
				} else if (name.startsWith("Last")) {
					scroller.end();
					break;
				}
			}

		}


		@Override
		public String getId() {
			return id;
		}

		
		@Override
		public void setId(String id) {
			this.id = id;
		}

	}
	
}
