/*
 * Wraps a persister and an InfoMarket server for one application. Reads go straight to the
 * persister. Keyword writes lock the keyword string on the server, persist, unlock, then bump
 * top-list timestamps and invalidate server statistics. The inner TopListCache keeps unfiltered
 * top lists per mode and drops an entry once the server's timestamp for that mode is newer than
 * the local store time. A per-instance set limits stars to one per node when the config asks for
 * it.
 */
package com.cyteto.v20.infomarket;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.SearchMode;
import com.cyteto.v20.infomarket.base.Factory;
import com.cyteto.v20.infomarket.base.MemoryModel;
import com.cyteto.v20.infomarket.base.VerySimpleMemoryModel;
import com.cyteto.v20.infomarket.persistence.InfoMarketPersister;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.TimeoutException;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 * Verkapselt den Zugriff aus die Datenhaltung.
 *
 *
 */
public class InfoMarketClient implements ApplicationComponent {

    private static final Logger logger = Logger.getLogger("bsm");

    private InfoMarket infoMarketServer;
    private InfoMarketPersister persister;

    private TopListCache topListCache = new TopListCache();

    private DirectoryService directoryService;
    private LastVisitTracker lastVisitTracker;

    /**
     * Static, so one VerySimpleMemoryModel instance is passed to every loadLinks call from all
     * clients in the class loader.
     */
    private static MemoryModel memoryModel = new VerySimpleMemoryModel();

    private InfoMarketConfig config;

    /**
     * Konstruktor, wenn der Client automatisch über den Konfigurations-Provider in
     * der Application eingebunden wurde.
     *
     * @param config
     *            Konkrete Konfigurations-Instanz
     * @param persister
     *            Konkrete Persister-Instanz
     * @param infoMarketServer
     *            Konkrete Server-Instanze
     * @param directoryService
     *            Konkrete Verzeichnisdienst-Instanz
     * @param lastVisitTracker
     *            Konkreter LastVisitTracker (Anwendungsspeicher)
     *
     * @noinspection WeakerAccess
     */
    public InfoMarketClient(
            InfoMarketConfig config, InfoMarketPersister persister,
            InfoMarket infoMarketServer, DirectoryService directoryService, LastVisitTracker lastVisitTracker) {
        this.config = config;
        this.persister = persister;
        this.infoMarketServer = infoMarketServer;
        this.directoryService = directoryService;
        this.lastVisitTracker = lastVisitTracker;
    }

    /**
     * Liefert die Liste der Quellen auf das gegebene Ziel.
     */
    public SortedSet<SoftLink> getReferers(Visitable node, int maxCount) {
        // A null first argument leaves the source open, so this asks for links whose target is
        // node; getReferred leaves the target open instead, and getSoftLinks fixes both ends to
        // the same keyword.
        return persister.loadLinks(null, node, maxCount, true, memoryModel);
    }

    /**
     * Liefert die Liste der Ziele, auf die das gegebene Keyword verweist.
     */
    public SortedSet<SoftLink> getReferred(Visitable keyword, int maxCount) {
        return persister.loadLinks(keyword, null, maxCount, true, memoryModel);
    }

    /**
     * Liefert die Liste der Querverweise des Keywords.
     */
    public SortedSet<SoftLink> getSoftLinks(Visitable keyword, int maxCount) {
        return persister.loadLinks(keyword, keyword, maxCount, true, memoryModel);
    }

    public Visitable load(String keyWordString) {
        return persister.load(keyWordString);
    }

    /**
     * Lädt ein Keyword über dessen ID
     */
    public Visitable loadById(String id) {
        return persister.loadById(id);
    }

    /**
     * Fügt einen Eintrag ein.
     */
    public InfoNode insert(InfoNode infoNode) throws DuplicateKeyException, TimeoutException {
        // The lock may throw TimeoutException before anything is written. The finally block reads
        // the keyword from infoNode again, which is the persister's returned node on success and
        // the argument if insert threw.
        infoMarketServer.lockKeyWord(infoNode.getKeyWord().getKeyWord());

        try {
            infoNode = persister.insert(infoNode);
        } finally {
            infoMarketServer.unlockKeyWord(infoNode.getKeyWord().getKeyWord());
        }
        // Runs only after a successful insert and after the unlock: the owner's visit is recorded,
        // every top-list timestamp is bumped so cached lists reload, and server statistics are
        // marked for recalculation.
        infoMarketServer.trackVisit(infoNode.getOwnerId(), infoNode.getKeyWord(), new Date(), lastVisitTracker);
        infoMarketServer.setAllTopListTimestamps();
        infoMarketServer.invalidateStatistics();

        return infoNode;
    }

