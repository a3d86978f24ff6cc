/*
 * Builds the ordered list of tabs shown for a document and tracks which one is selected. The
 * constructor walks the layout's tab order and keeps each name that passes isVisible, and it keeps
 * the "All" name only under a stricter rule. getTabColor reads the view's validity to pick an
 * error or warning color for a tab's visible fields. Tab objects made by the constructor hold a
 * reference back to this instance, so their own color lookup comes through getTabColor.
 */
package com.cyteto.v20.gui.tabs;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.gui.ComponentTypes;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.StandardLayout;
import com.cyteto.v20.gui.layouts.TabOrder;
import com.cyteto.v20.util.ObjectUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Tabs implements Iterable<Tab>{

public static final boolean ALLOW_ALL_TAB_ON_GUI4 = false;



/**
 * Index into tabs; the constructor and select keep it in range whenever at least one tab exists.
 */
protected int selectedTab = 0;

private List<Tab> tabs = new ArrayList<>();

protected Document document;

private View view;

private VisualConfig visualConfig;

private Layout layout;



public void addTab(Tab tab){

	tabs.add(tab);

	}

	

public int getTabCount(){

	return tabs.size();

	}



public int size(){

	return tabs.size();

	}

	

public int getSelectedTabIndex(){

	return selectedTab;

	}



public Tab getTab(int index){

	return tabs.get(index);

	}



public String getSelectedTabName(){

	return getTab(selectedTab).getName();

	}

	

/**
 * Clamps into range, for example with 3 tabs select(5) gives 2 and select(-1) gives 0; with no
 * tabs the second clamp leaves -1.
 */
public void select(int index){

	selectedTab = index;

	if(selectedTab < 0)selectedTab = 0;

	if(selectedTab >= size())selectedTab = size() - 1;

	}

	

public Iterator<Tab> getTabs(){

	return tabs.iterator();

	}



@Override

public Iterator<Tab> iterator(){

	return tabs.iterator();

	}



/**
 * Builds a StandardLayout from allTab and gets FieldCredentials for the document's application,
 * then delegates to the full constructor.
 */
public Tabs(Document document, AllTab allTab, View view, VisualConfig visualConfig){

	this(	document.getApplication(),

			document,

			FieldCredentials.getInstance(document.getApplication()),

			new StandardLayout(document, allTab),

			view,

			visualConfig);

	}

	

public Tabs(

		Application application,

		Document document,

		FieldCredentials fieldCredentials,

		Layout layout,

		View view,

		VisualConfig visualConfig){

	this.document = document;

	this.view = view;

	this.visualConfig = visualConfig;

	this.layout = layout;



	// A null tab order leaves the list empty.
	TabOrder tabOrder = layout.getTabOrder();

	if(

		ObjectUtils.isNotNull(tabOrder)){



		for(String name : tabOrder.getNames()){



			if(

					isVisible(

							name,

							tabOrder,

							fieldCredentials,

							document,

							layout,

							application)){



				// the "All" tab is only shown if it is the only tab

				if(name.equals(AllTab.NAME)){

					// This counts names in the tab order, not tabs that passed isVisible, so an
					// order of "Main" and "All" drops "All" even when "Main" is hidden.
					if(tabOrder.size() == 1){

						// Captions are looked up under the "Document" category with the tab name
						// as key.
						String c = application.getCaption("Document", name);

						addTab(new Tab(name, c, this));

						}

					}

				else{

					String c = application.getCaption("Document", name);

					addTab(new Tab(name, c, this));

					}

				}

			}

		}



	selectedTab = 0;

	}



/**
 * A tab is hidden when field access is at or below ACCESS_DENIED, or when its condition evaluates
 * to False. A condition that is absent, not found by the condition manager, or gives any result
 * other than True or False leaves the tab visible.
 */
private boolean isVisible(String name, TabOrder tabOrder, FieldCredentials fieldCredentials, Document document, Layout layout, Application application){

	if(fieldCredentials.getTabAccess(document, name) <= Access.ACCESS_DENIED){

		return false;

		}



	String tabCondition = layout.getTabCondition(name);



	if(tabCondition == null){

		// The layout's condition wins; the document property "TabCondition_<name>" is read only
		// when the layout has none.
		Value property = document.getProperty("TabCondition_" + name);

		if(property != null){

			tabCondition = property.stringValue();

			}

		}



	if(tabCondition != null){

		Condition condition =

				application

					.getConditionManager()

						.get(application.getClientId(), tabCondition);



		if(condition != null){

			// Evaluated with ShowMessage.If.Never, so a visibility check is not meant to show
			// messages.
			ConditionResult.Type result = condition.evaluate(document, ShowMessage.If.Never).getResult();

			if(result == ConditionResult.Type.True){

				return true;

				}

			else if(result == ConditionResult.Type.False){

				return false;

				}

			}

		}



	return true;

	}



/**
 * Tabs added this way get no back reference, so their getTabColor always returns null.
 */
public void addTab(String name){

	addTab(new Tab(name, name));

	}



public void addTab(String name, String caption){

	addTab(new Tab(name, caption));

	}



public String getTabName(int index){

	return getTab(index).getName();

	}



/**
 * The first tab with an equal name is selected; an unknown name throws, unlike getTabIndex, which
 * returns -1.
 */
public void select(String name){

	for(int i = 0; i < size(); i++){

		Tab tab = getTab(i);

		if(tab.getName().equals(name)){

			select(i);

			return;

			}

		}

	throw new ArrayIndexOutOfBoundsException("Cannot select tab '" + name + "'. No such tab.");

	}



/**
 * Asks the layout about the currently selected tab, so it needs at least one tab.
 */
public boolean isFieldOnCurrentTab(String field){

	return layout.isFieldOnTab(field, getSelectedTabName());

	}



public AllTab getAllTab(){

	return layout.getAllTab();

	}



/**
 * Returns null when the view has no validity or no visible field on the tab has one. An invalid
 * field gives the error color at once, and a warning is kept only if no color is set yet; for
 * example a warning field followed by an invalid field gives the error color.
 */
public Color getTabColor(String name){

	DocumentValidity validity = view.getViewValidity();



	Color color = null;



	if(validity != null){

		for(ViewComponent component : view.getAll(ComponentTypes.FIELD, null, null, name)){

			if(component.getVisible()){



				String fieldName = component.getName();

				if(validity.hasValidity(fieldName)){



					// 2 = error, 1 = warning

					byte validityLevel = validity.getValidity(fieldName);

					if(validityLevel == DocumentValidityTypes.INVALID){

						color = visualConfig.getErrorColor();

						// An error outranks any warning, so there is no need to scan the remaining
						// fields.
						break;

						}

					else if(validityLevel == DocumentValidityTypes.WARNINGS){

						if(color == null){

							color = visualConfig.getWarningColor();

							}

						}

					}

				}

			}

		}



	return color;

	}



/**
 * Walks the tabs in order and returns the position of the first matching name, or -1.
 */
public int getTabIndex(String tabName){

	int index = 0;

	for(Tab tab : this){

		if(tab.getName().equals(tabName)){

			return index;

			}

		index++;

		}

	return -1;

	}



}
