package com.mivelor.sdk;

import com.mivelor.sdk.session.SessionBroker;
import com.mivelor.sdk.session.Url2;
import com.mivelor.sdk.session.UrlCache;
import com.mivelor.sdk.session.UrlRuleSet;
import com.mivelor.sdk.session.VersionInfo;
import com.mivelor.sdk.util.Log2;
import com.mivelor.sdk.util.LogRouter;
import com.mivelor.sdk.util.Strings;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * URL Filtering SDK (cturlfsdk) allows users to classify URLs into predefined
 * categories. Call init() before any other method.
 * 
 * 
 */
public class Cturlfsdk {

	private SessionBroker broker = null;
	private UrlCache cache = null;
	
	/**
	 * Classifies a given URL.
	 *
	 * @param _url the url to classify
	 * 
	 * @return ArrayList categories
	 * 
	 * @throws MalformedURLException
	 *             the malformed url exception
	 * @throws HttpException
	 *             the http exception
	 * @throws ConnectionException
	 *             the connection exception
	 * @throws ProtocolException
	 *             the protocol exception
	 * @throws CturlfException
	 *             the cturlf exception
	 */
	public ArrayList classifyUrl(String _url)
			throws MalformedURLException, HttpException, ConnectionException,
			ProtocolException, CturlfException {
		String urlregex = null;

		Url2 url = new Url2(_url);
		// Host labels are looked up in the URL list; a hit is rejoined with dots and becomes the
		// cache key, otherwise the whole URL is the key.
		String list[] = broker.getWebSecUrlList().lookup(url.getHost().split("\\."));
		if (list != null) {
			urlregex = Strings.join(list, ".");
		}
		if (urlregex == null) {
			urlregex = _url;
		}

		// Refusing here when not authenticated also wakes the broker thread from its wait so it
		// retries authentication at once.
		if (broker.isAuthenticated() == false) {
			broker.interrupt();
			throw new CturlfException("No connection to center.");
		}

		UrlRuleSet rules = cache.get(urlregex);
		if (rules == null) {
			// A cache miss asks the session for rules and caches them; a null result ends the call
			// with an exception.
			rules = broker.getSession().classifyUrl(_url, urlregex, broker);
			if (rules == null) {
				throw new CturlfException("Classification failed");
			}
			cache.put(rules);
		}

		// rules were found for the domain, match sub tree
		String match = rules.match(url);
		// When the rule set names a deeper match than its own key, that subtree is fetched and
		// cached separately.
		if (!rules.getName().equals(match)) {
			rules = cache.get(match);
			if (rules == null) {
				rules = broker.getSession().classifyUrl(_url, match, broker);
				// A null result from this second lookup ends the call with an exception, like the
				// first lookup.
				if (rules == null) {
					throw new CturlfException("Classification failed");
				}
				cache.put(rules);
			}
		}

		// loop through cats
		int[] cats = rules.getGroups();
		Log2.debug("Cturlfsdk.ClassifyUrl()", "Num of cats=" + cats.length);
		ArrayList result = new ArrayList();
		ArrayList addedIds = new ArrayList();
		Integer rId;
		Integer[] mapCatId;
		Category cat;
		// Each group id maps to zero or more category ids; unmapped groups and unknown ids are
		// skipped.
		for (int i = 0; i < cats.length; i++) {
			rId = new Integer(cats[i]);
			mapCatId = broker.getCategoryIds(rId.intValue());
			if (mapCatId != null) {
				for (int j = 0; j < mapCatId.length; j++) {
					if (mapCatId[j].intValue() != Category.CATEGORY_UNKNOWN) {
						cat = broker.getCategory(mapCatId[j].intValue());
						if (cat == null) {
							// A category id with no replacement kit still gets reported, with an
							// empty name and description.
							cat = new Category(mapCatId[j].intValue(), "", "");
						}
						// Each category id is listed once, including placeholder entries.
						if (!result.contains(cat) && !addedIds.contains(mapCatId[j])) {
							result.add(cat);
							addedIds.add(mapCatId[j]);
							Log2.debug("Cturlfsdk.ClassifyUrl()", "Category: " + mapCatId[j]);
						}
					}
				}
			}
		}

		// if no categories are found return category for 'unrecognized'
		if (result.size() == 0) {
			// The result is never empty; with no mapped categories it holds one Unknown entry.
			result.add(new Category(Category.CATEGORY_UNKNOWN, "Unknown",
					""));
			Log2.debug("Cturlfsdk.ClassifyUrl()", "No categores found, adding Unknown!!");
		}

		return result;
	}
	
	/**
	 * Clean the persistent storage object.
	 */
	public void cleanPersistent() {
		broker.clearCache();
	}
	
	/**
	 * Gets the version of this SDK in a string.
	 * 
	 * @return the version string
	 */
	public String getVersion() {
		// Example: major 7, minor 3, build 61 formats as "7.03.0061".
		return String.format("%d.%02d.%04d",
				VersionInfo.major, VersionInfo.minor,
				VersionInfo.build);
	}
	
	/**
	 * Gets the whole category list from server.
	 * 
	 * @return the all kits
	 */
	public ArrayList getWebSecCatList() {
		return broker.getWebSecCatList();
	}
	
	/**
	 * Initializes the sdk. Must be the first method to be called from outside for allowing usage of
	 * the sdk methods, i.e. classifyUrl.
	 *
	 * @param _sConnStr the connection string
	 * @param _persistentAccess the persistent access object
	 * @param _log the log object
	 * 
	 * @throws CturlfException
	 *             the cturlf exception
	 * @throws IllegalArgumentException the illegal argument exception
	 */
	
	public void init(String _sConnStr, IPersistentAccess _persistentAccess, ILog _log) throws CturlfException, IllegalArgumentException {
		if(_sConnStr == null){
			throw new IllegalArgumentException("sConnStr argument must not be null or empty");
		}
		
		if(_persistentAccess == null){
			throw new IllegalArgumentException("persistentAccess argument must not be null");
		}
		
		if(_log == null){
			throw new IllegalArgumentException("log argument must not be null");
		}
		
		
		LogRouter.getInstance().setLogger(_log);
		
		// The logger is set before this check so the empty-string error can be logged.
		if (_sConnStr.length() == 0) {
			Log2.error("Cturlfsdk::initCturlfsdk ", "Empty Connection String");
			throw new CturlfException("Connection String is Empty");
		}

		// initialize session broker

		broker = new SessionBroker();
		broker.init(_sConnStr, _persistentAccess);
		// The cache size comes from the settings key WebSecCacheMaxEntries, or 100 when it is
		// absent; a non-numeric value throws NumberFormatException.
		String size = (String) broker.getSettings().get("WebSecCacheMaxEntries");
		int iSize = 100;
		if (size != null) {
			iSize = Integer.parseInt(size);
		}

		cache = new UrlCache(iSize, _persistentAccess);

		// A failed cache load is only logged, so init still succeeds with an empty cache.
		try {
			cache.load();
		} catch (Exception e) {
			Log2.error("Cturlfsdk::initCturlfsdk ", "Failed to load persistent cache");
		}
		Log2.debug("Cturlfsdk::initCturlfsdk ", "Initialized");
	}
	
	/**
	 * Loads cache from persistent
	 */
	public void loadWebSecCache() {
		if(cache != null) {
			cache.load();
		}
	}

	/**
	 * Saves cache to persistent
	 */
	public void saveWebSecCache() {
		if(cache != null) {
			cache.save();
		}
	}
}