    public void update(InfoNode infoNode, boolean updateTime) {
        persister.update(infoNode, updateTime);
    }

    public void delete(InfoNode infoNode) throws DataNotFoundException, ApplicationException, AccessException {
        persister.delete(infoNode);
        // Same follow-up as insert, but with no visit and no lock; if delete throws, timestamps
        // and statistics stay untouched.
        infoMarketServer.setAllTopListTimestamps();
        infoMarketServer.invalidateStatistics();
    }

    /**
     * Liefert eine Top-Liste.
     *
     * @param categories
     *            Kategoriefilter, oder null
     */
    public List getTopList(TopListMode mode, List categories) {
        // Cached per mode only for the unfiltered list; lists with a categories filter are loaded
        // each time.
        boolean unfiltered = categories == null || categories.isEmpty();
        List topList = unfiltered ? topListCache.get(mode) : null;

        if (topList == null) {
            // One list sized for the larger of the two serves both menu and view; with menu size 5
            // and view size 20, 20 entries are loaded and cached.
            int max = Math.max(this.config.getTopListSizeMenu(), this.config.getTopListSizeView());

            topList = persister.findTopList(mode, max, categories);
            if (unfiltered) {
                topListCache.put(mode, topList);
            }
        }
        return topList;
    }

    /**
     * Lädt den Link zwischen zwei Knoten.
     */
    public SoftLink load(Visitable source, Visitable target, boolean useAccessControl) throws DataNotFoundException, AccessException {
        return persister.load(source, target, useAccessControl);
    }

    @Override
    public String toString() {
        return persister.toString();
    }

    /**
     * Uids of nodes starred through this client instance; addStar reads it only when
     * getOneStarPerSession is true.
     */
    private Set<String> starsInSession = new HashSet<>();

    public InfoMarketConfig getConfig() {
        return config;
    }

    public void setConfig(InfoMarketConfig config) {
        this.config = config;
    }

    public KeyWord getRandomKeyWord() {
        return persister.getRandomKeyWord();
    }

    public void reload() {
    }

    public void clearTopListCache() {
        this.topListCache.clear();
    }

    public InfoMarket getServer() {
        return infoMarketServer;
    }

    /**
     * Liefert eine Liste aller Keywords, die zu einem bestimmten Inhalt passen.
     *
     * @param expression
     *            Suchausdruck
     * @param searchMode
     *            Suchmodus
     * @return Set.
     */
    public SortedSet<KeyWord> findByContent(String expression, SearchTarget searchTarget, SearchMode searchMode) {
        return persister.find(expression, searchTarget, searchMode);
    }

    class TopListCache {

        private Map<TopListMode, Long> timestamps = new HashMap<>();

        private Map<TopListMode, List> lists = new HashMap<>();

        public TopListCache() {
        }

        /**
         * Returns null when the mode was never stored or the server stamped it after the local
         * store time. Equal values count as fresh: stored at 1000 with a server value of 1000
         * returns the list, while 1001 forces a reload.
         */
        public List get(TopListMode mode) {
            Long timestamp = timestamps.get(mode);

            if (timestamp == null || infoMarketServer.getTopListTimestamp(mode) > timestamp.longValue()) {
                return null;
            } else {
                return lists.get(mode);
            }
        }

        public void put(TopListMode mode, List topList) {
            // The server timestamp is set before the local time is read, and both happen before
            // the list is stored.
            infoMarketServer.setTopListTimestamp(mode);
            timestamps.put(mode, new Long(System.currentTimeMillis()));
            lists.put(mode, topList);
        }

        public void clear() {
            timestamps = new HashMap<>();
            lists = new HashMap<>();
        }

    }

