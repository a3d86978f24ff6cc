/*
 * Builds a form for uploading spreadsheet macro files, picking a loaded macro and a macro engine,
 * running the macro and showing its log. Uploaded macros are kept by name in a sorted map, and
 * every change to that map is copied into the LoadedMacros collection that backs the Macro field.
 * Button actions reach actionPerformed, which dispatches to upload, run or clear. For the Webtest
 * engine type, run executes the chosen macro several times in parallel and writes the collected
 * log into the Log field.
 */
package com.cyteto.v20.macro.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.macro.Context;
import com.cyteto.v20.macro.Engine;
import com.cyteto.v20.macro.Macro;
import com.cyteto.v20.macro.engine.MacroEngineConfig;
import com.cyteto.v20.macro.engine.MacroEngineType;
import com.cyteto.v20.macro.engine.MacroRunner;
import com.cyteto.v20.macro.persist.XlsMacroFile;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.webtest.Config;
import com.cyteto.v20.webtest.TestSystem;
import com.cyteto.v20.webtest.gui5.Gui5Browser;
import com.cyteto.v20.webtest.gui5.Gui5MacroEngine;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MacroView extends View implements ExtendedActionListener {

	public static final Gui5Ref REF = new Gui5Ref( "macro" );

	public static final String ICON = "fff_control_end";

	public static final LocalizeableObject CAPTION = Loc.name( "Macro" );

	/**
	 * Serves both as the selection query of the MacroEngine field and to preselect the first
	 * engine found when the view is built.
	 */
	private static final String ENGINE_QUERY = "idql: Clients.MacroEngine:";

	/**
	 * Keyed by macro name, so a macro uploaded again replaces the earlier one and the choice list
	 * comes out sorted.
	 */
	private SortedMap<String,Macro> macros = new TreeMap<String, Macro>();


	public MacroView( Application l ) {

		super( l );

		setRef( REF );

		setCaption( CAPTION );

		setIcon( ICON );

		setShowInTimeline( true );

		setActionListener( this );

		Geometry g = new Geometry();

		Document doc = getDocument();
		doc.addValue( "Upload", Value.STRING );
		doc.setProperty( "Multipart", new Value( "1" ) );
		doc.setProperty( "Upload", "ShowLoadButton", new Value( true ) );

		doc.addValue( "Macro", Value.STRING );
		doc.setProperty( "Macro", FieldProperty.Collection, "LoadedMacros" );

		doc.addValue( "MacroEngine", Value.DOCUMENT_LINK );
		doc.setProperty( "MacroEngine", FieldProperty.AllowedDocumentType, "Clients.MacroEngine" );
		doc.setProperty( "MacroEngine", FieldProperty.Query, ENGINE_QUERY );

		doc.addValue( "Log", Value.STRING );
		doc.setProperty( "Log", "TextColumns", 120 );
		doc.setProperty( "Log", "TextRows", 20 );

		addLabel( g, Loc.name( "Upload" ).append( Loc.name( 2, "Macro" ) ) );
		g = g.next();

		addField( g, "Upload" );
		g = g.newLine();
		g = g.next();
		addButton( g, Loc.name( "Upload" ), null, null, "actionEvent:Upload", null );
		
		g = g.next();
		
		addButton( g, Loc.name( "Clear Macros" ), null, null, "actionEvent:Clear", null );

		g = g.newLine();
		addLabel( g, Loc.name( "Macro" ) );
		g = g.next();

		addField( g, "Macro" );

		g = g.newLine();
		addLabel( g, Loc.name( "Engine" ) );
		g = g.next();
		addField( g, "MacroEngine" );

		g = g.newLine();
		g = g.next();
		addButton( g, Loc.name( "Run" ), null, null, "actionEvent:Run", null );

		g = g.newLine();
		g = g.next();
		addField( g, "Log" );
		g = g.next();

		// Fills the Macro field's collection from the start; if no engine exists, MacroEngine
		// stays empty and run asks for one.
		updateMacroList( l );

		CollectionDocument engines = l.getQueryManager().getQueryResult( l, ENGINE_QUERY, false, null, true, null );

		if ( engines.getDocumentCount() > 0 ) {

			doc.set( "MacroEngine", engines.getCollection().get( 0 ) );

		}
	}

	
	/**
	 * Replaces the whole LoadedMacros collection with the map keys in sorted order.
	 */
	private void updateMacroList( Application l ) {
		ValueList list = new ValueList();

		for ( String e : macros.keySet() )
			list.add( e );

		l.getCollectionManager().setCollection( "LoadedMacros", list );
	}

	@Override
	public void actionPerformed(ActionEvent e) throws Exception {

		String cmd = e.getActionCommand();

		// Command names match the suffixes of the button actions set up in the constructor; other
		// commands are ignored.
		if ( J.equal( "Upload", cmd ) ) {
			upload();
			
		} else if ( J.equal( "Run", cmd ) ) {
			run();
			
		} else if ( J.equal( "Clear", cmd ) ) {
			// The map, the LoadedMacros collection and the selected macro are cleared.
			macros.clear();			
			updateMacroList( application );
			getDocument().set( "Macro", new Value( Value.STRING ) );
			redisplay();
		}
		
	}

	private void upload() {

		FileManager fm = Server.getServer().getFileManager();
		Document doc = getDocument();

		Macro mainMacro = null;
		
		for ( File file : fm.getFileObjects( doc, "Upload" ) ) {

			try {

				// An empty list makes get(0) throw, which ends in the catch like a load failure;
				// mainMacro ends up as the first macro of the last file that loaded.
				List<Macro> list = XlsMacroFile.load( file );
				
				mainMacro = list.get( 0 );
				
				for ( Macro m : list ) {
					macros.put( m.getName(), m );
				}

			} catch ( Exception ex ) {

				// Overwrites Log, so after several failing files only the last stack trace
				// remains; the remaining files are still processed.
				doc.set( "Log", ExceptionUtils.getStackTrace( ex ) );

			}
		}

		fm.clear( doc );

		doc.set( "Upload", new Value( Value.STRING ) );
		updateMacroList( application );
		
		// Selects the new main macro only when nothing is selected yet, keeping the current
		// choice.
		if ( doc.get( "Macro" ).isNull() ) {
			
			if ( mainMacro != null ) {
				doc.setValue( "Macro", mainMacro.getName() );
			}
			
		}
		
		redisplay();
	}

	
	private void run() {
		
		try {
			Document doc = getDocument();
			
			// Use macro engine
			
			DocumentLink dl = doc.documentLinkValue( "MacroEngine" );
			
			if ( dl == null ) {
				
				application.bubble( Phrase.mustNotBeEmpty( Loc.name( "MacroEngine" ) ) );
				
			} else {
				Document engineDoc = application.getDocument( dl );
				MacroEngineConfig config = MacroEngineConfig.fromDocument( engineDoc );
				
				String macroName = doc.stringValue( "Macro" );
				
				// With no macro selected nothing runs and Log is left unchanged.
				if ( J.notEmpty( macroName ) ) {
					Macro macro = macros.get( macroName );
					
					// An unknown type name makes valueOf throw, which is shown through
					// application.show.
					MacroEngineType type = MacroEngineType.valueOf( 
							config.getType() );
					
					MemoryLog log = new MemoryLog();
					
					if ( type == MacroEngineType.Webtest ) {
						
						Config testConfig = new Config( config );
						TestSystem system = new TestSystem( testConfig, log );
						
						// Pool size and run count are separate; e.g. concurrent 2 and number 5
						// give five runs, at most two at a time, and a concurrency of zero or less
						// makes pool creation throw.
						ExecutorService executor = Executors.newFixedThreadPool( testConfig.concurrent.intValue() );
						try {
						
						for ( int i=0; i<testConfig.number.intValue(); i++ ) {
							
							Gui5Browser driver = system.createBrowser();
							driver.debug = 2;
							
							Engine engine = new Gui5MacroEngine( driver );
							
							Context context = system.createExecutionContext( macros.values() );
							
							MacroRunner testRun = new MacroRunner( engine, macro, context, testConfig );
							
							executor.submit( testRun );
						
						}
							
						
						} finally {
						// Shutdown in finally stops the pool from taking new work even if a submit
						// fails, yet lets submitted runs finish.
						executor.shutdown();
						}
						// Waits at most three minutes; runs still going after that continue while
						// the log written below may be incomplete.
						executor.awaitTermination( 3, TimeUnit.MINUTES );
					} 
					
					doc.setValue( "Log", log.toString( application ) );
				}
			}
			
			
			
		} catch ( Exception ex ) {
			application.show( ex );
		}
		
	}
		
}
