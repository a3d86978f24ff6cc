/*
 * Builds the home view as a bar of intro tabs and keeps that bar in step with an
 * IntroConfiguration and the user's preferences. Config index 0 is the classic intro and index 1
 * is the hypergrid component; each higher index is a portlet tab read from user preferences.
 * installView rebuilds the bar, and installTab fills the selected tab with a button row and the
 * body from IntroTab.createView. Most public handlers change the configuration, save it and then
 * rebuild the view. The state shared across calls is introIndex (the config index on show), the
 * customize flag and a cache of portlet tabs.
 */
package com.cyteto.v20.intro.base;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.dialog.InputListener;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.portal.CustomizeFlag;
import com.cyteto.v20.gui.portal.PortletManager;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.gui.tabs.Tab;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LazyTabs;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.intro.access.IntroAccessManager;
import com.cyteto.v20.intro.classic.impl.ClassicIntroTab;
import com.cyteto.v20.intro.hypergrid.impl.HypergridIntroImpl;
import com.cyteto.v20.intro.templates.IntroTemplates;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Each bar entry is named "Intro_" plus its config index, which is how a bar position and a config
 * index are mapped to each other.
 */
public class IntroView extends BorderView implements
  ApplicationComponent, CustomizeFlag, LazyTabs
{


	public static final String TAB_STATE_ID = "IntroTabs";


	private IntroConfiguration config;
	private ActionListenerHelper actionHelper;
	private IntroTab currentTab;
	private IntroAccessManager introAccessManager;
	private UserPreferences userPref;
	private PortletManager portletManager;
	private VisualConfig visual;
	private boolean showIntroAfterLogin = false;




	/**
	 * Records the default tab as the selected tab in the GUI state and makes it the starting
	 * introIndex, so the first build shows that tab.
	 */
	public IntroView( Application application, IntroConfiguration config,
			IntroAccessManager introAccessManager, UserPreferences userPref,
			PortletManager portletManager ) {
		super( application, new Gui5Ref( IntroView.class ) );
		this.config = config;
		this.introAccessManager = introAccessManager;
		this.userPref = userPref;
		this.portletManager = portletManager;
		((ServletApplication) application).getGuiStateObject()
				.setSelectedTab( TAB_STATE_ID, config.getDefaultTab() );
		getDocument( true );
		visual = application.getComponentOfType( VisualConfig.class );
		setIcon( "home" );
		setSupportNewTabs( true );
		setCaption( Loc.name( "Intro" ) );
		setComponentSpacing( 0 );
		introIndex = config.getDefaultTab();

		actionHelper = new ActionListenerHelper( this );
		setActionListener( actionHelper );

		// When the transaction holds this key, installView skips building the tab body, and the
		// first select call builds it and clears the key.
		showIntroAfterLogin = application.currentTransaction().get( "bsm.ajax.showIntroAfterLogin" ) != null;
	}


	/**
	 * Builds the view only after the base class has been initialised.
	 */
	@Override
	public void init() throws ApplicationException {
		super.init();
		installView( true );
	}


	public void reinstallView() {
		installView( false );
	}


	/**
	 * Each call rebuilds everything from the current config: it clears the components and the
	 * portlet cache, then recreates the bar. The bar goes into the north region only outside gui4.
	 * The tab body is built now unless the first display is deferred until after login.
	 */
	public void installView( boolean setInitialTab ) {
		clear();
		// Emptying the cache makes each portlet tab reload its layout from user preferences the
		// next time it is shown.
		portletTabs.clear();
		createTabs( visual );
		TableComponent northTable = getRegion( Region.NORTH );
		Geometry g = new Geometry();
		if ( !application.gui4() ) {
			add( TABS, g, northTable );
			g = g.newLine();
		}
		if ( ! showIntroAfterLogin ) {
			installTab();
			redisplay();
		}
	}


	/**
	 * Adds a nested table named "ButtonsTable_" plus the index to the tab table. In customize mode
	 * it fills that table with editing controls, each shown only when the access manager allows
	 * its action. Otherwise it adds a single Properties button. The caller passes introIndex as
	 * tabIndex, so both name the same config index.
	 */
	private Geometry installButtons( Geometry g, TableComponent table, String tabName, int tabIndex ) {
		TableComponent buttons = (TableComponent) add(
				TABLE, "ButtonsTable_" + tabIndex, g, table.getName(), tabName );
		buttons.setComponentSpacing( 5 );
		g = g.next();
		Geometry gb = new Geometry();
		if ( isCustomize() ) {
			ButtonComponent button;
			// Properties
			if ( introAccessManager.getActionAllowed( "Properties" ) ) {
				addButton( gb, null, "famfamfam/mini-top.gif",
						application.getCaption( "System", "Hide" ), "actionEvent:Properties", buttons );
				gb = gb.next();
			}
			// Set/Change Tab as default
			if ( introAccessManager.getActionAllowed( "SetDefault" )
					&& ! ( application.gui4() && (currentTab instanceof PortletTab) ) ) {
				addButton( gb, null, "famfamfam/star.png",
						application.getCaption( "System", "Set as default" ),
						"actionEvent:SetDefault", buttons );
				gb = gb.next();
			}
			// AddTab
			if ( introAccessManager.getActionAllowed( "AddTab" ) ) {
				addButton( gb, null, "famfamfam/application_add.png",
						application.getCaption( "System", "Add tab" ),
						"actionEvent:AddTab",
						buttons );
				gb = gb.next();
			}
			// RemoveTab
			if ( tabIndex > 1 ) {
				if ( introAccessManager.getActionAllowed( "RemoveTab" ) ) {
					addButton( gb, null, "famfamfam/application_delete.png",
							application.getCaption( "System", "Remove tab" ),
							"actionEvent:RemoveTab_" + introIndex, buttons );
					gb = gb.next();
				}
			}
			// MoveLeft
			if ( tabIndex > 2 ) {
				if ( introAccessManager.getActionAllowed( "MoveTab" ) ) {
					addButton( gb, null, "famfamfam/arrow_left.png",
							application.getCaption( "Tooltip", "Move left" ),
							"actionEvent:MoveLeft_" + introIndex, buttons );
					gb = gb.next();
				}
			}
			// MoveRight
			if ( tabIndex > 1 ) {
				if ( introAccessManager.getActionAllowed( "MoveTab" ) ) {
					addButton( gb, null, "famfamfam/arrow_right.png",
							application.getCaption( "Tooltip", "Move right" ),
							"actionEvent:MoveRight_" + introIndex, buttons );
					gb = gb.next();
				}
			}
			// Caption
			if ( introAccessManager.getActionAllowed( "SetName" ) ) {
				// The caption field is added to the document once per index, and confirming it
				// triggers SaveConfig for that index. Its value is reloaded from the config on
				// each build and falls back to the localized "Intro" when the caption is empty.
				String fieldName = "TabCaption_" + introIndex;
				if ( ! document.has( fieldName ) ) {
					document.addValue( fieldName, Value.STRING );
					document.setProperty( fieldName,
							"OnConfirm", "actionEvent:SaveConfig_" + introIndex );
				}
				String caption = config.getTabCaption( tabIndex );
				if ( J.isEmpty( caption ) ) {
					caption = application.getCaption( "System", "Intro" );
				}
				document.set( fieldName, caption );
				addField( gb, fieldName, buttons );
				gb = gb.next();
			}
			// Gap
			addSpace( gb, buttons ).setWidth( "40" );
			gb = gb.next();
			// Save as template
			if ( introAccessManager.getActionAllowed( "SaveAsTemplate" ) ) {
				button = addButton( gb, Loc.phrase( "Save as template" ).toString(application),
						null, null, "actionEvent:SaveAsTemplate", buttons );
				button.setShowButtonAsText( true );
				gb = gb.next();
				addSpace( gb, buttons ).setWidth( "20" );
				gb = gb.next();
			}
			// Load from template
			if ( introAccessManager.getActionAllowed( "LoadFromTemplate" ) ) {
				button = addButton( gb, Loc.phrase( "Load from template" ).toString( application ),
						null, null, "actionEvent:LoadFromTemplate", buttons );
				button.setShowButtonAsText( true );
				gb = gb.next();
				addSpace( gb, buttons ).setWidth( "20" );
				gb = gb.next();
			}
			// Delete template
			if ( introAccessManager.getActionAllowed( "DeleteTemplate" ) ) {
				button = addButton( gb, Phrase.delete( Loc.name( "IntroTemplate" ) )
						.toString( application ),
						null, null, "actionEvent:DeleteTemplate", buttons );
				button.setShowButtonAsText( true );
				gb = gb.next();
			}
		}
		else {
			if ( introAccessManager.getActionAllowed( "Properties" ) ) {
				String action = "actionEvent:Properties_" + tabIndex;
				ButtonComponent button = addButton( gb, null, "famfamfam/mini-bottom.gif",
						"Properties", action, buttons );
				// The button is hidden when the bar has no tabs.
				button.setVisible( tabs.size() >= 1 );
				gb = gb.next();
			}
		}
		return g;
	}


	/**
	 * This is a config index, not a bar position. For example, if index 1 is not allowed, config
	 * index 2 appears at bar position 1.
	 */
	private int introIndex = 0;
	/**
	 * Portlet tabs are cached by config index and created on demand.
	 */
	private Map<Integer,IntroTab> portletTabs = new HashMap<Integer, IntroTab>();
	private ClassicIntroTab classicIntroTab;


	/**
	 * Adds one bar tab for each config index the access manager allows. Indices that are not
	 * allowed leave no entry, so later tabs shift left in the bar.
	 */
	private void createTabs( VisualConfig visual ) {
		tabs = new Tabs( document, AllTab.NONE, this, visual );
		int tabCount = config.getTabCount();
		int visibleIndex = 0;
		for ( int i = 0; i < tabCount; i++ ) {
			if ( introAccessManager.getTypeAllowed( i ) ) {
				String caption = config.getTabCaption( i );
				if ( J.isEmpty( caption ) ) {
					caption = application.getCaption( "System", "Intro" );
				}
				tabs.addTab( new Tab( "Intro_" + i, caption ) );
				visibleIndex++;
			}
		}
		tabs.select( getInitialTab() );
	}


	/**
	 * Resolves introIndex to a tab object and falls back to the classic intro when its type is not
	 * allowed. It then selects the matching bar position, removes the previous body and button
	 * rows, and lays out the buttons, an optional rule and the new body.
	 */
	private void installTab() {

		// Determine which tab to show
		currentTab = getTab( introIndex, true );
		if ( currentTab == null ) {
			// tab type not allowed: fall back to the classic intro
			introIndex = 0;
			currentTab = getClassicIntroTab();
		}
		// Example: introIndex 3 has no bar entry, so getTabIndex returns -1 and the last bar tab
		// is used instead.
		int tabIndex = tabs.getTabIndex( "Intro_" + introIndex );
		if ( tabIndex == -1 ) {
			tabIndex = tabs.size() - 1;
		}
		// An empty bar still gives -1 from size() - 1, so position 0 is used.
		if ( tabIndex == -1 ) {
			tabIndex = 0;
		}
		tabs.select( tabIndex );
		String tabName = tabs.getTabName( tabIndex );

		TableComponent tabTable = getTabTable( tabName );

		// Free geometry for table and buttons
		int y;
		// In customize mode the buttons take row 0, the rule row 1 and the body row 2, and the
		// first two rows are removed as well. Otherwise the body sits at row 1.
		if ( isCustomize() ) {
			ViewComponent current;
			current = get( tabTable.getName(), tabName, 0, y = 0 );
			if ( current != null ) {
				removeComponent( current, tabName );
			}
			current = get( tabTable.getName(), tabName, 0, y = 1 );
			if ( current != null ) {
				removeComponent( current, tabName );
			}
			y = 2;
		}
		else {
			y = 1;
		}
		ViewComponent current = get( tabTable.getName(), tabName, 0, y );
		if ( current != null ) {
			removeComponent( current, tabName );
		}

		// Buttons
		Geometry g = new Geometry();
		installButtons( g, tabTable, tabName, introIndex );
		g = g.newLine();

		// horizontal rule
		if ( isCustomize() ) {
			addLabel( g, "<hr size=1>", tabTable );
			g = g.newLine();
		}

		// Tab body
		View perspective = currentTab.createView();
		addSubView( g, perspective, tabTable, tabName );

	}


	/**
	 * Returns null when the type is not allowed. Index 0 gives the lazily created classic tab and
	 * index 1 the application's hypergrid component. Any other index gives a portlet tab, which
	 * can itself be null.
	 */
	private IntroTab getTab( int introType, boolean createIfEmpty ) {
		if ( introAccessManager.getTypeAllowed( introType ) ) {
			if ( introType == 0 ) {
				return getClassicIntroTab();
			}
			else if ( introType == 1 ) {
				return application.getComponentOfType( HypergridIntroImpl.class );
			}
			else {
				return getPortletTab( introType, createIfEmpty );
			}
		}
		else {
			return null;
		}
	}


	private ClassicIntroTab getClassicIntroTab() {
		if ( classicIntroTab == null ) {
			classicIntroTab = new ClassicIntroTab( application, this );
		}
		return classicIntroTab;
	}


	/**
	 * On a cache miss it loads the tab's layout from preferences. The tab is created and cached
	 * only when that layout has content or createIfEmpty is set; otherwise the method returns null
	 * and caches nothing.
	 */
	private IntroTab getPortletTab( int i, boolean createIfEmpty ) {
		IntroTab portletTab = portletTabs.get( i );
		if ( portletTab == null ) {
			PortletTabConfig tabConfig = PortletTabConfig.load( userPref, i );
			if ( !tabConfig.isEmpty() || createIfEmpty ) {
				portletTab = new PortletTab( application, tabConfig, this, portletManager, i );
				portletTabs.put( i, portletTab );
			}
		}
		return portletTab;
	}


	/**
	 * The new tab takes the old count as its index. With no stored portlets it is created empty
	 * when installTab first shows it.
	 */
	public void addTab( ActionEvent actionEvent, View view ) {
		config.setTabCount( config.getTabCount() + 1 );
		config.save();
		reinstallView();
	}


	/**
	 * The index comes from the button's action suffix. The removal only runs later, inside the
	 * dialog callback, after the user answers YES.
	 */
	public void removeTab( ActionEvent actionEvent, View view, final String tabIndex ) {
		final int index = Value.toInt( tabIndex );
		String caption = config.getTabCaption( index );
		if ( J.isEmpty( caption ) ) {
			caption = application.getCaption( "System", "Intro" );
		}
		BSM.answer( application, Phrase.reallyDelete( caption ),
				new AnswerListener() {

					@Override
					public void afterAnswer( BSM.Answer answer ) {
						if ( answer == BSM.Answer.YES ) {
							config.removeTab( index );
							config.save();
							// After removing the last tab, the new last tab becomes current. Only
							// tabs above 1 can be removed, so tabs 0 and 1 remain.
							if ( introIndex >= config.getTabCount() ) {
								introIndex = config.getTabCount() - 1;
							}
							reinstallView();
							// Re-selects the bar position of the current index, or the last tab
							// when that index is not in the bar.
							int position = tabs.getTabIndex( "Intro_" + introIndex );
							select( position == -1 ? tabs.size() - 1 : position );
						}
					}


				},
				BSM.Answer.YES, BSM.Answer.CANCEL );
	}


	public void moveLeft( ActionEvent actionEvent, View view, final String tabIndex ) {
		final int index = Value.toInt( tabIndex );
		moveTab( index, -1 );
	}


	public void moveRight( ActionEvent actionEvent, View view, final String tabIndex ) {
		final int index = Value.toInt( tabIndex );
		moveTab( index, 1 );
	}


	/**
	 * The swap is made only when the target stays within 0 to count - 1. Example: index 3 with
	 * diff -1 swaps entries 3 and 2, while index 0 with diff -1 does nothing.
	 */
	private void moveTab( int index, int diff ) {
		int target = index + diff;
		if ( target >= 0 && target < config.getTabCount() ) {
			config.swap( index, target );
			config.save();
			installView( true );
		}
	}


	/**
	 * Rebuilds only the current tab body and leaves the bar as it is.
	 */
	public void confirm( ActionEvent actionEvent, View view ) {
		installTab();
		redisplay();
	}


	public void properties( ActionEvent actionEvent, View view ) {
		toogleCustomize();
	}


	public void confirmChanges( ActionEvent actionEvent, View view ) {
		config.save();
		reinstallView();
	}


	/**
	 * The saved default is what the constructor uses for the starting tab next time.
	 */
	public void setDefault( ActionEvent actionEvent, View view ) {
		config.setDefaultTab( introIndex );
		config.save();
		reinstallView();
	}


	/**
	 * The prompt lists any existing template names below the request. The callback checks the name
	 * again when the input arrives, shows an error for an empty name and asks before overwriting
	 * an existing one.
	 */
	public void saveAsTemplate( ActionEvent actionEvent, View view ) {
		LocalizedString message = Phrase.pleaseEnter( Loc.name( "Name" ) );
		Collection<String> names = IntroTemplates.getNames( application );
		if ( J.notEmpty( names ) ) {
			message.append( Loc.untranslated( "\n\n" ) );
			message.append( Loc.phrase( "Existing $0", Loc.name( "Names" ) ) );
			message.append( Loc.untranslated( "\n" ) );
			for ( String name : J.iterable( names ) ) {
				message.append( "\n", Loc.untranslated( name ) );
			}
			message.append( Loc.untranslated( "\n" ) );
		}
		BSM.input( application, message, new InputListener() {

			@Override
			public void afterInput( Value input ) {
				final String name = input.stringValue();
				if ( J.isEmpty( name ) ) {
					application.getCurrentView().showError( Phrase.mustNotBeEmpty( Loc.name( "Name" ) ) );
				}
				else if ( IntroTemplates.getNames( application ).contains( name ) ) {
					BSM.answer( application, Phrase.existsOverwrite( Loc.name( "Name" ) ),
							new AnswerListener() {

						@Override
						public void afterAnswer( BSM.Answer answer ) {
							if ( answer == BSM.Answer.YES ) {
								saveTemplate( application, config, name );
							}
						}
					}, BSM.Answer.YES, BSM.Answer.CANCEL );
				}
				else {
					saveTemplate( application, config, name );
				}
			}
		} );
	}


	/**
	 * An IOException is shown to the user rather than passed on.
	 */
	private void saveTemplate( Application application, IntroConfiguration config, String name ) {
		try {
			IntroTemplates.save( application, userPref, config, name );
		} catch ( IOException ex ) {
			application.show( ex );
		}
	}


	/**
	 * Loading replaces the config field with the template and rebuilds the view. This method does
	 * not call config.save itself.
	 */
	public void loadFromTemplate( ActionEvent actionEvent, View view ) {
		ValueList selection = new ValueList();
		for ( String name : IntroTemplates.getNames( application ) ) {
			selection.add( name );
		}
		// With no templates, the user gets a message instead of an empty selection dialog.
		if ( selection.isEmpty() ) {
			showMessage( Phrase.noEntriesFound );
		}
		else {
			BSM.select( application, Phrase.pleaseSelect( Loc.name( "IntroTemplate" ) ),
					selection, new InputListener() {

						@Override
						public void afterInput( Value input ) {
							if ( J.notNull( input ) ) {
								final String name = input.stringValue();
								BSM.answer( application, Phrase.overwrite( Loc.name( "Settings" ) ),
										new AnswerListener() {

									@Override
									public void afterAnswer( BSM.Answer answer ) {
										if ( answer == BSM.Answer.YES ) {
											try {
												config = IntroTemplates.load( application, name );
												reinstallView();
											} catch ( IOException ex ) {
												application.show( ex );
											}
										}
									}
								}, BSM.Answer.YES, BSM.Answer.CANCEL );
							}
						}
					} );
		}
	}


	/**
	 * The user picks a template, confirms, and gets a message once it has been deleted.
	 */
	public void deleteTemplate( ActionEvent actionEvent, View view ) {
		ValueList selection = new ValueList();
		for ( String name : IntroTemplates.getNames( application ) ) {
			selection.add( name );
		}
		if ( selection.isEmpty() ) {
			showMessage( Phrase.noEntriesFound );
		}
		else {
			BSM.select( application, Phrase.pleaseSelect( Loc.name( "IntroTemplate" ) ),
					selection, new InputListener() {

						@Override
						public void afterInput( Value input ) {
							if ( J.notNull( input ) ) {
								final String name = input.stringValue();
								BSM.answer( application, Phrase.reallyDelete( name ),
										new AnswerListener() {

									@Override
									public void afterAnswer( BSM.Answer answer ) {
										if ( answer == BSM.Answer.YES ) {
											IntroTemplates.delete( application, name );
											showMessage( Phrase.wasDeleted( name ) );
										}
									}
								}, BSM.Answer.YES, BSM.Answer.CANCEL );
							}
						}
					} );
		}
	}


	/**
	 * Every toggle rebuilds the view, so the button row switches between the editing toolbar and
	 * the single Properties button.
	 */
	public void toogleCustomize() {
		customize = !customize;
		reinstallView();
	}


	/**
	 * Rebuilds only when the value actually changes.
	 */
	public void setCustomize( boolean customize ) {
		if ( this.customize != customize ) {
			toogleCustomize();
		}
	}


	/**
	 * The tab index suffix is ignored; this behaves like the no-suffix form.
	 */
	public void properties( ActionEvent actionEvent, View view, String tabIndex ) {
		toogleCustomize();
	}


	/**
	 * Reads the caption field created in installButtons for this index and stores it under the
	 * same index.
	 */
	public void saveConfig( ActionEvent actionEvent, View view, String tabIndex ) {
		String caption = document.stringValue( "TabCaption_" + tabIndex );
		config.setTabCaption( Value.toInt( tabIndex ), caption );
		config.save();
		reinstallView();
	}


	/**
	 * The argument is a bar position and is clamped to the last tab. The tab is rebuilt when the
	 * position changes, or once when the post-login display is still pending. Example: position 1
	 * named "Intro_2" sets introIndex to 2.
	 */
	@Override
	public void select( int intro) {
		if ( intro > tabs.size() - 1 ) {
			intro = tabs.size() - 1;
		}
		if ( tabs.getSelectedTabIndex() != intro || showIntroAfterLogin ) {
			// Clearing the flag and the transaction key makes this forced rebuild happen only
			// once.
			if ( showIntroAfterLogin ) {
				showIntroAfterLogin = false;
				application.currentTransaction().remove( "bsm.ajax.showIntroAfterLogin" );
			}
			tabs.select( intro );
			String tabName = tabs.getTabName( intro );
			tabName = J.after( tabName, "Intro_" );
			introIndex = Value.toInt( tabName );
			installTab();
			redisplay();
		}
	}


	@Override
	public String getTabStateId() {
		return TAB_STATE_ID;
	}


	public void updatePortlets() {
		reinstallView();
	}


	public boolean isCustomize() {
		return customize;
	}


	/**
	 * This flag backs both isCustomize and the CustomizeFlag accessors. set changes it without
	 * rebuilding, unlike setCustomize.
	 */
	private boolean customize = false;
	@Override
	public boolean get() {
		return customize;
	}


	@Override
	public void set( boolean b ) {
		customize = b;
	}


}
