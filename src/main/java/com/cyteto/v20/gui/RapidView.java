/*
 * Reads a text layout in which a '+' ruler line sets column positions and '|' lines place
 * bracketed components in a grid, then builds views from it. Every constructor ends in the one
 * taking a RavFileSource, which sets up the define names and the type keyword table and then calls
 * parse at once. parse walks the lines, keeping the current ruler, table, tab, row counters and
 * ifdef stack, and fills parsedComponents, parsedTabs and viewProperties. Header lines and
 * key=value lines add properties to the view or to a named component. install then copies these
 * results onto a View, creating one ViewComponent per component and tab.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.rav.RavFileSource;
import com.cyteto.v20.gui.util.ViewUtils;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Parameters;
import com.cyteto.v20.util.collections.StrictArrayList;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictList;
import com.cyteto.v20.util.collections.StrictMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

/**
 *  Class for parsing files written in the rav file format.
 */
public class RapidView {

	private Application application;
	/**
	 * Names tested by ifdef lines. define and undefine lines in the file change this set while
	 * parsing, and the changes remain for any later call to parse.
	 */
	private Set<String> defines;
	/**
	 * Maps each type keyword, whether an enum name or one of the short aliases, to its legacy type
	 * number. A word missing from this map is not a component type.
	 */
	private Map<String, Integer> componentTypes;
	/**
	 * Parsed components keyed by the string form of their top-left Location. Each map holds Type,
	 * Name, Location, Rows and Columns, plus String properties.
	 */
	private StrictMap<String, StrictMap<String, Object>> parsedComponents;
	/**
	 * Tab names in order of first appearance. Holds null when a tab line had an empty name.
	 */
	private StrictList<String> parsedTabs;
	/**
	 * Properties set under a [VIEW] header, plus the Tabs list built at the end of parse.
	 */
	private StrictMap<String, Object> viewProperties;
	/**
	 * Read only when evaluating field==value conditions. May be null, in which case every such
	 * condition is false.
	 */
	private Document document;
	private RavFileSource ravFileSource;
	
	
	
	
	
	public RapidView(Application application, String filename) throws IOException {
		this ( application, new FileReader ( filename ) );
	}
	
	
	
	
	
	public RapidView(Application application, String filename, Set<String> definitions) throws IOException {
		this ( application, new FileReader ( filename ), definitions );
	}
	
	
	
	
	
	public RapidView(Application application, String filename, Document document) throws IOException {
		this ( application, new FileReader ( filename ), document );
	}
	
	
	
	
	
	public RapidView(Application application, Reader rav) throws IOException {
		this ( application, new RavFileSource ( rav ), (Document) null, null );
	}
	
	
	
	
	
	public RapidView(Application application, Reader rav, Set<String> definitions) throws IOException {
		this ( application, new RavFileSource ( rav ), (Document) null, definitions );
	}
	
	
	
	
	
	public RapidView(Application application, Reader rav, Document document) throws IOException {
		this ( application, new RavFileSource ( rav ), document, null );
	}
	
	
	
	
	
	/**
	 * InputStreamReader decodes the stream with the platform default charset.
	 */
	public RapidView(Application application, InputStream rav) throws IOException {
		this ( application, new InputStreamReader ( rav ) );
	}
	
	
	
	
	
	public RapidView(Application application, InputStream rav, Set<String> definitions) throws IOException {
		this ( application, new InputStreamReader ( rav ), definitions );
	}
	
	
	
	
	
	public RapidView(Application application, InputStream rav, Document document) throws IOException {
		this ( application, new InputStreamReader ( rav ), document );
	}
	
	
	
	
	
	/**
	 *   Creates a RapidView from a string by finding the rav resource.
	 *
	 */
	public RapidView(Application application, Object caller, String name) throws IOException {
		// getFileResource yields a stream here, so this call goes through the InputStream
		// constructor.
		this ( application, FileUtils.getFileResource ( caller, name ) );
	}
	
	
	
	
	
	/**
	 *   Creates a RapidView from a string by finding the rav resource.
	 *
	 */
	public RapidView(Application application, Object caller, String name, Set<String> definitions) throws IOException {		
		this ( application, 
				new InputStreamReader ( FileUtils.getFileResource ( caller, name ) ),
				definitions );
	}
	
	
	
	
	
