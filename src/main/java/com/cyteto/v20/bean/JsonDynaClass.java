package com.cyteto.v20.bean;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;

/**
 * 
 * Dynamic class of a JSON object. This template determines, which fields a given JSON object has, and 
 * their types.
 * 
 */
public class JsonDynaClass implements DynaClass {

	private JSONObject json;
	private String name;
	private DynaProperty[] dynaProperties;
	
	
	/**
	 * Creates a class definition template for a JSON object, using the given class name. 
	 * @param json the JSON object, to build a dynamic class for
	 * @param name the name of the dynamic class
	 */
	public JsonDynaClass(JSONObject json, String name) {
		
		this.json = json;
		this.name = name;
	}


	public String getName() {
		return name;
	}
	

	public DynaProperty getDynaProperty(String name) {
		
		if (J.isNull(name)) {
			throw new IllegalArgumentException("No property name given");
		}
		
		for (DynaProperty property : getDynaProperties()) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		
		return null;
	}


	public DynaProperty[] getDynaProperties() {
		
		if (dynaProperties == null) {
			
			List<DynaProperty> properties = new ArrayList<>();
			
			// Properties are taken from the keys present now and cached; keys added later never
			// appear.
			Iterator i = json.keys();
			while (i.hasNext()) {
				String name = (String) i.next();
				try {
					Object value = json.get(name);
					// The property type is the runtime class of the current value, so a null value
					// here would throw.
					DynaProperty property = new DynaProperty(name, value.getClass());
					properties.add(property);
				} catch (JSONException ex) {
					throw new RuntimeException(ex);
				}
			}
			
			dynaProperties = properties.toArray(new DynaProperty[properties.size()]);

		}
		
		return dynaProperties;
	}

	
	public DynaBean newInstance() throws IllegalAccessException, InstantiationException {
		// New instances share this template, so they report the original object's fields even
		// while empty.
		return new JsonBean(new JSONObject(), this);
	}
	
	
}
