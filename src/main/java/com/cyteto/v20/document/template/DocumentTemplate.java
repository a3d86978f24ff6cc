/*
 * Describes a document type as an ordered, iterable set of DocumentField entries that can be
 * looked up by position or by name, together with key fields, access rights, properties, display
 * settings and links to other templates. Implementations also create new Document instances for an
 * Application and a Datastore, and resolve FieldPath chains through linked templates, optionally
 * using a Translator for localized names. The no-argument getType result is the key under which
 * Templates stores each template within its datastore.
 */
package com.cyteto.v20.document.template;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface  DocumentTemplate extends Iterable<DocumentField> {


    /**
     * Interface fields are implicitly static and final, so these two defaults are shared
     * constants, and both are true.
     */
    public boolean DEFAULT_MULTI_CLIENT_TEMPLATE = true;
    public boolean DEFAULT_INIT_CLIENT = true;

    public boolean hasValue(String  val);

    public boolean has (String name);

    public boolean hasValue(int idx);

    public int size();

    /**
     * Distinct from the byte-valued getType overloads below, which take a field index or a field
     * name; this String overload names the template itself and keys it in the Templates registry.
     */
    public String getType();

    public DocumentField getField(int idx);

    public DocumentField getField(String name);

    public String getName(int idx);

    public int getIndex(String key);

    public String getSQLName();

    public int getEarlyLoadCount();

    public boolean isKey(int idx);

    public boolean isKey(String fieldName);

    public byte getType(int idx);

    public byte getType(String name);

    public List<Integer> getKeyIndexes();

    public GeneralAccessRights getGeneralAccessRights();

    public void setGeneralAccessRights(GeneralAccessRights accessRights);

    public CreateAccessRights getCreateAccessRights();

    public void setCreateAccessRights(CreateAccessRights createAccessRights);

    public boolean getUseAccessRights();

    public int real2early(int idx);

    public int early2real(int idx);

    public Value getProperty(String name);

    public Value getProperty(DocumentProperty property);

	public Map<String,Value> getProperties();

    public DocumentTemplate followLink(int idx);

    public Document createNew(Application context, Datastore dm);

    public Document createNew(Application context, Datastore dm, String docId);

    public Document createQuietly(Application context, Datastore dm);

    public Document createQuietly(Application context, Datastore dm, String docId);

    public Document createEarly(Application context, Datastore dm);

    public String getDatastore();

    public int getIndexForLocalizedField(String name, Translator translator);

    /**
     * Each path lookup declares the checked NoSuchPathException, so callers must handle a
     * FieldPath that cannot be resolved.
     */
    public DocumentTemplate getLinkedTemplate(FieldPath path, boolean followLink) throws NoSuchPathException;

    public DocumentTemplate getLinkedTemplateLocalized(FieldPath path, Translator translator, boolean followLink) throws NoSuchPathException;

    public DocumentField getLinkedField(FieldPath path) throws NoSuchPathException;

    public DocumentField getLinkedFieldLocalized(FieldPath path, Translator translator) throws NoSuchPathException;

    public boolean isPersistent();

    public String getIcon();

    public boolean isServerBased();

    public Iterator<String> getNames();

    public boolean getMultiClient();

    public boolean getInitClient();

	public boolean hasFigures();

	public boolean hasViewFigures();

	public boolean hasSubFigures();

	public Map<String, String> findInheritedFields(String prefix);

	/**
	 * There are two ways to grow a template: addField takes a name, a runtime Value and a flag,
	 * while add takes a ready DocumentField.
	 */
	public void addField(String name, Value runtime, boolean isInComparableForm);

	public void add(DocumentField field);

    public List<DocumentField> getPrimaryKeys();
    
    public List<String> getShowInSearchResult();
    
    public List<String> getShowInDropDownList();
    
    public List<String> getDescriptiveNames(boolean localized);

	public Color getBackgroundColor();

}
