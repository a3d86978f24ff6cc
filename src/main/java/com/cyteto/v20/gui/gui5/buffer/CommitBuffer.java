/*
 * Keeps the live views of the GUI keyed by ref, along with a parent-to-children tree of those
 * refs, so a view can be found and reused while its data is unchanged. Views placed directly under
 * the global view are tracked in display order; once more than the configured number of closeable
 * windows are open, the oldest are dropped from the buffer, and their data cache is parked in a
 * proxy that put applies when that ref comes back. Document save, create, change and delete events
 * copy the saved state into the matching views and queue their refs; unbufferRedisplays later
 * drains that queue, redisplays those views and reloads bulkload collections that link to the
 * changed document. Reload events are queued separately and drained by updateReloadedViews.
 */
package com.cyteto.v20.gui.gui5.buffer;

import com.cyteto.v20.J;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.GlobalDataView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.gui.gui5.views.SimpleDocumentView;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 *
 * Central buffer for all user interface elements. Once a user interface element
 * is recreated/redisplayed, it is put into this buffer. When the same user interface
 * element must be recreated/redisplayed, but the data has not changed yet,
 * then the buffered user interface elements can be used.
 *
 */
public class CommitBuffer {


    private Gui5Application
        application;

    /**
     * One entry per ref; find, get, getViews and the document events all read views from here.
     */
    private Map<Gui5Ref, CommitBufferEntry>
        buffer = new HashMap<>();

    // the direct children of a GUI element
    private Map<Gui5Ref,Set<Gui5Ref>>
        children = new HashMap<>();

    /**
     * Refs of the direct children of the global view, oldest shown first; eviction takes from the
     * front.
     */
    private List<Gui5Ref>
        displayed = new ArrayList<>();

    /**
     * Number of closeable windows kept besides the one being shown; -1 turns eviction off.
     */
    private int
        cacheSize = -1;

    /**
     * Data caches of evicted views, each taken out once by put or getViewProxy.
     */
    private Map<Gui5Ref,ViewProxy>
        proxyCache = new HashMap<>();

    // map from key to map of (field, type)
    private Map<Gui5Ref,Map<String,String>>
        bulkloadFields = new HashMap<>();

    /**
     * Each queue is locked on itself while it is filled or drained.
     */
    private Set<Gui5Ref>
        redisplayBuffer = new HashSet<>(),
        reloadBuffer = new HashSet<>();


    public CommitBuffer( Gui5Application application ) {
        this.application = application;

        // With the default "3", up to three older closeable windows stay open alongside the newly
        // shown one.
        cacheSize = Value.toInt( System.getProperty( "bsm.gui5.cache.windows", "3" ) );
    }


    /**
     * Returns the existing entry for the view's ref, or creates one; only a new entry gets proxy
     * data and is linked under its parent.
     */
    public CommitBufferEntry put( Gui5EnabledView view ) {

        Gui5Ref
            ref = view.getRef();

        // The ref is the buffer key, so a view without one cannot be stored.
        if( ref == null ) {
            throw new RuntimeException(
                "No ref for view " + view.getClass().getSimpleName()
                + " " + view
            );
        }

        CommitBufferEntry
            entry = buffer.get( ref );

        if( entry != null ) {
            // Identity comparison: a rebuilt view object for the same ref takes the place of the
            // old one in the entry.
            if( entry.getView() != view ) {
                entry.changeView( view );
            }
        } else {
            // Removed from the cache, so parked data is applied to at most one new view.
            ViewProxy
                proxy = proxyCache.remove( ref );

            if( proxy != null ) {
                proxy.prepareView( view );
            }

            entry = new CommitBufferEntry( view );
            buffer.put( ref, entry );

            Gui5EnabledView
                parent = view.getParentView();

            if( parent != null ) {
                // When the parent is the global view, this may evict other windows.
                addChild( parent.getRef(), ref );
            }
        }
        return entry;
    }


