/*
 * Bean of a translated caption: an id together with either a single translation or, for ids with
 * the $allLanguages prefix, a list of translations. The ApiNote texts describe the class and its
 * getters in the API documentation.
 */
package com.cyteto.v20.rest.modules.system;

import com.cyteto.bsm.api.rest.annotations.ApiNote;

import java.util.List;

/**
 * The translation of a caption id, or with $allLanguages the translations in every language.
 */
@ApiNote( "Translated caption" )
public class Caption {

	private String id;
	private String translation;
	private List<String> translations;


	@ApiNote( "Caption id, composed of Category|Caption" )
	public String getId() {
		return id;
	}

	public void setId( String id ) {
		this.id = id;
	}

	@ApiNote( "Translation in the language of the user" )
	public String getTranslation() {
		return translation;
	}

	public void setTranslation( String translation ) {
		this.translation = translation;
	}

	@ApiNote( "Translations in all languages, for ids of the form $allLanguages|Category|Caption" )
	public List<String> getTranslations() {
		return translations;
	}

	public void setTranslations( List<String> translations ) {
		// The given list itself is stored, not a copy, so later changes to it show through
		// getTranslations.
		this.translations = translations;
	}

}
