/*
 * Turns a command line of the form "type:command" into a typed command, runs it against an
 * application, and finds a menu icon for it. parse picks the type, strips the prefix and, for
 * types that allow it, splits "?name=value&..." into extra params. execute builds a context from
 * the source, the extra params and the caller's map, dispatches on the type, then copies the
 * context's values back into that map. findIcon works out a datastore and document type for query
 * and create commands and asks the application for their icon.
 */
package com.cyteto.v20.action;

import bsh.EvalError;

import com.cyteto.bsm.api.action.CommandType;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * A command with a type prefix like "javascript:". If no prefix is provided,
 * the default type is javascript.
 */
public class ActionCommand {

	/**
	 * Returned by getCommandType when no prefix matches; it is static and public, so changing it
	 * affects every later parse.
	 */
	public static CommandType defaultType = CommandType.javascript;
	

	private CommandType type = null;
	private String command = null;

	/**
	 * Tries each CommandType in enum declaration order and returns the first whose name plus ':'
	 * begins the trimmed line; the ':' keeps "javascript:x" from matching java. A null line fails
	 * with NullPointerException at the trim.
	 */
	public static CommandType getCommandType(String commandLine) {
		
		commandLine = commandLine.trim();
		for(CommandType v : CommandType.values()) {
			if(commandLine.startsWith(v.name() + ":")) {
				return v;
			}
		}
		return defaultType;
		
	}

	public static ActionCommand parse(String commandLine) {

		CommandType type = getCommandType(commandLine);
		if(commandLine.trim().startsWith(type.name() + ":")) {
			commandLine = J.after(commandLine.trim(), type.name() + ":").trim();
		}

		Map<String, String> extraParams = null;

		// The line is split only for types that support extra params; for any other type a '?'
		// stays part of the command. Tokens without '=' are dropped, and a repeated name keeps its
		// last value.
		if(type.getSupportsExtraParams() && commandLine.indexOf('?') != -1) {
			
			extraParams = new HashMap<String, String>();
			
			String paramsLine = J.afterFirst(commandLine, "?");
			commandLine = J.beforeFirst(commandLine, "?");

			for(String token : J.tokenize(paramsLine, "&")) {
				if(token.indexOf('=') != -1) {
					extraParams.put(J.beforeFirst(token, "="), J.afterFirst(token, "="));
				}
			}
			
		}
		
		// extraParams stays null when nothing was split, so the constructor's type check cannot
		// fail here.
		return new ActionCommand(type, commandLine, extraParams);

	}
	
	public ActionCommand(CommandType type, String command, Map<String, String> extraParams) {
		this.type = type;
		this.command = command;
		// This assignment runs after the initializer on the extraParams declaration, so the field
		// ends up holding the argument, null included.
		this.extraParams = extraParams;
		if(!J.isEmpty(extraParams)) {
			if(!type.getSupportsExtraParams()) {
				throw new RuntimeException("Extra params are not supported for type " + type);
			}
		}
	}

	public CommandType getType() {
		return type;
	}
	
	private Map<String, String> extraParams = new HashMap<String, String>();

	public String getCommand() {
		return command;
	}

	/**
	 * The extra params are not written back, so a parsed "x?a=1" formats without its "?a=1" part.
	 */
	public String format() {
		return type.name() + ":" + command;
	}

	public String toString() {
		return format();
	}
	
	public void execute(Application application, Object source) throws FileNotFoundException, EvalError, ClassNotFoundException, InstantiationException, IllegalAccessException {
		execute(application, source, null);
	}

	/**
	 * Only bshclass and java types run here; every other type, the default javascript included,
	 * ends in a RuntimeException after the context is built.
	 */
	public void execute(Application application, Object source, Map<String, Object> parameters) throws FileNotFoundException, EvalError, ClassNotFoundException, InstantiationException, IllegalAccessException {

		ContextParameters context = createContext(application, source, parameters);
		
		if(type == CommandType.bshclass) {
			
			String fileName = Fullname.fullname("scripts/" + command);
			BshUtils.runAsClass(new File(fileName), context);

		} else if(type == CommandType.java) {
			
			// The command is a fully qualified class name; the class needs an accessible
			// no-argument constructor and must implement GeneralAction, or the cast throws. A
			// fresh instance gets init, setContext and perform in that order.
			Class<?> actionClass = Class.forName(command);
			GeneralAction generalAction = (GeneralAction) actionClass.newInstance();
			generalAction.init(application);
			generalAction.setContext(context);
			generalAction.perform(source);
			
		} else {
			throw new RuntimeException("Execute does not yet support action type " + type);
		}
		
		// Values, that have been discovered, are brought back to the container (if available)
		if(context != null) {
			// Everything in the context, extra params and inputs included, is copied into a
			// caller-supplied map, which is how callers receive script results; without a map they
			// are discarded.
			if(parameters != null) {
				for(String name : context.getNames()) {
					parameters.put(name, context.get(name));
				}
			}
		}
		
	}
	
