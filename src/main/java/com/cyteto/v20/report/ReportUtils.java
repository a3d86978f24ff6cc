/*
 * Helpers for report definitions stored as documents, where each report column i is a set of flat
 * values named by a prefix plus the index, such as FieldName_0 and Visible_0. Columns are edited
 * through add, remove, clear and move on those keys. beforeSave counts the contiguous columns,
 * then pads or trims them so that five empty columns follow the last used one. Field names are
 * kept in an encoded caption form in which dots, spaces and round brackets become commas,
 * underscores and square brackets, and a trailing " *" marks a figure field. Other helpers migrate
 * older report documents, check formulas, turn localized captions into internal names, and find
 * the template containers and templates that caption paths are resolved against.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.figures.FigureUtils;
import com.cyteto.v20.figures.constants.FigureAvailability;
import com.cyteto.v20.locale.DocumentCaptionPathProcessor;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizationException;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.SimpleTranslator;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.container.ReportContainer;
import com.cyteto.v20.report.definitionDatastore.ReportDefinitionDatastore;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * All members are static, so instances hold no state; the only shared state is the columnFields
 * key list.
 */
public class ReportUtils  implements Reporting  {
    
    /**
     * The 25 key prefixes that make up one column. move swaps exactly these keys and remove
     * deletes exactly these keys, so a per-column field missing here is neither shifted nor
     * deleted when columns are removed. add writes the same 25 keys.
     */
    private static String[] columnFields = {
            "FieldName_",
            "Visible_",
            "Flat_",
            "Aggregate_",
            "Group_",
            "PageBreak_",
            "Formula_",
            "FormulaIsValidAndInternalized_",
            "Caption_",
            "Select_",
            "ChartData_",
            "ValueBasedFormat_",
            "NumberFormat_",
            "SortKey_",
            "Asc_",
            "ColumnWidth_",
            "PeriodicColumnMode_",
            "IsImported_",
            "ImportKey_",
            "LookupField_",
            "ImportColumn_",
            "Mapping_",
            "DefaultValue_",
            "Pattern_",
            "AutoTranslate_"
    };
    
    /**
     * Builds a sorted map from encoded caption to null for each visible field of the template.
     * Each link field also gets a second key with "..." appended, whose value is the encoded name
     * of the linked type. A null template yields an empty map. Figure fields get a " *" suffix
     * unless their figure path is an expression or a bsh script, and they are left out when their
     * availability is NONE or VIEW. Example: a visible link field captioned "Customer (main)"
     * gives the keys "Customer_[main]" and "Customer_[main]...".
     */
    public static TreeMap<String, String> getFieldsForType(Application app, DocumentTemplate t) {

        TreeMap<String, String> fields = new TreeMap<String, String>();

        for (int i = 0; (t != null) && (i < t.size()); i++) {

            DocumentField f = t.getField(i);

            if (f.isVisible()) {
                
                boolean availableInReport = true;
                
                // Encoding happens before the figure suffix is appended, so the suffix keeps its
                // literal space while spaces in the caption itself become underscores.
                String caption = encodeCaption(f.getCaption().toString(app));
                
                Value figure = f.getProperty("Figure");
                if (J.notNull(figure)) {
                    
                    // Check if this figure will be available in reports. If not,
                    // don't add it to the list of fields at all.
                    Value figureAvailabilityName = f.getProperty("FigureAvailability");
                    // An absent or null availability, or a name that FigureAvailability.forName
                    // does not recognise, leaves the field available.
                    if ((figureAvailabilityName != null) && (!figureAvailabilityName.isNull())) {
                        try {
                            FigureAvailability figureAvailability = FigureAvailability.forName(
                                    figureAvailabilityName.stringValue());
                            if ((figureAvailability == FigureAvailability.NONE)
                                    || (figureAvailability == FigureAvailability.VIEW)) {
                                availableInReport = false;
                            }
                            else if (figureAvailability == FigureAvailability.REPORT
                                    || figureAvailability == FigureAvailability.VIEW_AND_REPORT) {
                                availableInReport = true;
                            }
                        }
                        catch (ClassNotFoundException ex) {
                            // ignore
                        }
                    }
                    
                    // removeFigureSuffix, validateFormulas and retranslateReport all rely on this
                    // exact " *" marker.
                    String figurePath = figure.stringValue();
                    if ((!FigureUtils.isExpression(figurePath))
                            && (!FigureUtils.isBsh(figurePath))) {
                        caption += " *";
                    }
                }
                
                if (availableInReport) {
                
                    // Keys are unique in the map, so two fields whose encoded captions coincide
                    // collapse into one entry.
                    fields.put(caption, null);

                    // 8: link field
                    if (f.getType() == Value.DOCUMENT_LINK) {

                        try {

                            // Any exception while following the link drops only the "..." entry;
                            // the plain field entry was already added.
                            DocumentTemplate linkedType = t.followLink(i);

                            if (linkedType != null) {

                                fields.put(
                                        caption + "...", 
                                        encodeCaption(Loc.name(linkedType.getType()).toString(app)));
                            }            
                        }
                        catch (Exception ex) {
                            // Ignorieren
                        }
                    }
                }
            }
        }

        return fields;
    }
    
