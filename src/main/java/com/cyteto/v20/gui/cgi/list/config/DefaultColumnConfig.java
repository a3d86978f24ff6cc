/*
 * Builds a column configuration with exactly one column for one field of a source template. The
 * column takes its caption from that field and formats values through the template.
 */
package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.LocalValueListColumn;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.SortOrder;

public class DefaultColumnConfig extends ColumnConfig {
	
	
	public DefaultColumnConfig( DocumentTemplate sourceTemplate, String sourceField, Translator translator ) {
		
		super(translator);
		
		DocumentField documentField = sourceTemplate.getField(sourceField);
		
		// Only INTEGER and FLOAT fields get a sum. For example, a FLOAT amount field is totalled
		// but a text field is not.
		boolean calcSum = false;
		if (  (documentField.getType() == Value.INTEGER) || (documentField.getType() == Value.FLOAT) ) {
			calcSum = true;
		}
				
		// The column starts unsorted, and its last two constructor arguments are left null.
		columns.add(
				new LocalValueListColumn(
						sourceField, documentField.getCaption(),
						new TemplateBasedValueFormat( sourceTemplate, sourceField),
 						SortOrder.UNSORTED, calcSum, null, null));
		
	} // of constructor
	
	
} // of class
