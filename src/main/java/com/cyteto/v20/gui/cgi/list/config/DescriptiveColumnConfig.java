/*
 * Builds one column for each template field marked descriptive, plus the field named by the
 * template's StateField property, in template field order. Each column gets the field's caption, a
 * template-based format, a visual format from the container, an optional link prefix, an editor
 * type and a loader created by ListMaster.
 */
package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.StringUtils;

public class DescriptiveColumnConfig extends ColumnConfig {
	
	
	public DescriptiveColumnConfig(
			Application app, ValueFormatContainer valueBasedFormatsContainer,
			DocumentTemplate template ) {
		
		super(app);
		
		// This stays null when the template has no StateField property, and then only descriptive
		// fields produce columns.
		String stateField = null;
		Value stateFieldValue = template.getProperty("StateField");
		if ( stateFieldValue != null )  {
			stateField = stateFieldValue.stringValue();
		}
				
		for ( int i = 0; i < template.size(); i++ ) {
			
			DocumentField fd = template.getField(i);
			if ( fd.isDescriptive() || StringUtils.equal(stateField, fd.getName(), true, true, false) ) {
				
				ValueBasedFormats vf = valueBasedFormatsContainer.getVisualFormat(
						app, template, fd.getName());

				// When present and not null, the LinkPrefix property becomes the column's URL
				// prefix.
				Value lp = fd.getProperty("LinkPrefix");
				String urlPrefix = null;
				if ( lp != null && !lp.isNull() ) {
					urlPrefix = lp.stringValue();
				}
				
				// Numeric fields are summed by default, but a ShowSum property overrides that
				// either way. For example, ShowSum false on an INTEGER field turns the sum off.
				boolean sum = false;
				if ( fd.getType() == Value.INTEGER ||
					fd.getType() == Value.FLOAT ) {
					sum = true;
				}
				Value p = fd.getProperty("ShowSum");
				if ( J.notNull(p)) {
					sum = p.booleanValue();
				}
				
				columns.add(
						new ListColumn(
								fd.getName(), fd.getCaption(), SortOrder.UNSORTED,
								new TemplateBasedValueFormat(template, fd.getName()),
								vf, ColumnType.VALUE,
								urlPrefix, sum, EditorType.forField(fd),
								ListMaster.createLoader(app, fd) ));
			
			} // of if descriptive			
			
		} // of for each column
		
	} // of constructor
	
	
} // of class
