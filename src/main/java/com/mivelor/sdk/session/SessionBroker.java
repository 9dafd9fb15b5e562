package com.mivelor.sdk.session;

import com.mivelor.sdk.Category;
import com.mivelor.sdk.CturlfException;
import com.mivelor.sdk.IPersistentAccess;
import com.mivelor.sdk.util.Log2;
import com.mivelor.sdk.util.PropertyParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * Broker handles session information, asynchronous reconnection to center and
 * saves persistent information to persistent storage.
 * 
 * 
 */
public final class SessionBroker extends Thread  {
	private IPersistentAccess persistentAccess;
	CenterSelector centerSelector = null;
	private boolean authenticated = false;
	private Session sessionInfo = null;

	private ConfigProperties settings = null;
	private TldService webSecUrlList = null;
	private String customerKey = "";
	private String serverAddress = "";
	/**
	 * Maps a group id to an Integer array of category ids, and is replaced whole by
	 * initCategoryMapping.
	 */
	private HashMap categoryMap = new HashMap(); // Integer,
											// Integer[]
	private ReplacementKits replacementKits = null;
	private Persister sessionStore = null;
	private Persister settingsStore = null;
	private int failureCount = 0;
	private int authLoopIntervalMs = 30 * 1000; // 30sec
	/**
	 * Number of communication errors after which a new data center is chosen; it can be changed by
	 * a server setting.
	 */
	private int findBestCenterTrigger = 10;

	private synchronized void markAuthenticated() {
		authenticated = true;
	}

	/**
	 * Choosing a new center makes a new Session, keeping the old key when there is one.
	 */
	private synchronized void connect() throws CturlfException {

		if (settings.getProperty("ServerAddress") == null) {
			Log2.error("CTSessionBroker::ConnectionIsDown ", "ServerAddress not found");
			throw new CturlfException("ServerAddress not found");
		}
		centerSelector = new CenterSelector(settings.getProperty("ServerAddress"));

		// on 1st the authenticated will be false
		// try to find the best center
		serverAddress = centerSelector.findBestCenter();

		if (sessionInfo != null) {
			sessionInfo = new Session(sessionInfo.getKey());
		} else {
			sessionInfo = new Session();
		}
	}

	/**
	 * If not yet authenticated, persisted state is loaded even when connect fails, and a complete
	 * load counts as authenticated offline; the connect error is rethrown afterwards.
	 */
	private synchronized void authenticate() throws CturlfException {
		CturlfException ctx = null;

		Log2.debug("CTSessionBroker.Authenticate()", "Authenticate");
		if (!isAuthenticated()) {
			try {
				connect();
			} catch (CturlfException e) {
				ctx = e;
				Log2.error("CTSessionBroker.Authenticate()", "Failed to connect to server");
			}
			Log2.debug("CTSessionBroker.Authenticate()", "Session object should exist");
			boolean loaded = true;
			Session sessionObj;
			if ((sessionObj = (Session) sessionStore.load()) != null) {
				sessionInfo = sessionObj;
			} else {
				loaded = false;
			}

			ConfigProperties settingsObj;
			if ((settingsObj = (ConfigProperties) settingsStore.load()) != null) {
				settingsObj.parseSettings(customerKey);
				settings = settingsObj;
			}
			initCategoryMapping();

			// Every piece must restore for the persisted state to count as loaded.
			loaded &= webSecUrlList.restore();
			loaded &= replacementKits.restore();

			if (loaded) {
				Log2.debug("CTSessionBroker.Authenticate()", "Persistent loaded");
				markAuthenticated();
			}
			if (ctx != null) {
				throw ctx;
			}
		}
		// An authenticated session that has not expired returns with no server call; getExpiresAt
		// is compared in seconds.
		if (isAuthenticated()) {
			boolean expired = false;
			Date now = new Date();

			if (null != sessionInfo) {
				if (now.getTime() / 1000 >= sessionInfo.getExpiresAt()) {
					expired = true;
					Log2.debug("CTSessionBroker.TestSessionExpiration()",
							"Now=" + now.getTime() + ", Exp timestamp="
									+ sessionInfo.getExpiresAt());
				}
			}
			if (!expired) {
				return;
			}
		}

		Log2.debug("CTSessionBroker.Authenticate()", "Performing auth to server");

		// Reached when never authenticated or when the session has expired; the server refreshes
		// the session, the timers, the URL list, the kits and the mapping, and then it is all
		// persisted.
		sessionInfo.authenticate(this);

		// if success get settings from cie
		String sCmd = "";

		// set up timers from settings
		sCmd = settings.getProperty("X-URLFFindBestCenterTigger");
		if (sCmd != null) {
			findBestCenterTrigger = Integer.parseInt(sCmd);
		}

		// set up timers from settings
		sCmd = settings.getProperty("X-URLFAuthenticationLoop");
		if (sCmd != null) {
			// This value is used as milliseconds for the wait in run().
			authLoopIntervalMs = Integer.parseInt(sCmd);
		}

		// reinit tld list
		webSecUrlList.reinitialize(settings.getProperty("X-WebSec-MozillaURLList"));

		// reinit categories
		replacementKits.reinitialize(settings.getProperty("X-URLFReplKitUrl"));

		initCategoryMapping();

		sessionStore.save(sessionInfo);
		settingsStore.save(settings);

		// success
		markAuthenticated();
	}

