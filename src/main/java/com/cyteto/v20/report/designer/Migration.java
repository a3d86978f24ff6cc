/*
 * Static helpers behind the report designer's actions: previewing a report, resolving the document
 * template and template container, refreshing a report's period dates, building the list of
 * selectable field names, expanding linked fields, opening the value-based format editor and
 * listing application parameters. Several of them resolve the template through getTemplate, which
 * falls back from the document list to the designer's DocumentType and Datastore fields.
 * findAvailableFields stores the linked and non-linked field lists in application data and can
 * publish its list as a named collection, which moreAvailableFields later extends.
 */
package com.cyteto.v20.report.designer;

import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormatEditor;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.FieldPath;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.SimpleFieldPath;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.FormatChangeListener;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.ReportUtils;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.TimePeriod;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class Migration {

    /**
     * Preview a report with the current settings.
     */
    public static void preview(Application application, ReportDefinition reportDefinition, DocumentList documents, View designer, OutputFormat outputFormat) throws BsmException {
        ReportManager manager = application.getComponentOfType(ReportManager.class);


        // The document type defaults to the one stored in the definition and is replaced by the
        // resolved template's type when a template is found.
        String documentType = reportDefinition.getDocumentType();

        DocumentTemplate template = getTemplate(application, documents, designer);

        if (template != null) {
            documentType = template.getType();
        }


        ReportResult result = manager.perform(documents, reportDefinition, outputFormat, documentType);
        // The result's view is shown at once; nothing is returned to the caller.
        application.show(result.getView());
    }


    /**
     * Retrieve a template from the given application for the Report Designer.
     */
    public static DocumentTemplate getTemplate(Application application, DocumentList documents, View designer) {
        // A template found from the documents themselves wins; the designer's fields are consulted
        // only when that lookup gives null.
        DocumentTemplate result = ReportUtils.findTemplate(application, documents);

        if (result == null) {
            TemplateFactory templateContainer = getTemplateContainer(application, documents, designer);

            // Only when a container exists is the template looked up by the designer's
            // DocumentType field; otherwise result stays null.
            if (templateContainer != null) {
                String documentType = designer.getFieldValue("DocumentType").stringValue();
                result = Templates.getTemplate(application, templateContainer == null ? "Default" : templateContainer.getDatastore(), documentType);
            }
        }

        return result;
    }


    /**
     * Get a template container for the current report, based on the current report-type.
     */
    public static TemplateFactory getTemplateContainer(Application application, DocumentList documents, View designer) {
        TemplateFactory result = ReportUtils.getTemplateContainer(
            designer.getFieldValue("Datastore").stringValue(), application, documents);

        // If the designer's Datastore field resolves to no container, the current datastore's
        // container is used.
        if (result == null) {
            return application.getCurrentDatastore().getTemplateContainer();
        }

        return result;
    }


    /**
     * If the report has a predefined Period (e.g. 'Prev. Calendar Week'), the corresponding Start and End
     * dates will be updated to match the period.
     */
    public static void confirmPeriod(Application application, Document currentReport) {
        String period = currentReport.stringValue("Period");
        // A null Period leaves PeriodStart and PeriodEnd untouched; otherwise the named period is
        // resolved against the application's local current time, and its start and end overwrite
        // both fields.
        if (period != null) {
            try {
                NamedPeriod namedPeriod = NamedPeriod.forName(period);
                TimePeriod timePeriod = DateUtils.createPeriod(namedPeriod, application.getLocalTime().now());

                currentReport.setValue("PeriodStart", timePeriod.getStart());
                currentReport.setValue("PeriodEnd", timePeriod.getEnd());
            } catch (ClassNotFoundException ex) {
                // A ClassNotFoundException from either lookup is only logged, and both dates keep
                // their previous values.
                application.log( ex );
            }
        }
    }


    /**
     * Updates the field selection and the linked fields.
     */
    public static ValueList findAvailableFields(Application application, DocumentList documents, View designer, String document_fieldname_collection, String conditionalCaptionFormula, String conditionalCaptionPeriods, Collection<String> allFields, Collection<String> linkedFields, Collection<String> nonLinkedFields) {
        Document currentDesign = designer.getDocument();

        // Caption keys are sorted by the TreeMap, so the final field list comes out in string
        // order.
        TreeMap<String, String> captions = ReportUtils.getFieldsForType(application, getTemplate(application, documents, designer));

        // Both lists are derived only when the caller passes no linkedFields; otherwise the
        // caller's nonLinkedFields is used as given. For example, key "Customer..." becomes linked
        // field "Customer", and key "Name" becomes a non-linked field.
        if (linkedFields == null) {
            Collection<String> _linkedFields = new ArrayList<String>();
            Collection<String> _nonLinkedFields = new ArrayList<String>();

            for (String _key : captions.keySet()) {
                if (_key.endsWith("...")) {
                    _linkedFields.add( _key.substring(0, _key.length() - 3) );
                }
                else {
                    _nonLinkedFields.add(_key);
                }
            }

            linkedFields = Collections.unmodifiableCollection(_linkedFields);
            nonLinkedFields = Collections.unmodifiableCollection(_nonLinkedFields);
        }


        // Both lists are stored under keys built from the design document's type, e.g. type T
        // gives "T_linked" and "T_nonlinked".
        application.putData(currentDesign.getType() + "_linked", linkedFields);
        application.putData(currentDesign.getType() + "_nonlinked", nonLinkedFields);

        // Add conditional fields

        captions.put(conditionalCaptionFormula, null);
        // The formula caption is always added, but the periods caption is added only while the
        // feature preview is active.
        if (BsmVersion.getActivateFeaturePreview()) {
            captions.put(conditionalCaptionPeriods, null);
        }

        // Add client field if client access is enabled:

        Credential clientCredential = new Credential("MultiClientAccess", new LocalizedString("ACL", "MultiClientAccess"));
        // "Client" is offered only when the MultiClientAccess credential is enabled in the
        // application's ACL.
        if (application.getAcl().enabled(clientCredential, false)) {
            captions.put("Client", null);
        }

        // Add Flyer

        DocumentTemplate type = getTemplate(application, documents, designer);

        // "Flyer" appears only for templates that define a FlyerFolder property; the template is
        // resolved again here rather than reused from above.
        if (type != null && type.getProperty("FlyerFolder") != null) {
            captions.put("Flyer", null);
        }

        // Caller-supplied fields are merged as map keys, so a field already present still appears
        // once.
        for (String field : allFields) {
            captions.put(field, null);
        }

        ValueList collection = new ValueList(application);
        for (String text : captions.keySet()) {
            // DISCARD_DUPLICATE keeps repeated values out of the list.
            collection.add(new Value(text), ValueList.DISCARD_DUPLICATE);
        }


        if (document_fieldname_collection != null) {
            // Registering the list under this name lets moreAvailableFields find and extend it
            // later.
            application.getCollectionManager().setCollection(document_fieldname_collection, collection);
        }

        return collection;
    }


    public static void moreAvailableFields(Application application, View designer, DocumentList documents, String localized_fieldname, String document_fieldname_collection, ValueList allFields) {
        DocumentTemplate type = getTemplate(application, documents, designer);
        // The localized field name is used as a path into the template, and every field of the
        // linked template is appended with that path as prefix, e.g. path "Customer" and field
        // "Name" give "Customer.Name".
        FieldPath localizedPath = new SimpleFieldPath(localized_fieldname);


        try {
            // If the path cannot be resolved, the NoSuchPathException ends the method silently and
            // nothing is added.
            DocumentTemplate innerType = type.getLinkedTemplateLocalized(localizedPath, application, true);
            TreeMap<String, String> map = ReportUtils.getFieldsForType(application, innerType);

            ValueList list;

            // A named collection takes precedence over allFields; if neither yields a list, a new
            // local list is filled instead.
            if (document_fieldname_collection != null) {
                list = application.getCollectionManager().getCollection(document_fieldname_collection);
            }
            else {
                list = allFields;
            }

            if (list == null) {
                list = new ValueList();
            }

            for (String fieldName : map.keySet()) {
                list.add(new Value(localized_fieldname + '.' + fieldName), ValueList.DISCARD_DUPLICATE);
            }
        } catch (NoSuchPathException ex) {
        }
    }


    public static void valueBasedFormats(Application application, DocumentList documents, View designer, Value currentFieldName) {
        ReportDesignerAdapter designerAdapter = (ReportDesignerAdapter) designer;

        // The column's stored format XML is parsed; on a ParseException the error is logged and an
        // empty format set is edited instead.
        String xml = designerAdapter.getValueBasedFormat( currentFieldName );
        ValueBasedFormats vbf = null;

        try {
            vbf = ValueBasedFormatsImpl.parse(xml);
        } catch (ParseException ex) {
            application.log( ex );
            vbf = new ValueBasedFormatsImpl();
        }

        ValueBasedFormats defaultFormats = null;

        String localized_fieldname = designerAdapter.getName(currentFieldName);
        DocumentTemplate master = getTemplate(application, documents, designer);
        FieldPath localizedPath = new SimpleFieldPath(localized_fieldname);

        try {
            // Defaults come from the visual format registered for the linked field in its
            // template; for an unresolvable path defaultFormats stays null and the editor opens
            // without defaults.
            DocumentTemplate slave = master.getLinkedTemplateLocalized(localizedPath, application, false);
            DocumentField field = master.getLinkedFieldLocalized(localizedPath, application);
            ValueFormatContainer valueFormatContainer = ValueFormatContainer.getInstance();

            defaultFormats = valueFormatContainer.getVisualFormat(application, slave, field.getName());
        } catch (NoSuchPathException ignore) {
        }

        // The designer must implement both ReportDesignerAdapter and FormatChangeListener, as the
        // two casts require.
        application.show(new ValueBasedFormatEditor(application, vbf, (FormatChangeListener) designer, currentFieldName.stringValue(), defaultFormats));
    }


    public static void showParameters(Application application) {
        // Lines are joined with newlines, and each application value is listed as "$key (value)",
        // e.g. key Region with value North gives "$Region (North)".
        StringList msg = new StringList("\n");
        msg.add("Parameter:");
        msg.add("");

        for (Map.Entry<String, Value> entry : application.getApplicationValues().entrySet()) {
            msg.add("$" + entry.getKey() + " (" + entry.getValue() + ")");
        }


        application.showMessage(msg.toString());
    }

}
