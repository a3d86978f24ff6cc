/*
 * Provides a Properties-based user register preset with empty values for login, company, language
 * and related keys, with kunde set to Integer 0, and compares registers by loginName alone.
 */
package com.velnolor.persival;

import java.util.Properties;

/**
 * Virtuelles User-Register für Persival<br>
 * <br>In Anlehnung an Bundr-User-Register
 * 
 *
 */
public class UserRegistry extends Properties {

	public UserRegistry() {
		super();
		put("loginName","");
		put("company","");
		put("companyID","");
		put("kunde",new Integer(0));
		put("language","");
		put("userLanguage","");
		put("country","");
		put("currency","");
		put("matFirma","");
		put("prodFirma","");
		put("tabFirma","");
		put("versFirma","");
		put("hauptAdr","");
	}
	
	public boolean equals(Object iObj) {
		try {
			UserRegistry iReg = (UserRegistry)iObj;
			// A non-registry argument, or one with no loginName entry, raises an exception here,
			// which yields false.
			return iReg.get("loginName").equals(get("loginName"));
		} catch (Exception e) {
			return false;
		}
	}	

	public int hashCode() {
		Object iName = get("loginName");
		return iName == null ? 0 : iName.hashCode();
	}
}
