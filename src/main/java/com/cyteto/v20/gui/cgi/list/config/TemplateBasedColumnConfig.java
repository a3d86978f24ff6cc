/*
 * Builds the list columns for a collection field of a template. A ColumnConfig property is read
 * first from the context document and otherwise from the template field. That property is parsed
 * as comma-separated entries into value, type, state or local-value columns, with named fields
 * resolved against the collection's target template. Without the property, the default is one
 * column per visible descriptive field of the target template. If no target template is found, a
 * single column shows the field itself. errorMessage describes the accepted syntax.
 */
package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.format.DocumentTypeValueFormat;
import com.cyteto.v20.document.format.NiceColorsForDocumentTypes;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.LocalValueListColumn;
import com.cyteto.v20.gui.cgi.list.config.impl.ListColumnConfigParser;
import com.cyteto.v20.gui.cgi.list.config.impl.StateListColumn;
import com.cyteto.v20.gui.cgi.list.config.impl.TypeListColumn;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.util.FieldUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.SortOrder;

import java.text.ParseException;
import java.util.StringTokenizer;

public class TemplateBasedColumnConfig extends ColumnConfig {


	public TemplateBasedColumnConfig(
			Application app,
			ValueFormatContainer valueBasedFormatsContainer,
			DocumentTemplate template, String docFieldName, 
			Document contextDoc ) throws ParseException {

		super(app);

		Value conf = null;
		if ( contextDoc != null ) {
			conf = contextDoc.getProperty(docFieldName, "ColumnConfig");
		}
		// The context document's own ColumnConfig takes precedence; the template field's property
		// is used only when that one is null.
		if ( ObjectUtils.isNull(conf) ) {
			DocumentField f = template.getField(docFieldName);
			conf = f.getProperty("ColumnConfig");
		}

		// conf can still be null here if the template field has no ColumnConfig, and that selects
		// the default layout.
		if ( conf != null ) {

			CollectionField field = new CollectionField( contextDoc, docFieldName );
			
			// The collection field may have no fixed target template, and then it is derived
			// below.
			DocumentTemplate sourceTemplate = field.getTargetTemplate();
			if ( sourceTemplate == null ) {
				// if target is not definite, create it from first document
				if ( contextDoc != null && contextDoc.collectionValue(docFieldName).size() > 0 ) {
					DocumentLink link = contextDoc.collectionValue(docFieldName).get(0).documentLinkValue();
					if ( link != null ) {
						Document doc = link.checkDocument();
						if ( doc != null ) {
							sourceTemplate = new DocumentBasedTemplate(
									doc, doc.getDatastoreName(), false );
						}
					}
				}
			}
			
			// A ParseException raised while parsing propagates out of the constructor.
			parseColumnConfig(
					this, conf.stringValue(), template, docFieldName,
					valueBasedFormatsContainer, app, sourceTemplate);
			
		} else {
			createDefaultColumnConfig(
					app, template, docFieldName, valueBasedFormatsContainer);
		}

	} // of constructor

	
	private void createDefaultColumnConfig(
			Application app, DocumentTemplate template, String docFieldName,
			ValueFormatContainer valueBasedFormatsContainer ) {
		
		// The target template is resolved from the collection field for the application's current
		// datastore.
		DocumentTemplate sourceTemplate 
			= DocumentUtils.findTargetTemplate(
					app, template.getField(docFieldName), 
					app.getCurrentDatastoreName());
		
		if ( sourceTemplate != null ) {
			
			for ( int i = 0; i < sourceTemplate.size(); i++ ) {
				DocumentField sourceField = sourceTemplate.getField(i);
				// Hidden fields are skipped before the descriptive check, so a field must be both
				// visible and descriptive to become a column.
				if ( !sourceField.isVisible() ) {
					continue;
				}
				if ( sourceField.isDescriptive() ) {
					LocalizedString lbl = sourceField.getCaption();

					ValueBasedFormats vf = valueBasedFormatsContainer.getVisualFormat(
							app, sourceTemplate, sourceField.getName());

					Value lp = sourceField.getProperty("LinkPrefix");
					String urlPrefix = null;
					if ( lp != null && !lp.isNull() ) {
						urlPrefix = lp.stringValue();
					}

					boolean sum = false;
					if ( sourceField.getType() == Value.INTEGER
							|| sourceField.getType() == Value.FLOAT ) {
						sum = true;
					}
					EditorType editorType = EditorType.forField(sourceField );
					// Here the value format is built from field index i rather than from the field
					// name.
					columns.add(
							new ListColumn(
									sourceField.getName(), lbl, SortOrder.UNSORTED,
									new TemplateBasedValueFormat(sourceTemplate, i),
									vf, ColumnType.VALUE, urlPrefix, sum, 
									editorType,
									ListMaster.createLoader(app,sourceField)));

				}
			}			
			
		} else {
			
			// Fallback column for the collection field's own value. Numeric fields are summed, and
			// the column gets no editor and no loader.
			DocumentField documentField = template.getField(docFieldName);
			
			boolean calcSum = false;
			if (  (documentField.getType() == Value.INTEGER) || (documentField.getType() == Value.FLOAT) ) {
				calcSum = true;
			}
			
			columns.add(
					new LocalValueListColumn(
							docFieldName, documentField.getCaption(),
							new TemplateBasedValueFormat( template, docFieldName),
							SortOrder.UNSORTED, calcSum, EditorType.None, 
							null));
			
		}
		
	} // of method createDefaultColumnConfig


