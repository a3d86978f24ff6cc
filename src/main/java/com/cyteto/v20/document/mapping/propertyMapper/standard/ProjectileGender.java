/*
 * Maps the source field named by counterProperty to "Male" or "Female" by comparing its text,
 * ignoring case, with the configured maleSource and femaleSource strings. A null source value, or
 * text matching neither, gives an empty string.
 */
package com.cyteto.v20.document.mapping.propertyMapper.standard;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.mapping.propertyMapper.BasePropertyMapper;

/**
 * Changes the configured male/female source values into Male or Female
 *
 */
public class ProjectileGender extends BasePropertyMapper{
	
	public static final String PROJECTILE_MALE = "Male";
	public static final String PROJECTILE_FEMALE = "Female"; 
	
	private String maleSource;
	private String femaleSource;
	private String counterProperty;
	
	public ProjectileGender () {
		
	}
	

	
	public void addParameter(String type, String value) {
		if (type.equals("maleSource")) {
			maleSource = value;
		}
		if (type.equals("femaleSource")) {
			femaleSource = value;
		}		
		if (type.equals("counterProperty")) {
			counterProperty = value;
		}			
		
	}

	
	public Value buildValue(Document source, Document target) {
		String r = "";
		Value anrede = source.getValue(counterProperty);
		if (!anrede.isNull()) {
			// Both sides are lowercased, so for example a source value "MR" matches a configured
			// "Mr".
			if (anrede.stringValue().toLowerCase().equals(femaleSource.toLowerCase())) {
				r = PROJECTILE_FEMALE;
			}
		} 
		// The male check runs after the female one, so if both configured sources are equal, the
		// result is "Male".
		if (!anrede.isNull()) {
			if (anrede.stringValue().toLowerCase().equals(maleSource.toLowerCase())) {
				r = PROJECTILE_MALE;
			}
		}
		
		return new Value (r);
	}

	

}
