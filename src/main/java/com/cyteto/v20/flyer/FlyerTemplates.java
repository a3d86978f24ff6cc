/*
 * Builds the templates for the "Flyer" datastore: one Folder document template, which create
 * returns, and two row templates, FlyerFolderFileRow and FlyerFolderRelatedFileRow, which each
 * call registers globally under "Temp" through Templates.addGlobalTemplate. The system property
 * bsm.flyer.folder.fileListOnly, defaulting to "true", picks between two layouts. The reduced
 * layout shows only a Files tab and hides most fields. The fuller layout adds the Properties and
 * Internal tabs and folder-up and upload actions. The Files and RelatedFiles collections name the
 * row templates as "Temp.<type>" in AllowedDocumentType, so those type names and the registrations
 * at the end of create must stay in step.
 */
package com.cyteto.v20.flyer;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.tabs.AllTab;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 
 * A template factory for the Flyer folder
 *
 */
public class FlyerTemplates extends TemplateFactory {

	/**
	 * Passed to the superclass as the datastore name; the same text also appears as a literal in
	 * the DocumentBasedTemplate below and in FlyerViewAction's document links, so changing it here
	 * alone leaves those unchanged.
	 */
	public static final String DATASTORE_NAME = "Flyer";
	
	public FlyerTemplates() {
		super( DATASTORE_NAME );
	}
	
