/*
 * Serves figure results, taking them from the memory cache when they are young enough and
 * otherwise computing them through a FigureFactory. getFigure builds a result id from the figure
 * id and the parameter id, then fetches from the cache and compares the result's age with a limit
 * from getMaxAgeInHours. After that it either returns the cached value, recomputes and stores it,
 * or returns a result marked outdated. Factories are kept in one map, filled by register and
 * lazily by getFactory. reload, which the constructor runs, resets the counters, clears the cache
 * and rereads the age limits from the config.
 */
package com.cyteto.v20.figures;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.controlling.drill.FigureRequest;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.BshFigureId;
import com.cyteto.v20.figures.base.ExpressionFigureId;
import com.cyteto.v20.figures.base.JavaFigureId;
import com.cyteto.v20.figures.base.NullFactory;
import com.cyteto.v20.figures.base.ResultType;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.figures.cache.MemoryFigureCache;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.figures.exceptions.InvalidIdException;
import com.cyteto.v20.figures.service.FigureProfiler;
import com.cyteto.v20.trace.ComputationTrace;
import com.cyteto.v20.trace.Tracing;
import com.cyteto.v20.trace.TransactionTrace;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.io.PrintWriter;
import java.util.Collection;

/** Access to figures, whether from cache or by computing them. Beside the
 * cache and access to figure computing classes that are maintained globally in
 * the server, this class can be seen as a convenience method for accessing and
 * computing figures.
 * <p>
 * Some methods take a transaction as parameter, since some, but not all,
 * service classes involved need access to a database transaction context.
 *
 */
public class FiguresManager implements ServerComponent {

	private FigureIdManager idManager;

	/**
	 * May hold null values: getFactory stores whatever lookup produced, including null for ids of
	 * other kinds.
	 */
	private StrictMap<FigureId, FigureFactory> factories
		= new StrictHashMap<>();


	private MemoryFigureCache cache;

	private FiguresConfig config;

	private double maxAgeInViews;
	private double maxAgeInReports;

	/**
	 * hits counts every getFigure call and tooOld counts cache replies rejected for age; clear
	 * resets both and usage prints them.
	 */
	private int hits;
	private int tooOld;

	/**
	 * Null means the system property has not been read yet; reload sets it back to null so the
	 * property is read again.
	 */
	private Boolean persistOnlyTotals;

	public FiguresManager(FigureIdManager idManager,
			MemoryFigureCache cache, FiguresConfig config) {

		this.idManager = idManager;
		this.cache = cache;
		this.config = config;

		reload();

	}

	@Override
	public void reload() {

		clear();
		cache.clear();

		maxAgeInViews = config.getMaxAgeInViews();
		maxAgeInReports = config.getMaxAgeInReports();

		persistOnlyTotals = null;
		
	}

	public Result getFigure(String sessionId, FigureId figureId, FigureParam param,
			FigureAgeDefinition maxAge, boolean recalculateOutdated) {
		
		return getFigure(sessionId, figureId, param, maxAge, recalculateOutdated, false, true);
		
	}

