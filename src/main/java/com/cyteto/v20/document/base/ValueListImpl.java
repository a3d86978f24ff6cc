package com.cyteto.v20.document.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ObjectToValueAdapter;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.Collection;

/**
 * ValueList subclass whose constructors delegate to ValueList. The Application and Document
 * constructors ignore their argument, and the capacity constructor ignores the capacity, so all
 * three behave like the no-argument constructor.
 */
public class ValueListImpl extends ValueList {

	
	
	public ValueListImpl(Application application) {
	}
	

	
	public ValueListImpl( Document document ) {
	}
	
	
	
	public ValueListImpl( Collection<?> source, ObjectToValueAdapter adapter ) {
		super(source, adapter);
	}
	
	

	public ValueListImpl(int capacity) {
		super();
	}


	public ValueListImpl() {
		super();
	}


	public ValueListImpl(Collection<Value> c) {
		super(c);
	}
	
	
	
	public ValueListImpl(ValueList original) {
		super(original);
	}
	

}