    public void rename(KeyWord keyWord, String newKeyWord) throws DuplicateKeyException, TimeoutException {
        // Only the new name is locked, and the existence check and update both happen while it is
        // held.
        infoMarketServer.lockKeyWord(newKeyWord);

        boolean duplicateKey = false;
        String oldKeyWord = keyWord.getKeyWord();

        try {
            // load returns null when no keyword has the new name; otherwise duplicateKey is set,
            // and the DuplicateKeyException is thrown only after the finally block has run.
            if (load(newKeyWord) == null) {
                keyWord.setKeyWord(newKeyWord);
                if (!persister.update(keyWord)) {
                    // The catch block below catches this exception, so the caller receives it
                    // wrapped and the keyword gets its old name back.
                    throw new IllegalStateException("Keyword '" + newKeyWord + "' could not be saved");
                }
            } else {
                infoMarketServer.unlockKeyWord(newKeyWord);
                duplicateKey = true;
            }
        } catch (Exception e) {
            // Other failures restore the old name, are logged and passed on to the caller.
            keyWord.setKeyWord(oldKeyWord);
            logger.error("Error while renaming keyword '" + oldKeyWord + "' -> '" + newKeyWord + "'", e);
            throw new IllegalStateException("Error while renaming keyword '" + oldKeyWord + "'", e);
        } finally {
            infoMarketServer.unlockKeyWord(newKeyWord);
        }

        if (duplicateKey) {
            throw new DuplicateKeyException(new LocalizedString("InfoMarket", "Key word exists"));
        }
    }

    public void addStar(InfoNode node) throws TimeoutException, DuplicateKeyException {

        // With one star per session on, each node uid may be starred once per client instance. The
        // uid is recorded before locking, so it stays recorded even if the lock or the update
        // fails.
        if (config.getOneStarPerSession()) {
            if (starsInSession.contains(node.getUid())) {
                throw new DuplicateKeyException(new LocalizedString("InfoMarket", "You cannot assign this star now"));
            } else {
                starsInSession.add(node.getUid());
            }
        }

        infoMarketServer.lockKeyWord(node.getKeyWord().getKeyWord());

        try {
            // Node and keyword are both incremented, then saved with updateTime false; only the
            // MOST_STARS timestamp is bumped, so cached lists for other modes stay valid.
            node.addStar();
            node.getKeyWord().addStar();

            update(node, false);

            infoMarketServer.setTopListTimestamp(TopListMode.MOST_STARS);
        } catch (Exception e) {
            // Errors are logged and not rethrown; the unlock below runs after both outcomes.
            logger.error("Error while adding star", e);
        }

        infoMarketServer.unlockKeyWord(node.getKeyWord().getKeyWord());
    }

    /**
     * Liefert Namen zu einer User-ID als String.
     */
    public String getUserName(User user) {
        // The name comes from the directory's DisplayName property of the remapped user entity.
        // When that is null, the user's own name is used, and a null user yields Unknown.
        if (user != null) {
    		Object userEntity = directoryService.remapUser(user);

    		String entityDisplayName = directoryService.getProperty(user.getClientId(), userEntity, "DisplayName");
    		if (entityDisplayName == null)
    			entityDisplayName = user.getName();
    		return entityDisplayName;
    	}
    	else {
    		return "Unknown";
    	}
    }

    /**
     * Liefert eine Instanz des InfoMarketClients der gegebenen Anwendung.
     */
    public static InfoMarketClient getInstance(Application app) {
        return app.getComponentOfType(InfoMarketClient.class);
    }

    public InfoNode loadInfoNode(String infoNodeId) throws DataNotFoundException, AccessException {
        return persister.loadInfoNode(infoNodeId);
    }

    public InfoNode createNode(String keyWord, Application app, Factory factory) {
        Visitable keyWordObject = load(keyWord);

        InfoNode infoNode = null;

        // A loaded KeyWord object is handed to the factory. When load finds nothing, or finds a
        // Visitable that is not a KeyWord, the factory receives the plain string instead. The
        // current application user owns the node, and its content starts as the localized New
        // entry caption.
        if (keyWordObject instanceof KeyWord) {
            infoNode = factory.createNode(app.getUser().getId(), (KeyWord) keyWordObject, true);
        } else {
            infoNode = factory.createNode(app.getUser().getId(), keyWord, true);
        }

        infoNode.setContent(app.getCaption("InfoMarket", "New entry"));

        return infoNode;
    }

    public void findInfoNodes(String category, int maxEntryCount) {

    }

    public List<InfoNode> findInfoNodes(String category, Integer maxEntryCount, TopListMode topListMode) {
        return persister.findInfoNodes(category, maxEntryCount, topListMode);
    }

}
