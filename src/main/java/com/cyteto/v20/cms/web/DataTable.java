/*
 * Builds a simple table model from a document template and a collection of documents. Column
 * captions come from the template's fields, localized through the collection's application. Each
 * document becomes one row of its localized values in field order. The no-argument constructor
 * gives a table with no captions and no rows.
 */
package com.cyteto.v20.cms.web;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.ArrayList;
import java.util.List;

public class DataTable {
	
	
	private List captions = new ArrayList();
	private List rows = new ArrayList();
	
	
	public DataTable() {
		
	}
	
	
	public DataTable(
	DocumentTemplate template, 
	CollectionDocument documents) {
		
		Application application = documents.getApplication();
		
		for (int i=0; i<template.size(); i++) {
			captions.add(template.getField(i).getCaption().toString(application));
		}
		
		// Each row is as wide as its own document, not as the template, so a row and the caption
		// list can differ in length.
		for (int d=0; d<documents.getDocumentCount(); d++) {
			Document document = documents.getDocument(d);
			List row = new ArrayList();
			for (int i=0; i<document.size(); i++) {
				row.add(document.getLocalizedValue(i));
			}
			rows.add(row);
		}
		
	}
	
	
	/**
	 * Both getters return the live lists, so a caller that changes them changes this table.
	 */
	public List getCaptions() {
		return captions;
	}
	
	public List getRows() {
		return rows;
	}
	

}
