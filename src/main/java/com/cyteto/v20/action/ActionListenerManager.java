/*
 * Finds and caches the listener class for a document's datastore and type, or for a view name, by
 * loading classes by name. An explicit class named in a document property wins; otherwise
 * candidate names are built from the configured system classpaths and, for documents, each
 * datastore classpath, and tried through getListenerClass. Every result, a miss included, is
 * cached as an adapter until reload clears both maps.
 */
package com.cyteto.v20.action;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.lang.SimpleObjectAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * An action listener manager that will keep track and produce action
 * listeners dependent on document types and views.
 *
 */
public class ActionListenerManager implements ServerComponent {

	public enum ListenerType {
		Backend,
		Frontend
	};
	
	/**
	 * Keyed by "datastore_type"; an empty adapter records that no class was found, so the search
	 * is not repeated.
	 */
	private Map<String, SimpleObjectAdapter<Class<ExtendedActionListener>>> documentActionListeners = new HashMap<String, SimpleObjectAdapter<Class<ExtendedActionListener>>>(); 
	private Map<String, SimpleObjectAdapter<Class<ExtendedActionListener>>> viewActionListeners = new HashMap<String, SimpleObjectAdapter<Class<ExtendedActionListener>>>(); 
	/**
	 * Prefixes from the system config; the document lookup appends an empty entry once, and from
	 * then on it also counts for view lookups.
	 */
	private List<String> systemClasspaths = new ArrayList<String>();
	