	private boolean initCategoryMapping() {
		String mapString = settings.getProperty("X-WebSec-Map");
		if (mapString == null) {
			Log2.error("CTSessionBroker.initCategoryMapping()",
					"X-WebSec-Map not found in settings.");
			return false;
		}

		HashMap temp = new HashMap(); // Integer, // Integer[]
		// Entries split on commas not preceded by a backslash, and values inside an entry split on
		// a backslash and comma. Example: "5=1\,2,6=3" maps 5 to [1,2] and 6 to [3].
		Properties cats = PropertyParser.parse(mapString, "(?<!\\\\),", "=");
		Enumeration<?> keys = cats.propertyNames();
		while (keys.hasMoreElements()) {
			String skey = (String) keys.nextElement();
			int key = Integer.parseInt(skey);
			String[] values = cats.getProperty(skey).split("\\\\,");
			Integer[] intvals = new Integer[values.length];
			for (int vi = 0; vi < values.length; ++vi) {
				intvals[vi] = Integer.parseInt(values[vi]);
			}
			temp.put(key, intvals);
		}
		categoryMap = temp;
		Log2.debug("CTSessionBroker.initCategoryMapping()", "Category mapping initialized.");
		return true;
	}

	private boolean isSessionExpired() {
		boolean expired = false;
		Date now = new Date();

		if (null != sessionInfo) {
			if (now.getTime() / 1000 >= sessionInfo.getExpiresAt()) {
				expired = true;
				Log2.debug("CTSessionBroker.TestSessionExpiration()",
						"Now=" + now.getTime() + ", Exp timestamp="
								+ sessionInfo.getExpiresAt());
			}
		}

		return expired;
	}

	/**
	 * Load cached session data from persistent storage. If session is expired,
	 * settings will be loaded, but the session needs to be recreated.
	 * 
	 * @return true, if successful
	 */
	private boolean loadCachedSession() {
		boolean loaded = true;
		Session sessionObj;
		if ((sessionObj = (Session) sessionStore.load()) != null) {
			sessionInfo = sessionObj;
		} else {
			loaded = false;
		}

		ConfigProperties settingsObj;
		if ((settingsObj = (ConfigProperties) settingsStore.load()) != null) {
			settingsObj.parseSettings(customerKey);
			settings = settingsObj;
		}
		initCategoryMapping();

		loaded &= webSecUrlList.restore();
		loaded &= replacementKits.restore();

		return loaded;
	}

	private boolean persist() {
		boolean success = true;
		success &= sessionStore.save(sessionInfo);
		success &= settingsStore.save(settings);
		success &= webSecUrlList.persist();
		success &= replacementKits.save();

		return success;
	}