	public Result getFigure(String sessionId, FigureId figureId, FigureParam param,
			FigureAgeDefinition maxAge, boolean recalculateOutdated,
			boolean recalculateNonPersistent, boolean cacheFigure) {

		++hits;

		ThreadInfo.startFigure(figureId, param);

		try {

			long now = System.currentTimeMillis();

			FigureFactory factory = getFactory(figureId);

			// This changes the caller's param, and it must happen before param.getId() is used for
			// the result id below.
			if (param.isFlat() && factory != null && !factory.supportsFlatFigure()) {
				param.setFlat(false);
			}

			ResultId resultId = new SimpleResultId(figureId, param.getId());

			CacheReply reply = null;

			// With persistOnlyTotals true, which is the default, only TOTAL-range results are read
			// from or written to the persistent cache.
			boolean usePersistentCache = true;
			if (param.getRange() != FigureRange.TOTAL && persistOnlyTotals())
				usePersistentCache = false;
				
			if (figureId.doCache() && cacheFigure) {
				reply = cache.fetch( sessionId, resultId, usePersistentCache);
			}

			double age = 0;
			boolean wasCachedPersistent = false;

			if (reply != null) {
				age = reply.getResult().getAge(now);
				wasCachedPersistent = reply.fromPersistent();
			}

			// A reply whose age is within the limit is returned as is, with no recalculation and
			// no store.
			if (reply != null && age <= getMaxAgeInHours(maxAge,
					param.getDocument().getApplication().currentTransaction(), now)) {
				return reply.getResult();
			}

			if (reply != null) {
				++tooOld;
			}

			// Example: recalculateOutdated false, a cacheable figure, cacheFigure true and no
			// reply give false, unless recalculateNonPersistent is set; the else branch then
			// returns an Outdated placeholder.
			boolean recalculate = recalculateOutdated || !figureId.doCache() || !cacheFigure;
			recalculate |= recalculateNonPersistent && (reply == null);
			
			if (recalculate) {

				if (factory == null) {
					// Figure ids without a factory are still computed, through NullFactory.
					factory = NullFactory.NULL_FACTORY;
				}

				Document document = param.getDocument();

				long time = System.currentTimeMillis();

				TransactionTrace transactionTrace =
						document.getApplication().currentTransaction().transactionTrace;

				ComputationTrace computationTrace = null;

				if (transactionTrace != null) {
					String action = (figureId + "_" + param).replace(' ', '_');
					String detail = document.toString();
					computationTrace =
						Tracing.startComputation(transactionTrace,
								action, detail, time);
				}

				FigureProfiler figureProfiler
					= (FigureProfiler) document.getApplication().currentTransaction()
						.get("bsm.FigureProfiler");

				Result result = null;

				// The finally block records the profiler time and closes the trace even when
				// create throws.
				try {
					result = factory.create(
							sessionId, param, this, maxAge);
				} finally {

					if (figureProfiler != null) {
						figureProfiler.count(figureId.toString(), System.currentTimeMillis() - time);
					}

					if (computationTrace != null) {
						time = System.currentTimeMillis();
						Tracing.endComputation(computationTrace, time);
					}
				}

				// wasCachedPersistent is only true when a stale reply came from the persistent
				// cache.
				if (cacheFigure)
					cache.store(sessionId, result, wasCachedPersistent, usePersistentCache);
				
				return result;

			} else {

				// The placeholder has a null value; a stale reply, if any, is returned instead
				// with its outdated flag set.
				Result result = new BasicResult( resultId, null,
						ResultType.Outdated);

				if (reply != null) {
					result = reply.getResult();
					result.setOutdated(true);
				}

				return result;

			}

		} finally {

			// Pairs with startFigure above on every path, including early returns and exceptions.
			ThreadInfo.endFigure();

		}

	}

	private boolean persistOnlyTotals() {
		if (persistOnlyTotals == null) {
			// A missing property counts as "true".
			persistOnlyTotals = Value.toBoolean(
					System.getProperty("bsm.figures.persistOnlyTotals", "true"));
		}
		return persistOnlyTotals;
	}

	/**
	 * Registered factories win. Otherwise expression, Bsh and Java figure ids build their own
	 * factory, and the outcome is put in the map; other id kinds give null.
	 */
	private FigureFactory getFactory(FigureId figureId) {

		FigureFactory factory = factories.get( figureId);

		if (factory == null) {

			if (figureId instanceof ExpressionFigureId) {
				factory = ((ExpressionFigureId) figureId).createFactory();
			} else if (figureId instanceof BshFigureId) {
				factory = ((BshFigureId) figureId).createFactory();
			} else if (figureId instanceof JavaFigureId) {
				factory = ((JavaFigureId) figureId).createFactory();
			}

			factories.put( figureId, factory);

		}

		return factory;

	}

	public boolean isUptodate(Result result, FigureAgeDefinition maxAge,
			Transaction currentTransaction, long now) {

		double maxAgeInHours = getMaxAgeInHours(maxAge, currentTransaction, now);

		double age = result.getAge(now);

		return age <= maxAgeInHours;

	}