	public ActionListenerManager(SystemConfig systemConfig) {

		String systemClasspath = systemConfig.getClasspath();
		if(systemClasspath != null) {
			// Prefixes may be separated by spaces or commas; empty parts are skipped.
			StringTokenizer tokenizer = new StringTokenizer(systemClasspath, " ,");
			while(tokenizer.hasMoreTokens()) {
				String part = tokenizer.nextToken();
				if(!StringUtils.isEmpty(part)) {
					systemClasspaths.add(part);
				}
			}
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public Class<ExtendedActionListener> getDocumentActionListener(Document document) {
		
		String documentType = document.getType();
		String datastoreName = document.getDatastoreName();
		String key = datastoreName + "_" + documentType;
		SimpleObjectAdapter<Class<ExtendedActionListener>> adapter = documentActionListeners.get(key);
		if(adapter == null) {

			String packageName = "";
			Value actionListenerProperty = document.getProperty(DocumentProperty.DocumentActionListener);
			if(actionListenerProperty != null) {

				// There is an explicit action listener defined that will serve exactly this
				// document type
				packageName = actionListenerProperty.stringValue();
				try {
					// The cast is unchecked, so a named class that does not implement
					// ExtendedActionListener is still returned; a missing class is logged and
					// cached as empty.
					Class<ExtendedActionListener> listener = (Class<ExtendedActionListener>) Class.forName(packageName);
					adapter = new SimpleObjectAdapter<Class<ExtendedActionListener>>(listener);
				} catch(ClassNotFoundException ex) {
					BsmLogger.logger.fatal(ex.getMessage());
					adapter = new SimpleObjectAdapter<Class<ExtendedActionListener>>();
				}
				
			} else {

				// We look for classes like {systemClasspath}.{datastoreClasspath}.ActionListener_{documentType}
				// and {systemClasspath}.{datastoreClasspath}.BackendListener_{documentType}
				Application application = document.getApplication();
				Datastore datastore = application.getDatastore(datastoreName);

				// Without a matching datastore no name is tried and an empty adapter is cached.
				if(datastore != null) {
					
					// The empty prefix, appended last, makes the bare datastore classpath a
					// candidate after all configured prefixes.
					if(!systemClasspaths.contains("")) {
						systemClasspaths.add("");
					}
					
					for(String systemClassPath : systemClasspaths) {
							
						for(String datastoreClassPath : datastore.getClasspaths()) {
		
							// Now, the different names must be tried
							packageName = "";
							String sep = ""; 
							// Example: prefix "com.acme", datastore path "crm" and type "Contact"
							// give package "com.acme.crm" with sep "."; with both parts empty sep
							// stays empty and the bare class name is tried.
							if(!StringUtils.isEmpty(systemClassPath)) {
								packageName += systemClassPath; 
								sep = ".";
							}
							if(!StringUtils.isEmpty(datastoreClassPath)) {
								packageName += sep + datastoreClassPath;
								sep = ".";
							}
							Class<ExtendedActionListener> listenerClass = getListenerClass(packageName, documentType, sep, ListenerType.Backend);
							if(listenerClass != null) {
								adapter = new SimpleObjectAdapter<Class<ExtendedActionListener>>(listenerClass);
								break;
							}
						}
						// The inner break only leaves the datastore loop; this one stops the
						// prefix loop at the first hit.
						if(adapter != null) {
							break;
						}
					
					}
				
				}
				if(adapter == null) {
					adapter = new SimpleObjectAdapter<Class<ExtendedActionListener>>();
				}
			}
			documentActionListeners.put(key, adapter);
		} 
		return adapter.get();
		
	}

	@SuppressWarnings("unchecked")
	public Class<ExtendedActionListener> getViewActionListener(Document displayedDocument, String viewName) {
		
		// Keyed by view name alone, so the displayed document's ViewActionListener property is
		// read only on the first call for that view; later documents reuse the cached result.
		String key = viewName;
		SimpleObjectAdapter<Class<ExtendedActionListener>> adapter = viewActionListeners.get(key);
		if(adapter == null) {

			String packageName = "";
			Value actionListenerProperty = displayedDocument.getProperty(DocumentProperty.ViewActionListener);
			if(actionListenerProperty != null) {

				// There is an explicit action listener defined that will serve exactly this
				// view
				packageName = actionListenerProperty.stringValue();
				// Unlike the document case, a missing explicit class is not logged and ends as a
				// cached empty adapter.
				try {
					Class<ExtendedActionListener> listener = (Class<ExtendedActionListener>) Class.forName(packageName);
					adapter = new SimpleObjectAdapter<Class<ExtendedActionListener>>(listener);
				} catch(ClassNotFoundException ex) {
				}
				
			} else {

				// We look for classes like {systemClasspath}.views.ActionListener_{viewName}
				// and {systemClasspath}.views.FrontendListener_{viewName}
				for(String systemClassPath : systemClasspaths) {
					
					String sep = ""; 
					packageName = "";
					if(!StringUtils.isEmpty(systemClassPath)) {
						packageName += systemClassPath; 
						sep = ".";
					}
					// Example: prefix "com.acme" and view "Orders" give
					// "com.acme.views.ActionListener_Orders", then
					// "com.acme.views.FrontendListener_Orders"; with no prefix configured and no
					// document lookup run yet, nothing is tried.
					packageName += sep + "views";
					sep = ".";
					Class<ExtendedActionListener> listenerClass = getListenerClass(packageName, viewName, sep, ListenerType.Frontend);
					if(listenerClass != null) {
						adapter = new SimpleObjectAdapter<Class<ExtendedActionListener>>(listenerClass);
						break;
					}
					
				}
			}
			if(adapter == null) {
				adapter = new SimpleObjectAdapter<Class<ExtendedActionListener>>();
			}
			viewActionListeners.put(key, adapter);
		} 
		return adapter.get();
		
	}

	@Override
	public void reload() {

		// Clearing both caches forces new lookups, earlier misses included; systemClasspaths is
		// kept.
		documentActionListeners.clear();
		viewActionListeners.clear();
		
	}
	
	/**
	 * Tries the general "ActionListener_" name, then the "BackendListener_" or "FrontendListener_"
	 * name; when both load, the specific one wins because it is assigned last, and null means
	 * neither loaded.
	 */
	@SuppressWarnings("unchecked")
	private Class<ExtendedActionListener> getListenerClass(String packageName, String typeName, String sep, ListenerType listenerType) {

		// First, we check for a general name
		Class<ExtendedActionListener> listenerClass = null;
		try {
			listenerClass = (Class<ExtendedActionListener>) Class.forName(packageName + sep + "ActionListener_" + typeName);
		} catch(ClassNotFoundException ex) {
		}

		// The not so general listener class, e.g. frontend or backend listener
		try {
			listenerClass = (Class<ExtendedActionListener>) Class.forName(packageName + sep + listenerType.name() + "Listener_" + typeName);
		} catch(ClassNotFoundException ex) {
		}
		return listenerClass;
		
	}
	
}