	/**
	 *   Creates a RapidView from a string by finding the rav resource.
	 *
	 */
	public RapidView(Application application, Object caller, String name, Document document) throws IOException {
		this ( application, 
				FileUtils.getFileResource ( caller, name ), 
				document );
	}
	
	
	
	
	
	public RapidView(Application application, RavFileSource ravFileSource, Document document, Set<String> definitions) {
		
		this.application = application;
		this.ravFileSource = ravFileSource;
		this.document = document;
		
		// A null set is replaced by a new one. A set that is passed in is kept and extended in
		// place, so the caller sees the names added below.
		if ( definitions == null ) {
			definitions = new HashSet<String>();
		}
		this.defines = definitions;
		// V3 is always defined. HasReports depends on the application having the Report module,
		// and gui5 depends on application.gui5().
		defines.add ( "V3" );
		if ( application.hasModule ( "Report" ) ) {
			defines.add ( "HasReports" );
		}
		if ( application.gui5() ) {
			defines.add ( "gui5" );
		}
		
		parsedComponents = new StrictHashMap<String, StrictMap<String, Object>>();
		
		componentTypes = new HashMap<String, Integer>();
		// Each type is known by its enum name. The lines after this add short aliases that map to
		// the same legacy numbers.
		for ( ViewComponentType type : ViewComponentType.values() ) {
			componentTypes.put ( type.toString(), new Integer ( type.getLegacy() ) );
		}
		componentTypes.put( "B", new Integer ( ViewComponentType.BUTTON.getLegacy() ) );
		componentTypes.put( "E", new Integer ( ViewComponentType.EMPTY.getLegacy() ) );
		componentTypes.put( "F", new Integer ( ViewComponentType.FIELD.getLegacy() ) );
		componentTypes.put( "L", new Integer ( ViewComponentType.LABEL.getLegacy() ) );
		componentTypes.put( "T", new Integer ( ViewComponentType.TABLE.getLegacy() ) );
		componentTypes.put( "SUBVIEW", new Integer ( ViewComponentType.SUB_VIEW.getLegacy() ) );
		
		// A read error is logged rather than thrown, so construction completes even when parsing
		// failed.
		try {
			parse();
		} catch ( IOException ex ) {
			application.log ( ex );
		}
	}
	
	
	
	
	
	/**
	 * Also called by define lines during parse, where it takes effect for the ifdef tests on the
	 * lines that follow.
	 */
	public void define ( String define ) {
		defines.add ( define );
	}
	
	
	
	
	
	public void undefine ( String define ) {
		defines.remove( define );
	}
	
	
	
	
	
	/**
	 * Clears every name, including V3 and the others added by the constructor.
	 */
	public void undefine () {
		defines.clear();
	}
	
	
	
	
	