    /**
     * Queries the datastore registered as "Reports" for documents of type "Report" and hands the
     * result to the application to display.
     */
    public static void showAvailableReports(Application app) throws ApplicationException {
        
        // Display available reports
        
    
            Query q = new Query();
            q.setType("Report");
            
            app.show(app.getDatastore("Reports").query(q));
    }
    
    /**
     * Brings an older report document up to the current column layout. For each column from 0 up
     * to the first missing FieldName_ index, it adds any missing Asc_, ChartData_ and
     * ValueBasedFormat_ values and a CaptionsCategory property on ChartData_. It then saves if the
     * document needs an update. Finally it maps the legacy ShowSubTotals and ShowTotals flags onto
     * SubTotals and Totals.
     */
    public static void autoUpdate(Document report) {
        
        report.checkStructure(true, false);
        
        for (int i = 0; report.hasValue("FieldName_" + i); i++) {

            if (!report.hasValue("Asc_" + i)) {
                report.addValue("Asc_" + i, new Value(true), false);
            }
            if (!report.hasValue("ChartData_" + i)) {
                report.addValue("ChartData_" + i, new Value(Value.STRING), false);
            }
            if (report.getProperty("ChartData_" + i, "CaptionsCategory") == null) {
                report.setProperty("ChartData_" + i, "CaptionsCategory", new Value("Value.ChartData"));
            }
            if (!report.hasValue("ValueBasedFormat_" + i)) {
                report.addValue("ValueBasedFormat_" + i, new Value(Value.STRING), false);
            }
        }
            
        // Save errors are logged, not thrown, so a failed save still lets the legacy flag
        // migration below run.
        if (report.getChangeState() == ChangeState.NeedUpdate) {
            try {
                report.save(true);
            }
            catch (DatastoreException ex) {
                report.getApplication().log(ex);
            }
            catch (ApplicationException ex) {
                report.getApplication().log(ex);
            }
        }
        
        // These assignments come after the save, so this method itself does not persist them.
        // Example: with SubTotals null, ShowSubTotals true gives the name of ShowSums.BELOW and
        // false gives ShowSums.NONE. A SubTotals value that is already set is never overwritten.
        if ((report.getValue("SubTotals").isNull()) && report.has("ShowSubTotals")) {
            report.setValue("SubTotals", 
                    report.booleanValue("ShowSubTotals")
                        ? ShowSums.BELOW.getName()
                        : ShowSums.NONE.getName());
        }
        
        if ((report.getValue("Totals").isNull()) && report.has("ShowTotals")) {
            report.setValue("Totals",
                    report.booleanValue("ShowTotals")
                        ? ShowSums.BELOW.getName()
                        : ShowSums.NONE.getName());
        }
    }

    /**
     * Resolves the template for a type in a datastore, using the current datastore when ds is
     * null. When no template is registered it falls back to deriving one from the prototypes, and
     * the result may still be null.
     */
    public static DocumentTemplate findTemplate(Application app, String ds, String type, DocumentList prototypes) {
        if (ds == null) {
            ds = app.getCurrentDatastoreName();
        }
        DocumentTemplate typeDefinition = Templates.getTemplate(app, ds, type);
        if (typeDefinition == null) {
            typeDefinition = findTemplate(app, prototypes);
        }
        return typeDefinition;
    }