    /**
     * Links ref under parentRef; for the global view it also moves ref to the end of the display
     * order and evicts surplus closeable windows.
     */
    public void addChild( Gui5Ref parentRef, Gui5Ref ref ) {

        Set<Gui5Ref>
            childrenOfParent = children.get( parentRef );

        if( childrenOfParent == null ) {
            childrenOfParent = new HashSet<>();
            children.put( parentRef, childrenOfParent );
        }
        childrenOfParent.add( ref );

        if( GlobalDataView.REF.equals( parentRef ) ) {
            int
                size = displayed.size();

            // Eviction and ordering happen only when cacheSize is 0 or more.
            if( cacheSize > -1 ) {
                // A ref that is already the most recent one needs no reordering.
                if(
                    size == 0
                    || !displayed.get( size-1 ).equals( ref )
                ) {
                    // A ref shown before is only moved to the end; the number of windows does not
                    // grow, so nothing is evicted.
                    boolean
                        exists = displayed.remove( ref );

                    if( !exists ) {
                        List<Gui5Ref>
                            closeable = new ArrayList<>();

                        // Collects the closeable windows in display order, oldest first.
                        for( Gui5Ref displayedRef: displayed ) {
                            Gui5EnabledView
                                view = find( displayedRef );

                            if( view == null ) {
                                application.log(
                                    "could not find displayed view '" + displayedRef + "'"
                                );
                            } else {
                                if( isCloseable( view ) ) {
                                    DocumentLink
                                        link
                                        = Refs.getDocumentLinkForAction( displayedRef );

                                    // A link with no key belongs to a document that has never been
                                    // saved, so its window is kept open.
                                    if(
                                        link != null
                                        && link.getKeyCount() <= 0
                                    ) {
                                        // document that has not yet been saved
                                    } else {
                                        closeable.add( displayedRef );
                                    }
                                }
                            }
                        }
                        // Example: cacheSize 3 and closeable [A, B, C, D] evicts A only, leaving
                        // three.
                        while( closeable.size() > cacheSize ) {
                            Gui5Ref
                                displayedRef = closeable.remove( 0 );

                            displayed.remove( displayedRef );
                            // The proxy must be built before remove, because remove drops the
                            // entry and find would then return null.
                            proxyCache.put(
                                displayedRef, new ViewProxy( find( displayedRef ) )
                            );
                            // A forced remove, which also drops descendants that are no longer in
                            // use.
                            remove( displayedRef );
                        }
                    }
                    // A new or re-shown ref becomes the most recent one.
                    displayed.add( ref );
                }
            }
        }
    }


    /**
     * Hands out the parked proxy and forgets it, so a later put for this ref starts without that
     * data.
     */
    public ViewProxy getViewProxy( Gui5Ref ref ) {
        return proxyCache.remove( ref );
    }


    /**
     * Windows that cannot be recreated are never closed; document views close only when their
     * document is Saved, and other views only when they hold no unsaved data and are not the
     * pinned ref.
     */
    private boolean isCloseable( Gui5EnabledView view ) {
        if( !view.getRecreatable() ) {
            return false;
        }

        if( view instanceof SimpleDocumentView ) {
            return view.getDocument().getChangeState() == ChangeState.Saved;
        } else {
            if( view.hasUnsavedData( true ) ) {
                return false;

            } else {

	            if( view.getRef().equals( application.getPinnedRef() ) ) {

		            // is pinned element
		            return false;

	            } else {
		            return true;
	            }
            }
        }
    }


    /**
     * Removes only the tree link and its place in the display order; the buffer entry stays.
     */
    public void removeChild( Gui5Ref parentRef, Gui5Ref ref ) {

        Set<Gui5Ref>
            childrenOfParent = children.get( parentRef );

        if( childrenOfParent != null ) {
            childrenOfParent.remove( ref );

            if( GlobalDataView.REF.equals( parentRef ) ) {
                displayed.remove( ref );
            }
        }
    }