	public boolean isDefined ( String define ) {
		return defines.contains ( define );
	}
	
	
	
	
	
	
	/**
	 *   Parses the file and store the results in parsedComponents field.
	 *
	 */
	public void parse() throws IOException {
		
		BufferedReader in = new BufferedReader ( ravFileSource.getReader() );
		try {
		
			// Clearing lets parse run again. Component names, tabs and view properties also start
			// fresh below.
			parsedComponents.clear();
			String line;
			SortedMap<Integer, Integer> ruler = null;
			int lineNo = 0;
			String currentTab = null;
			// Row counter per tab key. The "" key counts rows outside any tab, and $newtab is the
			// start row for a tab seen for the first time.
			Map<String, Integer> rowCounters = new HashMap<String, Integer>();
			rowCounters.put ( "", new Integer ( -1 ) );
			rowCounters.put ( "$newtab", new Integer ( -1 ) );
			// Active conditions, oldest first. Each one is a name or a field==value test, prefixed
			// by ! when negated.
			Stack<String> ifs = new Stack<String>();
			StrictMap<String, StrictMap<String, Object>> parsedComponentsByName = new StrictHashMap<String, StrictMap<String, Object>>();
			parsedTabs = new StrictArrayList<String>();
			StrictMap<String, Object> currentProperties = null;
			viewProperties = new StrictHashMap<String, Object>();
			String currentTable = null;
		
			line = null;
			while ( ( line = in.readLine() ) != null ) {

				// Counted before blank and comment lines are skipped, so error messages give the
				// physical line number.
				++lineNo;

				// Either:  nothing defined yet 
				// Or:  currently defined by document
				boolean defined = evaluateIfs ( document, defines, ifs );
			
				// Because of trimming, ruler and row positions are measured from the first
				// non-blank character. A row's leading | therefore lines up with the ruler's
				// leading +.
				line = line.trim();
			
				if ( line.startsWith ( "//" ) || line.length() == 0 ) {
					continue;
				}
			
				// A ruler line's + marks fix the column for each text position, and the text
				// between the marks names the table. For example, "+--Orders--+----+" gives table
				// Orders, while a ruler made only of + and - gives table "0". The row counters
				// restart, so each table's rows count from 0. The current tab is kept.
				if ( defined && line.startsWith ( "+" ) ) {
					ruler = createRuler ( line );
					currentTable = line.replace ( '+', ' ' ).replace( '-', ' ' ).trim();
					if ( currentTable.length() == 0 ) {
						currentTable = "0";
					}
					rowCounters = new HashMap<String, Integer>();
					rowCounters.put ( "", new Integer ( -1 ) );
					rowCounters.put ( "$newtab", new Integer ( -1 ) );
					continue;
				} 
			
				// On a grid row, each [...] either starts a component at its top-left cell or
				// extends the component above it in the same column. It extends rather than starts
				// when it is empty or its first word is not a type keyword.
				if ( defined && line.startsWith ( "|" ) ) {
					if ( ruler == null ) {
						throw new NullPointerException (
							"Syntax error in rav file (line " + lineNo + "): "
								+ " No ruler defined sofar." );
					}
					int row = incrementRow ( rowCounters, currentTab );
					// Scanning starts after the leading |.
					int c = 1;
					while ( c != -1 && c < line.length() ) {
						c = line.indexOf( "[", c );
						if ( c != -1 ) {
							int cEnd = line.indexOf ( "]", c );
							if ( cEnd == -1 ) {
								throw new RuntimeException ( "']' missing in line " + lineNo + ": " + line );
							}
							String componentString = line.substring ( c + 1, cEnd ).trim();
							// Both brackets are mapped through the ruler. With ruler {0:0, 4:1,
							// 10:2}, a [ at position 2 and a ] at position 7 give column 0 and end
							// column 1, so Columns is 2.
							int column = getColumn ( ruler, c );
							int columnEnd = getColumn ( ruler, cEnd );
							Location location = new Location ( column, row, currentTable, currentTab );
							Parameters parameters = new Parameters ( componentString );

							if ( parameters.size() == 0 || componentTypes.get ( parameters.getName ( 0 ) ) == null ) {
							
								/*
								 *  Add parameters to existing component.
								 */
								StrictMap<String, Object> realComponent = findAbove ( parsedComponents, location );
								if ( realComponent == null ) {
									throw new NullPointerException (
										"Error in rav file (line " + lineNo + ")\n" 
										+ " Cannot find top corner of component." );
								}
								addParameters ( realComponent, parameters );
								Location realLocation = (Location) realComponent.get ( "Location" );
								// The component grows down to this row. With its top at row 2 and
								// a continuation on row 4, Rows becomes 3.
								realComponent.put ( "Rows", new Integer ( row + 1 - realLocation.getY() ) );
							} else {
							
								/*
								 *  Define new component.
								 */
								Integer type = componentTypes.get ( parameters.getName ( 0 ) );
								// A bare type such as [B] has no value, so the location string
								// becomes its name.
								String name = parameters.getValue ( 0 );
								if ( name == null ) {
									name = location.toString();
								}
								// Names must be unique within one parse, and this includes
								// generated names.
								if ( parsedComponentsByName.get ( name ) != null ) {
									throw new NullPointerException ( "Error in rav file (line " + lineNo + " Duplicate component name '" + name + "'." );
								}
								StrictMap<String, Object> component = new StrictHashMap<String, Object>();
								component.put ( "Type", type );
								component.put ( "Name", name );
								component.put ( "Location", location );
								component.put ( "Rows", new Integer ( 1 ) );
								component.put ( "Columns", new Integer ( columnEnd + 1 - column ) );
								addParameters ( component, parameters );
								// The component is kept by location for findAbove and install, and
								// by name for later [TYPE=Name] headers.
								parsedComponents.put ( location.toString(), component );
								parsedComponentsByName.put ( name, component );
							}
							// Resumes after the ], so the next [ on the line is found.
							c = cEnd + 1;
						}
					}
					continue;
				}
			
				// A tab line such as "/ General \" puts the rows after it into tab General until
				// the next tab line. An empty name returns to no tab.
				if ( defined && line.startsWith( "/" ) ) {
					if ( line.indexOf( '\\' ) == -1 ) {
						throw new NullPointerException (
							"Syntax error in rav file (line " + lineNo + "): "
								+ " Missing \\ in \"/ tabname \\\"." );
					}
					currentTab = line.substring ( 1, line.indexOf( '\\' ) ).trim();
					if ( currentTab.length() == 0 ) {
						currentTab = null;
					}
					if ( !parsedTabs.contains ( currentTab ) ) {
						parsedTabs.add ( currentTab );
					}
					continue;
				}
			
				// Condition lines are handled whether or not the current block is active, so the
				// stack stays balanced inside skipped blocks. Matching is a case-insensitive
				// prefix test, so any line whose text begins with ifdef, else or endif is taken as
				// that directive.
				if ( line.toLowerCase().startsWith( "ifdef" ) ) {
					if ( line.indexOf( ' ' ) == -1 ) {
						throw new NullPointerException (
								"Syntax error in rav file (line " + lineNo + "): "
									+ " Missing name in \"ifdef name\"." );
					}
					// Everything after the first space is the condition. For example, "ifdef
					// Status == Open" pushes "Status == Open".
					String define = line.substring ( line.indexOf ( ' ' ) + 1 ).trim();
					if ( define.startsWith ( "!" ) ) {
						// For "ifdef ! name" and "ifdef !name" alike, the name after the '!' is used.
						if ( line.indexOf ( ' ', 1 ) == -1 ) {
							throw new NullPointerException (
									"Syntax error in rav file (line " + lineNo + "): "
										+ " Missing name in \"ifdef !name\"." );
						}
						define = "!" + define.substring ( 1 ).trim();
					}
					ifs.push ( define );
					continue;
				}

				if ( line.toLowerCase().startsWith( "else" ) ) {
					if ( ifs.size() == 0 ) {
						throw new NullPointerException (
								"Syntax error in rav file (line " + lineNo + "): "
									+ " 'else' without 'ifdef'." );
					}
					// Replaces the innermost condition with its negation by toggling the leading
					// !. For example, gui5 becomes !gui5, and !gui5 becomes gui5.
					String currentIf = ifs.pop();
					if ( currentIf.startsWith ( "!" ) ) {
						ifs.push ( currentIf.substring ( 1 ) );
					} else {
						ifs.push ( "!" + currentIf );
					}
					continue;
				}
			
				if ( line.toLowerCase().startsWith( "endif" ) ) {
					if ( ifs.size() == 0 ) {
						throw new NullPointerException (
								"Syntax error in rav file (line " + lineNo + "): "
									+ " 'endif' without 'ifdef'." );
					}
					// endif drops only the innermost condition.
					ifs.pop();
					continue;
				}

				// define and undefine act only inside active blocks, and they change the shared
				// set at once.
				if ( defined && line.toLowerCase().startsWith( "define" ) ) {
					if ( line.indexOf( ' ' ) == -1 ) {
						throw new NullPointerException (
								"Syntax error in rav file (line " + lineNo + "): "
									+ " Missing name in \"define name\"." );
					}
					String define = line.substring ( line.indexOf ( ' ' ) + 1 ).trim();
					define ( define );
					continue;
				}
			
				if ( defined && line.toLowerCase().startsWith( "undefine" ) ) {
					if ( line.indexOf( ' ' ) == -1 ) {
						throw new NullPointerException (
								"Syntax error in rav file (line " + lineNo + "): "
									+ " Missing name in \"undefine name\"." );
					}
					String define = line.substring ( line.indexOf ( ' ' ) + 1 ).trim();
					undefine ( define );
					continue;
				}
			
				// A header line of the form [TYPE=Name] or [VIEW] selects the map that later
				// key=value lines write into. VIEW is matched in any case, but type keywords must
				// match exactly. The named component must already be in the grid, with the same
				// type.
				if ( defined && line.startsWith ( "[" ) ) {
					if ( !line.endsWith( "]" ) ){
						throw new NullPointerException (
								"Syntax error in rav file (line " + lineNo + "): "
									+ " Missing ']' at the end of the line." );
					}
					line = line.substring ( 1, line.length() - 1 ).trim();
					Parameters parameters = new Parameters ( line );
					if ( parameters.size() == 0 ) {
						throw new NullPointerException (
								"Syntax error in rav file (line " + lineNo + "): "
									+ " Missing component type and name in [TYPE=Name ...]\n" );
					}
					if ( parameters.getName ( 0 ).toUpperCase().equals( "VIEW" ) ) {
					
						/*
						 *  Change of current properties reference to view properties.
						 */
						currentProperties = viewProperties;
						continue;
					}
					if ( componentTypes.get ( parameters.getName ( 0 ) ) == null ) {
						throw new NullPointerException (
								"Syntax error in rav file (line " + lineNo + "): "
									+ " Invalid component type '" + parameters.getName ( 0 ) + "'" );
					}
					Integer type = componentTypes.get ( parameters.getName ( 0 ) );
					String name = parameters.getValue ( 0 );
					if ( name == null ) {
						throw new NullPointerException (
								"Syntax error in rav file (line " + lineNo + "): "
									+ " Missing component name in [TYPE=Name ...]\n" );
					}
					StrictMap<String, Object> properties = parsedComponentsByName.get ( name );
					if ( properties == null ) {
						throw new NullPointerException (
								"Error in rav file (line " + lineNo + "): "
									+ " Component '" + name + "' is not defined." );
					}
					if ( !( ( Integer ) properties.get ( "Type" ) ).equals ( type ) ) {
						throw new NullPointerException (
								"Error in rav file (line " + lineNo + "): "
									+ " Component '" + name + "' is has different type: '" + properties.get ( "Type" ) + "'." );
					}
					/*
					 * Change of current properties reference
					 */
					currentProperties = properties;
					continue;
				}
			
				// Splits at the first =, so "Caption = a=b" stores Caption with the value "a=b".
				// Values stay Strings. An active line that matches none of the forms above is
				// ignored.
				if ( defined && line.indexOf ( '=' ) != -1 ) {
					if ( currentProperties == null ) {
						throw new NullPointerException ( "Error in rav file (line " + lineNo + "): "
								+ " No current component defined." );
					}
					String propertyName = line.substring ( 0, line.indexOf ( '=' ) ).trim();
					String propertyValue = line.substring ( line.indexOf ( '=' ) + 1 ).trim();
					currentProperties.put ( propertyName, propertyValue );
				}
			}
		
			// Tab names are joined with commas. For example, parsedTabs [null, A, B] gives "A,B".
			if ( parsedTabs.size() > 0 ) {
				/*
				 *  Set list of tabs by default.
				 */
				StringBuffer tabList = new StringBuffer();
				for ( int i = 0; i < parsedTabs.size(); ++i ) {
					String tab = parsedTabs.get ( i );
					// The null tab is left out of the list.
					if ( tab != null ) {
						if ( tabList.length() > 0 ) {
							tabList.append ( ',' );
						}
						tabList.append ( tab );
					}
				}
				if ( viewProperties.get ( "Tabs" ) == null ) {
					/*
					 * Don't overwrite manually set tabs
					 */
					viewProperties.put ( "Tabs", tabList.toString() );
				}
			}
		} finally {
			// The reader is closed even when a syntax error is thrown partway through the file.
			in.close();
		}
	}
	



