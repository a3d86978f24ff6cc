/*
 * Presents a JSONObject as a DynaBean, reading and writing its fields in place, so every set lands
 * in the object returned by getJson. Mapped and indexed access go through getMapped and
 * getIndexed, which return null for absent or null fields and throw IllegalArgumentException for a
 * field of the wrong kind. A JSONException is rethrown as RuntimeException, except in the indexed
 * getter, where it becomes IndexOutOfBoundsException.
 */
package com.cyteto.v20.bean;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;

/**
 * 
 * DynaBean, which is backed by a JSON {@link JSONObject}.
 * 
 */
public class JsonBean implements DynaBean {

	private JSONObject json;
	private DynaClass dynaClass;
	
	
	/**
	 * Creates a DynaBean for editing the given JSON object.
	 * @param json the JSON object to edit
	 * @param dynaClass the dynamic class of the JSON structure
	 */
	public JsonBean(JSONObject json, DynaClass dynaClass) {
		this.json = json;
		this.dynaClass = dynaClass;
		// Without a supplied class, a JsonDynaClass is built from this object's own fields.
		if (this.dynaClass == null) {
			this.dynaClass = new JsonDynaClass(json, "json");
		}
	}
	
	
	/**
	 * Returns the JSON object, that this BeanWrapper is based on. 
	 * @return the JSON object, that this BeanWrapper is based on
	 */
	public JSONObject getJson() {
		return json;
	}
	

	public boolean contains(String name, String key) {
		JSONObject mapped = getMapped(name);
		// An absent or null mapped field reports false; a field that is not a JSONObject still
		// throws from getMapped.
		return mapped == null ? false : mapped.has(key);
	}


	public Object get(String name) {
		try {
			// An absent field yields null without calling get.
			if (!json.has(name)) {
				return null;
			}
			return json.get(name);
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}


	public Object get(String name, int index) {
		
		JSONArray indexed = getIndexed(name);
		if (indexed != null) {
			try {
				return indexed.get(index);
			} catch (JSONException ex) {
				throw new IndexOutOfBoundsException(ex.getMessage());
			}
		}
		else {
			// Unlike the mapped getter, reading an element of an absent array throws instead of
			// returning null.
			throw new NullPointerException();
		}
	}


	public Object get(String name, String key) {
		JSONObject mapped = getMapped(name);
		if (mapped != null && mapped.has(key)) {
			try {
				return mapped.get(key);
			} catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		else {
			return null;
		}
	}


	public DynaClass getDynaClass() {
		return dynaClass;
	}


	public void remove(String name, String key) {
		JSONObject mapped = getMapped(name);
		// Removing from an absent mapped field does nothing.
		if (mapped != null) {
			mapped.remove(key);
		}
	}


	public void set(String name, Object value) {
		try {
			json.put(name, value);
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}


	public void set(String name, int index, Object value) {
		try {
			JSONArray indexed = getIndexed(name);
			// A missing array is created and stored under the name before the element is put, so
			// the first indexed write creates the field.
			if (indexed == null) {
				indexed = new JSONArray();
				json.put(name, indexed);
			}
			indexed.put(index, value);
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}


	public void set(String name, String key, Object value) {
		try {
			JSONObject mapped = getMapped(name);
			// A missing map is created and stored under the name first, so the first keyed write
			// creates the field.
			if (mapped == null) {
				mapped = new JSONObject();
				json.put(name, mapped);
			}
			mapped.put(key, value);
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}


	private JSONObject getMapped(String name) {
		
		if (json.has(name)) {
			try {
				Object value = json.get(name);
				if (value == null) {
					return null;
				}
				else if (value instanceof JSONObject) {
					return (JSONObject) value;
				}
				else {
					// A field holding any other type is an error, not treated as an absent map.
					throw new IllegalArgumentException("Field " + name + " does not contain a mapped field");
				}
			} catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		else {
			return null;
		}
		
	}
	
	
	private JSONArray getIndexed(String name) {
		
		if (json.has(name)) {
			try {
				Object value = json.get(name);
				if (value == null) {
					return null;
				}
				else if (value instanceof JSONArray) {
					return (JSONArray) value;
				}
				else {
					throw new IllegalArgumentException("Field " + name + " does not contain an indexed field");
				}
			} catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		else {
			return null;
		}
		
	}
	
}
