package com.cyteto.v20.locale;

/**
 * The name of a language as used by the captions, e.g. "English"; prints as that name.
 */
public class Language {

	public static final String DEFAULT_LANGUAGE = "English";

	private final String name;


	public Language( String name ) {
		this.name = name;
	}


	@Override
	public String toString() {
		return name;
	}

}