    /**
     * Derives a template from the first prototype only: its loaded document's template, or a
     * DocumentBasedTemplate built from that document when it has none. If the document cannot be
     * loaded, the application's template for the prototype's datastore name and type is returned
     * instead. Null or empty prototypes give null.
     */
    public static DocumentTemplate findTemplate(Application app, DocumentList prototypes) {
        DocumentTemplate typeDefinition = null;
        if (prototypes != null && prototypes.size() > 0) {
            Document first = prototypes.get(0);
            String ds = first.getDatastoreName();
            try {
                Document firstDocument = first.getDocument(app);
                typeDefinition = firstDocument.getTemplate();
                if (typeDefinition == null) {
                    typeDefinition = new DocumentBasedTemplate(firstDocument, ds, false);
                }
            } catch (DataNotFoundException ex) {
                return app.getTemplate(ds, first.getDocumentType());
            }
        }
        return typeDefinition;
    }
    
    /**
     * True for the fixed captions "(Formula)" and "(Formel)", or for the translator's
     * Report/Formula caption wrapped in round brackets. A null translator allows only the fixed
     * two. The comparison is exact, so an encoded form such as "[Formula]" does not match.
     */
    public static final boolean isFormula(String fieldName, Translator translator) {

        boolean isFormula = fieldName.equals("(Formula)") || fieldName.equals("(Formel)");

        if (isFormula) {
            return true;
        }

        if (translator != null) {
            if (fieldName.equals("(" + translator.getCaption("Report", "Formula") + ")")) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Same test as isFormula, for the fixed "(Periods)" and "(Perioden)" and the translator's
     * Report/Periods caption.
     */
    public static final boolean isPeriods(String fieldName, Translator translator) {
        boolean isPeriods = fieldName.equals("(Periods)") || fieldName.equals("(Perioden)");
        if (isPeriods) {
            return true;
        }
        if (translator != null) {
            if (fieldName.equals("(" + translator.getCaption("Report", "Periods") + ")")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Compares two captions character by character, treating '.' and ',', '_' and ' ', '(' and
     * '[', and ')' and ']' as equal, so an encoded caption equals its decoded form. Example: "Net
     * amount (EUR)" and "Net_amount_[EUR]" compare equal, while captions of different length never
     * do. Case is significant.
     */
    public static boolean equalCaptions(String caption1, String caption2) {
        
        int l = caption1.length();
        
        if (l != caption2.length()) {
            return false;
        }
        
        for (int i = 0; i < l; i++) {
            char c1 = caption1.charAt(i);
            char c2 = caption2.charAt(i);
            if (!((c1 == c2)
                    || (isDot(c1) && isDot(c2))
                    || (isSpace(c1) && isSpace(c2))
                    || (isLeft(c1) && isLeft(c2))
                    || (isRight(c1) && isRight(c2))
                    )) {
                return false;
            }
        }
        
        return true;
        
    }
    
    private static boolean isDot(char c1) {
        return ((c1 == '.') || (c1 == ','));
    }
    
    private static boolean isSpace(char c1) {
        return ((c1 == '_') || (c1 == ' '));
    }
    
    private static boolean isLeft(char c1) {
        return ((c1 == '(') || (c1 == '['));
    }
    
    private static boolean isRight(char c1) {
        return ((c1 == ')') || (c1 == ']'));
    }
    
    /**
     * Reverses encodeCaption one character for one, so the length is kept. A comma or underscore
     * that was already in the caption before encoding also comes back as a dot or a space, e.g.
     * "A,B" decodes to "A.B".
     */
    public static String decodeCaption(String caption) {
        return caption.replace(',', '.').replace('_', ' ').replace('[', '(').replace(']', ')');
    }
    
    /**
     * Example: "Order.Date (local)" becomes "Order,Date_[local]". An encoded caption therefore
     * contains no '.', the character validateFormulas uses to split field paths.
     */
    public static String encodeCaption(String caption) {
        return caption.replace('.', ',').replace(' ', '_').replace('(', '[').replace(')', ']');
    }
    
    /**
     * Splits the report's period from start to end into intervals via DateUtils.createIntervals.
     * If the start, end or interval is missing, the result is an empty immutable list.
     */
    public static List<TimePeriod> getPeriods(ReportDefinition report) {
        if (report.getPeriodStart() == null || report.getPeriodEnd() == null || report.getInterval() == null) {
            return Collections.emptyList();
        }
        DateTime start = report.getPeriodStart();
        DateTime end = report.getPeriodEnd();
        return DateUtils.createIntervals(
                start == null ? null : start.getTime(),
                end == null ? null : end.getTime(),
                report.getInterval());
    }

    /**
     * Strips the trailing " *" figure marker that getFieldsForType appends; names without it are
     * returned unchanged.
     */
    public static String removeFigureSuffix(String fieldNamePath) {
        if (fieldNamePath.endsWith(" *")) {
            return StringUtils.before(fieldNamePath, " *");
        }
        return fieldNamePath;
    }
    
    /**
     * Finds the template container for caption resolution, trying in order the datastore named
     * templateDatastore, the datastore of the first preview document, and the datastore named by
     * that document's template. If all of these fail it creates a new TemplateFactory for
     * templateDatastore, so the result is never null. Passing null previewData, as
     * validateFormulas and retranslateReport do, skips the preview steps.
     */
    public static TemplateFactory getTemplateContainer(String templateDatastore, Application application, DocumentList previewData) {
        
        TemplateFactory templateContainer = null;
    
        Datastore datastore = application.getDatastore(templateDatastore);
    
        if (datastore != null) {
            templateContainer = datastore.getTemplateContainer();
        }
            
        if (templateContainer == null && previewData != null && previewData.size() > 0) {
    
            // No template found at the specified datastore. Use the one in
            // the preview data.
    
            try {
                // Only the first preview document is consulted; if it cannot be loaded, the search
                // jumps to the fallback below.
                Document previewDocument = previewData.get(0).getDocument(application);

                if (previewDocument.getDatastore() != null) {
                    
                    // Preview data is connected with a datastore: take the
                    // template container of that datastore.
                    
                    templateContainer = previewDocument.getDatastore().getTemplateContainer();
                }
                
                if (templateContainer == null) {
                    
                    // Otherwise use the datastore named by the document's template.
                    
                    if (previewDocument.getTemplate() != null) {
                        datastore = application.getDatastore(previewDocument.getTemplate().getDatastore());
                        if (datastore != null) {
                            templateContainer = datastore.getTemplateContainer();
                        }
                    }
                    
                }
            }
            catch (DataNotFoundException ex) {
                // We give up
            }
        }
        
        if (templateContainer == null) {
            
            // Fall back to a new template container for the given datastore name.
            
            templateContainer = new TemplateFactory(templateDatastore);
            
        }
        
        return templateContainer;
        
    }
    
    /**
     * Looks up the application's ReportContainer component and marks it dirty.
     */
    public static void markReportsDirty(Application application) {
        ReportContainer reportContainer = application.getComponentOfType(ReportContainer.class);
        reportContainer.markDirty();
    }
    
    /**
     * Checks each formula column not yet flagged in FormulaIsValidAndInternalized_, and marks an
     * error on its Formula_ value when the formula does not parse or refers to fields outside the
     * allowed lists. The lists come from application data stored under the document's type plus
     * "_linked", holding the allowed first segments of dotted paths, and plus "_nonlinked",
     * holding the allowed plain field names. This method only reads the flag and never sets it.
     */
    public static void validateFormulas(Document document) {
        
        Collection<String> linked = (Collection<String>)document.getApplication().getData(document.getType() + "_linked");
        Collection<String> nonLinked = (Collection<String>)document.getApplication().getData(document.getType() + "_nonlinked");

        Application app = document.getApplication();
        
        TemplateFactory templateContainer = ReportUtils.getTemplateContainer(
                document.stringValue("Datastore"),
                app,
                null);        
        
        DocumentCaptionPathProcessor captionProc = new DocumentCaptionPathProcessor(
                document.stringValue("DocumentType"),
                new SimpleTranslator(app),
                templateContainer,
                true);
        
        for (int i = 0; document.hasValue("FieldName_" + i); i++) {
            boolean valid = true;
            String fieldNamePath = document.stringValue("FieldName_" + i);
            // A missing flag counts as unchecked, so the formula is validated.
            boolean checked = document.hasValue("FormulaIsValidAndInternalized_" + i)
                ? document.booleanValue("FormulaIsValidAndInternalized_" + i)
                : false;
            if (fieldNamePath != null && isFormula(fieldNamePath, app) && !checked) {
                StringList invalidPaths = new StringList(", ");
                String formula = document.stringValue("Formula_" + i);
                try {
                    
                    Expression e = Expression.parse(formula);
                    
                    // Field paths are resolved as captions through captionProc against the
                    // report's DocumentType.
                    List<String> fieldNamePaths = e.getFieldNamePaths(app, captionProc);
                    Iterator<String> i2 = fieldNamePaths.iterator();
                    boolean containsSophisticatedPath = false;
                    while (i2.hasNext()) {
                        String path = i2.next();
                        // Example: for "Customer.Name" the first segment "Customer" must be in the
                        // linked list, either as is or with the " *" figure suffix. A plain
                        // "Amount" must be in the non-linked list as "Amount" or "Amount *". Each
                        // failing path is collected for the error message.
                        if (path.indexOf('.') != -1) {
                            containsSophisticatedPath = true;
                            String firstField = path.substring(0, path.indexOf('.'));
                            String firstFieldFigure = firstField + " *";
                            if (!linked.contains(firstField) && !linked.contains(firstFieldFigure)) {
                                valid = false;
                                invalidPaths.add(path);
                            }
                        }
                        else {
                            String fieldPathFigure = path + " *";
                            if (!nonLinked.contains(path) && !nonLinked.contains(fieldPathFigure)) {
                                valid = false;
                                invalidPaths.add(path);
                            }
                        }
                    }
                    // Dotted paths must also convert to the internal form. A LocalizationException
                    // during that conversion marks the formula invalid and adds its text to the
                    // reported paths.
                    if (valid && containsSophisticatedPath) {
                        try {
                            e.toSystemString(app, captionProc);

                        }
                        catch (LocalizationException ex) {
                            valid = false;
                            invalidPaths.add(ex.getText());
                        }
                    }
                }
                catch (Exception e) {
                    // Any other failure, such as a formula that does not parse, marks it invalid
                    // without listing paths, so only the general message is shown.
                    valid = false;
                }
                if (!valid) {
                    document.markError("Formula_" + i, new LocalizedString("Validity", "invalid formula: please use solely localized field names: field paths must start with a supported field (see ...)"));
                    // A second, more specific error lists the offending paths, joined by ", ",
                    // when any were collected.
                    if (invalidPaths.size() > 0) {
                        document.markError("Formula_" + i, Phrase.notFound(invalidPaths.toString()));
                    }
                }
            }
        }
    }
    
    /**
     * Converts a report's localized field names and formulas into internal names once: it returns
     * at once when HasInternalFieldnames is true and sets that flag at the end. The special
     * formula and periods columns get the names "(Formula)" and "(Periods)", and formula text is
     * converted by toSystemString. Other names are retranslated through captionProc, keeping any "
     * *" figure suffix. Columns that fail to translate keep their text but are still covered by
     * the final flag, so later calls do not retry them.
     */
    public static void retranslateReport(Document document) {
        
        if (document.booleanValue("HasInternalFieldnames")) {
            return;
        }
        
        // Apply translation to all fields in document
        
        Application app = document.getApplication();
        
        TemplateFactory templateContainer = ReportUtils.getTemplateContainer(
                document.stringValue("Datastore"),
                app,
                null);        
        
        DocumentCaptionPathProcessor captionProc = new DocumentCaptionPathProcessor(
                document.stringValue("DocumentType"),
                new SimpleTranslator(app),
                templateContainer);
        
        for (int i = 0; document.hasValue("FieldName_" + i); i++) {
            String fieldNamePath = document.stringValue("FieldName_" + i);
            if (fieldNamePath != null) {
                // The names "Client" and "Flyer" are written back unchanged rather than
                // retranslated.
                if (fieldNamePath.equals("Client")) {
                    document.setValue("FieldName_" + i, "Client");
                }
                else if (fieldNamePath.equals("Flyer")) {
                    document.setValue("FieldName_" + i, "Flyer");
                }
                else {
                    if (isFormula(fieldNamePath, app)) {
                        // The field name is normalised before the formula is parsed, so it reads
                        // "(Formula)" even when the formula fails to translate.
                        document.setValue("FieldName_" + i, "(Formula)");
                        String formula = document.stringValue("Formula_" + i);
                        try {
                            Expression e = Expression.parse(formula);
                            String systemized = e.toSystemString(app, captionProc);
                            // When toSystemString yields the text "null", the original formula is
                            // kept, but the column is still flagged as internalized.
                            if (!systemized.equals("null")) {
                                document.setValue("Formula_" + i, systemized);
                            }
                            setTranslatedFlag(document, i, true);
                        }
                        catch (Exception ex) {
                            // Report translation failed due to invalid expression
                            app.log(2, "failed to translate formula due to invalidity");
                        }
                    }
                    else if (isPeriods(fieldNamePath, app)) {
                        document.setValue("FieldName_" + i, "(Periods)");
                    }
                    else {
                        String translated = fieldNamePath;
                        try {
                            boolean isFigure = false;
                            // Example: "Revenue *" is retranslated as "Revenue" and the result
                            // gets " *" back, so the figure marker survives translation.
                            if (translated.endsWith(" *")) {
                                translated = translated.substring(0, translated.length() - " *".length());
                                isFigure = true;
                            }
                            translated = captionProc.retranslate(app, translated);
                            if (isFigure) {
                                translated = translated + " *";
                            }
                            document.setValue("FieldName_" + i, translated);
                            setTranslatedFlag(document, i, true);
                        } catch (LocalizationException ex) {
                            // Ignore untranslatable field names
                        }
                    }
                }
            }
        }
        
        // Adds the flag when the document lacks the value and overwrites it otherwise, the same
        // add-or-set pattern as setTranslatedFlag.
        if (!document.hasValue("HasInternalFieldnames")) {
            document.addValue("HasInternalFieldnames", new Value(true), false);
        }
        else {
            document.setValue("HasInternalFieldnames", true);
        }
        
    }
    
    /**
     * Writes one column's FormulaIsValidAndInternalized_ flag, adding the value when the column
     * lacks it and overwriting it otherwise.
     */
    protected static void setTranslatedFlag(Document r, int columnIndex, boolean to) {
        if (!r.hasValue("FormulaIsValidAndInternalized_" + columnIndex)) {
            r.addValue("FormulaIsValidAndInternalized_" + columnIndex, new Value(to), false);
        }
        else {
            r.setValue("FormulaIsValidAndInternalized_" + columnIndex, to);
        }
    }

    /**
     * Before saving, normalises the trailing empty columns to exactly five; see validate.
     */
    public static void beforeSave(Document r) {
        int columnCount = countColumns(r);
        validate(r, columnCount);
    }
    
    /**
     * After saving, drops this document's cached report definition via
     * ReportDefinitionDatastore.clearCache.
     */
    public static void afterSave(Document r) {
        ReportDefinitionDatastore.clearCache(r);
    }
    
    /**
     * Counts columns as the contiguous run of FieldName_ values from index 0. The first missing
     * index ends the count, so columns after a gap are ignored.
     */
    protected static int countColumns(Document r) {
        int columnCount = 0;
        while (r.hasValue("FieldName_" + columnCount)) {
            columnCount++;
        }
        return columnCount;
    }
    
    /**
     * Keeps exactly five columns after the last used one, adding empty columns at the end or
     * removing trailing ones, and returns the new count. Example: 8 columns with the last used at
     * 4 leave 3 free, so 2 are added for a total of 10. 12 columns with the last used at 4 leave 7
     * free, so the last column is removed twice for 10. With no used columns lastUsed is -1, so 0
     * columns grow to 5.
     */
    protected static int validate(Document r, int columnCount) {
        
        int lastUsed = lastUsed(r, columnCount);
        int free = columnCount - 1 - lastUsed;
        int add = 5 - free;
        
        if (add > 0) {
            for (int i = 0; i < add; i++) {
                columnCount = add(r, columnCount);
            }
        }
        else {
            // Each pass removes the current last column, which is empty because it lies beyond
            // lastUsed.
            for (int i = add; i < 0; i++) {
                columnCount = remove(r, columnCount, columnCount - 1);
            }
        }
        
        return columnCount;
    }

    /**
     * Returns the highest index below columnCount whose FieldName_ is non-null and non-empty, or
     * -1 when there is none. Example: the names "A", "", "B", null give 2.
     */
    public static int lastUsed(Document r, int columnCount) {
        for (int i = columnCount - 1; i > -1; i--) {
            if (!get(r, i, "FieldName_").isNull()) {
                if (get(r, i, "FieldName_").stringValue().length() > 0) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Appends one empty column and returns columnCount + 1. Visible, ascending, imported and
     * auto-translated are set true, the other plain booleans false, and the rest get typed empty
     * values.
     */
    public static int add(Document r, int columnCount) {
        return add(
                r,
                columnCount,
                new Value(Value.STRING),     // FieldName_
                new Value(true),         // Visible_
                new Value(false),        // Flat_
                new Value(Value.STRING),     // Aggregate_
                new Value(false),        // Group_
                new Value(false),        // PageBreak_
                new Value(Value.STRING),     // Formula_
                new Value(Value.STRING),     // Caption_
                new Value(false),        // Select_
                new Value(Value.STRING),     // ChartData_
                new Value(Value.STRING),     // ValueBasedFormat_
                new Value(Value.STRING),     // NumberFormat_
                new Value(Value.STRING),     // SortKey_
                new Value(true),         // Asc_
                new Value(false),        // FormulaIsValidAndInternalized_
                new Value(Value.FLOAT),     // ColumnWidth_
                new Value(Value.STRING),     // PeriodicColumnMode_
                new Value(true),         // IsImported_
                new Value(Value.BOOLEAN),     // ImportKey_
                new Value(Value.STRING),     // ImportColumn_
                new Value(Value.STRING),     // LookupField_
                new Value(Value.COLLECTION),     // Mapping_
                new Value(Value.STRING),     // DefaultValue_
                new Value(Value.STRING),     // Pattern_
                new Value(true)          // AutoTranslate_
        );
    }
    
    /** Creates a new column at the end of the list (increases the
     * column count by one).
     * @param r The report to be modified.
     * @param columnCount The column count. The max. column index
     * is therefore columnCount - 1
     * @param fieldName The field name
     * @param visible Whether the column is visible
     * @param flat Whether leafs in aggregate paths need to be flattened out
     * @param aggregate The numeric aggregate algorithm to be applied,
     * if any (0 means none).
     * @param formula The formula, if any
     * @param caption The caption, if overridden
     * @param select Ignored; the new column is always added unselected
     * @param valueBasedFormat Value based formatting
     * @param numberFormat Number formatting
     * @param sortKey Sort key weight, if any
     * @param asc Ascending
     * @param formulaIsValidAndInternalized Whether the formula is
     * valid and internalized.
     * @param columnWidth The column width
     * @return the new column count (columnCount + 1)
     */
    public static int add(
            Document r, 
            int columnCount, 
            Value fieldName,
            Value visible,
            Value flat,
            Value aggregate,
            Value group,
            Value pageBreak,
            Value formula,
            Value caption,
            Value select,
            Value chartData,
            Value valueBasedFormat,
            Value numberFormat,
            Value sortKey,
            Value asc,
            Value formulaIsValidAndInternalized,
            Value columnWidth,
            Value periodicColumnMode,
            Value isImported,
            Value importKey,
            Value importColumn,
            Value lookupField,
            Value mapping,
            Value defaultValue,
            Value pattern,
            Value autoTranslate
            ) {
        
        // Every key is added under the index columnCount, so callers must pass the current count
        // for the new column to follow the existing ones without a gap. A gap would stop
        // countColumns and the FieldName_ loops there.
        r.addValue("FieldName_" + columnCount, fieldName, false);
        r.addValue("Visible_" + columnCount, visible, false);
        r.addValue("Flat_" + columnCount, flat, false);
        r.addValue("Aggregate_" + columnCount, aggregate, false);
        r.addValue("Group_" + columnCount, group, false);
        r.addValue("PageBreak_" + columnCount, pageBreak, false);
        r.addValue("Formula_" + columnCount, formula, false);
        r.addValue("FormulaIsValidAndInternalized_" + columnCount, formulaIsValidAndInternalized, false);
        r.addValue("Caption_" + columnCount, caption, false);
        r.addValue("Select_" + columnCount, new Value(false), false);
        r.addValue("ChartData_" + columnCount, chartData, false);
        r.addValue("ValueBasedFormat_" + columnCount, valueBasedFormat, false);
        r.addValue("NumberFormat_" + columnCount, numberFormat, false);
        r.addValue("SortKey_" + columnCount, sortKey, false);
        r.addValue("Asc_" + columnCount, asc, false);
        r.addValue("ColumnWidth_" + columnCount, columnWidth, false);
        r.addValue("PeriodicColumnMode_" + columnCount, periodicColumnMode, false);
        r.addValue("IsImported_" + columnCount, isImported, false);
        r.addValue("ImportKey_" + columnCount, importKey, false);
        r.addValue("ImportColumn_" + columnCount, importColumn, false);
        r.addValue("LookupField_" + columnCount, lookupField, false);
        r.addValue("Mapping_" + columnCount, mapping, false);
        r.addValue("DefaultValue_" + columnCount, defaultValue, false);
        r.addValue("Pattern_" + columnCount, pattern, false);
        r.addValue("AutoTranslate_" + columnCount, autoTranslate, false);
        
        r.setProperty("Mapping_" + columnCount, "DefaultType", "STRING");
        r.setProperty("Mapping_" + columnCount, "CopyToDuplicate", true);
        
        // New column count
        
        return columnCount + 1;
    }
    
    /**
     * Reads one column field's value, named by the prefix followed by the index; e.g. get(r, 3,
     * "FieldName_") reads "FieldName_3".
     */
    public static Value get(Document r, int i, String what) {
        return r.getValue(what + i);
    }
    
    /** Removes a column
     * 
     * @param r The report to be modified
     * @param columnCount The current column count
     * @param column The index of the column to remove
     * @return the new column count (columnCount - 1)
     */
    public static int remove(Document r, int columnCount, int column) {
        
        // Clear column
        
        clear(r, column);
        
        // Move other columns up
        
        for (int i = column + 1; i < columnCount; i++) {
            // Each move swaps column i with column i - 1, so the cleared column travels down to
            // the last index while each later column shifts up by one. Example: removing column 1
            // of 4 swaps 2 with 1 and then 3 with 2, leaving the cleared column at 3.
            move(r, i, -1);
        }
        
        // Remove last now unused column
        
        columnCount--;
        // Only the keys in columnFields are deleted, and the index used is the already decremented
        // count, i.e. the old last index.
        for (int i = 0; i < columnFields.length; i++) {
            r.removeValue(columnFields[i] + columnCount);
        }
        
        return columnCount;
    }
    
    /**
     * Resets a column's values in place without removing any key, so the column count is
     * unchanged. NumberFormat_, SortKey_, Asc_, ValueBasedFormat_, ColumnWidth_, Mapping_ and
     * FormulaIsValidAndInternalized_ keep their values; remove deletes them along with the column.
     */
    public static void clear(Document rd, int columnIndex) {
        rd.setValue("FieldName_" + columnIndex, new Value(Value.STRING));
        rd.setValue("Visible_" + columnIndex, new Value(false));
        rd.setValue("Flat_" + columnIndex, new Value(false));
        rd.setValue("Aggregate_" + columnIndex, new Value(Value.STRING));
        rd.setValue("Group_" + columnIndex, new Value(false));
        rd.setValue("PageBreak_" + columnIndex, new Value(false));
        rd.setValue("Formula_" + columnIndex, new Value(Value.STRING));
        rd.setValue("Caption_" + columnIndex, new Value(false));
        rd.setValue("Select_" + columnIndex, new Value(false));
        rd.setValue("ChartData_" + columnIndex, new Value(false));
        rd.setValue("PeriodicColumnMode_" + columnIndex, new Value(Value.STRING));
        rd.setValue("IsImported_" + columnIndex, new Value(true));
        rd.setValue("ImportKey_" + columnIndex, new Value(Value.BOOLEAN));
        rd.setValue("Pattern_" + columnIndex, new Value(Value.STRING));
        rd.setValue("ImportKey_" + columnIndex, new Value(Value.STRING));
        rd.setValue("DefaultValue_" + columnIndex, new Value(Value.BOOLEAN));
        rd.setValue("LookupField_" + columnIndex, new Value(Value.STRING));
        rd.setValue("ImportColumn_" + columnIndex, new Value(Value.STRING));
        rd.setValue("AutoTranslate_" + columnIndex, new Value(Value.BOOLEAN));
    }
    
    /**
     * Swaps every columnFields value of the column at index with that of the column at index +
     * changeIndex, holding one side in a temporary Value. The document's notify setting is
     * restored in the finally block, even if a set fails.
     */
    public static void move(Document r, int index, int changeIndex) {
        boolean n = r.isNotifyOn();
        try {
            for (String f: columnFields) {
                Value temp = new Value(r.getValue(f + index));
                r.setValue(f + index, new Value(r.getValue(f + (index + changeIndex))));
                r.setValue(f + (index + changeIndex), temp);
            }
        }
        finally {
            r.setNotifyOn(n);
        }
    }
    
}