	private ContextParameters createContext(Application application, Object source, Map<String, Object> parameters) {
		
		ContextParameters context = null;
		// A View source is checked before a Document source; null or any other source builds the
		// context from the application.
		if(source == null) {
			context = new ContextParameters(application);
		} else if(source instanceof View) {
			context = new ContextParameters((View) source);
		} else if(source instanceof Document) {
			context = new ContextParameters((Document) source);
		} else {
			context = new ContextParameters(application);
		}
		context.setSource(source);
		
		// The extra params are those added to the action like "javascript:doit.js?color=red". In this example,
		// color would be the parameter name and red the parameter value.
		for(Map.Entry<String, String> extra : J.iterable(extraParams)) {
			context.put(extra.getKey(), extra.getValue());
		}
		
		// Caller parameters are put after the extra params, so for a name present in both the
		// caller's value is put last.
		for(Map.Entry<String, Object> entry : J.iterable(parameters)) {
			context.put(entry.getKey(), entry.getValue());
		}
		return context;
		
	}
	
	public static String findIcon(Application application, String commandLine) {
		ActionCommand actionCommand = parse(commandLine);
		return findIcon(application, actionCommand);
	}
	
	/**
	 * Returns null when the type has no icon rule or no document type is found; a missing
	 * datastore falls back to "Default".
	 */
	public static String findIcon(Application application, ActionCommand actionCommand) {
	
		if(actionCommand.getType() == CommandType.namedidql) {
			try {
				DocumentFinder idql = IdqlQueryManager.getInstance(application).get(actionCommand.getCommand());
				if(idql == null) {
					return null;
				}
				String datastore = idql.getDatastore();
				String documentType = idql.getDocumentType();
				if(documentType == null) {
					return null;
				} else {
					if(datastore == null) {
						return application.getIcon("Default", documentType);
					} else {
						return application.getIcon(datastore, documentType);
					}
				}
			} catch(ParseException ex) {
				// A parse error in a named IDQL query yields no icon and, unlike the idql branch,
				// is not logged.
				return null;
			}
		} else if(actionCommand.getType() == CommandType.namedquery) {
			
			QueryManager queryManager = QueryManager.getInstance(application);
			Query query = queryManager.getQuery(application.getClientId(), actionCommand.getCommand());
			if(query != null) {
				String datastore = query.getDatastore();
				String documentType = query.getDocumentType();
				if(documentType != null) {
					if(datastore == null) {
						return application.getIcon("Default", documentType);
					} else {
						return application.getIcon(datastore, documentType);
					}
				}
			}
			
		} else if(actionCommand.getType() == CommandType.idql) {
		
			try {
				Query query = QueryManager.parse(actionCommand.getCommand(), application, false);
				if(query.getType() == null) {
					return null;
				}
				String datastoreName = "Default";
				if(J.notNull(query.getDatastore())) {
					datastoreName = query.getDatastore();
				}
				return application.getIcon(datastoreName, query.getType());
			} catch(ParseException ex) {
				// We do not show an icon, because the query is not even valid
				application.log(ex, "Idql error in menu entry: " + actionCommand);
				return null;
			}
		} else if(actionCommand.getType() == CommandType.create) {
			
			// A command such as "Crm.Contact" is split into datastore "Crm" and type "Contact";
			// without a dot the "Default" datastore is used.
			String documentType = actionCommand.getCommand();
			String datastoreName = "Default";
			if(documentType.indexOf('.') != -1) {
				datastoreName = J.beforeFirst(documentType, ".");
				documentType = J.afterFirst(documentType, ".");
			}
			return application.getIcon(datastoreName, documentType);
			
		}
		
		return null;
	}
	
}
