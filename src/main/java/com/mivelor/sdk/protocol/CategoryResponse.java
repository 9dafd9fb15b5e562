package com.mivelor.sdk.protocol;

import com.mivelor.sdk.util.HeaderMap;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Represents a response object holding category data and deserializing it.
 */
public final class CategoryResponse extends ResponseBase implements Deserializable
{
	/** category id connecting category to its IDs**/
    int id;
    /** category name representing a key for the short usage of the category**/
    String name;
    /** category parent connecting the current category to the upper hierarchy**/
    String parent;
    
    /**
     * returns for upper-hierarchy reference
     * @return parent category
     */
    private String getParent()
    {
        return parent;
    }

    /**
     * returns the category name
     * @return get the category unique name 
     */
    public final String getName()
    {
        return name;
    }

    /**
     * returns the category id.
     * @return the category unique ID 
     */
    public final int getId()
    {
        return id;
    }
    
    /**
     * Reads the name, the id and the attributes holding the parent.
     */
    @Override
    public final void readFrom(DataInputStream dis) throws IOException
    {
        name = readString(dis);
        id = dis.readInt();
        String attr = readString(dis);
        
        HeaderMap hm = new HeaderMap(attr);
        this.parent = (String) hm.get("parent");
    }
}
