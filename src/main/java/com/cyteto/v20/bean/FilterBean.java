package com.cyteto.v20.bean;

import com.cyteto.v20.bean.util.Filter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.WrapDynaBean;

/**
 * 
 * Wrapper for {@link DynaBean}, that only exposes permitted fields.
 * 
 */
public class FilterBean implements DynaBean {

	private Filter filter;
	private DynaBean bean;
	private DynaClass dynaClass;
	
	
	/**
	 * Creates a bean wrapper for the given bean, which may be a DynaBean or an object for wrapping. 
	 * @param bean the bean to wrap
	 * @param filter the exposure allowance filter
	 */
	public FilterBean(Object bean, Filter filter) {
		
		this.filter = filter;
		
		if (bean instanceof DynaBean) {
			this.bean = (DynaBean) bean;
		}
		else {
			this.bean = new WrapDynaBean(bean);
		}
		
		// mark exclusions
		try {
			// The DynaClass name is resolved as a Java class name; when it names no loadable
			// class, no exclusions are added and every field the filter already allows stays
			// visible.
			Class<?> beanClass = Class.forName(this.bean.getDynaClass().getName());
			for (Field field : beanClass.getDeclaredFields())
			{
				if (field.getAnnotation(ExcludeFromBean.class) != null)
				{
					// This mutates the shared filter passed in, so the exclusion also applies to
					// every other user of the same filter object.
					this.filter.addRemovedField(field.getName());
				}
			}
			for (Method method : beanClass.getDeclaredMethods())
			{
				if (method.getAnnotation(ExcludeFromBean.class) != null)
				{
					String name = method.getName();
					// A getter such as "getSecret" or a boolean getter such as "isSecret" is recorded
					// as property "secret"; other annotated method names are only lower-cased at the
					// first letter.
					if (name.startsWith("get")) {
						name = name.substring(3);
					}
					else if (name.startsWith("is") && method.getReturnType() == boolean.class) {
						name = name.substring(2);
					}
					// A method named exactly "get" yields an empty name and is skipped, which also
					// avoids charAt(0) on an empty string.
					if (name.length() > 0) {
						name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
						this.filter.addRemovedField(name);
					}
				}
			}
		}
		catch (ClassNotFoundException ex) 
		{
			// ignore
		}		

		
		// The class template is built after the exclusions are registered, so filtered properties
		// never appear in it.
		dynaClass = new FilterDynaClass(this.bean.getDynaClass(), filter);
	}

	
	/**
	 * Creates a new filtering bean wrapping another bean. 
	 * @param bean the bean to wrap
	 * @param filter the exposure allowance filter
	 * @param dynaClass the prepared class template
	 */
	public FilterBean(Object bean, Filter filter, FilterDynaClass dynaClass) {
		
		this.filter = filter;
		
		if (bean instanceof DynaBean) {
			this.bean = (DynaBean) bean;
		}
		else {
			this.bean = new WrapDynaBean(bean);
		}
		// No exclusion scan runs here; the prepared template and filter are assumed to already
		// reflect the annotations.
		this.dynaClass = dynaClass;
	}


	public boolean contains(String name, String key) {
		
		// A property hidden by the filter is reported exactly like one that does not exist, so
		// callers cannot tell the two apart.
		if (filter.contains(name)) {
			return bean.contains(name, key);
		}
		else {
			throw new IllegalArgumentException("No such property: " + name);
		}
		 
	}


	public Object get(String name) {
		if (filter.contains(name)) {
			return bean.get(name);
		}
		else {
			throw new IllegalArgumentException("No such property: " + name);
		}
		 
	}


	public Object get(String name, int index) {
		if (filter.contains(name)) {
			return bean.get(name, index);
		}
		else {
			throw new IllegalArgumentException("No such property: " + name);
		}
		 
	}


	public Object get(String name, String key) {
		if (filter.contains(name)) {
			return bean.get(name, key);
		}
		else {
			throw new IllegalArgumentException("No such property: " + name);
		}
		 
	}


	public DynaClass getDynaClass() {
		return dynaClass;
	}


	public void remove(String name, String key) {
		if (filter.contains(name)) {
			bean.remove(name, key);
		}
		else {
			throw new IllegalArgumentException("No such property: " + name);
		}
		 
	}


	public void set(String name, Object value) {
		if (filter.contains(name)) {
			bean.set(name, value);
		}
		else {
			throw new IllegalArgumentException("No such property: " + name);
		}
		 
	}


	public void set(String name, int index, Object value) {
		if (filter.contains(name)) {
			bean.set(name, index, value);
		}
		else {
			throw new IllegalArgumentException("No such property: " + name);
		}
		 
	}


	public void set(String name, String key, Object value) {
		if (filter.contains(name)) {
			bean.set(name, key, value);
		}
		else {
			throw new IllegalArgumentException("No such property: " + name);
		}
		 
	}

	
}
