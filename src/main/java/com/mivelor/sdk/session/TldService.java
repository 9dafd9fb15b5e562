package com.mivelor.sdk.session;

import com.mivelor.sdk.CturlfException;
import com.mivelor.sdk.HttpException;
import com.mivelor.sdk.IPersistentAccess;
import com.mivelor.sdk.util.Log2;
import com.mivelor.sdk.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * Holds the TLD rules, downloads them from the server, restores them
 * from persistent storage and persists them.
 */
public final class TldService
{
    /** Exact rule*/
    static final int MATCH_EXACT = 7000;
    /** Wildcard rule*/
    static final int MATCH_WILDCARD = 7001;
    /** Suffix rule*/  
    static final int MATCH_SUFFIX = 7002;   
    /** Hierarchical data structure holding all TLD rules*/
    private HashMap rules = new HashMap();
    /** TLD download URL*/
    String tldUrl = null;
    /** Object used for sync operations with the cache*/
    Object lock = new Object();
    /** Web-apps access to persistence*/
    IPersistentAccess access;
    /** Persister object*/
    Persister store = null;
    /** TLD rules list*/
    private ArrayList tldList = new ArrayList();
    
    /**
     * public constructor sets up the access object
     * @param access reference to the persistent access object.
     */
    public TldService(IPersistentAccess access)
    {
        this.access = access;
        this.store = new FilePersister("tld.dat", access);
    }
    
    /**
     * Parses a rule line and adds it to the container
     * @param line a string holding one rule
     * @param rules the container to add the rule into.
     */
    private static void parseLine(String line, HashMap rules)
    {
        int len = line.length();
        if(len <= 0){
        	return;
        }
        ArrayList labels = new ArrayList();
     
        final int STATE_IDLE = 0, STATE_COLLECT = 1;
        
        int type = MATCH_SUFFIX, state = STATE_IDLE;
        StringBuffer token = new StringBuffer();
        for(int i = 0; i < len; ++i)
        {
            char c = line.charAt(i);
            
            switch(state)
            {
            case STATE_IDLE:
                // Look for special characters
                if(c == '/'){
                	return;
                }
                else if(c == '!'){
                	type = MATCH_EXACT;
                }
                else if(c == '*')
                {
                    type = MATCH_WILDCARD;
                    ++i;
                }
                else
                {
                    // Regular character
                    token.append(c);
                    state = STATE_COLLECT;
                }
                break;
            case STATE_COLLECT:
                // Look for separator '.'
                if(c == '.')
                {
                    // Token is finished
                    labels.add(0, token.toString());
                    token = new StringBuffer();
                    state = STATE_IDLE;
                }
                else
                    token.append(c);
                break;
            }
        }
        
        labels.add(0, token.toString());
        String lbl[] =  (String[]) labels.toArray(new String[0]);
        
        PathTrie trie = (PathTrie) rules.get(lbl[0]);
        if(trie == null)
        {
            trie= new PathTrie();
            trie.addRule(lbl, type);
            rules.put(lbl[0], trie);
        }
        else{
        	trie.addRule(lbl, type);
        }
    }	

    /**
     * Adds a valid parsed rule to the container
     * @param labels an array of strings representing the reversed labels
     *        of the rule
     * @param type an integer - MATCH_EXACT, MATCH_WILDCARD or MATCH_SUFFIX
     * @param rules the container to add the rule into.
     */
    private static void addRule(String[] labels, int type, HashMap rules)
    {
        PathTrie trie = (PathTrie) rules.get(labels[0]);
        
        if(trie == null)
        {
            trie = new PathTrie();
            trie.addRule(labels, type);
            rules.put(labels[0], trie);
        }
        else
            trie.addRule(labels, type);
    }
    
    /**
     * This method actually lookups for a host in the rule list. 
     * @param label a string array representing the host labels
     * @param wildcard flag for enabling or disabling of wildcard mode
     * @return returns string array with the rule matching the host.
     */
    private String[] lookupLabels(String[] label, boolean wildcard)
    {
    	int e = label.length - 1;
        PathTrie trie = (PathTrie) rules.get(label[e]);
        if(trie == null)
        {
            return null;
        }
        
        Strings.reverse(label);
    	
        String[] rc;
        if(wildcard){
        	rc = trie.trimToDepthInclusive(label);
        }
        else{
        	rc = trie.trimToDepth(label);
        }
        if(rc != null){
        	Strings.reverse(rc);
        }
        return rc;
    }
    
    /**
     * returns the TLD that matches the host passed 
     * in the parameter
     * @param host a string containing the host to check
     * @return returns the matching TLD   
     */
    private String findDomain(String host)
    {
        String[] lbl = host.split("\\.");
        String [] res = lookupLabels(lbl, false);
        if(res != null)
            return Strings.join(res, ".");
        else
            return null;
    }

    /**
     * Looks for matching TLD given a list of host labels.
     * @param lbl a string array representing the host labels
     * @return returns string array with the rule matching the host.
     */
    private String[] lookupPlain(String[] lbl)
    {
        return lookupLabels(lbl, false);
    }
    
