/*
 * Registers callbacks in a LifetimeContainer and refers to each by a callback-type ActionCommand
 * whose command text is its registration id; call parses that id, looks it up again and runs the
 * callback.
 */
package com.cyteto.v20.action;

import com.cyteto.bsm.api.action.CommandType;
import com.cyteto.v20.cache.LifetimeContainer;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.NumberUtils;

import java.text.ParseException;

/**
 * Link with a callback, rather then with a javascript:... or a create:...
 *
 */
public class Callbacks {
	
	public static ActionCommand add(LifetimeContainer<Callback> lifetime, Callback callback) {
		long id = lifetime.add(callback);
		return new ActionCommand(CommandType.callback, NumberUtils.formatInt(id), null);
	}
	
	public static void call(LifetimeContainer<Callback> lifetime, ActionCommand actionCommand) {

		String id = actionCommand.getCommand();
		Callback callback = null;
		try {
			// An unparseable id, or one no longer found, leaves callback null, so nothing runs.
			callback = lifetime.find(NumberUtils.parseInt(id).longValue());
		} catch(ParseException ex) {
		}
		if(callback != null) {
			callback.callback();
		}
		
	}
	
	public static String format(LifetimeContainer<Callback> lifetime, Callback callback) {
		return add(lifetime, callback).format();
	}
	
	/**
	 * Uses the view's own callback container.
	 */
	public static String format(View view, Callback callback) {
		return add(view.getCallbacks(), callback).format();
	}
	
}
