/*
 * Resolves condition names to Condition objects per client and caches them. The caches are cleared
 * whenever a ConditionConfig document in the Conditions datastore is created, changed or deleted.
 * get tries the forms in order: a comma-separated list becomes an AND compound of its resolvable
 * parts; "pico:" fetches a container component; "creatable:", "bshclass:" and "acl:" build a
 * condition directly; any other name goes to the registered providers in order. isTrue and isFalse
 * resolve a name through the application's manager, then compare the evaluation result with True
 * or False.
 */
package com.cyteto.v20.condition;

import com.cyteto.v20.access.acl.util.AclUtils;
import com.cyteto.v20.access.constants.AccessLevel;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.common.constants.BinaryBooleanOperator;
import com.cyteto.v20.condition.base.ConditionAdapter;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.condition.AclCondition;
import com.cyteto.v20.condition.condition.CompoundCondition;
import com.cyteto.v20.condition.condition.CreatableDocumentTypeCondition;
import com.cyteto.v20.condition.condition.ScriptedCondition;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.tree.impl.PathString;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.picocontainer.Startable;

public class ConditionManager
    implements DatastoreListener, ServerComponent, Startable {
	
	
	/**
	 * Keyed by the client ID and name exactly as passed to get, before any client ID rewrite or
	 * compound normalization.
	 */
	private StrictMap<ConditionKey, Condition> conditions = new StrictHashMap<>();
	
	private List<ConditionProvider> providers = new ArrayList<>();
    
    /**
     * Keyed by normalized compound name. A null value records that none of the parts resolved, and
     * containsKey tells that apart from an absent entry.
     */
    private Map<ConditionKey,Condition> compounds = new HashMap<>();

    private Application application;
    
    /**
     * Stores null after a failed or empty lookup too, so the lookup is not retried, and its
     * failure not logged again, until reload.
     */
    private Map<String, Condition> picoCache = new HashMap<>();
    
	
	public ConditionManager( Application application, DatastoreEventManager datastoreEventManager ) {
		this.application = application;
		// Registering here lets datastore changes reach reloadIfNecessary.
		datastoreEventManager.addListener( this );
	    
	}
	
	
	public Condition get( String clientId, String name ) {
		
        ConditionKey key = new ConditionKey( clientId, name );
		
		// The cache is checked with the caller's client ID, before that ID is replaced below.
		if ( conditions.containsKey( key ) ) {
			return conditions.get( key );
		}
		
		Condition condition = null;
		
		// With multi-client conditions off, every client resolves under ID "0". The result is
		// still cached under the caller's own key.
		if ( ! ClientManagerConfig.getInstance().getMultiClientConditions() ) {
            clientId = "0";
        }
	    // Example: "b, a" tokenizes to the sorted set {a, b} and normalizes to "a,b", so "a,b" and
	    // "b, a" share one compound entry. "a,a" collapses to "a".
	    if ( name.indexOf( "," ) != -1 ) {
            SortedSet<String> tokens = getTokens( name );
            name = normalizeCompoundName( tokens );
            ConditionKey compoundKey = new ConditionKey( clientId, name );
            Condition compoundCondition = compounds.get( compoundKey );

            // A cached null means an earlier attempt found none of the parts; the containsKey test
            // keeps that attempt from being repeated.
            if ( compoundCondition == null && ! compounds.containsKey( compoundKey ) ) {

                // createCompound calls get once per token. Tokens contain no commas, so the
                // recursion ends one level down.
                compoundCondition = createCompound( name, clientId, tokens );

                if ( compoundCondition == null ) {

                    compounds.put( compoundKey, null );

                } else {

                    // A successful compound is cached wrapped in a ConditionAdapter that carries
                    // the client ID and normalized name.
                    compounds.put( compoundKey,  new ConditionAdapter( clientId, name, compoundCondition ) );
                }

            }
            
            condition = compoundCondition;

        } else if ( name.startsWith( "pico:" ) ) {
        	
        	// Example: "pico: myCond" looks up the component named "myCond" after the prefix is
        	// removed and the rest trimmed.
        	condition = getPico( StringUtils.after( name, "pico:" ).trim() );
            
        } else if ( name.startsWith( "creatable:" ) ) {
        	
        	String documentType = StringUtils.after( name, "creatable:" ).trim();
        	
            condition = new CreatableDocumentTypeCondition( documentType );
            
        } else if ( name.startsWith( "bshclass:" ) ) {
            
        	String script = StringUtils.after( name, "bshclass:" ).trim();
            
        	// The script file is resolved under scripts/ through Fullname.fullname.
        	condition = new ScriptedCondition( null, new File( Fullname.fullname( "scripts/" + script ) ), null, false );
            
        } else if ( name.startsWith( "acl:" ) ) {
        	
            String acl = StringUtils.after( name, "acl:" ).trim();
            
            // Builds an ACL condition checked against AccessLevel.WRITE. Its key is created from
            // the text after "acl:", split into a path at dots.
            condition = new AclCondition( acl, AclUtils.createKey( new PathString( acl, '.' ) ), AccessLevel.WRITE, false, null, false );
            
        } else {
        	
        	// Providers are asked in the order they were added. The first non-null answer wins; if
        	// none answers, the result stays null.
        	for ( ConditionProvider provider : providers ) {
        		condition = provider.get( clientId, name );
        		if ( condition != null ) break;
        	}

		}
	    // Caches under the caller's original key, not the rewritten client ID or normalized name.
	    conditions.put( key, condition );
	    return condition;
	}
	
	
	private Condition getPico( String name ) {
	    
	    Condition condition = picoCache.get( name );
	    
	    if ( condition == null && ! picoCache.containsKey( name ) ) {
	        
	        try {
                // Any exception from the lookup is logged, and the name is then treated as having
                // no condition.
                condition = (Condition) application.getComponentOfName( name );
            } catch (Exception ex) {
                application.log( ex, "Cannot load condition '" +name+ "'" );
            }

	        picoCache.put( name, condition );
	    }
	    
	    return condition;
    }
	
	
	private Condition createCompound( String name, String clientId, SortedSet<String> tokens ) {
        
	    if ( ! ClientManagerConfig.getInstance().getMultiClientConditions() ) {
            clientId = "0";
        }
        
	    List<Condition> subs = new ArrayList<>();
        for ( Iterator<String> i = tokens.iterator(); i.hasNext(); ) {
            String subName = i.next();
            // Parts that resolve to null are dropped. For example, "a,missing" keeps only the
            // condition for a.
            Condition sub = get( clientId, subName );
            if ( sub != null ) {
                subs.add( sub );
            }
        }
        
        // Nothing found, return null
        if ( subs.size() == 0 ) {
            return null;
        }
        
        // Just one found, no need for compound
        if ( subs.size() == 1 ) {
            // A single resolved part is returned unwrapped. In the example above, "a,missing"
            // yields the condition for a itself.
            return subs.get( 0 );
        }
        
        // Create compound
        CompoundCondition compound = new CompoundCondition( name, BinaryBooleanOperator.AND, null, false );
        for ( Condition sub : subs ) {
            compound.add( sub );
        }

        return compound;
    }
	
	
	/**
     * "a,b" is equivalent to "b,a", and we should find cached
     * compound conditions for both combinations.
     */
    private String normalizeCompoundName( SortedSet<String> tokens ) {
        return CollectionUtils.toString( tokens, "," );
    }


    private SortedSet<String> getTokens( String name ) {
        SortedSet<String> tokens = new TreeSet<>();
        // Splits on commas and whitespace into a sorted set. StringTokenizer drops empty tokens
        // and the set drops duplicates.
        CollectionUtils.addAll( tokens, new StringTokenizer( name, ", \t\n\r" ) );
        return tokens;
    }

    
    public void add( ConditionProvider conditionProvider ) {
		// Names already cached are not offered to a newly added provider until reload clears the
		// caches.
		providers.add( conditionProvider );
	}

    
    @Override
	public void reload() {
		// Clears all three caches, so the next get resolves every name again.
		conditions.clear();
        compounds.clear();
        picoCache.clear();
	}
	
	
	/**
	 * Pairs client ID and name as one map key; it inherits its key behaviour from
	 * SimpleCompoundKey and adds no members of its own.
	 */
	private class ConditionKey
	extends SimpleCompoundKey {
		
		private static final long serialVersionUID = 1L;

		public ConditionKey( String clientId, String name ) {
			super( clientId, name );
		}
		
	}

	
	@Override
	public void wasChanged( Document document ) {
		reloadIfNecessary( document );
	}

	@Override
	public void wasCreated( Document document ) {
		reloadIfNecessary( document );
	}

	@Override
	public void wasDeleted( Document document ) {
		reloadIfNecessary( document );
	}

	
	/**
	 * If a condition was changed, we need to reload
	 */
	private void reloadIfNecessary( Document document ) {
		// Only ConditionConfig documents in the datastore named Conditions trigger a reload; other
		// documents leave the caches intact.
		if ( StringUtils.equal( document.getDatastoreName(), "Conditions", true, true, false )
				&& document.getType().equals( "ConditionConfig" ) )  {
			reload();
			return;
		}
	}
	

	/**
	 * Nothing to do.
	 * @see org.picocontainer.Startable#start()
	 */
	@Override
	public void start() {
	    
	}


	/**
	 * Nothing to do.
	 * @see org.picocontainer.Startable#stop()
	 */
	@Override
	public void stop() {
	    
	}
	
	
	public boolean isTrue( String conditionName, Document contextDocument ) {
	    return isTrue( conditionName, contextDocument, contextDocument.getApplication() );
	}
	
	
	public boolean isFalse( String conditionName, Document contextDocument ) {
        return isFalse( conditionName, contextDocument, contextDocument.getApplication() );
	}
	
	
	public boolean isTrue( String conditionName, Document contextDocument, Application application ) {
	    return isTrueOrFalse( conditionName, contextDocument, application, ConditionResult.Type.True );
    }
    

    
    public boolean isFalse( String conditionName, Document contextDocument, Application application ) {
        return isTrueOrFalse( conditionName, contextDocument, application, ConditionResult.Type.False );
    }
    

    private boolean isTrueOrFalse(
            String conditionName,
            Document contextDocument,
            Application application,
            ConditionResult.Type trueOrFalse ) {
        
        // Resolves through the given application's own manager and client ID, which need not be
        // this instance.
        Condition condition = application.getConditionManager().get(
                application.getClientId(),
                conditionName );
        
        if ( condition != null ) {
            
            // The third SimpleContext argument is passed as null, and evaluation runs with
            // messages set to Never.
            ConditionContext context = new SimpleContext( application, contextDocument, null );
            if ( condition.evaluate( context, ShowMessage.If.Never ).getResult() == trueOrFalse ) {
                return true;
            }
            
        }
        
        // A name that does not resolve makes both isTrue and isFalse return false, as does any
        // result other than the one asked for.
        return false;
        
    }

	
	public static ConditionManager getInstance( Application application ) {
	    // Fetched from the application's component container; the no-argument form below uses the
	    // server's container instead.
	    return application.getComponentOfType( ConditionManager.class );
	}
	
	
	public static ConditionManager getInstance() {
	    return Server.getServer().getComponentOfType( ConditionManager.class );
	}
	
	
	
}
