/*
 * Base menu entry that is also a tree node, holding display state (caption, images, bold,
 * renderer, scroller) and an optional Action. Visibility and enablement are computed on each call.
 * Local flags come first, then named contexts from the application's ContextManager, then access
 * levels from the ACL or the menu access manager. Clicking runs the action and toggles expansion,
 * and expansion cascades down chains of single children. The application must be set whenever an
 * action is, since both checks and click use it.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Context;
import com.cyteto.v20.application.ContextManager;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.tree.TreeNode;
import com.cyteto.v20.util.tree.impl.ListTreeNode;

public abstract class AbstractMenuEntry extends ListTreeNode 
implements MenuEntry 
{

	protected Application application;
	private Action action;
	/**
	 * Local switches; when false they override every context and access rule.
	 */
	protected boolean visible=true;
	protected boolean enabled=true;
	private boolean expanded=false;
	private boolean selected=false;
	private boolean selectable=false;
	private boolean expandable=false;
	private LocalizeableObject caption;
	private String image;
	private String disabledImage;
	private MenuEntryRenderer renderer;
	private Scroller scroller;
	private String name;
	private MenuEntry parent;
	private boolean bold;
	private String secondaryImage;
	
	/**
	 * 
	 * @param name unique name of the menu entry within it's
	 *             menu hierarchy
	 */
	protected AbstractMenuEntry(MenuEntry parent, String name) {
		// This constructor leaves application unset; setApplication must supply it before
		// visibility, enablement or click are used with an action.
		super();
		this.name = name;
		this.parent = parent;
	}
	
	public AbstractMenuEntry(MenuEntry parent, Application application, String name) {
		super();
		this.application=application;
		this.name = name;
		this.parent = parent;
	}
	
	/**
	 * Whether this entry (=leaf or node including child nodes) will be visible
	 * in a menu.
	 */
	public boolean getVisible() {
		// Without an action, or when hidden locally, the flag alone decides and no context or
		// access lookup happens.
		if (action==null || !visible) {
			return visible;
		}
		boolean currentlyVisible=visible;
		ContextManager contextManager=application.getContextManager();
		// A context named after the action, e.g. "Action_save.visibleContext" for action save,
		// takes precedence over access rights.
		Context context=contextManager.getContext("Action_"+action.getName()+".visibleContext");
		if (context!=null) {
			currentlyVisible=context.evaluate(application);
		} else {
		
			// check menu access manager if it has a rule 
			// for the specified menu entry if the entry should be invisible
			byte access=Access.ALL_RIGHTS;
			// Actions prefixed "tool." are checked in the ACL under the root key; all others go to
			// the menu access manager.
			if (action.getName().startsWith("tool.")) {
				access=application.getAcl().get(new SimpleKey(RootKey.ROOT,action.getName(),null),true).getAccess();
			} else {				
				access=application.getMenuAccessManager().getAccess(action.getName());
			}
			// Visible once the level reaches Access.EXISTENCE.
			currentlyVisible = access >= Access.EXISTENCE;
		}
		// Checked last and overrides everything above: when present, the entry is visible exactly
		// when this context evaluates false.
		context=contextManager.getContext("Action_"+action.getName()+".invisibleContext");
		if (context!=null) {
			currentlyVisible=!context.evaluate(application);
		}
		return currentlyVisible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean getEnabled() {
		if (action==null || !enabled) {
			return enabled;
		}
		ContextManager contextManager=application.getContextManager();
		boolean currentlyEnabled=enabled;
		Context context=contextManager.getContext("Action_"+action.getName()+".enabledContext");
		if (context!=null) {
			currentlyEnabled=context.evaluate(application);
		} else {
		
			// check menu access manager if it has a rule 
			// for the specified menu entry if the entry should be enabled
			byte access=application.getMenuAccessManager().getAccess(action.getName());
			// Enabling asks only the menu access manager, even for "tool." actions, and needs at
			// least Access.WRITE.
			currentlyEnabled = access >= Access.WRITE;
		}
		// Like invisibleContext, a disabledContext overrides the outcome above in both directions.
		context=contextManager.getContext("Action_"+action.getName()+".disabledContext");
		if (context!=null) {
			currentlyEnabled=!context.evaluate(application);
		}
		return currentlyEnabled;		
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public LocalizeableObject getCaption() {
		return caption;
	}
	
	public void setCaption(LocalizeableObject caption) {
		this.caption = caption;
	}

	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	
	public String getDisabledImage() {
		return disabledImage;
	}
	public void setDisabledImage(String disabledImage) {
		this.disabledImage = disabledImage;
	}
	
	public boolean getSelectable() {
		return selectable;
	}
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	
	public boolean getSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * Whether this entry is expanded.
	 */
	public boolean getExpanded() {
		return expanded;
	}
	/**
	 * Set whether this entry is expanded.
	 * If you expand an entry with exactly one resolved child, that child gets expanded too.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		// The cast holds because add only accepts MenuEntry children. An AbstractMenuEntry child
		// repeats this, so a chain of single children opens all at once.
		if (expanded && getChildrenResolved() && size()==1) {
			((MenuEntry)iterator().next()).setExpanded(true);
		}
	}
	
	public MenuEntryRenderer getRenderer() {
		return renderer;
	}
	public void setRenderer(MenuEntryRenderer renderer) {
		this.renderer = renderer;
	}
	
	public Scroller getScroller() {
		return scroller;
	}
	public void setScroller(Scroller scroller) {
		this.scroller = scroller;
	}
		
	/**
	 * Adding a child node makes this entry expandable.
	 */
	public void add(TreeNode child) {
		// Only MenuEntry children are accepted; any child makes this entry expandable.
		if (!(child instanceof MenuEntry)) {
			throw new ClassCastException("Cannot add objects of type " + child.getClass() + " to a simple menu entry.");
		}
		setExpandable(true);
		super.add(child);
	}
	
	/**
	 * Could be NULL
	 */
	public Action getAction() {
		return action;
	}
	public void setAction(Action action) {
		this.action = action;
	}
	
	public boolean hasAction() {
		return action != null && action.getCommand() != null;
	}
	
	public void click() {
		// The action runs on a non-expandable entry or when an expandable one is collapsed.
		// Clicking a closed node therefore runs its action and opens it, while clicking an open
		// one only closes it.
		if (action != null && (!expandable || expandable && !expanded)) {
			try {
				application.performAction(action);
			} catch (Exception ex) {
				// Failures are shown through the application instead of propagating, and expansion
				// still toggles afterward.
				application.show(ex);
			}
		} 		
		if (expandable) {
			setExpanded(!expanded);
		}
	}
	
	public void setApplication(Application application) {
		this.application = application;
	}
	
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("MenuEntry (" + this.getClass().getName() + ")");
		result.append(", caption=" + caption);
		result.append(", size()=" + size());
		result.append(", getExpanded()=" + getExpanded());
		result.append(", action=" + action);
		// getVisible and getEnabled may evaluate contexts and query access managers here.
		result.append(", getVisible()=" + getVisible());
		result.append(", getEnabled()=" + getEnabled());
		result.append(", selected=" + selected);
		result.append(", selectable=" + selectable);
		result.append(", image=" + image);
		result.append(", disabledImage=" + disabledImage);
		result.append(", renderer=" + renderer);
		result.append(", scroller=" + scroller);
		return result.toString();
	}

	public boolean getExpandable() {
		return expandable;
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}

	public boolean getBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public String getSecondaryImage() {
		return secondaryImage;
	}

	public void setSecondaryImage(String secondaryImage) {
		this.secondaryImage = secondaryImage;
	}

	public String getName() {
		// The name field is overwritten with the StringUtils.after result, so the "menu." prefix
		// handling changes the stored name on the first call.
		if (name != null && name.startsWith("menu.")) {
			name = StringUtils.after(name, "menu.");
		}
		return name;
	}

	public void setParent(MenuEntry parent) {
		this.parent = parent;
	}

	public MenuEntry getParent() {
		return parent;
	}

}