	/**
	 *  Assigns the definitions of the RapidView to a view.
	 *
	 */
	public void install ( View view ) {
		
		/*
		 *  1. View properties
		 */
		for ( Map.Entry<String, Object> entry : viewProperties.entrySet() ) {
			
			String propertyName = entry.getKey();
			Object propertyValue = entry.getValue();
			
			// A Caption value is first looked up as a caption in the Document category.
			if ( propertyName.equals ( "Caption" ) ) {
				propertyValue = application.getCaption ( "Document", propertyValue + "" );
			}
			try {
				// BackgroundColor passes through ViewUtils.substitute and is converted to a color.
				// Every other name goes to setProperty.
				if ( propertyName.equals( "BackgroundColor" ) ) {
					view.setBackgroundColor ( ViewUtils.substitute ( application, Value.create ( "" + propertyValue ) ).colorValue() );
				} else {
					setProperty ( view, propertyName, new Value ( propertyValue + "" ) );
				}
			} catch ( Exception ex ) {
				application.log ( ex );
				throw new NullPointerException (
						"Error in rav file:  Invalid view property name '" + propertyName + "'" );
			}
		}
				
		/*
		 *  2. View components
		 */
		for ( StrictMap<String, Object> properties : parsedComponents.values() ) {
			// installViewComponent removes the layout keys from the map it receives, so it is
			// given a new map built from the parsed one rather than the stored map.
			installViewComponent ( view, new StrictHashMap<String, Object>( properties ) );
		}
	}
	
	
	
	
	
