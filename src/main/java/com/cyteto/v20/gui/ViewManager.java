/*
 * Builds views from a prefixed name, binds them to a document through a Gui5Ref, and tracks which
 * views are open for which document. The "rav:", "javascript:", "java:" and "bshfile:" prefixes
 * each select a different way of building the view. Registration keys views by the string form of
 * a DocumentLink. Change, create and delete notifications walk every registered view and its
 * nested views, copy the changed document into matching persistent view documents, and queue
 * top-level views in a redisplay buffer. Nothing is repainted until unbufferRedisplays is called.
 */
package com.cyteto.v20.gui;

import bsh.EvalError;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.editlist.EditListDocumentView;
import com.cyteto.v20.gui.editlist.EditListView;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.scripting.ScriptingException;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.BaseIOException;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewManager {

	/**
	 * Used for logging, the script interpreter and the gui5 check, and handed to every BorderView
	 * this class creates.
	 */
	protected Application application;

	/**
	 * Top-level views whose document was refreshed. Being a set, a view reached more than once is
	 * redisplayed once. documentHasChanged fills it, unbufferRedisplays drains it, and
	 * unregisterViewForDocument drops single views from it.
	 */
	private Set<View> redisplayBuffer = new HashSet();
	/**
	 * Keyed by DocumentLink.toString(), so links with equal strings share one set. Transient views
	 * and documents whose change state is not persistent never enter.
	 */
	private Map<String,Set<View>> openViewsForDocuments = new HashMap<String,Set<View>>();


	public ViewManager( Application application ) {
		this.application = application;
	}



	/**
	 *	Creates a document-less view
	 */
	public View newView( String name ) throws ApplicationException {
		// A null document still gets a Gui5Ref built from null in the loader paths.
		return newView( name, null );
	}


	/**
	 *	Creates a view and binds it to a document
	 */
	public View newView( String name, Document document ) throws ApplicationException {
		// Only FileNotFoundException and EvalError are wrapped into ApplicationException. The
		// NullPointerException thrown by the "rav:" path is unchecked and passes through
		// unchanged.
		try {
			View result = loadView(name, document);
			if( null==result ) throw new FileNotFoundException("Cannot load view '"+name+"'");
			// Makes sure the returned view carries a ref whichever loader path built it.
			if( J.isNull( result.getRef() ) ) {
				result.setRef( new Gui5Ref( document ) );
			}
			// Runs on every loaded view; a null result was rejected above.
			result.init();
			return result;	
		} catch( FileNotFoundException ex ) {
			application.log(ex);
			throw new ApplicationException(new BaseIOException(ex));
		} catch( EvalError ex ) {
			application.log(ex);
			throw new ApplicationException(ex, new LocalizedString("Error","Error in $0"));
		}
	}



	/**
	 *	Used by newView(name,document)
	 */
	protected View loadView( String name, Document document ) throws FileNotFoundException, bsh.EvalError {
	
		View view = null;

		// The first three prefixes are matched on the trimmed, lower-cased name, so "
		// RAV:Order.rav" takes this branch. "bshfile:" is matched case-sensitively on the
		// untrimmed name. A name matching no prefix leaves view null, and newView turns that into
		// FileNotFoundException.
		if( name.trim().toLowerCase().startsWith("rav:") ) {

			RapidView rapidView = null;

			// Cuts the four characters of "rav:" from the trimmed name.
			String ravName = name.trim().substring(4);
			// A ".rav" suffix names a descriptor file under config/views. Any other text is loaded
			// as a class name.
			if( ravName.endsWith( ".rav" ) ) {	// rapid view file

				String ravFile = Fullname.fullname( "config/views/"+ravName );
										
				// rapid view descriptor
				try {
                    rapidView = new RapidView( application, ravFile, document );
                } catch(IOException ex) {
                    application.log(ex);
                    // The IO failure is logged, then rethrown as a NullPointerException that
                    // carries the file path.
                    throw new NullPointerException("Cannot load view definition ('"+ravFile+"')."+ex.toString());
                }
            } else {
                try	{
                    Class ravClass = Class.forName( ravName );
                    // For "a.b.Order", lastIndexOf('.') is 3, so the descriptor is "Order.rav".
                    // With no dot the index is -1, and the whole name plus ".rav" is used.
                    String ravFile = ravName.substring( ravName.lastIndexOf('.')+1 )+".rav";
                    rapidView = new RapidView( application, ravClass, ravFile, document );
                } catch( Exception ex ) {
                    application.log(ex);
				}
			}

			if( null==rapidView ) throw new NullPointerException("Cannot load view '"+name+"'");

			// The view is bound to its document before install, so the rapid view installs onto a
			// bound view.
			view = createView( new Gui5Ref( document ) );
			if( null!=document ) view.setDocument( document );
			// rapid view creation
			rapidView.install( view );

			view.findActionListener();
			// Only this branch redisplays during loading.
			view.redisplay();

		// evaluate javascript
		} else if( name.trim().toLowerCase().startsWith("javascript:") ) {

			view = createView( new Gui5Ref( document ) );
			if( null!=document ) view.setDocument( document );
			// The script sees the interpreter as "interpreter" and the view as "view". Its text is
			// everything after the 11 characters of "javascript:". A script error is only logged,
			// and the view is still returned.
			application.getInterpreter().start();		
			application.getInterpreter().exportObject("interpreter",application.getInterpreter());
			application.getInterpreter().exportObject("view",view);
			try {
				application.getInterpreter().loadAndRun("GeneralAction",name.trim().substring(11));
			} catch( ScriptingException ex ) {
				application.log(ex);
			} finally {
				// Stop runs even after a script error.
				application.getInterpreter().stop();
			}

			// In gui5 mode, if the commit buffer holds an entry under this view's ref and that
			// entry has a view, that view replaces the one created above.
			if(application.gui5()) {
				CommitBufferEntry entry = ((Gui5Application)application).getCommitBuffer().get( (view.getRef()) );
				if( null!=entry && null!=entry.getView() ) {
					view = (View)entry.getView();
				}
			}
			
			view.findActionListener();

		} else if( name.trim().toLowerCase().startsWith("java:") ) {

			try {
				// The text after "java:" is a class built with its no-argument constructor. Only
				// the three types below yield a view. Any other type, or any exception, leaves
				// view null.
				Class c = Class.forName( name.trim().substring(5) );
				Object o = c.newInstance();
				if( o instanceof DefaultViewCreator ) {
					view = ((DefaultViewCreator)o).createView(application,document);
				} else if(o instanceof ViewAction) {
					ViewAction viewAction = (ViewAction)o;
					view = createView( new Gui5Ref( document ) );
					if( null!=document ) view.setDocument( document );
					viewAction.init( view );
					viewAction.perform();
				} else if(o instanceof DefaultDocumentLayout) {
					DefaultDocumentLayout layout = (DefaultDocumentLayout)o;
					// Built directly as a BorderView so that layout.install receives that type.
					view = new BorderView(application,new Gui5Ref( document ));
					if( null!=document ) view.setDocument( document );				
					layout.install( (BorderView)view );
				}
			} catch( Exception ex ) {
				application.log(ex);
			}

		} else if( name.startsWith("bshfile:") ) {

			// Unlike the other branches, setDocument is called even for a null document. An
			// EvalError from runAsClass reaches newView.
			name=StringUtils.after(name,"bshfile:");
			view = createView( new Gui5Ref( document ) );
			view.setDocument( document );
			ContextParameters parameters = new ContextParameters(view);
			String fileName = Fullname.fullname( "scripts/"+name );
			BshUtils.runAsClass(new File( fileName ), parameters );
			view.findActionListener();

		} else {
			application.log("Cannot load view '"+name+"'");
		}	

		return view;
	}


	/**
	 * Both factories return a BorderView. The "rav:", "javascript:", ViewAction and "bshfile:"
	 * paths all go through this method.
	 */
	public View createView( Gui5Ref ref ) {
		return new BorderView( application, ref );
	}

	public View createView() {
		return new BorderView( application );
	}



	public void registerViewForDocument( View view, DocumentLink documentLink ) {
		if( view.isTransient() ) return;
		// checkDocument is called twice. A null result means the view is registered without the
		// persistence check.
		if( null!=documentLink.checkDocument() && documentLink.checkDocument().getChangeState().notPersistent() ) return;

		// The set for a link is created on first registration.
		Set<View> views = openViewsForDocuments.get( documentLink.toString() );

		if( null==views ) {
			views = new HashSet(); 
			openViewsForDocuments.put( documentLink.toString(), views );
		}

		views.add( view );
	}


	/**
	 * Returns null for a NEW document. Otherwise it returns the first non-transient view that is
	 * not an EditListDocumentView, in HashSet iteration order, so the choice among several
	 * candidates is not fixed.
	 */
	public View getViewForDocument( DocumentLink documentLink ) {

		if( null!=documentLink.checkDocument() ) {
			if( documentLink.checkDocument().getState() == Document.NEW ) return null;
		}

		Set<View> views = openViewsForDocuments.get( documentLink.toString() );

		if( null!=views ) {
			for(View view: views ) {
				// skip transient views
				if( view.isTransient() ) continue;
				// skip list views
				if(view instanceof EditListDocumentView) continue;
				return view;
			}
		}

		return null;
	}


	public Set<View> getViewsForDocument( DocumentLink documentLink ) {

		// Returns null for a non-persistent document but an empty set when nothing is found, so
		// callers must handle both.
		if( null!=documentLink.checkDocument() && documentLink.checkDocument().getChangeState().notPersistent() ) return null;

		Set<View> result = new HashSet();

		// In gui5 mode only the commit-buffer view is returned. The registration map is ignored,
		// and transient views are not filtered out.
		if(application.gui5()) {
			CommitBufferEntry entry = ((Gui5Application)application).getCommitBuffer().get( new Gui5Ref( documentLink ) );
			if( null!=entry && null!=entry.getView() ) {
				result.add( (View)entry.getView() );
			}
		} else {
			Set<View> views = openViewsForDocuments.get( documentLink.toString() );

			if( null!=views ) {
				for(View view: views ) {
					// skip transient views
					if( view.isTransient() ) continue;
					result.add(view);
				}
			}
		}

		return result;
	}

	

	/**
	 * Transient views are never registered, so there is nothing to remove. An emptied set stays in
	 * the map.
	 */
	public void unregisterViewForDocument( View view, DocumentLink documentLink ) {

		if( view.isTransient() ) {
			return;
		}

		Set<View> views = openViewsForDocuments.get( documentLink.toString() );

		if( null!=views ) {
			views.remove( view );
		}

		redisplayBuffer.remove( view );
	}



	
	/**
	 * Visits every view in every set, not only those keyed by this document, and leaves the
	 * matching to documentHasChanged. A view registered under two keys is visited twice.
	 */
	private void documentWasSaved( Document document ) {

		for(Set<View> views: openViewsForDocuments.values() ) {
			for(View view: views ) {
				documentHasChanged( view, document );
			}
		}
	}



	// recursive
	private void documentHasChanged( View view, Document changedDocument ) {
		// Refreshes this view if its document matches, then recurses into every sub-view component
		// and every list view.
		Document viewDocument = view.getDocument();
		DocumentLink changedLink = new DocumentLink( changedDocument );

		// clone document instance - only within the same client
		if(viewDocument!=null 
			  && changedLink.equals(viewDocument.createDocumentLink()) 
			  && changedDocument.getClientId().equals(viewDocument.getClientId())
			  && null!=changedDocument ) {
			Document document = view.getDocument();
			// Only a persistent view document is overwritten. Its notifications are off during
			// cloneFrom and switched back on afterwards.
			if( document.getChangeState().isPersistent() ) {
				document.setNotifyOn(false);
				document.cloneFrom( changedDocument, true, false, false, false );
				document.setNotifyOn(true);
			}
			// A matching sub-view is refreshed but queued only if it has no parent view.
			if( null==view.getParentView() ) {	// only top level views
				redisplayBuffer.add(view);
			}
		}
		List<ViewComponent> subViews = view.getAll( ComponentTypes.SUB_VIEW, null );
		if( null!=subViews ) for(ViewComponent i: subViews) {
			// Every SUB_VIEW component is cast to ParentComponent.
			ParentComponent viewComponent = (ParentComponent)i;
			View subView = viewComponent.getSubView();
			if( null!=subView ) {
				documentHasChanged( subView, changedDocument );
			}
		}
		for( EditListView listView: view.getListViews() ) {
			documentHasChanged( listView, changedDocument );
		}
	}



	public void clearRedisplayBuffer() {
		redisplayBuffer.clear();
	}

	/**
	 * Must be called after notifications for refreshed views to repaint. It empties the buffer
	 * when done.
	 */
	public void unbufferRedisplays() {
		for( View view: redisplayBuffer ) {
			view.redisplay();
		}
		clearRedisplayBuffer();
	}


	/*//////////////////////////////////////////////////////////////////////////////////
	 *
	 *	Document Listener
	 *
	 *///////////////////////////////////////////////////////////////////////////////// */


	/**
	 *  Updates all open views that display document
	 */
	public void wasChanged( Document document ) {
		// Change, create and delete all run the same refresh pass.
		documentWasSaved( document );
	}

	/**
	 *  Updates all open views that display document
	 */
	public void wasCreated( Document document ) {
		documentWasSaved( document );
	}

	/**
	 *  Updates all open views that display document
	 */
	public void wasDeleted( Document document ) {
		documentWasSaved( document );
	}

}
