package com.cyteto.bsm.api.document;

/**
 * Kinds of values which document and field properties can take
 *
 */
public enum ValueSpectrum {

	/**
	 * The constant names, misspelt ones included, are referenced from the property enums, so
	 * renaming one means changing every reference.
	 */
	ClassName,
	ColumnConfig,
	FieldName,
	OrderParamater,
	TrueOrFalse, 
	ActionCommand, 
	Caption, SqlIdentifier, Size, CollectionName, ListOfDocumentTypes, DocumentType, QuerySpecification, FielSetName;

}
