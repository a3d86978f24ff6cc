package com.cyteto.v20.cache;

/**
 * The lifetime of an object or transaction.
 *
 */
public enum Lifetime {
	
	/**
	 * The transaction can be discarded immedately afterwards.
	 */
	Forget,
	
	/**
	 * The transaction will be completed with a later call.
	 */	
	Transaction,
	
	/**
	 * The transaction can be discarded on page/view leave.
	 */
	View,
	
	/**
	 * The transaction stays alive as long as the session.
	 */
	Session,
	
	/**
	 * The transaction stays alive as long at the runtime.
	 */
	Runtime
	
}