	/**
	 * Each value is converted according to its property. A name not listed here is ignored without
	 * error.
	 */
	private void setProperty ( View view, String name, Value value ) {
		
		if ( name.equals( "Transient" ) ) {
			view.setTransient ( value.booleanValue() );
		} else if ( name.equals( "Caption" ) ) {
			view.setCaption ( value.stringValue() );
		} else if ( name.equals( "Name" ) ) {
			view.setName ( value.stringValue() );
		} else if ( name.equals( "OnInit" ) ) {
			view.setOnInit ( value.stringValue() );
		} else if ( name.equals ( "OnExit" ) ) {
			view.setOnExit ( value.stringValue() );
		} else if ( name.equals ( "ReuseParentTable" ) ) {
			view.setReuseParentTable ( value.booleanValue() );
		} else if ( name.equals( "Opaque" ) ) {
			view.setOpaque ( value.booleanValue() );
		} else if ( name.equals( "Tabs" ) ) {
			view.setTabs ( value.stringValue() );
		} else if ( name.equals( "Icon" ) ) {
			view.setIcon ( value.stringValue() );
		}
	}
	
	
	
	
	
	/**
	 * Walks left from the position to the nearest ruler mark and returns that mark's column, or 0
	 * when no mark is at or before the position. With ruler {0:0, 4:1}, position 3 gives 0 and
	 * position 6 gives 1.
	 */
	public static int getColumn ( SortedMap<Integer, Integer> ruler, int position ) {
		for ( int i = position; i > -1; --i ) {
			Integer column = ruler.get ( new Integer ( i ) );
			if ( column != null ) {
				return column.intValue();
			}
		}
		return 0;
	}
	
	
	
	
	
