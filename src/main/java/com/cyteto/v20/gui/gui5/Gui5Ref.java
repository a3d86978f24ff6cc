/*
 * Identifies a client-side object by an entity name and an optional instance, written as entity or
 * entity!instance. Constructors build it from strings, documents, links or view classes. Equality
 * and hashing both go through that string form, and the ref reads and writes itself as a JSON
 * string.
 */
package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.ajax.json.JSONStringValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.CanParseJSON;
import com.cyteto.v20.util.lang.Nullable;

public class Gui5Ref implements CanCreateJSON, CanParseJSON, Nullable {

    private String entity;
    private String instance;

    /**
     * Cached on first use and cleared when loadFromJSON reparses the ref, so a ref should not be
     * reparsed while it is a hash key.
     */
    private Integer hashcode;

    public Gui5Ref(String entity, String instance) {
        this.entity = entity;
        this.instance = instance;
    }


    public Gui5Ref(String ref) {
        parse(ref);
    }


    public Gui5Ref(String entity, DocumentLink instance) {
        this(entity, instance == null ? null : instance.toString());
    }


    public Gui5Ref(String entity, Document instance) {
        this(entity, instance == null ? null : new DocumentLink(instance).toString());
    }


    /**
     * These single-argument forms put the whole link, document or class simple name into entity
     * and leave instance null.
     */
    public Gui5Ref(DocumentLink entity) {
        this(entity.toString(), (String) null);
    }


    public Gui5Ref(Document entity) {
        this(new DocumentLink(entity).toString(), (String) null);
    }


    public Gui5Ref(Class<?> view) {
        this(view.getSimpleName(), (String) null);
    }


    public Gui5Ref(Class<?> view, String instance) {
        this(view.getSimpleName(), instance);
    }


    public Gui5Ref(NewDocumentLink entity) {
        this(entity.toString(), (String) null);
    }


    /**
     * Text containing ! is split into entity and instance by the J helpers, with the instance set
     * to null when J.isEmpty holds for it; text without ! becomes the entity alone, with no
     * instance.
     */
    private void parse(String ref) {
        if (ref.indexOf("!") != -1) {
            entity = J.beforeFirst(ref, "!");
            instance = J.afterFirst(ref, "!");
            if (J.isEmpty(instance)) instance = null;
        }
        else {
            entity = ref;
            instance = null;
        }
    }


    public String getEntity() {
        return entity;
    }


    public String getInstance() {
        return instance;
    }



    @Override
    public String toString() {
        // This string form is what equals, hashCode and createJSON all work from.
        if (J.isNull(instance)) return entity;
        else return entity + "!" + instance;
    }

    @Override
    public int hashCode() {
        // Cached after the first call, so it stays correct only while entity and instance are
        // unchanged.
        if (hashcode == null) hashcode = toString().hashCode();
        return hashcode;
    }

    @Override
    public boolean equals(Object other) {
        // Because only the string forms are compared, a subclass such as UidRef equals a plain
        // Gui5Ref with the same form.
        if (other instanceof Gui5Ref) {
            return toString().equals(other.toString());
        }
        else return false;
    }

    @Override
    public void loadFromJSON(Object o) throws JSONException, UnsupportedValueTypeException {
        // The cached hash is reset because parsing replaces the string form it was derived from.
        parse(o.toString());
        hashcode = null;
    }

    @Override
    public JSONEntity createJSON() {
        // JSONObject.quote makes the ref appear as a JSON string literal.
        return new JSONStringValue(JSONObject.quote(toString()));
    }

    @Override
    public boolean isNull() {
        return J.isNull(entity);
    }


    /**
     * Compares only the two entities, through J.equal; both instances are ignored.
     */
    public boolean isAnInstanceOf(Gui5Ref ref) {
        return J.equal(entity, ref.entity);
    }


    /**
     * These keep the entity, swap in a new instance and return a new ref, leaving the receiver
     * unchanged.
     */
    public Gui5Ref newInstance(String newInstance) {
        return new Gui5Ref(entity, newInstance);
    }


    public Gui5Ref newInstance(Document newInstance) {
        return new Gui5Ref(entity, newInstance);
    }


    public Gui5Ref newInstance(DocumentLink newInstance) {
        return new Gui5Ref(entity, newInstance);
    }


    public Gui5Ref withoutInstance() {
        return new Gui5Ref(entity, (String) null);
    }


    public boolean hasInstance() {
        return J.notEmpty(instance);
    }

}
