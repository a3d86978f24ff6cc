/*
 * Builds a fixed three-column layout for lists that mix document types. A type column uses the
 * given type format and colours, a description column follows, and a state column is formatted
 * through the value-based formats container. All three columns start unsorted.
 */
package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.v20.document.format.DocumentTypeValueFormat;
import com.cyteto.v20.document.format.NiceColorsForDocumentTypes;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.config.impl.DescriptionListColumn;
import com.cyteto.v20.gui.cgi.list.config.impl.StateListColumn;
import com.cyteto.v20.gui.cgi.list.config.impl.TypeListColumn;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.SortOrder;

public class MultiTypeDescriptiveColumnConfig extends ColumnConfig {
	
	
	public MultiTypeDescriptiveColumnConfig(
			Translator translator, ValueFormatContainer valueBasedFormatsContainer,
			DocumentTemplate[] listedTypes, DocumentTypeValueFormat typeFormat,
			NiceColorsForDocumentTypes typeColors ) {
		
		super(translator);
		
		// Columns are appended in this order: type, then description, then state.
		columns.add(
				new TypeListColumn(
						SortOrder.UNSORTED, typeFormat, typeColors
						));
		
		columns.add( new DescriptionListColumn(SortOrder.UNSORTED) );
	
		columns.add( new StateListColumn(SortOrder.UNSORTED, valueBasedFormatsContainer ) );
		
	} // of constructor
	
	
} // of class