	/**
	 * Looks upward, starting at the row above, for the nearest component whose top-left cell has
	 * the same column, table and tab. The match uses the string form of a Location, and the result
	 * is null when nothing is found down to row 0. A continuation must therefore start in the same
	 * ruler column as the component it extends.
	 */
	public static StrictMap<String, Object> findAbove ( StrictMap<String, StrictMap<String, Object>> parsedComponents, Location location ) {
		for ( int i = location.getY() - 1; i > -1; --i ) {
			Location currentLocation = new Location ( location.getX(), i, location.getTable(), location.getTab() );
			StrictMap<String, Object> component = parsedComponents.get ( currentLocation.toString() );
			if ( component != null ) {
				return component;
			}
		}
		return null;
	}
	
	
	
	
	
	/**
	 * 
	 *  Increments the row counter for the given tab value.
	 *  Takes into account that after a tab row the non-tab row (null) has to be
	 *  at least the maximum row of any tab, and that a non-tab row increments
	 *  the rows of all tabs as well.
	 * 
	 *
	 */
	public static int incrementRow ( Map<String, Integer> rowCounters, String currentTab ) {
		if ( currentTab == null ) {
			currentTab = "";
		}
		// Worked example starting from {"": -1, $newtab: -1}. Two rows without a tab get 0 and 1,
		// and $newtab rises to 1. Rows in tab A then get 2 and 3, and "" becomes 3. A first row in
		// tab B gets 2, so tabs number their rows side by side, and "" stays at 3.
		Integer row = rowCounters.get ( currentTab );
		// A tab seen for the first time starts from $newtab, which follows the rows outside any
		// tab.
		if ( row == null ) {
			Integer newTab = rowCounters.get ( "$newtab" );
			row = new Integer ( newTab.intValue() );
		}
		row = new Integer ( row.intValue() + 1 ); // increments the row
		rowCounters.put ( currentTab, row );      // of the given tab
		if ( !currentTab.equals( "" ) ) {
			// tab:  the non-tab row has to be >= any tab's row
			int maxRow = -1;
			for ( String tab : rowCounters.keySet() ) {
				if ( !tab.equals( "" ) ) {
					int currentRow = rowCounters.get ( tab ).intValue();
					if ( currentRow > maxRow ) {
						maxRow = currentRow;
					}
				}
			}
			rowCounters.put ( "", new Integer ( maxRow ) );
		} else {
			// non-tab:  all tabs have to be incremented as well
			for ( String tab : rowCounters.keySet() ) {
				if ( !tab.equals( "" ) ) {
					// This also raises $newtab, because every key except "" is incremented.
					rowCounters.put ( tab, new Integer ( rowCounters.get( tab ).intValue() + 1 ) );
				}
			}
		}
		return row.intValue();
	}
	
	

	
		/**
		* Examine all ifdef lines.
		* @return  true if there is currently no ifdef line or all are true.
		*/
		private static boolean evaluateIfs ( Document document, Set<String> defines, Stack<String> ifs ) {
			
		
		// The stack is iterated from the oldest entry. The first false condition ends the scan.
		for ( String currentIf : ifs ) {
			boolean not = false;
			if ( currentIf.startsWith ( "!" ) ) {
				not = true;
				currentIf = currentIf.substring ( 1 );
			}
			// Compares the document's field value with the given text, converted to the field's
			// type. When there is no document or no such field, the test fails whether or not it
			// is negated, so neither the ifdef part nor the else part of such a block is read.
			if ( currentIf.indexOf ( "==" ) != -1 ) {
				String field = currentIf.substring ( 0, currentIf.indexOf( "==" ) ).trim();
				String value = currentIf.substring ( currentIf.indexOf ( "==" ) + 2 ).trim();
				if ( document != null && document.hasValue ( field ) ) {
					Value fieldValue = document.getValue ( field );
					boolean equal = fieldValue.equals ( new Value ( value, document.getValue ( field ).getType() ) );
					if ( equal == not ) {
						return false;
					}
					continue;
				} else {
					return false;
				}
			}
			// A plain name must be in the set, or absent from it when negated. For example, the
			// stack [gui5, !HasReports] passes only when gui5 is defined and HasReports is not.
			if ( not ) {
				if ( defines.contains ( currentIf ) ) {
					return false;
				}
			} else {
				if ( !defines.contains ( currentIf ) ) {
					return false;
				}
			}
		}
		// An empty stack passes.
		return true;
	}

	
	
	
	/**
	 * Creates a view component and all necessary associated ones. 
	 */
	private void installViewComponent ( View view, StrictMap<String, Object> properties ) {
		
		// The layout keys are removed so that only properties remain for the loop below. The casts
		// hold because parse stores these keys with these types.
		byte type = ( (Integer) properties.remove ( "Type" ) ).byteValue();
		String name = (String) properties.remove ( "Name" );
		Location location = (Location) properties.remove ( "Location" );
		int columns = ((Integer) properties.remove ( "Columns" )).intValue();
		int rows = ( (Integer) properties.remove ( "Rows" ) ).intValue();
		
		/*
	     *  A component without a tab is associated with every parsed tab.
	     */
		StrictList<String> ontoTabs = new StrictArrayList<String>();
		// parsedTabs may itself contain null, so null can be one of the target tabs alongside the
		// named ones. One component is created for each target tab.
		if ( location.getTab() == null ) {
			if ( this.parsedTabs.size() == 0 ) {
				ontoTabs.add ( null );
			} else {
				ontoTabs.addAll ( this.parsedTabs );
			}
		} else {
			ontoTabs.add ( location.getTab() );
		}
		
		for ( String ontoTab : ontoTabs ) {
			
			ViewComponent c = null;

			/*
			 *  If view is a border view, a type 7 component with a region
			 *  reuses the view's own region component.
			 */
			if ( view instanceof BorderView  
					&& type == ComponentTypes.TABLE
					&& properties.containsKey( "Region" ) ) {
				
				try {
					// valueOf throws for an unknown region name. The exception is caught, and a
					// new component is then created below.
					View.Region region = View.Region.valueOf( (String) properties.get( "Region" ) );
					if ( region != null ) {
						c = ( (BorderView) view ).getRegion( region );
					}
				} catch ( Exception ex ) {
					// ignore
				}
			}
			
			/*
			 *  Normal behavior:  Create a view component.
			 */
			if ( c == null ) {
				c = view.createViewComponent ( 
						type, 
						name, 
						location.getX(), 
						location.getY(), 
						columns, 
						rows, 
						ontoTab, 
						location.getTable() );
			}
			
			/*
			 *  Set view component properties
			 */
			for ( String propertyName : properties.keySet() ) {
				// Two kinds of key are skipped: Region, which is used above, and any type keyword,
				// which addParameters stores when the first parameter has the form TYPE=Name.
				// Every other key must be accepted by ViewUtils.setProperty, or an exception names
				// it.
				if ( !propertyName.equals( "Region" ) && componentTypes.get ( propertyName ) == null ) {
					Value propertyValue = new Value ( (String) properties.get ( propertyName ) );
					if ( !ViewUtils.setProperty ( application, c, propertyName, propertyValue ) ) {
						throw new NullPointerException (
								"Error in rav file:  Invalid property name '" + propertyName 
									+ "' for component " + c.getName() + " (" + c + ")" );					
					}
				}
			}
			
			/*
			 *  Finally, if the captions category is set, change autoTranslate to true.
			 */
			if ( c instanceof LocalizeableComponent ) {
				// Checked after the properties are set, so a captions category set from the file
				// turns on auto-translation.
				LocalizeableComponent localizeableComponent = (LocalizeableComponent) c;
				if ( localizeableComponent.getCaptionsCategory() != null ) {
					((LocalizeableComponent) c).setAutoTranslate( true );
				}
			}
		}
	}
	
	

	
	/**
	 *   Associates the parameters with a component.
	 *
	 */
	private void addParameters ( 
		StrictMap<String, Object> component, 
		Parameters parameters ) {
		
		// Parameter names become keys and their values become values. A later duplicate overwrites
		// an earlier one.
		byte type = ( (Integer) component.get ( "Type" ) ).byteValue();
		String name;
		String value;
		for ( int i = 0; i < parameters.size(); ++i ) {
			name = parameters.getName ( i );
			value = parameters.getValue ( i );
			// For a parameter with no value, a bare type word at position 0 that matches the
			// component's own type is dropped. Any other bare word is stored as its own value. For
			// example, "[F=amount readonly]" stores F=amount and readonly=readonly, while "[L
			// Total]" stores Caption=Total.
			if ( value == null ) {
				if ( i == 0 
						&& this.componentTypes.get ( name ) != null 
						&& this.componentTypes.get ( name ).byteValue() == type ) {
					continue;
				} else {				
					value = name;
					// for types 1 and 2 a bare word is taken as caption
					if ( type == ComponentTypes.LABEL ) {
						name = "Caption";
					} else if ( type == ComponentTypes.BUTTON ) {
						name = "Caption";
					}
				}
			}
			component.put ( name, value );
		}
	}
	
	


	/**
	 * Maps the text positions of the ruler's + marks to column numbers. Position 0 is column 0,
	 * and each later + gets the next number, which is the map's size before the put. For example,
	 * "+---+-----+" gives {0:0, 4:1, 10:2}.
	 */
	private static SortedMap<Integer, Integer> createRuler ( String line ) {
		SortedMap<Integer, Integer> ruler = new TreeMap<Integer, Integer>();
		ruler.put ( new Integer ( 0 ), new Integer ( 0 ) );
		for ( int i = 1; i < line.length(); ++i ) {
			if ( line.charAt ( i ) == '+' ) {
				ruler.put ( new Integer ( i ), new Integer ( ruler.size() ) );
			}
		}
		return ruler;
	}
}
