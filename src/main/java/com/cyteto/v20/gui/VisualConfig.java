package com.cyteto.v20.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ExtUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flyer2.FlyerFieldButtons;
import com.cyteto.v20.gui.constants.ToolbarButton;
import com.cyteto.v20.util.CollectionUtils;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class VisualConfig implements ApplicationComponent {

	/**
	 * Constructor.
	 * 
	 * @param systemProperties
	 *            The system properties, to be read.
	 * 
	 * @param application
	 *            Not null.
	 */
	public VisualConfig( SystemProperties systemProperties, Application application ) {

		// Properties are read first so that the UseExtJSTheme flag is known before applyTheme
		// runs. The theme then overwrites the theme colors and the separator lines color, even
		// when SeparatorLines was set explicitly.
		this( systemProperties.getProperties() );
		applyTheme( application.getTheme() );

	}

	/**
	 * Constructor.
	 * 
	 * @param properties
	 *            The properties, to be read.
	 */
	private VisualConfig( Properties properties ) {

		if( properties.getProperty( "Background" ) != null )
			setBackgroundColor( new Color( new Integer( properties.getProperty( "Background" ) ) ) );

		if( properties.getProperty( "ListHeader" ) != null )
			setListHeaderColor( new Color( new Integer( properties.getProperty( "ListHeader" ) ) ) );

		if( properties.getProperty( "SeparatorLines" ) != null )
			setSeparatorLinesColor( new Color( new Integer( properties.getProperty( "SeparatorLines" ) ) ) );

		if( properties.getProperty( "ControlBorder" ) != null )
			setControlBorderColor( new Color( new Integer( properties.getProperty( "ControlBorder" ) ) ) );

		if( properties.getProperty( "Selected" ) != null )
			setSelectedColor( new Color( new Integer( properties.getProperty( "Selected" ) ) ) );

		// ValidationFailure also seeds the over-utilization color. It must stay before the
		// UtilizationOver block so that an explicit UtilizationOver key still wins.
		if( properties.getProperty( "ValidationFailure" ) != null ) {
			setErrorColor( new Color( new Integer( properties.getProperty( "ValidationFailure" ) ) ) );
			setUtilizationOverColor( new Color( new Integer( properties.getProperty( "ValidationFailure" ) ) ) );
		}

		// WarningColor also seeds the full-utilization color. UtilizationFull, read later,
		// overrides it.
		if( properties.getProperty( "WarningColor" ) != null ) {
			setWarningColor( new Color( new Integer( properties.getProperty( "WarningColor" ) ) ) );
			setUtilizationFullColor( new Color( new Integer( properties.getProperty( "WarningColor" ) ) ) );
		}

		// InfoColor also seeds the normal-utilization color. UtilizationNormal, read later,
		// overrides it.
		if( properties.getProperty( "InfoColor" ) != null ) {
			setInfoColor( new Color( new Integer( properties.getProperty( "InfoColor" ) ) ) );
			setUtilizationNormalColor( new Color( new Integer( properties.getProperty( "InfoColor" ) ) ) );
		}

		// The utilization keys come after the ValidationFailure, WarningColor and InfoColor keys,
		// so they take precedence over the colors copied from those keys.
		if( properties.getProperty( "UtilizationOver" ) != null )
			setUtilizationOverColor( new Color( new Integer( properties
					.getProperty( "UtilizationOver" ) ) ) );

		if( properties.getProperty( "UtilizationFull" ) != null )
			setUtilizationFullColor( new Color( new Integer( properties
					.getProperty( "UtilizationFull" ) ) ) );

		if( properties.getProperty( "UtilizationNormal" ) != null )
			setUtilizationNormalColor( new Color( new Integer( properties
					.getProperty( "UtilizationNormal" ) ) ) );

		if( properties.getProperty( "UtilizationAdditional" ) != null )
			setUtilizationAdditionalColor( new Color( new Integer( properties
					.getProperty( "UtilizationAdditional" ) ) ) );

		// Reading WarningColor again assigns the same value that was set above, so the result does
		// not depend on this block.
		if( properties.getProperty( "WarningColor" ) != null )
			setWarningColor( new Color( new Integer( properties.getProperty( "WarningColor" ) ) ) );

		if( properties.getProperty( "InfoColor" ) != null )
			setInfoColor( new Color( new Integer( properties.getProperty( "InfoColor" ) ) ) );

		if( properties.getProperty( "Windows" ) != null )
			setWindowsColor( new Color( new Integer( properties.getProperty( "Windows" ) ) ) );

		if( properties.getProperty( "InactiveWindows" ) != null )
			setInactiveWindowsColor( new Color( new Integer( properties.getProperty( "InactiveWindows" ) ) ) );

		if( properties.getProperty( "PageBackground" ) != null )
			setPageBackgroundColor( new Color( new Integer( properties.getProperty( "PageBackground" ) ) ) );

		if( properties.getProperty( "IntroView" ) != null )
			setIntroView( properties.getProperty( "IntroView" ) );

		if( properties.getProperty( "WindowTitleBackground" ) != null )
			setWindowTitleBackground( properties.getProperty( "WindowTitleBackground" ) );

		if( properties.getProperty( "Tabs" ) != null )
			setTabsBackgroundColor( new Color( new Integer( properties.getProperty( "Tabs" ) ) ) );

		if( properties.getProperty( "DefaultFontSize" ) != null )
			setDefaultFontSize( new Integer( properties.getProperty( "DefaultFontSize" ) ) );

		if( properties.getProperty( "DefaultComponentSpacing" ) != null )
			setDefaultComponentSpacing( new Integer( properties.getProperty( "DefaultComponentSpacing" ) ) );

		if( properties.getProperty( "Links" ) != null )
			setLinksColor( new Color( new Integer( properties.getProperty( "Links" ) ) ) );

		if( properties.getProperty( "EnableAutoCommit" ) != null )
			setEnableAutoCommit( new Value( properties.getProperty( "EnableAutoCommit" ) ).booleanValue() );

		if( properties.getProperty( "EnableDragDrop" ) != null )
			setEnableDragDrop( new Value( properties.getProperty( "EnableDragDrop" ) ).booleanValue() );

		if( properties.getProperty( "LoginImage" ) != null )
			setLoginImage( properties.getProperty( "LoginImage" ) );

		if( properties.getProperty( "LoginBackground" ) != null )
			setLoginBackground( properties.getProperty( "LoginBackground" ) );

		if( properties.getProperty( "LoginBackgroundFull" ) != null )
			setLoginBackgroundFull( properties.getProperty( "LoginBackgroundFull" ) );

		if( properties.getProperty( "BackgroundRepeat" ) != null )
			setLoginBackgroundRepeat( Value.toBoolean( properties.getProperty( "BackgroundRepeat" ) ) );

		if( properties.getProperty( "Logo" ) != null )
			setLogoImage( properties.getProperty( "Logo" ) );

		if( properties.getProperty( "DefaultSelectionWidth" ) != null ) {
			setDefaultSelectionWidth( new Value( properties.getProperty( "DefaultSelectionWidth" ) )
					.intValue() );
		}
		
		if( properties.getProperty( "DefaultDropDownWidth" ) != null ) {
			setDefaultDropDownWidth( new Value( properties.getProperty( "DefaultDropDownWidth" ) )
					.intValue() );
		}

		if( properties.getProperty( "CollectionMenusDropDown" ) != null ) {
			setCollectionMenusDropDown( new Value( properties.getProperty( "CollectionMenusDropDown" ) )
					.booleanValue() );
		}

		if( properties.getProperty( "StandardMenusDropDown" ) != null ) {
			setStandardMenusDropDown( new Value( properties.getProperty( "StandardMenusDropDown" ) )
					.booleanValue() );
		}

		if( properties.getProperty( "OpenSingleSearchResult" ) != null ) {
			setOpenSingleSearchResult( new Value( properties.getProperty( "OpenSingleSearchResult" ) )
					.booleanValue() );
		}

		// toolbarQuickButtons
        ValueList toolbarQuickButtons = new ValueList();
        Map<Integer, Value> sortedButtons = new TreeMap<>();
        Iterator<String> i = CollectionUtils.getEntriesStartingWith( properties.keySet(), "ToolbarQuickButtons." ).iterator();
        while( i.hasNext() ) {
            String key = i.next();
            String value = properties.getProperty( key );
            // The suffix after the first dot must parse as an int, or NumberFormatException
            // escapes the constructor. Suffixes that parse to the same number, such as ".01" and
            // ".1", collide, and whichever key is iterated last wins.
            Integer position = Integer.parseInt( key.substring( key.indexOf( '.' ) + 1 ) );
            sortedButtons.put( position, new Value( value ) );
        }
        toolbarQuickButtons.addAll( sortedButtons.values() );
        // When no quick-button keys are configured at all, the built-in default set is used
        // instead of an empty toolbar.
        if( toolbarQuickButtons.size() == 0 ) {
            addDefaultQuickButtons( toolbarQuickButtons );
        }
        setToolbarQuickButtons( toolbarQuickButtons );
        
		if ( properties.getProperty( "CharacterCounter" ) != null ) {
			setCharacterCounter( new Value( properties.getProperty( "CharacterCounter" ) ).booleanValue() );
		}

		if ( properties.getProperty( "UseExtJSTheme" ) != null ) {
			setUseExtJSTheme( new Value( properties.getProperty( "UseExtJSTheme" ) ).booleanValue() );
		}
		
		if ( properties.getProperty( "HideReportRowsWhereAllCellsAccessDenied" ) != null ) {
			setHideReportRowsWhereAllCellsAccessDenied( new Value( properties.getProperty( "HideReportRowsWhereAllCellsAccessDenied" ) ).booleanValue() );
		}
        
        // A missing or empty value selects Folder. A value that is not an enum constant name is
        // only logged, and the field keeps its initializer, which is also Folder.
        String property = properties.getProperty( "FlyerFieldButtons" );
        if ( J.notEmpty( property ) ) {
			try {
				setFlyerFieldButtons( FlyerFieldButtons.valueOf( property ) );
			} catch ( Exception ex ) {
				BsmLogger.log( ex );
			}
        } else {
        	setFlyerFieldButtons( FlyerFieldButtons.Folder );
        }
        
		if ( properties.getProperty( "gui5.Selected" ) != null ) {
			// Parsed the same way as the other colors: decimal only, low 24 bits as RGB.
			setGui5SelectedColor( new Color( Integer.parseInt( properties.getProperty( "gui5.Selected" ) ) ) );
		}
		
		if ( properties.getProperty( "ShowUserName" ) != null ) {
			setShowUserName( new Value( properties.getProperty( "ShowUserName" ) ).booleanValue() );
		}

		if ( properties.getProperty( "ShowClient" ) != null ) {
			setShowClient( new Value( properties.getProperty( "ShowClient" ) ).booleanValue() );
		}
		

	}

	/**
	 * The WeBSM default background.
	 */
	public static final Color DEFAULT_BACKGROUND_COLOR = new Color( 867440 );

	/**
	 * The BSM default windows color.
	 */
	public static final Color DEFAULT_WINDOWS_COLOR = new Color( 867440 );

	/**
	 * The default inactive windows color.
	 */
	public static final Color DEFAULT_INACTIVE_WINDOWS_COLOR = new Color( 11184810 );

	/**
	 * The default tabs color.
	 */
	public static final Color DEFAULT_TABS_COLOR = new Color( 14540256 );

	/**
	 * The default header background.
	 */
	public static final Color THEME_DEFAULT = new Color( 16119285 );

	/**
	 * The dark shade of the header background for gradient.
	 */
	public static final Color THEME_DARK = new Color( 14540256 );

	/**
	 * The bright warm shade of the header background for gradient.
	 */
	public static final Color THEME_BRIGHT_WARM = new Color( 16316664 );

	/**
	 * The BSM default color for separator lines, e.g. the colored lines
	 * separating blocks of regular white rectangle areas.
	 */
	public static final Color DEFAULT_SEPARATOR_LINES_COLOR = new Color( 15263976 );

	/**
	 * The default border color.
	 */
	public static final Color DEFAULT_CONTROL_BORDER_COLOR = new Color( 9214370 );

	/**
	 * The BSM list header default color.
	 */
	public static final Color DEFAULT_LIST_HEADER_COLOR = new Color( 13421792 );

	/**
	 * The BSM default selected color.
	 */
	public static final Color DEFAULT_SELECTED_COLOR = new Color( 13421792 );

	/**
	 * The default locked color.
	 */
	public static final Color DEFAULT_LOCKED_COLOR = new Color( 15658734 );

	/**
	 * The BSM default links color.
	 */
	public static final Color DEFAULT_LINKS_COLOR = new Color( 15574 );

	/**
	 * The BSM default error color.
	 */
	public static final Color DEFAULT_ERROR_COLOR = new Color( 16711680 );

	/**
	 * The BSM default warning color.
	 */
	public static final Color DEFAULT_WARNING_COLOR = new Color( 16760576 );

	/**
	 * The BSM default info color.
	 */
	public static final Color DEFAULT_INFO_COLOR = new Color( 4165183 );

	/**
	 * The BSM default page background color.
	 */
	public static final Color DEFAULT_PAGE_BACKGROUND_COLOR = new Color( 15658734 );

	/**
	 * The BSM default gui5 selected color.
	 */
	public static final Color DEFAULT_GUI5_SELECTED_COLOR = new Color( 14737632 );

	/**
	 * The default dialog background.
	 */
	public static final Color THEME_GRAY = new Color( 11197866 );

	/**
	 * The default title background.
	 */
	public static final String DEFAULT_WINDOW_TITLE_BACKGROUND = "windowtitle_blue.gif";

	/**
	 * The default font size.
	 */
	public static final int DEFAULT_DEFAULT_FONT_SIZE = 10;

	/**
	 * The default component spacing.
	 */
	public static final int DEFAULT_DEFAULT_COMPONENT_SPACING = 5;

	/**
	 * Enable auto commit?
	 */
	public static final boolean DEFAULT_ENABLE_AUTO_COMMIT = true;

	/**
	 * Enable drag/drop?
	 */
	public static final boolean DEFAULT_ENABLE_DRAG_DROP = false;

	/**
	 * Default Login Image
	 */
	public static final String DEFAULT_LOGIN_IMAGE = "intro.jpg";

	/**
	 * Default Login Background.
	 */
	public static final String DEFAULT_LOGIN_BACKGROUND = "background-login.png";

	/**
	 * Default Login Background Full.
	 */
	public static final String DEFAULT_LOGIN_BACKGROUND_FULL = "background-login-full.jpg";

	/**
	 * Default Login Background Repeat.
	 */
	public static final boolean DEFAULT_LOGIN_BACKGROUND_REPEAT = false;

	/**
	 * Default Logo Image
	 */
	public static final String DEFAULT_LOGO_IMAGE = "logo_100.gif";

	/**
	 * Default Selection Width is 200 pixels.
	 */
	public static final int DEFAULT_SELECTION_WIDTH = 200;

	/**
	 * Default Drop-Down Width is 300 pixels.
	 */
	public static final int DEFAULT_DROP_DOWN_WIDTH = 300;

	/**
	 * Collection Menus as Drop-Downs.
	 */
	public static final boolean DEFAULT_COLLECTION_MENUS_DROP_DOWN = true;

	/**
	 * Standard Menus as Drop Downs.
	 */
	public static final boolean DEFAULT_STANDARD_MENUS_DROP_DOWN = true;

	/**
	 * Open single search result.
	 */
	public static final boolean DEFAULT_OPEN_SINGLE_SEARCH_RESULT = true;

	/**
	 * Display character counter?
	 */
	public static final boolean DEFAULT_CHARACTER_COUNTER = true;

	/**
	 * The list header and menu color.
	 */
	private Color listHeaderColor = DEFAULT_LIST_HEADER_COLOR;

	/**
	 * @return the listHeaderColor
	 */
	public Color getListHeaderColor() {
		return listHeaderColor;
	}

	/**
	 * @param listHeaderColor
	 *            the listHeaderColor to set
	 */
	public void setListHeaderColor( Color listHeaderColor ) {
		this.listHeaderColor = listHeaderColor;
	}

	/**
	 * Same as the theme default color.
	 * 
	 * @return not null.
	 */
	public Color getShaded1Color() {
		// Aliases themeDefault, so writes through either accessor change the same color, and so
		// does applyTheme.
		return themeDefault;
	}

	/**
	 * Same as the theme default color.
	 * 
	 * @param shaded1Color
	 *            Not null.
	 */
	public void setShaded1Color( Color shaded1Color ) {
		this.themeDefault = shaded1Color;
	}

	/**
	 * Same as the theme dark color.
	 * 
	 * @return not null.
	 */
	public Color getShaded2Color() {
		// Aliases themeDark, so applyTheme changes this value as well.
		return themeDark;
	}

	/**
	 * Same as the theme dark color.
	 * 
	 * @param shaded2Color
	 *            Not null.
	 */
	public void setShaded2Color( Color shaded2Color ) {
		this.themeDark = shaded2Color;
	}

	/**
	 * Same as the theme bright warm color.
	 * 
	 * @return not null.
	 */
	public Color getShaded3Color() {
		// Aliases themeBrightWarm, so applyTheme changes this value as well.
		return themeBrightWarm;
	}

	/**
	 * Same as the theme bright warm color.
	 * 
	 * @param shaded3Color
	 *            Not null.
	 */
	public void setShaded3Color( Color shaded3Color ) {
		this.themeBrightWarm = shaded3Color;
	}

	/**
	 * The default header background.
	 */
	private Color themeDefault = THEME_DEFAULT;

	/**
	 * @return the themeDefault
	 */
	public Color getThemeDefault() {
		return themeDefault;
	}

	/**
	 * @param themeDefault
	 *            the themeDefault to set
	 */
	public void setThemeDefault( Color themeDefault ) {
		this.themeDefault = themeDefault;
	}

	/**
	 * The dark shade of the header background.
	 */
	private Color themeDark = THEME_DARK;

	/**
	 * @return the themeDark
	 */
	public Color getThemeDark() {
		return themeDark;
	}

	/**
	 * @param themeDark
	 *            the themeDark to set
	 */
	public void setThemeDark( Color themeDark ) {
		this.themeDark = themeDark;
	}

	/**
	 * The bright warm shade of the header background.
	 */
	private Color themeBrightWarm = THEME_BRIGHT_WARM;

	/**
	 * @return the themeBrightWarm
	 */
	public Color getThemeBrightWarm() {
		return themeBrightWarm;
	}

	/**
	 * @param themeBrightWarm
	 *            the themeBrightWarm to set
	 */
	public void setThemeBrightWarm( Color themeBrightWarm ) {
		this.themeBrightWarm = themeBrightWarm;
	}

	/**
	 * The color for separator lines, e.g. the colored lines separating blocks
	 * of regular white rectangle areas.
	 */
	private Color separatorLinesColor = DEFAULT_SEPARATOR_LINES_COLOR;

	/**
	 * @return the separatorLinesColor
	 */
	public Color getSeparatorLinesColor() {
		return separatorLinesColor;
	}

	/**
	 * @param separatorLinesColor
	 *            the separatorLinesColor to set
	 */
	public void setSeparatorLinesColor( Color separatorLinesColor ) {
		this.separatorLinesColor = separatorLinesColor;
	}

	/**
	 * The border color.
	 */
	private Color controlBorderColor = DEFAULT_CONTROL_BORDER_COLOR;

	/**
	 * @return the controlBorderColor
	 */
	public Color getControlBorderColor() {
		return controlBorderColor;
	}

	/**
	 * @param controlBorderColor
	 *            the controlBorderColor to set
	 */
	public void setControlBorderColor( Color controlBorderColor ) {
		this.controlBorderColor = controlBorderColor;
	}

	/**
	 * The color of error highlights.
	 */
	private Color errorColor = DEFAULT_ERROR_COLOR;

	/**
	 * The color of warning highlights.
	 */
	private Color warningColor = DEFAULT_WARNING_COLOR;

	/**
	 * The color of info highlights.
	 */
	private Color infoColor = DEFAULT_INFO_COLOR;

	/**
	 * The color of standard highlight.
	 */
	private Color utilizationNormalColor = DEFAULT_INFO_COLOR;

	/**
	 * The color of highlight for full utilization.
	 */
	private Color utilizationFullColor = DEFAULT_WARNING_COLOR;

	/**
	 * The color of highlight for overflow utilization.
	 */
	private Color utilizationOverColor = DEFAULT_ERROR_COLOR;

	/**
	 * The color of additional highlight.
	 */
	private Color utilizationAdditionalColor = DEFAULT_INFO_COLOR;

	/**
	 * The windows color.
	 */
	private Color windowsColor = DEFAULT_WINDOWS_COLOR;

	/**
	 * The inactive windows color.
	 */
	private Color inactiveWindowsColor = DEFAULT_INACTIVE_WINDOWS_COLOR;

	/**
	 * The color for selected areas.
	 */
	private Color selectedColor = DEFAULT_SELECTED_COLOR;

	/**
	 * The color for selected areas in gui5.
	 */
	private Color gui5SelectedColor = DEFAULT_GUI5_SELECTED_COLOR;

	/**
	 * Get error color.
	 * 
	 * @return Not null.
	 */
	public Color getErrorColor() {
		return errorColor;
	}

	/**
	 * Set error color.
	 * 
	 * @param errorColor
	 *            Not null.
	 */
	public void setErrorColor( Color errorColor ) {
		this.errorColor = errorColor;
	}

	/**
	 * Get warning color.
	 * 
	 * @return Not null.
	 */
	public Color getWarningColor() {
		return warningColor;
	}

	/**
	 * Set warning color.
	 * 
	 * @param warningColor
	 *            Not null.
	 */
	public void setWarningColor( Color warningColor ) {
		this.warningColor = warningColor;
	}

	/**
	 * Get info color.
	 * 
	 * @return Not null.
	 */
	public Color getInfoColor() {
		return infoColor;
	}

	/**
	 * Set info color.
	 * 
	 * @param infoColor
	 *            Not null.
	 */
	public void setInfoColor( Color infoColor ) {
		this.infoColor = infoColor;
	}

	/**
	 * Get normal utilization color.
	 * 
	 * @return Not null.
	 */
	public Color getUtilizationNormalColor() {
		return utilizationNormalColor;
	}

	/**
	 * Set normal utilization color.
	 * 
	 * @param utilizationNormalColor
	 *            Not null.
	 */
	public void setUtilizationNormalColor( Color utilizationNormalColor ) {
		this.utilizationNormalColor = utilizationNormalColor;
	}

	/**
	 * Get fully utilized color.
	 * 
	 * @return Not null.
	 */
	public Color getUtilizationFullColor() {
		return utilizationFullColor;
	}

	/**
	 * Set fully utilized color.
	 * 
	 * @param utilizationFullColor
	 *            Not null.
	 */
	public void setUtilizationFullColor( Color utilizationFullColor ) {
		this.utilizationFullColor = utilizationFullColor;
	}

	/**
	 * Get over utilized color.
	 * 
	 * @return Not null.
	 */
	public Color getUtilizationOverColor() {
		return utilizationOverColor;
	}

	/**
	 * Set over utilized color.
	 * 
	 * @param utilizationOverColor
	 *            Not null.
	 */
	public void setUtilizationOverColor( Color utilizationOverColor ) {
		this.utilizationOverColor = utilizationOverColor;
	}

	/**
	 * Get additional utilized color.
	 * 
	 * @return Not null.
	 */
	public Color getUtilizationAdditionalColor() {
		return utilizationAdditionalColor;
	}

	/**
	 * Set additional utilized color.
	 * 
	 * @param utilizationAdditionalColor
	 *            Not null.
	 */
	public void setUtilizationAdditionalColor( Color utilizationAdditionalColor ) {
		this.utilizationAdditionalColor = utilizationAdditionalColor;
	}

	/**
	 * @return the windowsColor
	 */
	public Color getWindowsColor() {
		return windowsColor;
	}

	/**
	 * @param windowsColor
	 *            the windowsColor to set
	 */
	public void setWindowsColor( Color windowsColor ) {
		this.windowsColor = windowsColor;
	}

	/**
	 * @return the inactiveWindowsColor
	 */
	public Color getInactiveWindowsColor() {
		return inactiveWindowsColor;
	}

	/**
	 * @param inactiveWindowsColor
	 *            the inactiveWindowsColor to set
	 */
	public void setInactiveWindowsColor( Color inactiveWindowsColor ) {
		this.inactiveWindowsColor = inactiveWindowsColor;
	}

	/**
	 * @return the selectedColor
	 */
	public Color getSelectedColor() {
		return selectedColor;
	}

	/**
	 * @param selectedColor
	 *            the selectedColor to set
	 */
	public void setSelectedColor( Color selectedColor ) {
		this.selectedColor = selectedColor;
	}

	/**
	 * @return the gui5SelectedColor
	 */
	public Color getGui5SelectedColor() {
		return gui5SelectedColor;
	}

	/**
	 * @param gui5SelectedColor
	 *            the gui5SelectedColor to set
	 */
	public void setGui5SelectedColor( Color gui5SelectedColor ) {
		this.gui5SelectedColor = gui5SelectedColor;
	}

	/**
	 * The intro view.
	 */
	private String introView = "Intro";

	/**
	 * Get the intro view.
	 * 
	 * @return Not null or empty.
	 */
	public String getIntroView() {
		return introView;
	}

	/**
	 * Set the intro view.
	 * 
	 * @param introView
	 *            Not null or empty.
	 */
	public void setIntroView( String introView ) {
		this.introView = introView;
	}

	/**
	 * The background color.
	 */
	private Color backgroundColor = DEFAULT_BACKGROUND_COLOR;

	/**
	 * Get default background. The background color.
	 * 
	 * @return The color. Not null.
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Set default background. The background color.
	 * 
	 * @param backgroundColor
	 *            The color to set. Not null.
	 */
	public void setBackgroundColor( Color backgroundColor ) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * The window title background image.
	 */
	private String windowTitleBackground = DEFAULT_WINDOW_TITLE_BACKGROUND;

	/**
	 * Get window title background.
	 * 
	 * @return Not null or empty.
	 */
	public String getWindowTitleBackground() {
		return windowTitleBackground;
	}

	/**
	 * Set window title background.
	 * 
	 * @param windowTitleBackground
	 *            Not null or empty.
	 */
	public void setWindowTitleBackground( String windowTitleBackground ) {
		this.windowTitleBackground = windowTitleBackground;
	}

	/**
	 * Page background.
	 */
	private Color pageBackgroundColor = DEFAULT_SELECTED_COLOR;

	/**
	 * The background behind every page.
	 * 
	 * @return Not null.
	 */
	public Color getPageBackgroundColor() {
		return pageBackgroundColor;
	}

	/**
	 * The background behind every page.
	 * 
	 * @param pageBackgroundColor
	 *            The color to set. Not null.
	 */
	public void setPageBackgroundColor( Color pageBackgroundColor ) {
		this.pageBackgroundColor = pageBackgroundColor;
	}

	/**
	 * @return the themeGray
	 */
	public Color getDialogBackgroundColor() {
		// Aliases themeGray, so applyTheme also replaces the dialog background.
		return themeGray;
	}

	/**
	 * @param dialogBackgroundColor
	 *            the themeGray to set
	 */
	public void setDialogBackgroundColor( Color dialogBackgroundColor ) {
		this.themeGray = dialogBackgroundColor;
	}

	/**
	 * Tabs color
	 */
	private Color tabsBackgroundColor = new Color( 255, 255, 255 );

	/**
	 * @return the tabsColor
	 */
	public Color getTabsBackgroundColor() {
		return tabsBackgroundColor;
	}

	/**
	 * @param tabsColor
	 *            the tabsColor to set
	 */
	public void setTabsBackgroundColor( Color tabsColor ) {
		this.tabsBackgroundColor = tabsColor;
	}

	/**
	 * default font size.
	 */
	private int defaultFontSize = DEFAULT_DEFAULT_FONT_SIZE;

	/**
	 * Get default font size.
	 * 
	 * @return The default font size.
	 */
	public int getDefaultFontSize() {
		return defaultFontSize;
	}

	/**
	 * Set default font size.
	 * 
	 * @param defaultFontSize
	 *            The default font size.
	 */
	public void setDefaultFontSize( int defaultFontSize ) {
		this.defaultFontSize = defaultFontSize;
	}

	/**
	 * The default component spacing.
	 */
	private int defaultComponentSpacing = DEFAULT_DEFAULT_COMPONENT_SPACING;

	/**
	 * Get default component spacing.
	 * 
	 * @return The default component spacing in px.
	 */
	public int getDefaultComponentSpacing() {
		return defaultComponentSpacing;
	}

	/**
	 * Set the default component spacing in px.
	 * 
	 * @param defaultComponentSpacing
	 *            The default component spacing in px.
	 */
	public void setDefaultComponentSpacing( int defaultComponentSpacing ) {
		this.defaultComponentSpacing = defaultComponentSpacing;
	}

	/**
	 * Links color.
	 */
	private Color linksColor = DEFAULT_LINKS_COLOR;

	/**
	 * @return the linksColor
	 */
	public Color getLinksColor() {
		return linksColor;
	}

	/**
	 * @param linksColor
	 *            the linksColor to set
	 */
	public void setLinksColor( Color linksColor ) {
		this.linksColor = linksColor;
	}

	/**
	 * Enable auto commit?
	 */
	private boolean enableAutoCommit = DEFAULT_ENABLE_AUTO_COMMIT;

	/**
	 * @return the enableAutoCommit
	 */
	public boolean getEnableAutoCommit() {
		return enableAutoCommit;
	}

	/**
	 * @param enableAutoCommit
	 *            the enableAutoCommit to set
	 */
	public void setEnableAutoCommit( boolean enableAutoCommit ) {
		this.enableAutoCommit = enableAutoCommit;
	}

	/**
	 * Enable drag and drop.
	 */
	private boolean enableDragDrop = DEFAULT_ENABLE_DRAG_DROP;

	/**
	 * @return the enableDragDrop
	 */
	public boolean getEnableDragDrop() {
		return enableDragDrop;
	}

	/**
	 * @param enableDragDrop
	 *            the enableDragDrop to set
	 */
	public void setEnableDragDrop( boolean enableDragDrop ) {
		this.enableDragDrop = enableDragDrop;
	}

	/**
	 * Login image.
	 */
	private String loginImage = DEFAULT_LOGIN_IMAGE;

	/**
	 * @return the loginImage
	 */
	public String getLoginImage() {
		return loginImage;
	}

	/**
	 * Get login image.
	 * 
	 * @param systemProperties
	 *            Not null.
	 * @return Not null.
	 */
	public static String getLoginImage( SystemProperties systemProperties ) {
		// Reads the property directly, so it works without a VisualConfig instance. The result is
		// the configured value, or the default when the key is absent.
		if( systemProperties.getProperties().getProperty( "LoginImage" ) != null )
			return systemProperties.getProperties().getProperty( "LoginImage" );
		else
			return DEFAULT_LOGIN_IMAGE;
	}

	/**
	 * Get login background.
	 * 
	 * @param systemProperties
	 *            Not null.
	 * @return Not null.
	 */
	public static String getLoginBackground( SystemProperties systemProperties ) {
		if( systemProperties.getProperties().getProperty( "LoginBackground" ) != null )
			return systemProperties.getProperties().getProperty( "LoginBackground" );
		else
			return DEFAULT_LOGIN_BACKGROUND;
	}

	/**
	 * Get login background image for full screen splash screen.
	 * 
	 * @param systemProperties
	 *            Not null.
	 * @return Not null.
	 */
	public static String getLoginBackgroundFull( SystemProperties systemProperties ) {
		if( systemProperties.getProperties().getProperty( "LoginBackgroundFull" ) != null )
			return systemProperties.getProperties().getProperty( "LoginBackgroundFull" );
		else
			return DEFAULT_LOGIN_BACKGROUND_FULL;
	}

	/**
	 * Get the repeat value of the login background image.
	 * 
	 * @param systemProperties
	 *            Not null.
	 * @return The flag.
	 */
	public static boolean getLoginBackgroundRepeat( SystemProperties systemProperties ) {
		// The repeat flag is only computed when BackgroundRepeat is present; otherwise the default
		// applies. When it is present, repeat is also forced on whenever a non-default login
		// background is configured, whatever the flag says. This differs from the instance field,
		// which the constructor sets from the flag alone.
		boolean repeat = DEFAULT_LOGIN_BACKGROUND_REPEAT;
		String config = systemProperties.getProperties().getProperty( "BackgroundRepeat" );
		if( config != null ) {
			repeat = Value.toBoolean( config )
					|| !VisualConfig.getLoginBackground( systemProperties )
							.equals( DEFAULT_LOGIN_BACKGROUND );
		}
		return repeat;
	}

	/**
	 * @param loginImage
	 *            the loginImage to set
	 */
	public void setLoginImage( String loginImage ) {
		this.loginImage = loginImage;
	}

	/**
	 * Login background.
	 */
	private String loginBackground = DEFAULT_LOGIN_BACKGROUND;

	/**
	 * @return the loginBackground
	 */
	public String getLoginBackground() {
		return loginBackground;
	}

	/**
	 * @param loginBackground
	 *            the loginBackground to set
	 */
	public void setLoginBackground( String loginBackground ) {
		this.loginBackground = loginBackground;
	}

	/**
	 * Login background full (full screen splash)
	 */
	private String loginBackgroundFull = DEFAULT_LOGIN_BACKGROUND_FULL;

	/**
	 * @return the loginBackgroundFull
	 */
	public String getLoginBackgroundFull() {
		return loginBackgroundFull;
	}

	/**
	 * @param loginBackgroundFull
	 *            the loginBackgroundFull to set
	 */
	public void setLoginBackgroundFull( String loginBackgroundFull ) {
		this.loginBackgroundFull = loginBackgroundFull;
	}

	/**
	 * Login background repeat?
	 */
	private boolean loginBackgroundRepeat = DEFAULT_LOGIN_BACKGROUND_REPEAT;

	/**
	 * @return the loginBackgroundRepeat
	 */
	public boolean getLoginBackgroundRepeat() {
		return loginBackgroundRepeat;
	}

	/**
	 * @param loginBackgroundRepeat
	 *            the loginBackgroundRepeat to set
	 */
	public void setLoginBackgroundRepeat( boolean loginBackgroundRepeat ) {
		this.loginBackgroundRepeat = loginBackgroundRepeat;
	}

	/**
	 * Logo image.
	 */
	private String logoImage = DEFAULT_LOGO_IMAGE;

	/**
	 * @return the logoImage
	 */
	public String getLogoImage() {
		return logoImage;
	}

	/**
	 * @param logoImage
	 *            the logoImage to set
	 */
	public void setLogoImage( String logoImage ) {
		this.logoImage = logoImage;
	}

	/**
	 * Default width of a selection control, in px.
	 */
	private int defaultSelectionWidth = DEFAULT_SELECTION_WIDTH;

	/**
	 * @return the defaultSelectionWidth
	 */
	public int getDefaultSelectionWidth() {
		return defaultSelectionWidth;
	}

	/**
	 * @param defaultSelectionWidth
	 *            the defaultSelectionWidth to set
	 */
	public void setDefaultSelectionWidth( int defaultSelectionWidth ) {
		this.defaultSelectionWidth = defaultSelectionWidth;
	}

	/**
	 * Default width of a drop-down control, in px.
	 */
	private int defaultDropDownWidth = DEFAULT_DROP_DOWN_WIDTH;

	/**
	 * @return the defaultDropDownWidth
	 */
	public int getDefaultDropDownWidth() {
		return defaultDropDownWidth;
	}

	/**
	 * @param defaultDropDownWidth
	 *            the defaultDropDownWidth to set
	 */
	public void setDefaultDropDownWidth( int defaultDropDownWidth ) {
		this.defaultDropDownWidth = defaultDropDownWidth;
	}

	/**
	 * Collection menus as drop-down?
	 */
	private boolean collectionMenusDropDown = DEFAULT_COLLECTION_MENUS_DROP_DOWN;

	/**
	 * @return the collectionMenusDropDown
	 */
	public boolean getCollectionMenusDropDown() {
		return collectionMenusDropDown;
	}

	/**
	 * @param collectionMenusDropDown
	 *            the collectionMenusDropDown to set
	 */
	public void setCollectionMenusDropDown( boolean collectionMenusDropDown ) {
		this.collectionMenusDropDown = collectionMenusDropDown;
	}

	/**
	 * Standard menus as drop downs?
	 */
	private boolean standardMenusDropDown = DEFAULT_STANDARD_MENUS_DROP_DOWN;

	/**
	 * @return the standardMenusDropDown
	 */
	public boolean getStandardMenusDropDown() {
		return standardMenusDropDown;
	}

	/**
	 * @param standardMenusDropDown
	 *            the standardMenusDropDown to set
	 */
	public void setStandardMenusDropDown( boolean standardMenusDropDown ) {
		this.standardMenusDropDown = standardMenusDropDown;
	}

	/**
	 * Open single search result?
	 */
	private boolean openSingleSearchResult = DEFAULT_OPEN_SINGLE_SEARCH_RESULT;

	/**
	 * @return the openSingleSearchResult
	 */
	public boolean getOpenSingleSearchResult() {
		return openSingleSearchResult;
	}

	/**
	 * @param openSingleSearchResult
	 *            the openSingleSearchResult to set
	 */
	public void setOpenSingleSearchResult( boolean openSingleSearchResult ) {
		this.openSingleSearchResult = openSingleSearchResult;
	}

	/**
	 * @return the toolbarQuickButtons
	 */
	public ValueList getToolbarQuickButtons() {
		// Created lazily, so this never returns null, even before setToolbarQuickButtons has been
		// called.
		if ( toolbarQuickButtons == null ) {
			toolbarQuickButtons = new ValueList();
			addDefaultQuickButtons( toolbarQuickButtons );
		}
		return toolbarQuickButtons;
	}

	/**
	 * @param toolbarQuickButtons
	 *            the toolbarQuickButtons to set
	 */
	public void setToolbarQuickButtons( ValueList toolbarQuickButtons ) {
		// This object keeps its own list, created once and reused. The entries of the argument are
		// moved into it by clearing it and then adding them all.
		if ( this.toolbarQuickButtons == null ) {
			this.toolbarQuickButtons = new ValueList();
		}
		if ( this.toolbarQuickButtons != toolbarQuickButtons ) {
			this.toolbarQuickButtons.clear();
			this.toolbarQuickButtons.addAll( toolbarQuickButtons );
		}
	}

	/**
	 * Toolbar buttons that should be displayed quickly, with one less mouse
	 * click.
	 */
	private ValueList toolbarQuickButtons;

	/**
	 * Show character counter.
	 */
	private boolean characterCounter = DEFAULT_CHARACTER_COUNTER;

	/**
	 * @return the characterCounter
	 */
	public boolean getCharacterCounter() {
		return characterCounter;
	}

	/**
	 * @param characterCounter
	 *            the characterCounter to set
	 */
	public void setCharacterCounter( boolean characterCounter ) {
		this.characterCounter = characterCounter;
	}

	
	
	/**
	 * Convert a color to a String hex value.
	 * 
	 * @param color
	 *            Not null.
	 * @return hex value.
	 */
	public static String toHexString( Color color ) {
		return "#" + Value.toHex( color );
	}
	
	/**
	 * Use the ExtJS theme to override theme colors.
	 */
	private boolean useExtJSTheme = true;

	/**
	 * The gray background of dialogs.
	 */
	private Color themeGray = THEME_GRAY;

	/**
	 * @return the themeGray
	 */
	public Color getThemeGray() {
		return themeGray;
	}

	/**
	 * @param themeGray
	 *            the themeGray to set
	 */
	public void setThemeGray( Color themeGray ) {
		this.themeGray = themeGray;
	}

	/**
	 * Is the toolbar button a quick button or hosted in a menu?
	 * 
	 * @param buttonId
	 *            Not null.
	 * @return flag
	 */
	public boolean isQuickButton( ToolbarButton.Type buttonId ) {
		// Buttons are matched by the enum constant's name, which is the form in which they are
		// stored from properties and defaults.
		return getToolbarQuickButtons().contains( new Value( buttonId.name() ) );
	}

	/**
	 * Add default quick buttons.
	 * 
	 * @param toolbarQuickButtons
	 *            the valuelist
	 */
	protected static void addDefaultQuickButtons( ValueList toolbarQuickButtons ) {
		// The default quick buttons, in the order in which they appear.
		toolbarQuickButtons.add( new Value( ToolbarButton.Type.SaveAndClose.name() ) );
		toolbarQuickButtons.add( new Value( ToolbarButton.Type.Save.name() ) );
		toolbarQuickButtons.add( new Value( ToolbarButton.Type.Delete.name() ) );
		toolbarQuickButtons.add( new Value( ToolbarButton.Type.ToClipboard.name() ) );
		toolbarQuickButtons.add( new Value( ToolbarButton.Type.AdditionalInformation.name() ) );
		toolbarQuickButtons.add( new Value( ToolbarButton.Type.Flyer.name() ) );
		toolbarQuickButtons.add( new Value( ToolbarButton.Type.Forum.name() ) );
		toolbarQuickButtons.add( new Value( ToolbarButton.Type.Mail.name() ) );
		toolbarQuickButtons.add( new Value( ToolbarButton.Type.EditMode.name() ) );
	}

	/**
	 * With the ExtJS theme enabled, one color derived from the theme name replaces all theme
	 * shades, the dialog background (which shares themeGray) and the separator lines. When the
	 * flag is off, nothing changes.
	 */
	public void applyTheme( String theme ) {
		if ( getUseExtJSTheme() ) { 
			Color themeColor = ExtUtils.getColorForTheme( theme );
			setThemeDefault( themeColor );
			setThemeDark( themeColor );
			setThemeBrightWarm( themeColor );
			setThemeGray( themeColor );
			setSeparatorLinesColor( themeColor );
		}
	}

	/**
	 * Use the ExtJS theme to override theme colors. Default is true.
	 */
	public boolean getUseExtJSTheme() {
		return useExtJSTheme;
	}

	/**
	 * Use the ExtJS theme to override theme colors. Default is true.
	 * 
	 * @param useExtJSTheme
	 */
	public void setUseExtJSTheme( boolean useExtJSTheme ) {
		this.useExtJSTheme = useExtJSTheme;
	}
	
	/**
	 * Hide report rows where every visible cell shows "access denied".
	 */
	private boolean hideReportRowsWhereAllCellsAccessDenied = false;
	
	/**
	 * Hide report rows where every visible cell shows "access denied".
	 */
	public boolean getHideReportRowsWhereAllCellsAccessDenied() {
		return hideReportRowsWhereAllCellsAccessDenied;
	}
	
	/**
	 * Hide report rows where every visible cell shows "access denied".
	 * @param hideReportRowsWhereAllCellsAccessDenied
	 */
	public void setHideReportRowsWhereAllCellsAccessDenied(
			boolean hideReportRowsWhereAllCellsAccessDenied) {
		this.hideReportRowsWhereAllCellsAccessDenied = hideReportRowsWhereAllCellsAccessDenied;
	}
	
	/**
	 * Get the current visualconfig for this application.
	 * 
	 * @param application Not null.
	 * @return Not null.
	 */
	public static VisualConfig getInstance( Application application ) {
		// Looks up the component registered with the application rather than building a new
		// configuration.
		return application.getComponentOfType( VisualConfig.class );
	}
	
	private FlyerFieldButtons flyerFieldButtons = FlyerFieldButtons.Folder;

	public FlyerFieldButtons getFlyerFieldButtons() {
		return flyerFieldButtons;
	}

	public void setFlyerFieldButtons( FlyerFieldButtons flyerFieldButtons ) {
		this.flyerFieldButtons = flyerFieldButtons;
	}
	
	private boolean showUserName = false;

	public boolean getShowUserName() {
		return showUserName;
	}

	public void setShowUserName( boolean showUserName ) {
		this.showUserName = showUserName;
	}
	
	private boolean showClient = false;
	
	public boolean getShowClient() {
		return showClient;
	}
	
	public void setShowClient( boolean showClient ) {
		this.showClient = showClient;
	}
	
}
