package com.cyteto.v20.datastore.ldap;

import java.lang.reflect.Method;

/**
 * The ldap API expects all field values beeing passed to ldap to be String objects.
 * This must even be done if the ldap field only accepts numeric values.
 *
 */
public class FieldConverter {
	private static FieldConverter converter = new FieldConverter();
	
	
	/**
	 * Converts a projectile document field value to a String to be passed to ldap in an 
	 * ldap entry. 
	 * The syntax OID is needed to address the appropriate method in this converter class.
	 * 
	 * @param value
	 * @param syntaxOID
	 * @return
	 * @throws LdapEntityBuilderException
	 */
	public static String convert(String value, String syntaxOID) throws LdapEntityBuilderException {
		// The OID's dots become underscores to form the method name, e.g.
		// "1.3.6.1.4.1.1466.115.121.1.50" maps to convert1_3_6_1_4_1_1466_115_121_1_50. A null
		// syntaxOID throws NullPointerException here, outside the try block.
		String methodName = "convert" + syntaxOID.replaceAll("\\.", "_");
		String result = null;
		try {
			Method m = Class.forName("com.cyteto.v20.datastore.ldap.FieldConverter").getMethod(methodName,
							new Class[] {String.class});
			result = (String)m.invoke(converter, new Object[] {value});
			return result; 		
		} catch (Exception e) {
			throw new LdapEntityBuilderException("No field converter found for OID: " + syntaxOID);
		}
		
	}
		
	/**
	 * Always returns an empty string, whatever the input.
	 */
	public String convert1_3_6_1_4_1_1466_115_121_1_50(String value) {
		return "";
	}



}
