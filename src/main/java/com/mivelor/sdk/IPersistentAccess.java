package com.mivelor.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * This interface will provide access to persistent storage.
 * 
 * 
 */
public interface IPersistentAccess {

	/**
	 * Retrieves the stream object used to write to the specified data object.
	 * 
	 * @param key
	 *            the data object of which the stream is to be retrieved -
	 *            "general.dat" - "settings.dat" - "tld.dat"
	 * 
	 * @return OutputStream opened for writing, must not be <code>null</code>
	 * 
	 * @throws IOException
	 *             the i o exception
	 */
	OutputStream openOutput(String key) throws IOException;

	/**
	 * Retrieves the stream object used to read from the specified data object.
	 * 
	 * @param key
	 *            the data object of which the stream is to be retrieved -
	 *            "general.dat" - "settings.dat" - "tld.dat"
	 * @return InputStream opened for reading, or <code>null</code> if the data
	 *         object does not exists
	 * @throws IOException
	 *             the i o exception
	 */
	InputStream openInput(String key) throws IOException;

	/**
	 * Get the modification time-stamp of the specified data object.
	 * 
	 * @param key
	 *            the data object of which the time-stamp is to be retrieved
	 *            -"general.dat"-"settings.dat"-"tld.dat"
	 * @return the modification time stamp as a Date object, or <code>null</code>
	 *         if not found
	 */ 
	Date lastModified(String key);

	/**
	 * Delete the specified data object, if it exists.
	 * 
	 * @param key
	 *            the data object to delete
	 * @return true if the data object was existing, false otherwise
	 */
	boolean deleteData(String key);
}
