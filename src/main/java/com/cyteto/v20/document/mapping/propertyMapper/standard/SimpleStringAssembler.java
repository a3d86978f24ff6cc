package com.cyteto.v20.document.mapping.propertyMapper.standard;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.mapping.propertyMapper.BasePropertyMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for assembling a string made out of several fields
 * from the source document.
 * Eg. the target field name can be filled by combining order.firstname, order.middlename and order.lastname together
 * The results can be seperated by separators.
 * This is what SimpleStringAssembler does.
 *
 */
public class SimpleStringAssembler  extends BasePropertyMapper {
		
	
	
	public static final String TYPE_FIELDNAME = "fieldName";
	public static final String TYPE_SEPERATOR_TOKEN= "separatorToken";

	/**
	 * Field names in the order they were configured; that order is the order of the joined output.
	 */
	private List parts = new ArrayList();
	private String seperatorToken =  " ";

	public SimpleStringAssembler () {
		
	}
	

	/**
	 * Joins the non-null values of the configured source fields with the separator token
	 */
	public Value buildValue(Document source, Document target) {
		StringBuffer r= new StringBuffer();		
		Iterator i = parts.iterator();
		boolean start = true;
		while (i.hasNext()) {			
			String f = (String)i.next();
			// Missing or null fields are skipped without leaving an empty slot, e.g. first "Ann",
			// middle null, last "Lee" gives "Ann Lee".
			if (source.hasValue(f) && (!source.getValue(f).isNull())) {
				
				// The separator goes only between appended parts, never in front of the first.
				if (!start) {
					r.append(seperatorToken);
				}
				r.append(source.getValue(f));	
				start = false;
			
			}
		}
		return new Value(r.toString());
	}
	
	

	/**
	 * We expect either type= "TYPE_SEPERATOR_TOKEN" which indicates that this is the seperator for the fields
	 * or any other type, then the value is the name of a property
	 */	
	public void addParameter(String type, String value) {
		
		
		// Any type other than the separator, including TYPE_FIELDNAME, adds a field name;
		// repeating a name repeats its value.
		if (type.equals(TYPE_SEPERATOR_TOKEN)){
			seperatorToken = value;
			
		} else {
			parts.add(value);
		}
				
	}
	
	
	
}