    /**
     * This method actually lookups for a host in the wildcard rule list. 
     * @param host a string containing the host to check
     * @return returns the matching TLD for host passed
     */
    private String findWildcardDomain(String host)
    {
        String[] lbl = host.split("\\.");
        String [] res = lookupLabels(lbl, true);
        if(res != null)
            return Strings.join(res, ".");
        else
            return null;
    }

    /**
     * retrieves the current TLD and adds it to persistable
     * @param url url from which to download the TLD
     * @throws HttpException failing the HTTP transaction
     * @throws CturlfException failing the CTU TLD processing
     */
    public final void reinitialize(String url) throws HttpException, CturlfException
    {
        if(url != null)
            tldUrl = url;
        
        // Craft a request
        HttpGet req = new HttpGet(tldUrl);
        Header hdr = new BasicHeader("If-Modified-Since", store.getLastModified());
        req.addHeader(hdr);
        
        DefaultHttpClient http = new DefaultHttpClient();
        try
        {
        
        BufferedReader reader;
        try
        {
            HttpResponse rsp = http.execute(req);
            int rspcode = rsp.getStatusLine().getStatusCode();
            // 304 not modified, 200 means got new file
            if(rspcode == HttpStatus.SC_NOT_MODIFIED)
            {
                Log2.debug("TldService.reinitialize()", "Tld file not modified");
                return;
            }
            else if(rspcode != HttpStatus.SC_OK)
            {
                Log2.error("TldService.reinitialize()", "Tld file downloaded failed");
                throw new HttpException(rspcode, "TLD Download failed, resp code: " + rspcode);    
            }
            else
                Log2.debug("TldService.reinitialize()", "Tld file downloaded successfully");
            
            // If we got here then this is a new fresh sample
            if(tldUrl.endsWith(".1"))
            {
                // ctu tld format
                reader = new BufferedReader(
                		new InputStreamReader(
                				new XorInputStream(rsp.getEntity().getContent())));
            }
            else
                // servers tld file, gzip
                reader = new BufferedReader(
                		new InputStreamReader(
                				new GZIPInputStream(rsp.getEntity().getContent())));
        }
        catch(ClientProtocolException e)
        {
        	Log2.error("TldService.reinitialize()", "ClientProtocolException caught: " + e.getMessage());
            throw new CturlfException("ClientProtocolException caught: "+e.getMessage());
        }
        catch(IllegalStateException e)
        {
        	Log2.error("TldService.reinitialize()", "IllegalStateException caught: " + e.getMessage());
            throw new CturlfException("IllegalStateException caught: "+e.getMessage());
        }
        catch(IOException e)
        {
        	Log2.error("TldService.reinitialize()", e.getClass().toString() + " caught: " +  e.getMessage());
            throw new CturlfException("IOException caught: "+e.getMessage());
        }
        
        
        ArrayList tmplist = new ArrayList();
    	HashMap tmprules = new HashMap();	
    	
    	try {
	    	String line = reader.readLine();
	    	while(line != null)
	    	{
	    		parseLine(line, tmprules);
	    		tmplist.add(line);
	    		line = reader.readLine();
	    	}
    	} catch (IOException e) {
    		Log2.error("TldService.reinitialize()", e.getClass().toString() + " caught: " +  e.getMessage());
            throw new CturlfException("IOException caught: "+e.getMessage());
        }
        finally
        {
            try { reader.close(); } catch (IOException e) { }
        }
    	
    	// Swap tables
    	store.save(tmplist);
        this.tldList = tmplist;
    	this.rules = tmprules;
    	Log2.debug("TldService.reinitialize()", "on save to persistent map size=" + this.rules.size());
        }
        finally
        {
            http.getConnectionManager().shutdown();
        }
    }
    
    /**
     * Reinitialize by loading factory with data from file.
     * @return true on success, false if nothing usable was stored
     */
    public final boolean restore()
    {
        List rull;

    	try
        {
            rull = (ArrayList) store.load();
        }
        catch(ClassCastException e)
        {
            return false;
        }
        
        if(rull == null){
            return false;
        }
        
        HashMap local = new HashMap();
        Iterator it = rull.iterator();
        
        while(it.hasNext())
        {
        	String r = (String) it.next();
        	if(r != null){
        		parseLine(r, local);
        	}
        }
        
        tldList = (ArrayList) rull;
        rules = local;
        
        return true;
    }
    
    /**
     * Looks for matching TLD given a list of host labels.
     * @param lbl a string array representing the host labels
     * @return returns the matching TLD
     */
    public final String[] lookup(String[] lbl){
        return lookupLabels(lbl, true);
    }
    
    /**
     * Saves the current TLD rules list to persistent storage.
     * @return the result of the save
     */
    public final boolean persist(){
        // Persist
    	List l;
    	l = tldList;
    	return store.save(l);
    }
}
