/*
 * Supplies the document templates for the Reports datastore: create builds a full Report template
 * and a bare ReportSelection template and returns both. The Report template is filled in three
 * passes. First come document-level properties for the view, actions, events and tabs. Next come
 * field declarations, each with a type constant or a literal default. Last come per-field
 * properties that set tabs, collections, queries and editing flags. Fields and their per-field
 * properties are matched only by name strings, so renaming a field means changing every call that
 * uses the name. getOrder and an empty reload fill in the component interfaces.
 */
package com.cyteto.v20.report.definition;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.base.ShowSums;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Template factory for report documents
 */
public class ReportTemplates
      extends TemplateFactory
      implements ServerComponent, OrderedReloadable {


   /**
    * Datastore name for reports
    */
   public static final String DATASTORE_NAME = "Reports";


   /**
    * Report template
    */
   public static final String TEMPLATE_NAME = "Report";


   /**
    * Create the templates for report documents
    */
   public ReportTemplates() {

      // The datastore name passed up is the same constant that both DocumentBasedTemplate objects
      // are registered with in create.
      super( DATASTORE_NAME );

   }


   /**
    * Create the templates
    */
   @Override
   public Collection<DocumentTemplate> create() {

      // A new list is built on each call; the class keeps nothing between calls.
      Collection<DocumentTemplate> templates = new ArrayList<>();


      // General access rights for documents
      GeneralAccessRights generalAccessRights =
            new GeneralAccessRights( Access.ALL_RIGHTS, Access.READ );

      // Access rights for creating new documents
      CreateAccessRights createAccessRights =
            new CreateAccessRights( Access.ALL_RIGHTS, Access.FULL, Access.READ, Access.ACCESS_DENIED );


      // The template document carries both access-right objects built above; its other arguments
      // are passed as literals.
      Document template =
            new Document( true, generalAccessRights, createAccessRights, "0" );
      // Binds the template to the application returned by Server.getServer() at the time create
      // runs.
      template.setApplication( Server.getServer() );

      // TEMPLATE_NAME is public, so other code comparing document types can use the constant
      // instead of the literal.
      template.setType( TEMPLATE_NAME );

      // A java: value names a class by its full name; here the report designer class is set as the
      // default view.
      template.setProperty(
            "DefaultView",
            new Value(
                  "java:com.cyteto.v20.report.ReportDesigner" ) );

      template.setProperty(
            "DynamicFieldCount",
            true );

      // Custom actions
      template.setProperty( "Action_0010__Preview",
            "actionEvent:Preview" );
      // An Icon_ property pairs with an action through the suffix they share, so Icon_Preview
      // belongs to Action_0010__Preview.
      template.setProperty( "Icon_Preview",
            "viewmode" );
      template.setProperty( "Action_0020__PreviewInFormat",
            "actionEvent:PreviewInFormat" );
      template.setProperty( "Icon_PreviewInFormat",
            "viewmode_more" );
      // CreateDefaultReport, ShowAvailableReports and CreateBlock are declared without an Icon_
      // entry.
      template.setProperty( "Action_0030__CreateDefaultReport",
            "actionEvent:CreateDefaultReport" );
      template.setProperty( "Action_0040__ShowAvailableReports",
            "actionEvent:ShowAvailableReports" );
      template.setProperty( "Action_0050__CreateBlock",
            "actionEvent:CreateBlock" );
      // The import action and its icon are added only when ReportManager.BETA is true at the
      // moment create runs.
      if ( ReportManager.BETA ) {
         template.setProperty( "Action_0100__Import",
               "actionEvent:ImportData" );
         template.setProperty( "Icon_Import",
               "importing" );
      }

      // Parameter action
      template.setProperty(
            "Action_ShowParameters",
            "actionEvent:ShowParameters" );
      // The caption is an expression rather than literal text, and it names the
      // ShowFormulaParameters action, not ShowParameters.
      template.setProperty(
            "Caption_ShowParameters",
            "${Action:ShowFormulaParameters}" );

      // Change events
      template.setProperty(
            "BeforeInsert",
            new Value( "java:com.cyteto.v20.report.Event_BeforeSave" ) );
      // Insert and update share one before-save handler class, so any check placed there applies
      // to both.
      template.setProperty(
            "BeforeUpdate",
            new Value( "java:com.cyteto.v20.report.Event_BeforeSave" ) );
      template.setProperty(
            "AfterUpdate",
            new Value( "java:com.cyteto.v20.report.Event_AfterSave" ) );
      // Validity checking is a separate handler class from the before-save handler.
      template.setProperty(
            "ValidityChecking",
            new Value( "java:com.cyteto.v20.report.Event_ValidityChecking" ) );

      // Toolbar action event
      template.setProperty(
            "AfterToolbarAction",
            new Value( "actionEvent:AfterToolbarAction" ) );

      // Reload event
      template.setProperty(
            "AfterReload",
            new Value( "actionEvent:AfterReload" ) );

      // Insert / delete events
      template.setProperty(
            "AfterInsert",
            new Value( "java:com.cyteto.v20.report.UpdateReports" ) );
      // Insert and delete both run UpdateReports, while an update runs Event_AfterSave instead.
      template.setProperty(
            "AfterDelete",
            new Value( "java:com.cyteto.v20.report.UpdateReports" ) );

      // Tab properties
      String allTabNames = "Common,Layout,CSV,Diagram,Misc";
      // The tab names are given as a single comma-separated string value.
      template.setProperty( "Tabs", new Value( allTabNames ) );
      // AllTab stores the enum constant's name as a string, here NONE.
      template.setProperty( "AllTab", new Value(
            AllTab.NONE.name() ) );

      // Properties

      // General
      template.addValue( "Name", new Value( Value.STRING ), true );
      // Fields are declared either with a type constant such as Value.STRING or with a literal
      // default such as Default for Datastore. The third argument is true only for Name.
      template.addValue( "Title", new Value( Value.STRING ), false );
      template.addValue( "DocumentType", new Value( Value.STRING ), false );
      template.addValue( "Datastore", new Value( "Default" ), false );
      // Interval and Period are strings; PeriodStart and PeriodEnd are dates.
      template.addValue( "Interval", new Value( Value.STRING ), false );
      template.addValue( "Period", new Value( Value.STRING ), false );
      template.addValue( "PeriodStart", new Value( Value.DATE ), false );
      template.addValue( "PeriodEnd", new Value( Value.DATE ), false );
      template.addValue( "MaxAge", new Value( Value.FLOAT ), false );
      template.addValue( "Currency", new Value( Value.DOCUMENT_LINK ), false );
      template.addValue( "BulkOptimizer", new Value( Value.BOOLEAN ), false );
      template.addValue( "BulkSize", new Value( Value.INTEGER ), false );
      template.addValue( "HasInternalFieldnames", new Value( false ), false );

      // Layout
      template.addValue( "NewSheetForPageBreak", new Value( true ), false );
      template.addValue( "LinesPerPage", new Value( Value.INTEGER ), false );
      template.addValue( "ReportPageBreak", new Value( Value.BOOLEAN ), false );
      template.addValue( "PageCounter", new Value( Value.BOOLEAN ), false );
      template.addValue( "HideSpaces", new Value( Value.BOOLEAN ), false );
      template.addValue( "ShowTitle", new Value( true ), false );
      template.addValue( "ShowAutoringInformation", new Value( Value.BOOLEAN ), false );
      template.addValue( "GroupBy", new Value( Value.STRING ), false );
      template.addValue( "SumsOnly", new Value( Value.BOOLEAN ), false );
      template.addValue( "GroupMode", new Value( Value.BOOLEAN ), false );
      template.addValue( "ShowSubTotals", new Value( Value.BOOLEAN ), false );
      template.addValue( "ShowTotals", new Value( Value.BOOLEAN ), false );
      template.addValue( "ShowIndex", new Value( Value.BOOLEAN ), false );
      // ShowIdAsLink is the only field declared through the two-argument addValue.
      template.addValue( "ShowIdAsLink", new Value( true ) );
      template.addValue( "ShowHeader", new Value( Value.BOOLEAN ), false );
      template.addValue( "ClassicDurationFormat", new Value( Value.BOOLEAN ), false );

      // CSV Specific
      template.addValue( "CSV_ValueSeparator", new Value( ";" ), false );
      // By default a semicolon separates CSV values and a single space separates collection
      // entries.
      template.addValue( "CSV_CollectionSeparator", new Value( " " ), false );
      template.addValue( "CSV_ReplaceLineFeeds", new Value( false ), false );
      template.addValue( "CSV_UseAlwaysQuotes", new Value( false ), false );

      // Output specific (OpenOffice)
      template.addValue( "OpenOffice_OutputFormat",
            new Value( OOFilters.Format.ODT.name() ), false );
      // The output format defaults to the name of the ODT filter constant, stored as a string, and
      // the table name defaults to a single space.
      template.addValue( "OpenOffice_TableName", new Value( " " ), false );
      template.addValue( "OpenOffice_Template", new Value( Value.STRING ), false );

      // Chart Data
      template.addValue( "ChartType", new Value( 4 ), false );
      template.addValue( "ChartFileFormat", new Value( 0 ), false );
      // Charts default to a width of 600 and a height of 400.
      template.addValue( "ChartWidth", new Value( 600 ), false );
      template.addValue( "ChartHeight", new Value( 400 ), false );
      template.addValue( "ChartLegend", new Value( "" ), false );
      // Chart1Type and Chart2Type pass the type constant itself, not wrapped in a Value as the
      // other typed fields are.
      template.addValue( "Chart1Type", Value.STRING, false );
      template.addValue( "Chart2Type", Value.STRING, false );
      template.addValue( "ChartAnimation", new Value( true ), false );
      template.addValue( "Chart2Compare", new Value( 1 ), false );

      // Header / Footer
      template.addValue( "PageHeader", new Value( Value.DOCUMENT_LINK ), false );
      template.addValue( "PageFooter", new Value( Value.DOCUMENT_LINK ), false );
      template.addValue( "ReportHeader", new Value( Value.DOCUMENT_LINK ), false );
      template.addValue( "ReportFooter", new Value( Value.DOCUMENT_LINK ), false );

      // Layout
      template.addValue( "DefaultFont", new Value( Value.STRING ), false );
      template.addValue( "DefaultFontSize", new Value( Value.FLOAT ), false );
      template.addValue( "TitleFontSize", new Value( Value.FLOAT ), false );
      template.addValue( "SumsBold", new Value( Value.BOOLEAN ), false );
      template.addValue( "SumsItalic", new Value( Value.BOOLEAN ), false );
      // Both color fields, this one and AlternativeBackgroundColor, are declared as INTEGER
      // values.
      template.addValue( "SumsBackgroundColor", new Value( Value.INTEGER ), false );
      template.addValue( "SumsFont", new Value( Value.STRING ), false );
      template.addValue( "SumsFontSize", new Value( Value.FLOAT ), false );
      template.addValue( "WrapTextInCells", new Value( Value.BOOLEAN ), false );
      template.addValue( "FixHeader", new Value( Value.BOOLEAN ), false );
      template.addValue( "AlternativeBackgroundColor",
            new Value( Value.INTEGER ), false );
      template.addValue( "PaperSize", new Value( Value.STRING ), false );
      template.addValue( "LandscapeMode", new Value( Value.BOOLEAN ), false );
      template.addValue( "MultiRowCollections", new Value( Value.BOOLEAN ), false );
      template.addValue( "CollectionDisplay", new Value( Value.STRING ), false );
      // SubTotals and Totals default to the name of ShowSums.BELOW and are tied to the ShowSums
      // collection further down.
      template.addValue( "SubTotals", new Value( ShowSums.BELOW.getName() ), false );
      template.addValue( "Totals", new Value( ShowSums.BELOW.getName() ), false );
      template.addValue( "ShowSubTotalsInCharts", new Value( Value.BOOLEAN ), false );
      template.addValue( "ShowTotalsInCharts", new Value( Value.BOOLEAN ), false );
      template.addValue( "ShowEmptyTables", new Value( Value.BOOLEAN ), false );

      // Properties
      template.setProperty( "Name", "Descriptive", new Value( true ) );
      // From here on, the three-argument setProperty attaches a property to one field, taking the
      // field name, the property key and the value; Title, for example, gets TextColumns 80.
      template.setProperty( "Title", "TextColumns", new Value( 80 ) );
      // Datastore is marked with Enabled false, as DocumentType is near the end.
      template.setProperty( "Datastore", "Enabled", new Value( false ) );
      // Confirming a Period value raises the OnConfirm_Period action event.
      template.setProperty( "Period", "OnConfirm",
            new Value( "actionEvent:OnConfirm_Period" ) );
      template.setProperty( "MaxAge", "Unit", new Value( "h" ) );
      template.setProperty( "CollectionDisplay", "Collection", "CollectionDisplay" );
      // Both sum fields take their choices from the ShowSums collection and their captions from
      // the Value.ShowSums category.
      template.setProperty( "SubTotals", "Collection", "ShowSums" );
      template.setProperty( "SubTotals", "CaptionsCategory", "Value.ShowSums" );
      template.setProperty( "Totals", "Collection", "ShowSums" );
      template.setProperty( "Totals", "CaptionsCategory", "Value.ShowSums" );

      // Interval, Period, PeriodStart, PeriodEnd, MaxAge, Currency, HasInternalFieldnames,
      // ShowIdAsLink, ShowSubTotals, ShowTotals, ShowEmptyTables and the chart type, animation and
      // compare fields get no Tab entry in this method.
      template.setProperty( "Name", "Tab", "Common" );
      template.setProperty( "Title", "Tab", "Common" );
      template.setProperty( "DocumentType", "Tab", "Common" );
      template.setProperty( "Datastore", "Tab", "Misc" );
      template.setProperty( "BulkOptimizer", "Tab", "Misc" );
      template.setProperty( "BulkSize", "Tab", "Misc" );
      template.setProperty( "PageHeader", "Tab", "Layout" );
      template.setProperty( "PageFooter", "Tab", "Layout" );
      template.setProperty( "ReportHeader", "Tab", "Layout" );
      template.setProperty( "ReportFooter", "Tab", "Layout" );
      // One block type drives both the query and the allowed document type of the four header and
      // footer links, so changing it here changes all eight settings.
      String blockType = "Blocks.Block";
      // The query string is the idql: prefix followed by the block type.
      String blocksQuery = "idql: " + blockType;
      template.setProperty( "PageHeader", "Query", blocksQuery );
      template.setProperty( "PageFooter", "Query", blocksQuery );
      template.setProperty( "ReportHeader", "Query", blocksQuery );
      template.setProperty( "ReportFooter", "Query", blocksQuery );
      template.setProperty( "PageHeader", "AllowedDocumentType", blockType );
      template.setProperty( "PageFooter", "AllowedDocumentType", blockType );
      template.setProperty( "ReportHeader", "AllowedDocumentType", blockType );
      template.setProperty( "ReportFooter", "AllowedDocumentType", blockType );
      template.setProperty( "DefaultFont", "Tab", "Layout" );
      template.setProperty( "DefaultFontSize", "Tab", "Layout" );
      template.setProperty( "TitleFontSize", "Tab", "Layout" );
      template.setProperty( "SumsBold", "Tab", "Layout" );
      template.setProperty( "SumsItalic", "Tab", "Layout" );
      template.setProperty( "SumsBackgroundColor", "Tab", "Layout" );
      template.setProperty( "SumsFont", "Tab", "Layout" );
      template.setProperty( "SumsFontSize", "Tab", "Layout" );
      template.setProperty( "WrapTextInCells", "Tab", "Layout" );
      template.setProperty( "FixHeader", "Tab", "Layout" );
      template.setProperty( "AlternativeBackgroundColor", "Tab", "Layout" );
      template.setProperty( "PaperSize", "Tab", "Layout" );
      template.setProperty( "LandscapeMode", "Tab", "Layout" );
      template.setProperty( "MultiRowCollections", "Tab", "Layout" );
      template.setProperty( "CollectionDisplay", "Tab", "Layout" );
      template.setProperty( "NewSheetForPageBreak", "Tab", "Layout" );
      template.setProperty( "LinesPerPage", "Tab", "Layout" );
      template.setProperty( "ReportPageBreak", "Tab", "Layout" );
      template.setProperty( "HideSpaces", "Tab", "Layout" );
      template.setProperty( "ShowTitle", "Tab", "Layout" );
      template.setProperty( "ShowAutoringInformation", "Tab", "Layout" );
      template.setProperty( "GroupBy", "Tab", "Layout" );
      template.setProperty( "SumsOnly", "Tab", "Layout" );
      template.setProperty( "GroupMode", "Tab", "Layout" );
      template.setProperty( "SubTotals", "Tab", "Layout" );
      template.setProperty( "Totals", "Tab", "Layout" );
      template.setProperty( "ShowIndex", "Tab", "Layout" );
      template.setProperty( "ShowHeader", "Tab", "Layout" );
      template.setProperty( "ClassicDurationFormat", "Tab", "Layout" );
      template.setProperty( "CSV_ValueSeparator", "Tab", "CSV" );
      template.setProperty( "CSV_CollectionSeparator", "Tab", "CSV" );
      template.setProperty( "CSV_ReplaceLineFeeds", "Tab", "CSV" );
      template.setProperty( "CSV_UseAlwaysQuotes", "Tab", "CSV" );
      template.setProperty( "OpenOffice_OutputFormat", "Tab", "OpenOffice" );
      template.setProperty( "OpenOffice_TableName", "Tab", "OpenOffice" );
      template.setProperty( "OpenOffice_Template", "Tab", "OpenOffice" );
      template.setProperty( "ChartType", "Tab", "Diagram" );
      template.setProperty( "ChartFileFormat", "Tab", "Diagram" );
      template.setProperty( "ChartWidth", "Tab", "Diagram" );
      template.setProperty( "ChartHeight", "Tab", "Diagram" );
      template.setProperty( "ChartLegend", "Tab", "Diagram" );
      template.setProperty( "ShowSubTotalsInCharts", "Tab", "Diagram" );
      template.setProperty( "ShowTotalsInCharts", "Tab", "Diagram" );
      // Disable character counters
      template.setProperty( "Name", "CharacterCounter", false );
      // Character counters are switched off for eight fields: Name, Title, DocumentType, GroupBy,
      // Datastore, ChartLegend and the two CSV separators.
      template.setProperty( "Title", "CharacterCounter", false );
      template.setProperty( "DocumentType", "CharacterCounter", false );
      template.setProperty( "GroupBy", "CharacterCounter", false );
      template.setProperty( "Datastore", "CharacterCounter", false );
      template.setProperty( "ChartLegend", "CharacterCounter", false );
      template.setProperty( "CSV_ValueSeparator", "CharacterCounter", false );
      template.setProperty( "CSV_CollectionSeparator", "CharacterCounter", false );

      // DocumentType is marked with Enabled false, like Datastore above.
      template.setProperty( "DocumentType", "Enabled", false );

      // The Report template is wrapped with true as the third argument, while the selection
      // template below passes false.
      templates.add(
            new DocumentBasedTemplate(
                  template, DATASTORE_NAME, true ) );

      // Report selection template
      createReportSelection( templates );

      // The list holds two templates: the Report template first, then ReportSelection.
      return templates;

   }


   @Override
   public int getOrder() {
      // Returns the inherited TEMPLATE_CONTAINERS constant as this component's order value.
      return TEMPLATE_CONTAINERS;
   }


   /**
    * Create report selection template
    */
   private void createReportSelection( Collection<DocumentTemplate> templates ) {

      // The selection template is a bare document with only its type set; no fields, properties or
      // access rights are added to it here.
      Document template = new Document( Server.getServer() );
      template.setType( "ReportSelection" );

      templates.add(
            new DocumentBasedTemplate(
                  template, DATASTORE_NAME, false ) );

   }


   /**
    * Has nothing to reload: the class holds no state beyond its two constants, and each create
    * call rebuilds the templates.
    */
   @Override
   public void reload() {
   }

}