	@Override
	public Collection<DocumentTemplate> create() {

		Collection<DocumentTemplate> templates = new ArrayList<>();
		
		// Folder
		
		GeneralAccessRights generalAccessRights = null;
		// Four access levels in the order the CreateAccessRights constructor defines: the first is
		// ALL_RIGHTS and the remaining three are ACCESS_DENIED.
		CreateAccessRights createAccessRights = new CreateAccessRights(
				 Access.ALL_RIGHTS,
				 Access.ACCESS_DENIED,
				 Access.ACCESS_DENIED,
				 Access.ACCESS_DENIED );

		Document template = new Document( true, generalAccessRights, createAccessRights, "0" );

		// Read on every call to create, so a changed property only takes effect the next time
		// templates are built; an absent property yields "true", which makes the file-list-only
		// layout the default.
		boolean fileListOnly = Value.toBoolean( System.getProperty( "bsm.flyer.folder.fileListOnly", "true" ) );
		
		template.setType( "Folder" );
		template.setProperty( "Icon", "fff_folder_page" );
		// DefaultView and AfterDelete take a "java:" prefix before the class name, while
		// ViewActionListener below takes the bare class name; each property keeps its own format.
		template.setProperty( "DefaultView", new Value( "java:" + FolderViewCreator.class.getName() ) );
		template.setProperty( "AfterDelete", new Value( "java:" + AfterDelete.class.getName() ) );
		template.setProperty( "AllTab", new Value( AllTab.NONE.name() ) );
		template.setProperty( "QuickSearch", new Value( "actionEvent:QuickSearch" ) );
		template.setProperty( "BeforeViewCreation", new Value( "actionEvent:BeforeViewCreation" ) );
		template.setProperty( "ViewActionListener", new Value( FolderFrontendListener.class.getName() ) );
		
		// In file-list-only mode only the Files tab is listed, yet fields below are still assigned
		// to the Properties or Internal tabs; they are also given Visible false near the end.
		if ( fileListOnly ) {
			
			template.setProperty( "Tabs", new Value( "Files" ) );
			
		} else {
			
			template.setProperty( "Tabs", new Value( "Files, Properties, Internal" ) );
			
			template.setProperty( "Action_FolderUp", new Value( "actionEvent:FolderUp" ) );
			template.setProperty( "Icon_FolderUp", new Value( "folder_up" ) );	
			template.setProperty( "Action_Upload", new Value( "actionEvent:Upload" ) );
			template.setProperty( "Icon_Upload", new Value( "upload" ) );
			
		}
		// Id and the two collections Files and RelatedFiles are added with extra flag arguments
		// that the other fields do not receive.
		template.addValue("Id",new Value(Value.INTEGER),true);
		template.addValue("Files",new Value(Value.COLLECTION),false,false);
		template.addValue("RelatedFiles",new Value(Value.COLLECTION),false,false);
		template.addValue("SeeAlso",new Value(Value.COLLECTION),false);
		template.addValue("SubFolders",new Value(Value.COLLECTION),false);
		template.addValue("Description",new Value(Value.STRING),false);
		template.addValue("Document",new Value(Value.DOCUMENT_LINK),false);
		template.addValue("Keywords",new Value(Value.STRING),false);
		template.addValue("Name",new Value(Value.STRING),false);
		template.addValue("Parent",new Value(Value.DOCUMENT_LINK),false);
		template.addValue("SyncDescription",new Value(Value.BOOLEAN),false);
		template.addValue("Text1",new Value(Value.STRING),false);
		template.addValue("Text2",new Value(Value.STRING),false);
		template.addValue("Text3",new Value(Value.STRING),false);
		template.addValue("MaxSpace",new Value(Value.FLOAT),false);
		template.addValue("MaxFiles",new Value(Value.INTEGER),false);
		// Fieldset: Files
		template.setProperty("Files", "Enabled", false);
		template.setProperty("Files", "ColumnConfig", "File, Version, Size, Timestamp, User, Comment");
		// Rows must be of type Temp.FlyerFolderFileRow, the row template registered at the end of
		// this method.
		template.setProperty("Files", "AllowedDocumentType","Temp.FlyerFolderFileRow");
		template.setProperty("Files", "OpenAction","actionEvent:OpenFile");
		template.setProperty("Files", FieldProperty.ForceReadOnlyList, true);
		template.setProperty("Files", "Tab","Files");
		template.setProperty("Files", "Action_Upload","actionEvent:Upload");
		template.setProperty("Files", "Icon_Upload","upload");
		// Row actions are grouped by name, each with Action, Icon, Tooltip and Index keys. Index
		// orders them as DeleteFile 0, EditFile 1, UnlockFile 2.
		template.setProperty("Files", "RowAction_DeleteFile_Action","actionEvent:DeleteFile");
		template.setProperty("Files", "RowAction_DeleteFile_Icon","fff_page_white_delete");
		template.setProperty("Files", "RowAction_DeleteFile_Tooltip","Tooltip<<>>Delete");
		template.setProperty("Files", "RowAction_DeleteFile_Index","0");
		template.setProperty("Files", "RowAction_EditFile_Action","actionEvent:EditFile");
		template.setProperty("Files", "RowAction_EditFile_Icon","fff_page_white_edit");
		template.setProperty("Files", "RowAction_EditFile_Tooltip","Tooltip<<>>Edit");
		template.setProperty("Files", "RowAction_EditFile_Index","1");
		// EditFile and UnlockFile are flagged IsConditional; the row template below names
		// FlyerFileRowActions under ConditionalRowActions, and that pairing goes with these flags.
		template.setProperty("Files", "RowAction_EditFile_IsConditional","1");
		template.setProperty("Files", "RowAction_UnlockFile_Action","actionEvent:UnlockFile");
		template.setProperty("Files", "RowAction_UnlockFile_Icon","fff_lock");
		template.setProperty("Files", "RowAction_UnlockFile_Tooltip","Tooltip<<>>Unlock");
		template.setProperty("Files", "RowAction_UnlockFile_Index","2");
		template.setProperty("Files", "RowAction_UnlockFile_IsConditional","1");
		template.setProperty("Files", "FieldSet","Files");
		// SeeAlso
		template.setProperty("SeeAlso", "Tab","Files");
		template.setProperty("SeeAlso", "FieldSet","SeeAlso");
		template.setProperty("SeeAlso", FieldProperty.UnspecifiedLinkType, true);
		template.setProperty("SeeAlso", FieldProperty.ForceReadOnlyList, true);
		// RelatedFiles
		template.setProperty("RelatedFiles", "Enabled", false);
		template.setProperty("RelatedFiles", "Caption", "Related Documents");
		template.setProperty("RelatedFiles", "Tab","Files");
		template.setProperty("RelatedFiles", "FieldSet","SeeAlso");
		template.setProperty("RelatedFiles", "ColumnConfig", "Relation, Folder, File, Size, Timestamp" );
		// Rows must be Temp.FlyerFolderRelatedFileRow, the second row template registered below.
		template.setProperty("RelatedFiles", FieldProperty.AllowedDocumentType,"Temp.FlyerFolderRelatedFileRow");
		template.setProperty("RelatedFiles", FieldProperty.ForceReadOnlyList, true);
		template.setProperty("RelatedFiles", "OpenAction","actionEvent:OpenRelatedFile");
		template.setProperty("RelatedFiles", "RowAction_OpenFolder_Action","actionEvent:OpenFolder");
		template.setProperty("RelatedFiles", "RowAction_OpenFolder_Icon","fff_folder_page");
		template.setProperty("RelatedFiles", "RowAction_OpenFolder_Tooltip","Tooltip<<>>OpenFolder");
		template.setProperty("RelatedFiles", "RowAction_OpenFolder_Index","0");
		// SubFolders
		template.setProperty("SubFolders","BackLink",new Value("Parent"));
		template.setProperty("SubFolders","AllowedDocumentType",new Value("Folder"));
		template.setProperty("SubFolders","DefaultExpanded",new Value("Folder"));
		template.setProperty("SubFolders","ShowCut",false);
		template.setProperty("SubFolders","ShowRemove",false);
		template.setProperty("SubFolders","ShowCopy",false);
		template.setProperty("SubFolders", "Tab","Files");
		template.setProperty("SubFolders", "ColumnConfig", "Description" );
		template.setProperty("SubFolders",    "ShowSum", false);
		template.setProperty("SubFolders", FieldProperty.ForceReadOnlyList, true);
		template.setProperty("SubFolders", "Action_FolderUp", "actionEvent:FolderUp" );
		template.setProperty("SubFolders", "Icon_FolderUp", "folder_up" );
		template.setProperty("SubFolders", "FieldSet","SeeAlso");
		//Description
		template.setProperty("Description","Size",new Value(255));
		template.setProperty("Description","Descriptive",new Value(true));
		template.setProperty("Description", "Tab","Files");
		template.setProperty("Description", "FieldSet","Description");
		//Document
		template.setProperty("Document", "EarlyLoad",true);
		template.setProperty("Document", "Tab","Files");
		template.setProperty("Document", FieldProperty.UnspecifiedLinkType, true);
		template.setProperty("Document", "FieldSet","Description");
		//Keywords
		template.setProperty("Keywords","Size",new Value(255));
		template.setProperty("Keywords", "Tab","Files");
		template.setProperty("Keywords", "FieldSet","Description");
		//Id
		template.setProperty("Id","Size",new Value(50));
		// Ids come from the auto-number counter named "Flyer_FolderId"; AutoNumberAfterCreate is
		// set to true for it.
		template.setProperty("Id", "AutoNumber", Value.create( "Flyer_FolderId" ) );
		template.setProperty("Id", "AutoNumberAfterCreate", Value.create( true ) );
		template.setProperty("Id", "Tab","Internal");
		//Name
		template.setProperty("Name", "Size",new Value(255));
		template.setProperty("Name", "EarlyLoad",true);
		template.setProperty("Name", "Tab","Internal");
		template.setProperty("Name", "Enabled",false);
		//SyncDescription
		template.setProperty("SyncDescription", "InitialValue",new Value(true));
		template.setProperty("SyncDescription", "EarlyLoad",true);
		template.setProperty("SyncDescription", "Tab","Internal");
		//Parent
		template.setProperty("Parent", "BackLink",new Value("SubFolders"));
		template.setProperty("Parent", "Enabled",false);
		template.setProperty("Parent", "EarlyLoad",true);
		template.setProperty("Parent", "AllowedDocumentType",new Value("Folder"));
		template.setProperty("Parent", "Tab","Internal");
		//Text1
		template.setProperty("Text1", "Size",new Value(255));
		template.setProperty("Text1", "Tab","Properties");
		//Text2
		template.setProperty("Text2", "Size",new Value(255));
		template.setProperty("Text2", "Tab","Properties");
		//Text3
		template.setProperty("Text3", "Size",new Value(255));
		template.setProperty("Text3", "Tab","Properties");
		
		// MaxSpace is expressed in MB. MaxSpace and MaxFiles are hidden in both layouts.
		template.setProperty("MaxSpace", "Unit",new Value("MB"));
		template.setProperty("MaxSpace", "Tab","Properties");
		template.setProperty("MaxSpace", "Visible",false);
		template.setProperty("MaxFiles", "Tab","Properties");
		template.setProperty("MaxFiles", "Visible",false);
		
		// Hides every field except Files and Id, which receive no Visible setting; MaxSpace and
		// MaxFiles are already hidden above. A field added later stays visible in this mode unless
		// it is added to this list.
		if ( fileListOnly ) {
			template.setProperty("RelatedFiles", "Visible",false);
			template.setProperty("SeeAlso", "Visible",false);
			template.setProperty("SubFolders", "Visible",false);
			template.setProperty("Description", "Visible",false);
			template.setProperty("Document", "Visible",false);
			template.setProperty("Keywords", "Visible",false);
			template.setProperty("Name", "Visible",false);
			template.setProperty("Parent", "Visible",false);
			template.setProperty("SyncDescription", "Visible",false);
			template.setProperty("Text1", "Visible",false);
			template.setProperty("Text2", "Visible",false);
			template.setProperty("Text3", "Visible",false);
		}
		
		// Wraps the Files field once all of its properties are set and before the template is
		// packaged, then calls hideAllTools on it.
		CollectionField filesField = new CollectionField( template, "Files");
		filesField.hideAllTools();
		
		// The Folder template is wrapped with the "Flyer" name and true as its flag, whereas the
		// row templates below use "Temp" and false.
		templates.add( new DocumentBasedTemplate( template, "Flyer", true ) );
		
		// FlyerFolderFileRow
		
		Document document = new Document( Server.getServer() );
		// The type name must match the "Temp.FlyerFolderFileRow" reference in the Files fieldset;
		// the column names there are among the fields declared here.
		document.setType("FlyerFolderFileRow");
		document.addValue("File",Value.STRING);
		document.addValue("URL",Value.STRING);
		document.addValue("Version",Value.STRING);
		document.addValue("Size",Value.STRING);
		document.addValue("Timestamp",Value.STRING);
		document.addValue("User",Value.STRING);
		document.addValue("Comment",Value.STRING);
		document.setProperty(DocumentProperty.ConditionalRowActions,FlyerFileRowActions.class.getName());
		Templates.addGlobalTemplate( "Temp", new DocumentBasedTemplate( document, "Temp", false ) );
		
		// FlyerFolderRelatedFileRow
		
		document = new Document( Server.getServer() );
		document.setType("FlyerFolderRelatedFileRow");
		// Id is the only field here with an extra true flag, matching how Id is added to the
		// Folder template. The RelatedFiles columns name fields declared in this template.
		document.addValue("Id",Value.STRING,true);
		document.addValue("Relation",Value.STRING);
		document.addValue("FolderDocument",Value.DOCUMENT_LINK);
		document.addValue("Folder",Value.STRING);
		document.addValue("File",Value.STRING);
		document.addValue("URL",Value.STRING);
		document.addValue("Size",Value.STRING);
		document.addValue("Timestamp",Value.STRING);
		Templates.addGlobalTemplate( "Temp", new DocumentBasedTemplate( document, "Temp", false ) );
		
		return templates;
	}

}