	/**
	 * Each comma-separated token is trimmed and parsed into a field name, sort order, sum flag,
	 * caption, width and group. Special names are matched case-insensitively, so "$Type" selects a
	 * type column. Any other name needs both a source template and a matching field there;
	 * otherwise the entry adds no column.
	 */
	private static void parseColumnConfig(
			TemplateBasedColumnConfig tbcc,
			String conf, DocumentTemplate template,
			String docFieldName, 
			ValueFormatContainer valueBasedFormatsContainer,
			Application app, DocumentTemplate sourceTemplate ) throws ParseException {

		// This container is passed on to FieldUtils when building each value column's field
		// description.
		ColumnConfigContainer columnConfigContainer 
			= app.getComponentOfType(UserBasedColumnConfigContainer.class);
		
		StringTokenizer tk = new StringTokenizer(conf, ",");
		while (tk.hasMoreTokens()) {

			ListColumnConfigParser p = new ListColumnConfigParser(tk.nextToken().trim());
			// The column count is recorded so the group step below can tell whether this entry
			// appended a column.
			int columnsBefore = tbcc.columns.size();

			String field = p.getField();
			
			// sourceField is null when there is no source template or no such field. The
			// $localvalue branch still passes it to EditorType and ListMaster.
			DocumentField sourceField = sourceTemplate == null 
					? null : sourceTemplate.getField(field);

			if ( field.toLowerCase().equals("$localvalue") ) {
				// The local-value column shows the collection field itself with the caption
				// "Description", not a field of the target template.
				tbcc.columns.add(
						new LocalValueListColumn(
								docFieldName, 
								Loc.name( "Description" ),
								new TemplateBasedValueFormat( template, docFieldName),
								p.getSortOrder(), 
								p.getShowSum(), 
								EditorType.forField(sourceField),
								ListMaster.createLoader(app, sourceField)));
			} else if ( field.toLowerCase().equals("$type") ) {
				ValueFormat typeFormat = app.getComponentOfType(DocumentTypeValueFormat.class);
				ValueBasedFormats typeColors = app.getComponentOfType(NiceColorsForDocumentTypes.class);
				tbcc.columns.add(
						new TypeListColumn( p.getSortOrder(), typeFormat, typeColors ) );
			} else if ( field.toLowerCase().equals("$state") ) {
				tbcc.columns.add(
						new StateListColumn( 
								p.getSortOrder(), valueBasedFormatsContainer ) );
			} else {

				if ( sourceTemplate != null && sourceField != null ) {

					LocalizedString lbl = sourceField.getCaption();
					// A non-empty caption in the entry replaces the field's own caption.
					if  (J.notEmpty(p.getCaption()) ) {
						lbl = new LocalizedString("Document", p.getCaption());
					}

					Value lp = sourceField.getProperty("LinkPrefix");
					String urlPrefix = null;
					if ( lp != null && !lp.isNull() ) {
						urlPrefix = lp.stringValue();
					}

					ValueBasedFormats vf2 = valueBasedFormatsContainer.getVisualFormat(
							app, sourceTemplate, field);

					ListColumn lc = new ListColumn(
							field, lbl, p.getSortOrder(),
							new TemplateBasedValueFormat(sourceTemplate, field),
							vf2, ColumnType.VALUE, urlPrefix, p.getShowSum(),
							EditorType.forField(sourceField),
							ListMaster.createLoader(app,sourceField) );

					FieldDescription fd = 
							FieldUtils.createFieldDescription(app, null, 
								new DocumentFieldWrapper( sourceField ), sourceTemplate, 
								null, columnConfigContainer, null, null, sourceField);

					lc.setFieldDescription(fd);

					// A width of 0 from the entry counts as unset, and the field's Width property
					// is used if it exists. For example, entry width 0 with a Width property of
					// 120 gives 120.
					int width = p.getWidth();
					if ( width == 0 ) {
						Value w = sourceField.getProperty("Width");
						if ( J.notNull(w) ) {
							width = w.intValue();
						}
					}
					lc.setWidth(width);
					
					tbcc.columns.add(lc);

				} // of if we have the target doc type

			}
			
			// The group is attached to this entry's column; a skipped entry gets no group.
			String group = p.getGroup();
			if ( group != null && tbcc.columns.size() > columnsBefore ) {
				ListColumn col = tbcc.columns.get(tbcc.columns.size()-1);
				col.setParent(group);
			}

		} // of while

	} // of method parseColumnConfig


	/**
	 * Only builds the message text, quoting the offending config string, and leaves reporting to
	 * the caller.
	 */
	public static String errorMessage( String columnConfig ) {
		return "Error parsing column config '" + columnConfig + "'. Valid column configs are " +
		"comma separated lists of fields with ASC or DESC appendix." +
		" Special fields are $localvalue, $type and $state.";
	}


} // of class