	/**
	 * Gets the category by id.
	 * 
	 * @param id
	 *            the id
	 * 
	 * @return the category
	 */
	public final Category getCategory(int id) {
		return (replacementKits.getKit(id));
	}

	/**
	 * Error handler. Any connection error should call this method to check if
	 * the best center should be re-established.
	 */
	public final synchronized void onComError() {
		// Each error adds to the count; when it reaches the trigger the center is chosen again,
		// and the count resets only when that reconnect works.
		if (++failureCount >= findBestCenterTrigger) {
			try {
				connect();
				failureCount = 0;
			} catch (CturlfException e) {
				Log2.error("CTSessionBroker::SetComError ", "Failed to next DC");
			}
		}
	}

	/**
	 * Sets the settings.
	 * 
	 * @param _settings
	 *            the new settings
	 */
	public final void setSettings(ConfigProperties _settings) {
		settings = _settings;
	}

	/**
	 * Init. Must be called before any other method. Calls start() method.
	 * 
	 * @param _sKey
	 *            the customer key
	 * @param _persistentAccess
	 *            the persistent access object
	 * @return true, if successful
	 */
	public final boolean init(String _sKey,
			IPersistentAccess _persistentAccess) {
		customerKey = _sKey;
		settings = new ConfigProperties(customerKey);

		persistentAccess = _persistentAccess;
		webSecUrlList = new TldService(persistentAccess);
		replacementKits = new ReplacementKits(persistentAccess);
		sessionStore = new FilePersister(FileNames.generalFile,
				persistentAccess);
		settingsStore = new FilePersister(FileNames.settingsFile,
				persistentAccess);

		// A failed first authentication is ignored; the background thread keeps retrying.
		try {
			authenticate();
		} catch (CturlfException e) {
		}

		start();

		return true;
	}

	/**
	 * Checks if is authenticated.
	 * 
	 * @return true, if is authenticated
	 */
	public final synchronized boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * Gets the category ids.
	 * 
	 * @param nExpId
	 *            the n exp id
	 * @return the category ids
	 */
	public final Integer[] getCategoryIds(int nExpId) {
		// Returns null for a group id that has no mapping.
		return (Integer[]) categoryMap.get(new Integer(nExpId));
	}

	/**
	 * Gets the tld list.
	 * 
	 * @return the tld list
	 */
	public final TldService getWebSecUrlList() {
		return webSecUrlList;
	}

	/**
	 * Gets the session info object.
	 * 
	 * @return the session
	 */
	public final Session getSession() {
		return sessionInfo;
	}

	/**
	 * Gets the settings.
	 * 
	 * @return the settings
	 */
	public final ConfigProperties getSettings() {
		return settings;
	}

	/**
	 * Gets the server address.
	 * 
	 * @return the server address
	 */
	public final String getServerAddress() {
		return serverAddress;
	}
	
	/**
	 * Gets the whole category list from server.
	 *
	 * @return the all kits
	 */
	public final ArrayList getWebSecCatList() {
		
		return replacementKits.getAllKits();
	}
	
	/**
	 * Delete all persisted data objects.
	 */
	public final void clearCache() {
		persistentAccess.deleteData(FileNames.cacheFile);
		persistentAccess.deleteData(FileNames.tldFile);
		persistentAccess.deleteData(FileNames.settingsFile);
		persistentAccess.deleteData(FileNames.replKitFile);
		persistentAccess.deleteData(FileNames.generalFile);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public final void run() {
		 // Authenticates again every authLoopIntervalMs; interrupt() wakes it early.
		 while (true) {
			Log2.debug("CTSessionBroker::run()", "Started");
			try {
				Log2.debug("CTSessionBroker::run()", "Authenticate");
				authenticate();
			} catch (CturlfException e) {
				Log2.error("CTSessionBroker::run()",
						"Authentication failed: " + e.getMessage() + ". Will try later.");
			}
			// authenticate regularly
			try {
				synchronized (this) {
					wait(authLoopIntervalMs, 0);
				}
			} catch (InterruptedException irx) {
				Log2.debug("CTSessionBroker::run()", "INTERRUPTED");
			}
		 }
	}

}
