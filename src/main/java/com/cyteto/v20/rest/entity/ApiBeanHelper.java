/*
 * Builds a helper that exposes a document template's fields as a bean through a chain of dyna
 * classes: the template class is wrapped by a retyping layer, which is wrapped by a renaming
 * layer, using the inherited retyper and renamer. The constructor also registers converters for
 * the date types and for String, and turns off copying of null values.
 */
package com.cyteto.v20.rest.entity;

import com.cyteto.v20.bean.BeanHelper;
import com.cyteto.v20.bean.DocumentTemplateDynaClass;
import com.cyteto.v20.bean.RenamingDynaClass;
import com.cyteto.v20.bean.RetypingDynaClass;
import com.cyteto.v20.bean.converter.DateTimeConverter;
import com.cyteto.v20.bean.converter.DocumentLinkToIdConverter;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import java.util.Date;

import org.apache.commons.beanutils.DynaBean;

public class ApiBeanHelper extends BeanHelper {

	private DocumentTemplateDynaClass templateDynaClass;
	private RenamingDynaClass         renameToBeanDynaClass;
	private RetypingDynaClass         retypingDynaClass;
	
	
	/**
	 * Constructor
	 */
	public ApiBeanHelper( DocumentTemplate template, Class<?> beanClass ) {
		templateDynaClass     = new DocumentTemplateDynaClass( template );
		retypingDynaClass     = new RetypingDynaClass( templateDynaClass, retyper );
		// Renaming is the outer layer, so property names are changed on top of types that the
		// retyping layer has already converted.
		renameToBeanDynaClass = new RenamingDynaClass( retypingDynaClass, renamer );

		// One DateTimeConverter instance is shared by DateTime, Date and PureDate.
		DateTimeConverter dateTimeConverter = new DateTimeConverter();
		registerConverstion( dateTimeConverter, DateTime.class );
		registerConverstion( dateTimeConverter, Date.class );
		registerConverstion( dateTimeConverter, PureDate.class );
		DocumentLinkToIdConverter documentLinkConverter = new DocumentLinkToIdConverter();
		registerConverstion( documentLinkConverter, String.class );
		
		// EntityBean.getHelper sets this back to true on every call, so this false holds only for
		// helpers used without it.
		setCopyNullValues( false );
		
	}

	
    /**
     * Wraps the specified DynaBean with the readable bean.
     */
    public DynaBean decorateAsBean( DynaBean bean ) {
    	// Bean wrapping follows the same order as the class chain in the constructor: retyping
    	// innermost, renaming outermost.
    	return ( DynaBean ) renameToBeanDynaClass.wrap( retypingDynaClass.wrap( bean ) );
    }
                            	
	
}