    /**
     * Records that a field of the view ref holds document links of allowedType; a second call for
     * the same field replaces the type.
     */
    public void addBulkload(
        Gui5Ref ref,
        String field,
        String allowedType
    ) {
        Map<String,String>
            bulkload = bulkloadFields.get( ref );

        if( bulkload == null ) {
            bulkload = new HashMap<>();
            bulkloadFields.put( ref, bulkload );
        }
        bulkload.put( field, allowedType );
    }


    /**
     * Returns the fields of the view whose allowed type equals the link's type and whose current
     * collection contains the link; empty when link is null or nothing is registered.
     */
    public Set<String> getBulkloadFields(
        Gui5EnabledView view,
        DocumentLink link
    ) {
        Set<String>
            result = new HashSet<>();

        if( link != null ) {

            Map<String,String>
                bulkload = bulkloadFields.get( view.getRef() );

            if( bulkload != null ) {
                for( String field: bulkload.keySet() ) {
                    String
                        allowedType = bulkload.get( field );

                    if(
                        allowedType != null
                        && allowedType.equals( link.getType() )
                    ) {
                        ValueList
                            links = view.getFieldValue( field ).collectionValue();

                        for( Value value: links ) {
                            if( link.equals( value.documentLinkValue() ) ) {
                                result.add( field );
                                // One matching element is enough for the field to qualify.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Checks registration only, whatever type was recorded.
     */
    public boolean isBulkLoad( Gui5Ref ref, String field ) {
        Map<String,String>
            bulkload = bulkloadFields.get( ref );

        if( bulkload != null ) {
            return bulkload.containsKey( field );
        } else {
            return false;
        }
    }


    public void remove( Gui5Ref ref ) {
        remove( ref, true );
    }


    /**
     * With force false, the ref is kept while isUsed finds it; otherwise its entry and bulkload
     * registration are dropped, the view is unregistered and the ref is detached from every parent
     * before its children are removed.
     */
    public void remove( Gui5Ref ref, boolean force ) {
        if(
            force
            || !isUsed( ref )
        ) {

            CommitBufferEntry
                entry = buffer.remove( ref );

            bulkloadFields.remove( ref );

            if( entry != null ) {
                // Any failure while unregistering is ignored so that the rest of the cleanup still
                // runs.
                try {
                    ( (View) entry.getView() ).unregister();
                } catch( Throwable ex ) {
                }
            }

            Set<Gui5Ref>
                children = this.children.remove( ref );

            // Detaches ref from all parents, not just one, because a ref can sit under several.
            for( Set<Gui5Ref> refs: this.children.values() ) {
                refs.remove( ref );
            }

            // Children are removed without force, so a child still reachable from the global view
            // survives.
            for( Gui5Ref childRef: J.iterable( children ) ) {
                remove( childRef, false );
            }
        }
    }


    /**
     * Looks two levels deep only: the global view's direct children and their direct children.
     */
    public boolean isUsed( Gui5Ref ref ) {
	    Set<Gui5Ref>
		    globalChildren = children.get( GlobalDataView.REF );

	    if( globalChildren == null ) return false;

	    if( globalChildren.contains( ref ) ) return true;

	    for( Gui5Ref parent: globalChildren ) {
		    Set<Gui5Ref>
			    refs = children.get( parent );

		    if( refs != null ) {
			    if( refs.contains( ref ) ) return true;
		    }
	    }

	    return false;
    }


    /**
     * True only for direct children of the global view.
     */
    public boolean isDisplayed( Gui5Ref ref ) {
        Set<Gui5Ref>
            globalChildren = children.get( GlobalDataView.REF );

        if( globalChildren == null ) return false;

        if( globalChildren.contains( ref ) ) return true;

        return false;
    }


    /**
     * True when any parent lists ref, at whatever depth.
     */
    public boolean isChild( Gui5Ref ref ) {
        for( Set<Gui5Ref> refs: children.values() ) {
            if( refs.contains( ref ) ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns a copy so callers cannot change the tree; null when ref has no registered children.
     */
    public Set<Gui5Ref> getChildren( Gui5Ref ref ) {
        Set<Gui5Ref>
            childRefs = children.get( ref );

        if( childRefs != null ) {
            return new HashSet<>( childRefs );
        }
        return null;
    }


    /**
     * Depth-first search through every level below parent.
     */
    public boolean isParentOf( Gui5Ref parent, Gui5Ref child ) {
        Set<Gui5Ref>
            childRefs = children.get( parent );

        if( childRefs != null ) {
            if( childRefs.contains( child ) ) {
                return true;
            } else {
                for( Gui5Ref ref: childRefs ) {
                    if( isParentOf( ref, child ) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Normalizes the ref with Refs.cleanup before the lookup, unlike find, which uses the ref as
     * given.
     */
    public CommitBufferEntry get( Gui5Ref ref ) {
        ref = Refs.cleanup( ref );
        return buffer.get( ref );
    }


    /**
     * Moves only the buffer entry; children, display order and bulkload registrations stay under
     * the old ref.
     */
    public void changeKey(
        Gui5Ref ref,
        Gui5Ref newRef
    ) {
        CommitBufferEntry
            entry = buffer.get( ref );

        buffer.remove( ref );
        buffer.put( newRef, entry );
    }


    public Gui5EnabledView find( Gui5Ref ref ) {
        CommitBufferEntry
            entry = buffer.get( ref );

        return entry == null ? null : entry.getView();
    }


    /**
     * The proxy cache and the redisplay and reload queues are left as they are.
     */
    public void clear() {
        buffer.clear();
        children.clear();
        displayed.clear();
        bulkloadFields.clear();
    }


    public List<Gui5EnabledView> getViews() {

        List<Gui5EnabledView>
            views = new ArrayList<>();

        for( CommitBufferEntry entry: buffer.values() ) {
            views.add( entry.getView() );
        }
        return views;
    }


    /**
     * Example: ref R and field "items" match entities of the form "+.|items|…|R"; the TreeMap
     * returns them sorted by entity string.
     */
    public Collection<Gui5EnabledView> getNewRows( Gui5Ref ref, String fieldName ) {

        Map<String,Gui5EnabledView>
            result = new TreeMap<>();

        String
            prefix = "+.|" + fieldName + "|";

        String
            suffix = "|" + ref;

        for( Map.Entry<Gui5Ref, CommitBufferEntry> entry: buffer.entrySet() ) {
            String
                linkString = entry.getKey().getEntity();

            if(
                linkString.startsWith( prefix )
                && linkString.endsWith( suffix )
            ) {
                result.put( linkString, entry.getValue().getView() );
            }
        }
        return result.values();
    }


    /**
     * Returns the first ref with the same entity, in the HashMap's unspecified order if there are
     * several.
     */
    public CommitBufferEntry findForEntity( Gui5Ref ref ) {
        for( Gui5Ref currentRef: buffer.keySet() ) {
            if( J.equal( currentRef.getEntity(), ref.getEntity() ) ) {
                return get( currentRef );
            }
        }
        return null;
    }


    public String debug() {
        StringList
            debug = new StringList( "\n" );

        debug.add( "size: " + buffer.size() );
        for( Map.Entry<Gui5Ref, CommitBufferEntry> entry: buffer.entrySet() ) {
            debug.add(
                "REF:" + entry.getKey() + "\tVIEW:" + entry.getValue().getView()
            );
        }
        return debug.toString();
    }


    /**
     * Does nothing when the view's ref is not buffered; the lookup goes through get, so the ref is
     * normalized first.
     */
    public void makeSnapshot( Gui5EnabledView view ) {

        Gui5Ref
            ref = view.getRef();

        CommitBufferEntry
            entry = get( ref );

        if( entry != null ) {
            entry.makeSnapshot();
        }
    }


    /**
     * Live view of the buffer: removing from it removes entries.
     */
    public Set<Map.Entry<Gui5Ref, CommitBufferEntry>> getEntries() {
        return buffer.entrySet();
    }


    /**
     * Besides refreshing matching views, closes the dock entry that opens the deleted document.
     */
    public void wasDeleted( Document document ) {
        wasSaved( document );

        application.getDock().remove(
            ActionString.open( document.createDocumentLink() )
        );
    }


    public void wasCreated( Document document ) {

        wasSaved( document );
    }


    public void wasChanged( Document document ) {

        wasSaved( document );
    }


    /**
     * Iterates over a copied list of views, so the buffer itself is not iterated while views are
     * updated.
     */
    private void wasSaved( Document document ) {

        List<Gui5EnabledView>
            rows = this.getViews();

        for( Gui5EnabledView view: rows ) {
            this.documentHasChanged( view, document );
        }
    }


    /**
     * A view matches only when both the document link and the client id are equal.
     */
    private void documentHasChanged( Gui5EnabledView view, Document changedDocument ) {

        Document
            viewDocument = view.getDocument();

        DocumentLink
            changedLink = new DocumentLink( changedDocument );

        if(
            viewDocument != null
            && changedLink.equals( viewDocument.createDocumentLink() )
            && changedDocument.getClientId().equals(
                viewDocument.getClientId()
            )
        ) {

            if( changedDocument != null ) {

                Document
                    document = view.getDocument();

	            // non-persistent values are now inconsistent with
	            // document values. Reset non-persistent values so that they will
	            // be recalculated
	            ChangeState
		            changeState = document.getChangeState();

	            // Only a view whose document is in a persistent state takes the saved values;
	            // otherwise its own state is kept, but it is still queued for redisplay.
	            if( changeState.isPersistent() ) {

		            // prevent event handlers from being executed
		            document.setNotifyOn( false );

		            // Document-link collections are marked unchanged before the copy.
		            for( DocumentField field: document.getFields() ) {
			            if(
				            field.getType() == Value.COLLECTION
				            && field.getDefaultType() == Value.DOCUMENT_LINK
			            ) {
				            document.get( field.getName() ).setUnchanged();
			            }
		            }

		            document.cloneFrom(
			            changedDocument, true, false, false, false
		            );

		            // re-enable event handlers
		            document.setNotifyOn( true );
	            }

	            // Queues the view and its direct children; deeper descendants are not queued.
	            synchronized( this.redisplayBuffer ) {
                    this.redisplayBuffer.add( view.getRef() );
                }

                Set<Gui5Ref>
                    childRefs = this.children.get( view.getRef() );

                if( childRefs != null ) {
                    synchronized( this.redisplayBuffer ) {
                        this.redisplayBuffer.addAll( childRefs );
                    }
                }
            }
        }
    }


    /**
     * Refresh all entries that need a redisplay
     *
     * @see documentHasChanged()
     */
    public boolean unbufferRedisplays() {

        boolean
            result = false;

        Map<Gui5Ref,Set<String>>
            bulkloadRedisplays = new HashMap<>();

        Set<Gui5Ref>
            redisplay = null;

        // Copying and clearing under the lock means refs queued during this pass wait for the next
        // call.
        synchronized( this.redisplayBuffer ) {
            redisplay = new HashSet<>( this.redisplayBuffer );
            this.redisplayBuffer.clear();
        }

        for( Gui5Ref ref: redisplay ) {
            CommitBufferEntry
                redisplayEntry = this.get( ref );

            // A queued ref that has since left the buffer is skipped.
            if( redisplayEntry != null ) {
                Gui5EnabledView
                    view = redisplayEntry.getView();

                Gui5Application.redisplay( view, false );

                // redisplay all frames that contain some bulkload field
                // for the given reference
                DocumentLink
                    link = new DocumentLink( view.getDocument() );

                // Every buffered view is checked for bulkload fields that contain a link to this
                // document; fields are merged per view across all queued documents.
                for( CommitBufferEntry entry: this.buffer.values() ) {
                    Gui5EnabledView
                        entryView = entry.getView();

                    Set<String>
                        bulkloadFields = this.getBulkloadFields( entryView, link );

                    if( !bulkloadFields.isEmpty() ) {
                        Set<String>
                            fields = bulkloadRedisplays.get( entryView.getRef() );

                        if( fields == null ) {
                            fields = new HashSet<>();
                            bulkloadRedisplays.put( entryView.getRef(), fields );
                        }
                        fields.addAll( bulkloadFields );
                    }
                }

                // True when at least one queued view was still buffered and redisplayed.
                result = true;
            }
        }

        // now add bulkload reloads
        for( Gui5Ref ref: bulkloadRedisplays.keySet() ) {
            Gui5EnabledView
                view = this.buffer.get( ref ).getView();

            Gui5Application
                application = (Gui5Application) view.getApplication();

            Reply
                reply = application.getCurrentTransaction();

            for( String field: bulkloadRedisplays.get( ref ) ) {

				// NOTE: cannot call view.redisplayField, since
	            // the document was already changed, while the view
	            // was not. Otherwise, the bulkload field would be valid.
	            if( view.hasField( field ) ) {

		            // reload the values for the bulk load field manually
		            ValueList
			            oldCollection = view.getFieldValue( field ).collectionValue();

		            ValueList
			            newCollection = new ValueList();

		            for( Value value: oldCollection ) {
			            try{
				            // Documents that can no longer be found drop out of the collection.
				            newCollection.add( application.load( value.documentLinkValue() ) );
			            } catch( DataNotFoundException ex ) {
				            // ? should not happen
			            }
		            }
		            // Fills the same list object in place, so the view's field value sees the
		            // reloaded documents.
		            oldCollection.clear();
		            oldCollection.addAll( newCollection );

		            // replace existing value in transaction with new one
		            com.cyteto.v20.gui.gui5.protocol.Value
			            old = reply.getValues().getValue( ref, field );

		            com.cyteto.v20.gui.gui5.protocol.Value
			            value = JSONMaker.createJSON(
				            view,
				            field,
				            reply,
				            view.getRef(),
				            view.getGridColumns( field ),
				            view.getGridData( field )
			            );
		            // The new JSON value is added to the current reply for this ref and field.
		            reply.getValues().addValue( ref, value );

		            // HACK: keep info on whether to redisplay an entity
		            // on server side. For now, we keep this info from
		            // the previous values. This should point out, that
		            // the model is not satisfying...
		            if( old != null ) {
			            // An "update" flag on the earlier value is carried over when the new value
			            // reports "true".
			            if(
				            "update".equals( old.hasOptions )
				            && "true".equals( value.hasOptions )
			            ) {
				            value.hasOptions = "update";
			            }
		            }
                }
            }
        }

        return result;
    }


    /**
     * Queues the document's ref; the view is updated later by updateReloadedViews.
     */
    public void wasReloaded( Document document ) {
        synchronized( this.reloadBuffer ) {
            this.reloadBuffer.add( new Gui5Ref( document ) );
        }
    }


    // problem: When a document is reloaded, its calculated values
    // are not present anymore, and they do not "magically" appear.
    // so we set them, as soon as updateReloadedViews is called.
    public void updateReloadedViews() {
        Set<Gui5Ref>
            reload = null;

        synchronized( this.reloadBuffer ) {
            reload = new HashSet<>( this.reloadBuffer );
            this.reloadBuffer.clear();
        }

        // Refs whose view is no longer buffered are skipped.
        for( Gui5Ref ref: reload ) {
            Gui5EnabledView
                view = this.find( ref );

            if( view != null ) {
                view.getDocument().setNonPersistentValues();
            }
        }
    }

}
