/*
 * Saves one object to a single named entry of an IPersistentAccess store using Java serialization,
 * and loads it back. save casts its argument to Serializable and writes it through an
 * ObjectOutputStream; load reads it back through an ObjectInputStream. Both steps run while
 * holding this object's monitor, so a save and a load on the same instance never interleave.
 * Failures are logged and reported as false or null instead of being thrown.
 */
package com.mivelor.sdk.session;

import com.mivelor.sdk.IPersistentAccess;
import com.mivelor.sdk.util.Log2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Date;

import org.apache.http.impl.cookie.DateUtils;

/**
 * Stores and loads the persistent data through an {@link IPersistentAccess}.
 */
public final class FilePersister extends Persister {
	/**
	 * Sets the inherited fileName and storage fields that every other method reads; neither is
	 * checked for null here.
	 */
	public FilePersister(String file_name, IPersistentAccess storage) {
    	this.fileName = file_name;
		this.storage = storage;
    }
    
    /**
     * Returns true only when the whole object has been written and both streams closed; any
     * IOException, including failing to open the output, yields false.
     */
    private boolean savePersistent(Serializable object) {
		synchronized(this) {
			String point = "FilePersister.savePersistent()";
			try {
	    		OutputStream os = storage.openOutput(fileName);
	    		try {
					ObjectOutputStream oos = new ObjectOutputStream(os);
			    	oos.writeObject(object);
			    	// Closing the ObjectOutputStream flushes its buffered bytes, and the finally
			    	// below closes the underlying stream even when writing throws.
			    	oos.close();
	    		} finally {
	    			os.close();
	    		}
				Log2.info(point, "Persistent saved: " + fileName);
				return true;
			} catch (FileNotFoundException fnfe) {
				Log2.error(point, "FileNotFoundException caught while tring to save persistent " + fileName + ". Error: " + fnfe.getMessage());
			} catch (IOException ioe) {
				Log2.error(point, ioe.getClass().toString() + " caught while tring to save persistent " + fileName + ". Error: " + ioe.getMessage());
			}

			return false;
		}
    }

    /**
     * Returns the deserialized object, or null on any failure. A missing entry is left in place,
     * while an unknown class, a corrupt stream or any other read error deletes the stored entry.
     */
    private Serializable loadPersistent() {
		synchronized(this) {
			String point = "FilePersister.loadPersistent()";
	    	try {
		    	InputStream is = storage.openInput(fileName);
		    	Serializable object;
		    	try {
			    	ObjectInputStream ois = new ObjectInputStream(is);
			    	object = (Serializable) ois.readObject();
			    	ois.close();
		    	} finally {
		    		is.close();
		    	}
				Log2.info(point, "Persistent loaded: " + fileName);
		    	return object;
			} catch (ClassNotFoundException cce) {
				Log2.error(point, "ClassNotFoundException caught while tring to load persistent " + fileName + ". Error: " + cce.getMessage());
				storage.deleteData(fileName);
			} catch (FileNotFoundException fnfe) {
				Log2.error(point, "Cannot find persitent " + fileName);
			} catch (StreamCorruptedException sce) {
				Log2.error(point, "StreamCorruptedException caught while tring to load persistent " + fileName + ". Error: " + sce.getMessage());
				storage.deleteData(fileName);
			} catch (IOException ioe) {
				Log2.error(point, ioe.getClass().toString() + " caught while tring to load persistent " + fileName + ". Error: " + ioe.getMessage());
				storage.deleteData(fileName);
			}

			return null;
		}
    }

	/**
	 * Formats the entry's modification time in the HTTP date form; when the store reports no date,
	 * time zero of the epoch is used.
	 */
	@Override
	public final String getLastModified() {
		Date date = storage.lastModified(fileName);
		if (null == date)
			date = new Date(0);
		return DateUtils.formatDate(date, "EEE, d MMM yyyy HH:mm:ss 'GMT'");
	}

	/**
	 * A non-Serializable argument makes this cast throw ClassCastException, which is not caught
	 * here.
	 */
	@Override
	public final boolean save(Object o) {
		return savePersistent((Serializable)o);
	}

	@Override
	public final Object load() {
		return loadPersistent();
	}
}
