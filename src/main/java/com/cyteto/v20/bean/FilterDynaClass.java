package com.cyteto.v20.bean;

import com.cyteto.v20.J;
import com.cyteto.v20.bean.util.Filter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;

/**
 * 
 * Filtered class definition for an underlying bean, that only allows access to
 * certain properties, according to a permission filter. 
 * 
 */
public class FilterDynaClass implements DynaClass {

	private DynaClass dynaClass;
	private Filter filter;
	private DynaProperty[] dynaProperties;
	
	
	/**
	 * Creates a new filtering class definition wrapping another class definition. 
	 * @param dynaClass the class definition to filter
	 * @param filter the exposure allowance filter
	 */
	public FilterDynaClass(DynaClass dynaClass, Filter filter) {
		
		this.dynaClass = dynaClass;
		this.filter = filter;
	}


	public String getName() {
		return dynaClass.getName();
	}
	

	public DynaProperty getDynaProperty(String name) {
		
		// A missing name is rejected rather than answered with null, which callers would read as
		// "no such property".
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
		// Filtered properties are computed once and cached, so later changes to the filter do not
		// alter the returned array.
		if (dynaProperties == null) {
			List<DynaProperty> properties = new ArrayList<>();
			for (DynaProperty property : dynaClass.getDynaProperties()) {
				String propertyName = property.getName();
				if (filter.contains(propertyName)) {
					properties.add(property);
				}
			}
			dynaProperties = properties.toArray(
					new DynaProperty[ properties.size() ]
			);
		}
		return dynaProperties;
	}

	
	public DynaBean newInstance() throws IllegalAccessException, InstantiationException {
		DynaBean bean = dynaClass.newInstance();
		// New instances reuse this template and filter instead of rescanning annotations.
		return new FilterBean(bean, filter, this);
	}
	
	
	public FilterBean wrap(Object bean) {
		return new FilterBean(bean, filter, this);
	}
	
	
}
