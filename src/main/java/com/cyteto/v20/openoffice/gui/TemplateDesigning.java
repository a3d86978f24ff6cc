/*
 * Provides a view for trying out and managing versions of an office template file. An upload
 * picked up by loadUp is kept in a temporary file, which testTemplate and showPlaceholder use in
 * place of the current template and which production copies over it. createVersion copies the
 * current template under a derived name and switches the view to it, while delete and reallyDelete
 * remove a version after confirmation but refuse the base template. Without a print callback,
 * tests run the original view's action with the uploaded file temporarily copied over the
 * template.
 */
package com.cyteto.v20.openoffice.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.openoffice.templating.SimpleContextData;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.TransientFile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class TemplateDesigning extends View {

	
	/**
	 * View and action name run by testTemplate when no print callback is given.
	 */
	private View originalView;
	private String testAction;
	
	private ActionListenerHelper actionForwarder = new ActionListenerHelper( this );
	private RapidView rav;
	private File templateFile;
	/**
	 * Uploaded replacement held in a temp file; null until loadUp succeeds and reset to null by
	 * createVersion.
	 */
	private File modifiedTemplateFile;
	private FileManager fileManager;
	/**
	 * Name of the base template, used for the view references and to derive version file names.
	 */
	private String baseTemplateName;
	/**
	 * Optional callback; when set, testTemplate and showPlaceholder hand it the file instead of
	 * running testAction.
	 */
	private TemplateSelectedCallback printAction;
	
	
	public TemplateDesigning( Application application, View originalView, String testAction, File templateFile, TemplateSelectedCallback printAction, String baseTemplateName ) throws IOException {
		
		super( application, new Gui5Ref( TemplateDesigning.class, baseTemplateName ) );
		
		this.originalView = originalView;
		this.testAction = testAction;
		
		this.templateFile = templateFile;
		
		this.printAction = printAction;
		
		this.baseTemplateName = baseTemplateName;
		
		fileManager = Server.getServer().getFileManager();
		
		getDocument( true );
		
		try {
			
			rav = new RapidView( application, this, "TemplateDesigning.rav" );
			
		} catch ( IOException ex ) {
			
			application.log( ex );
			
		}
		
		// Multipart and the Upload field with a load button let the user upload a file, which
		// loadUp then takes from the file manager.
		document.setProperty( "Multipart", true );
		document.addValue( "Upload", new Value( Value.STRING ) );
		document.setProperty( "Upload", "ShowLoadButton", true );
		
		update();
		
		setActionListener( actionForwarder );
		
	}
	
	
	private void update() {
		
		// Rebuilds the view: upload entries of the document are cleared, the layout reinstalled
		// and the current templateFile shown in the TemplateFile subview; createVersion calls it
		// again after switching templateFile.
		fileManager.clear( document );
		
		clear();

		rav.install( this );
		
        Fileset files = new Fileset( templateFile );

		FilesetView filesetView = new FilesetView( application, "", files, "", true, false );
		
		((SubViewComponent)get( "TemplateFile" )).setSubView( filesetView );
		
	}
	
	
	public void loadUp( ActionEvent actionEvent, View view ) throws Exception {
		
		File[] currentFiles = fileManager.getFileObjects( document, "Upload" );
		
		// Anything but exactly one uploaded file, including none, is refused.
		if ( currentFiles == null || currentFiles.length != 1 ) {
			
			showError( "Error", "Please select exactly one file." );
			
        } else {
			
        	// The template name is used as the temp file suffix, so the extension is kept, e.g.
        	// test-<digits>invoice.odt.
        	modifiedTemplateFile = new TransientFile( File.createTempFile( "test-", templateFile.getName() ) );
        	FileUtils.move( currentFiles[0], modifiedTemplateFile );
        	
        	view.setFieldValue( "Upload", new Value( "" ) );
        	
		}
		
	}

	
	public void testTemplate( ActionEvent actionEvent, View view ) throws Exception {
		
		// With a callback, the uploaded version is tested if there is one, otherwise the current
		// template.
		if ( printAction != null ) {
			
			if ( modifiedTemplateFile != null ) {
			
				printAction.call( modifiedTemplateFile );
				
			} else {

				printAction.call( templateFile );
				
			}
			
		} else {
			
			// Without a callback, the uploaded version is copied over templateFile for the
			// duration of testAction and the saved original copied back in finally, so the
			// template on disk differs only during the test.
			TransientFile savedOriginal = new TransientFile( File.createTempFile( "save-", templateFile.getName() ) );
			
			boolean needUndo = false;
			
			if ( modifiedTemplateFile != null ) {
				
				FileUtils.copy( templateFile, savedOriginal );
				
				FileUtils.copy( modifiedTemplateFile, templateFile );
				
				needUndo = true;
				
			}

			try {

				application.show( originalView );
				
				application.performViewAction( originalView, testAction );
				
				// The view produced by the test action is captured, this view shown again, and the
				// produced view shown after it.
				View filesView = application.getCurrentView();
				
				application.show( view );

				application.show( filesView );

			} finally {
				
				if ( needUndo ) {
				
					FileUtils.copy( savedOriginal, templateFile );
					
				}
				
			}
		
		}
		
	}
	
	
	/**
	 * Makes the uploaded version permanent by copying it over templateFile; modifiedTemplateFile
	 * stays set, so later tests keep using the same upload.
	 */
	public void production( ActionEvent actionEvent, View view ) throws Exception {
		
		if ( modifiedTemplateFile != null ) {
		
			FileUtils.copy( modifiedTemplateFile, templateFile );
			
		}
		
	}
	
	
	/**
	 * Asks for a version name; the dialog answer is dispatched to createVersion through the
	 * CreateVersion_ action event.
	 */
	public void newVersion( ActionEvent actionEvent, View view ) throws Exception {
		
        String message = application.getCaption( "System", "Short name of new version" );
   		
	    view.showDialog( new ViewDialog( ViewDialog.INPUT, message, "actionEvent:CreateVersion_" ) );
        
	}
	
	
	public void createVersion( ActionEvent actionEvent, View view, String ok ) throws Exception {
	    
	    Value value = view.getDialogValue();
	    
	    if ( value == null || value.isNull() ) {
	    	
		    view.showError( new LocalizedString( "Error", "Field '$0' may not be empty", new LocalizedString( "Document", "Name" ) ) );
		    
		    return;
	
	    }
	    
	    String name = value.stringValue();
	    
	    // A separator in the name is refused so the new file stays in the template's directory.
	    if ( name.contains( File.separator ) ) {
	    	
		    view.showError( Phrase.mayNotContain( new LocalizedString( "System", "Filename" ), "\"" + File.separator + "\"" ) );
		    
	    } else {
	    
		    String sep = ".";
	    	
		    int sepIndex = baseTemplateName.lastIndexOf( sep );
		    
		    String extension = baseTemplateName.substring( sepIndex + 1 );
	
		    String baseName = J.beforeLast( baseTemplateName, sep );
		    
	    	// The version name goes between the base part and the extension taken after the last
	    	// dot of baseTemplateName, e.g. extension odt for invoice.odt, ending in .v2.odt for
	    	// name v2.
	    	String fileName = baseName + sep + name + sep + extension;
		
			File newTemplate = new File( templateFile.getParentFile(), fileName );
			
		    // An existing file is never overwritten; otherwise the current template, not an
		    // uploaded change, is copied, becomes templateFile, and any upload is dropped.
		    if ( newTemplate.exists() ) {
		    	
			    view.showError( new LocalizedString( "System", "Template file $0 exists already", fileName  ) );
			    
		    } else {
		    	
		    	FileUtils.copy( templateFile, newTemplate );
		    	
		    	templateFile = newTemplate;
		    	
		    	modifiedTemplateFile = null;
		    	
				update();
				
			    redisplay();
		    	
		    }
		    
	    }
	    
	}
	
	
	public void delete( ActionEvent actionEvent, View view ) throws Exception {
		
		String fileName = templateFile.getName();
		
		int sep1 = fileName.indexOf( '.' );
	    
		int sep2 = fileName.lastIndexOf( '.' );
		
		String extension = fileName.substring( sep2 + 1 );

		// Name of the base template: part before the first dot plus the extension
		fileName = fileName.substring( 0, sep1 ) + "." + extension;
		
		// For invoice.v2.odt the base name is invoice.odt, so the file may be deleted, while
		// invoice.odt maps to itself and is refused.
		if ( fileName.equals( templateFile.getName() ) ) {
			
		    view.showError( new LocalizedString( "System", "Cannot delete base template '$0'", fileName  ) );
		    
		} else {
	        
			String message = application.getCaption( "Application", "Really delete" ) + ": '" + templateFile.getName() + "'?";
	        
	        view.showDialog( new ViewDialog( ViewDialog.CONFIRM, message, "actionEvent:ReallyDelete_", ViewDialog.yesNoOptions(), ViewDialog.yesNoCaptions( application ) ) );
	        
		}
		
	}
	
	
	/**
	 * Deletes the file and closes the view only when the ReallyDelete_ dialog answer matches Yes.
	 */
	public void reallyDelete( ActionEvent actionEvent, View view, String yes ) throws Exception {
	
		if ( StringUtils.equal( "Yes", yes, true, true, true ) ) {
		
			templateFile.delete();
			
			application.close( view );
			
		}
		
	}
	

	/**
	 * Runs the callback on the uploaded or current file, and if a TemplateReplacer is then in
	 * application data, lists its placeholders in a new view; nothing happens without a callback.
	 */
	public void showPlaceholder( ActionEvent actionEvent, View view ) throws Exception {

		if ( printAction != null ) {
			
			if ( modifiedTemplateFile != null ) {
			
				printAction.call( modifiedTemplateFile );
				
			} else {

				printAction.call( templateFile );
				
			}
			
			TemplateReplacer templateReplacer = (TemplateReplacer) application.getData( "TemplateReplacer" );
			
			if ( templateReplacer != null ) {
			
				StringList placeholders = new StringList("\n");
				
				SimpleContextData contextData = templateReplacer.getContext();
				
				// The TreeMap sorts field names alphabetically; a null value is listed as empty
				// text.
				Map<String,String> phSorted = new TreeMap<String,String>();
				
				for ( String name : contextData.getFieldNames() ) {
					
					String value = contextData.getValue( name ).isNull() ? "" : contextData.getValue( name ).stringValue(); 
					
					phSorted.put( name, value );
					
				}
				
				for ( String name : phSorted.keySet() ) {
					
					// Each line is ${name}, four tabs and the value.
					placeholders.add( "${" + name + "}" + "\t\t\t\t" + phSorted.get( name ) );
					
				}
				
				for ( String tableName : contextData.getTableNames() ) {
					
					// Each table is set off by four blank lines, a localized table name heading
					// and one blank line, followed by its field placeholders without values.
					placeholders.add( "" );
					placeholders.add( "" );
					placeholders.add( "" );
					placeholders.add( "" );
					
					placeholders.add( Loc.name("OpenOffice_TableName").toString( application ) + ": " + tableName );
					
					placeholders.add( "" );
					
					for ( Object name : contextData.getTableFields( tableName ) ) {
						
						placeholders.add( "${" + (String)name + "}" );
						
					}
					
				}
				
				// The current view is closed before the new PlaceHolder view is shown.
				application.getCurrentView().close();
				
				View view2 = new View( application, new Gui5Ref( "PlaceHolder", baseTemplateName ) );
				
				Document document = view2.getDocument();
				
				document.addValue( "Placeholders", new Value( placeholders.toString() ) );
				// The text area is 200 columns by 50 rows; in gui5 a blank label takes the first
				// geometry slot and the field the next, otherwise the field Size is the listing's
				// length.
				document.setProperty( "Placeholders", "TextColumns", 200 );
				document.setProperty( "Placeholders", "TextRows", 50 );
				
				Geometry geometry = new Geometry();
				
				if ( application.gui5() ) {
					
					view2.addLabel( geometry, "" );
					
					geometry = geometry.next();
					
				} else {
					
					document.setProperty( "Placeholders", "Size", placeholders.toString().length() );
					
				}
				
				view2.addField( geometry, "Placeholders" );
				
				application.show( view2 );
				
				// Removing the replacer means a later call lists nothing until a new one is
				// stored.
				application.putData( "TemplateReplacer", null );
				
			}
			
		}
		
		
	}

	
}
