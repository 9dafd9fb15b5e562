package com.mivelor.sdk.session;

import com.mivelor.sdk.Category;
import com.mivelor.sdk.IPersistentAccess;
import com.mivelor.sdk.util.KitFileParser;
import com.mivelor.sdk.util.Log2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Replacement Categories.
 * 
 * 
 */
public final class ReplacementKits {
	private HashMap kits = new HashMap();
	private String url = null;
	private KitFileParser parser = null;
	Object lock = new Object();
	Persister store;
	IPersistentAccess persistentAccess = null;

	/**
	 * Instantiates a new replacement kits instance.
	 * 
	 * @param _persistentAccess
	 *            the persistent access object
	 */
	public ReplacementKits(IPersistentAccess _persistentAccess) {
		persistentAccess = _persistentAccess;
		// construct persistent store
		store = new FilePersister(FileNames.replKitFile, persistentAccess);
	}

	/**
	 * Loads categories.
	 */
	private void loadKits() {
		// Section names are the numeric kit ids; a name that is not numeric throws
		// NumberFormatException.
		int kitCount = parser.getSectionCount();
		String[] keys = parser.getSectionNames();

		// The map is built separately and swapped in whole, so readers never see a partly filled
		// map.
		HashMap lKits = new HashMap();
		String id;
		String name;
		String description;
		Category category;

		for (int k = 0; k < kitCount; k++) {
			id = keys[k];
			name = parser.getValue(id, "Name");
			description = parser.getValue(id, "Description");

			category = new Category(Integer.parseInt(id), name, description);

			Log2.debug("CTReplacementKits::loadReplacementKit", "Loading: " + name);

			lKits.put(Integer.parseInt(id), category);

		}

		Log2.debug("CTReplacementKits::loadReplacementKit", "Loaded Successfully");
		// The parsed kits are saved before they replace the current map.
		store.save(lKits);
		kits = lKits;
	}

	/**
	 * count of kits.
	 * 
	 * @return the number of kits
	 */
	private int kitCount() {
		return kits.size();
	}
	
	/**
	 * Gets the kit specified by category id.
	 * 
	 * @param kitId
	 *            kit id
	 * 
	 * @return kit
	 */
	public final Category getKit(int kitId) {
		return (Category) kits.get(kitId);
	}

	/**
	 * Gets the all kits.
	 * 
	 * @return the all kits
	 */
	public final ArrayList getAllKits() {
		ArrayList result = null;

		result = new ArrayList(kits.values());
		return result;
	}

	/**
	 * Initialize the categories.
	 * 
	 * @param string
	 *            the string
	 * 
	 * @return true, if successful
	 */
	public final boolean reinitialize(String string) {
		HttpGet request;
		HttpResponse response;
		DefaultHttpClient httpClient = null;

		url = string;
		String strResponse = null;
		BufferedReader reader = null;

		try {
			request = new HttpGet(url);

			// The stored timestamp is sent as If-Modified-Since so the server can answer 304 when
			// nothing changed.
			String modifiedDate = store.getLastModified();

			// Adding the if-modified-since header in the case of persited file
			// already exists
			request.addHeader(new BasicHeader("If-Modified-Since", modifiedDate));

			httpClient = new DefaultHttpClient();

			// A new client is made on every call.
			response = httpClient.execute(request);

			int statusCode = response.getStatusLine().getStatusCode();

			// Only a 200 reparses the kits; a 304 counts as success and keeps the current kits,
			// and any other status fails.
			if (statusCode == HttpStatus.SC_OK) {
				Log2.info("CTReplacementKits::reinitialize",
						"ReplacementKit file downloaded successfully");
				// get the file content
				strResponse = EntityUtils.toString(response.getEntity());
				// open a reader
				reader = new BufferedReader(new StringReader(strResponse));
				// pass reader to parse
				parser = new KitFileParser(reader);
				loadKits();
				Log2.debug("CTReplacementKits::reinitialize", "Loaded");
			} else if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
				Log2.info("CTReplacementKits::reinitialize",
						"ReplacementKit file not modified");
				return (true);
			} else {
				Log2.info("CTReplacementKits::reinitialize",
						"ReplacementKit file downloaded failed");
				return (false);
			}

		} catch (ClientProtocolException e) {
			Log2.warn("CTReplacementKits::reinitialize", "ClientProtocolException caught: "
					+ e.getMessage());
			return (false);
		} catch (IllegalStateException e) {
			Log2.warn("CTReplacementKits::reinitialize", "IllegalStateException caught: "
					+ e.getMessage());
			return (false);
		} catch (IOException e) {
			Log2.warn("CTReplacementKits::reinitialize", e.getClass().toString()
					+ " caught: " + e.getMessage());
			return (false);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		Log2.debug("CTReplacementKits::reinitialize", "Finished");
		return (true);
	}

	/**
	 * Restore kits.
	 * 
	 * @return true, if successful
	 */
	public final boolean restore() {
		// On a missed load the current kits stay and false is returned.
		HashMap temp = (HashMap) store.load();
		if (temp != null)
			kits = temp;
		return (temp != null);
	}

	/**
	 * Saves kits.
	 * 
	 * @return true, if successful
	 */
	public final boolean save() {
		boolean result = true;
		result &= store.save(kits);
		return result;
	}
}
