package com.mivelor.sdk.session;

import com.mivelor.sdk.IPersistentAccess;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This module implements and LRU cache factory for all 
 * url results of the CTU service. this module is build
 * over the LruCache wrapped by syncronization and persistant 
 * access classes
 */
public final class UrlCache
{
	/** Syncronization read\write lock for internal data integrity*/
    private ReentrantReadWriteLock lock;
    /** LRU cache implementation*/
    private LruCache cache;
    /** CTU persistent layer abstract*/
    private Persister store = null;
    /** number of elements to cache*/
    private int capacity;
    
    /**
     * public constructor manipulating and initializing the 
     * sync mechanics
     * @param capacity cache capacity
     * @param access reference for persistent access for restore-to 
     *        file capabilities
     */
    public UrlCache(int capacity, IPersistentAccess access)
    {
        lock = new ReentrantReadWriteLock(true);
        this.capacity = capacity;
        cache = new LruCache(capacity);
        store = new FilePersister("cache.dat", access); 	
    }
    
    /**
     * cache get operation, fetches the ruleset object for the url by 
     * the url hashed key.
     * @param key pre-hashed url string
     * @return returns url rule set object on hit, and null on miss
     */
    public final UrlRuleSet get(String key)
    {
        UrlRuleSet urlr;
        
        lock.readLock().lock();
        
        try
        {
            urlr = (UrlRuleSet) cache.get(key);
        }
        finally
        {
            lock.readLock().unlock();
        }


        if(urlr != null)
        {
            return urlr;
        }
        else
            return null;
    }

    /**
     * put a new value into the cache factory.
     * @param urlr the url rule set object to put into the cache, keyed by its name.
     */
    public final void put(UrlRuleSet urlr)
    {
        lock.writeLock().lock();
        try
        {
            cache.put(urlr.getName(), urlr);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * load factory with persistant entries
     * @return true if entries were loaded
     */
    public final boolean load()
    {
        LruCache temp;
        
        if((temp = (LruCache) store.load()) != null)
        {
            lock.writeLock().lock();
            try
            {
                cache = temp;
            }
            finally
            {
                lock.writeLock().unlock();
            }
            return true;
        }
        else
            return false;
        
    }

    /**
     * save current existing entries into persistent media
     * @return the result of the save
     */
    public final boolean save()
    {
        // Persist
    	LruCache tmp;
        lock.writeLock().lock();
        try
        {
            tmp = cache;
            return store.save(tmp);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }
}
