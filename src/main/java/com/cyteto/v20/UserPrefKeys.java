package com.cyteto.v20;

/**
 * Default keys for user preferences.
 *
 */
public interface UserPrefKeys {

	/**
	 * Values: {@value}.
	 * 
	 * @see Boolean
	 */
	static final String PERSONAL_CLIPBOARD = "bsm.personalclipboard";
	
}
