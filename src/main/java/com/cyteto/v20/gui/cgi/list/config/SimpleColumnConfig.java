package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.LocalValueListColumn;
import com.cyteto.v20.gui.layouts.ListColumn;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.SortOrder;

/**
 * Column config built from a list of configured columns. If none of them can be used,
 * a single column showing the source field is created.
 * 
 */
public class SimpleColumnConfig extends ColumnConfig {
	
	
	/**
	 * @param translator translation method
	 */
	public SimpleColumnConfig( Translator translator ) {
		super(translator);
	} // of constructor
	
	
	/**
	 * @param app application instance
	 * @param template template of the listed documents
	 * @param columns the configured columns
	 * @param valueBasedFormatsContainer providing formatters for values
	 * @param sourceTemplate template providing the source field
	 * @param sourceField the document field to configure
	 * @param ctx load context for the column loaders
	 */
	public SimpleColumnConfig(
			Application app, DocumentTemplate template, ListColumns columns,
			ValueFormatContainer valueBasedFormatsContainer,
			DocumentTemplate sourceTemplate, DocumentField sourceField,
			LoadContext ctx ) {
		
		super(app);
		
		// Configured columns whose field is missing from the template are logged and skipped, so
		// one bad entry does not break the list.
		for ( ListColumn lc : columns ) {
			
			DocumentField templateField = template.getField(lc.getName());
			if ( templateField == null ) {
				app.log( 
						"error in list column configuration '" +
						sourceTemplate.getType() + "." + sourceField.getName() +
						"': field '" + lc.getName() + "' does not exist in template '" +
						template.getType() + "'");
				continue;
			}
						
			LocalizedString lbl = templateField.getCaption();
			
			ValueFormat vf = new TemplateBasedValueFormat(
					template, lc.getName());
			ValueBasedFormats vf2 = valueBasedFormatsContainer.getVisualFormat(
					app, template, lc.getName());
			
			// Disabled columns get no editor and no loader, which makes them read-only.
			com.cyteto.v20.gui.cgi.list.ListColumn plc = new com.cyteto.v20.gui.cgi.list.ListColumn(
					lc.getName(), lbl, 
					SortOrder.from( lc.getSorting() ),
					vf, vf2, ColumnType.VALUE, null, lc.getShowSum(),
					lc.isEnabled() ? EditorType.forField(templateField) : EditorType.None,
					lc.isEnabled() ? ListMaster.createLoader(app, templateField, ctx) : null);
						
			// Field types 1, 2, 4, 5 and 6 are right-aligned.
			if ( templateField.getType() == Value.FLOAT 
					|| templateField.getType() == Value.INTEGER
					|| templateField.getType() == Value.DATE
					|| templateField.getType() == Value.DATETIME
					|| templateField.getType() == Value.TIME ) {
				plc.setAlign( Align.Right );
			}
			
			// A missing width becomes 0.
			plc.setWidth( lc.getWidth() == null ? 0 : lc.getWidth().intValue() );
			
			// Defaults to false when the field does not define "ForceLoadOnExpand".
			boolean forceLoadOnExpand = templateField.getProperty(
					"ForceLoadOnExpand", new Value(false) ).booleanValue();
			
			plc.setForceLoadOnExpand(forceLoadOnExpand);
			
			add(plc);
			
		} // of for each provided column
		
		// Also reached when every configured column was skipped, so the list always has at least
		// one column.
		if ( this.columns.isEmpty() ) {
			
			// default case: show a documents description
			this.columns.add(
					new LocalValueListColumn(
							sourceField.getName(), sourceField.getCaption(),
							new TemplateBasedValueFormat( sourceTemplate, sourceField.getName()),
							SortOrder.UNSORTED, false, null, null));			
			
		}
		
	} // of constructor
	
	
	public void add( com.cyteto.v20.gui.cgi.list.ListColumn column ) {
		columns.add(column);
	}
	
	
} // of class