	/**
	 * Example: VIEW_DISPLAY with maxAgeInViews 2 and getMaxAge() 5 gives min(2, 5) = 2. If the
	 * transaction's age per DateUtils.getHours is 3, the limit becomes max(2, 3) = 3. Modes other
	 * than the two display modes start from Double.MAX_VALUE, so only getMaxAge() applies. The
	 * transaction-age floor means the limit is never lower than the current transaction's age.
	 */
	private double getMaxAgeInHours(FigureAgeDefinition maxAge,
			Transaction currentTransaction, long now) {

		double maxAgeFromMode = Double.MAX_VALUE;

		if (maxAge.getAgeMode() == FigureAgeMode.VIEW_DISPLAY) {
			maxAgeFromMode = maxAgeInViews;
		} else if (maxAge.getAgeMode() == FigureAgeMode.REPORT_DISPLAY) {
			maxAgeFromMode = maxAgeInReports;
		}

		double maxAgeInHours = Math.min(maxAgeFromMode,
				maxAge.getMaxAge());

		double transactionAge = DateUtils.getHours(
				now - currentTransaction.getTimestamp());

		maxAgeInHours = Math.max( maxAgeInHours, transactionAge);

		return maxAgeInHours;

	}

	public FigureIdManager getIdManager() {

		return idManager;

	}

	public FigureId getId(String idName) throws InvalidIdException {

		return idManager.getId(idName);

	}

	/**
	 * Besides mapping the factory, this creates the server collection "FigureRequests" on first
	 * use and adds a formatted FigureRequest for the figure id.
	 */
	public void register(FigureFactory factory) {

		factories.put(factory.getFigureId(), factory);
		
		ServerCollectionManager collectionManager
			= Server.getServerCollectionManager();
		
		if (!collectionManager.has(null, "FigureRequests")) {
		
    		new SimpleServerCollection(collectionManager, "FigureRequests");
	
		}
		
		collectionManager.addEntryToCollection(null, "FigureRequests", 
				new Value(new FigureRequest( factory.getFigureId()).format()));
		

	}

	public void clear() {

		hits = 0;
		tooOld = 0;

	}

	public void usage(PrintWriter log) {

		StringList result = new StringList("\n");

		result.add("Singleton figures manager");
		result.add("Hits              " + hits);
		result.add("TooOld            " + tooOld);

		log.println(result.toString());

	}

	/** Creates an initial "total" figure. The document
	 * is required in order to define the proper document link as part
	 * of the result id.  
	 */
	public void initializeTotal(String sessionId, Document document, FigureId figureId) {
		
		// Uses the map directly, not getFactory, so an id with no entry makes this method do
		// nothing.
		FigureFactory factory = factories.get(figureId);
		
		if (factory != null) {
			
			DocumentId documentId = new DocumentId(new DocumentLink(document));
			
			Result result =
				factory.createInitialTotal(documentId, document);
			
			// Stored as not coming from the persistent cache, with the persistent cache enabled
			// for the write.
			cache.store(sessionId, result, false, true);
			
		}
		
	}

	public FiguresConfig getConfig() {

		return config;

	}

	public boolean isRegistered(FigureId figureId) {

		return factories.containsKey(figureId);

	}

	public static FiguresManager getInstance() {
		
		// Returns the FiguresManager component held by the running server.
		return Server.getServer().getComponentOfType(FiguresManager.class);
		
	}
	
	public void createBulk(String sessionId, Collection<BulkKey> figures, 
			Collection<TimePeriod> timePeriods,
			Collection<Document> documents) {
		
		for (BulkKey figure : figures) {
			
			final FigureId figureId = figure.getFigureId();
			final FigureRange range = figure.getRange();
			final TimeInterval interval = figure.getInterval();

			// Ids without a factory are skipped.
			final FigureFactory factory = getFactory(figureId);
			
			if (factory == null) {
				continue;
			}
			
			// A maximum age of 0.0 hours is passed to every factory's createBulk.
			final FigureAgeDefinition maxAge = new FigureAgeDefinition(0.0);
			
    		boolean isFlat = figure.isFlat();

    		Collection<Result> results = 
    				factory.createBulk(sessionId, range, interval, documents, timePeriods, this, maxAge, isFlat);
    		
    		for (Result result : J.iterable(results)) {
    			// Bulk results are stored with the persistent cache disabled for the write,
    			// whatever their range.
    			cache.store(sessionId, result, false, false);
    		}
    			
		}
		
	}
	
}
