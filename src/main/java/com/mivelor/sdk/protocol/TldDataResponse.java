package com.mivelor.sdk.protocol;

import com.mivelor.sdk.util.HeaderMap;

import java.io.DataInputStream;
import java.io.IOException;

/** 
 * Response holding the TLD data: skips the tables and rules and reads
 * the config attributes sent by the server.
 */
public final class TldDataResponse extends ResponseBase
{
	/** raw config attribute name and value (HTTP style)*/
	public String rawConfig;	
	/** config HeaderMap repository of attributes added by the server*/
	public HeaderMap config;	
 
	/**
	 * skips section of the pattern tables
	 * @param dis input stream to read from
	 * @throws IOException
	 */
	private static void skipSection(DataInputStream dis) throws IOException{
		short s;
	    
	    s = dis.readShort();
	    for(int i = 0; i < s; ++i)
	    {
	    	dis.skipBytes(1);
	        
	        int cn = dis.readShort();
	        for(int j = 0; j < cn; ++j){
	        	ResponseBase.skipString(dis);
	        }
	    }
	}

	/**
	 * skips rules tables
	 * @param dis input stream to read from
	 * @throws IOException
	 */
	private static void skipTables(DataInputStream dis) throws IOException{
		int s;
	    
	    //
	    // Skip tables
	    //
	    skipSection(dis);
	    skipSection(dis);
	    skipSection(dis);
	    skipSection(dis);
	    
	    dis.skipBytes(256);
	    
	    dis.skipBytes(1);
	    
	    s = dis.readShort();
	    for(int i = 0; i < s; ++i)
	    {
	        ResponseBase.skipString(dis);
	        dis.skipBytes(12);
	        dis.skipBytes(dis.readShort() * 4);
	        dis.skipBytes(4);
	    }

	    skipSection(dis);
	    skipSection(dis);
	    
	    dis.skipBytes(2);
	}

	/**
	 * skips loaded rules
	 * @param dis input stream to read from
	 * @throws IOException
	 */
	private static void skipRules(DataInputStream dis) throws IOException{
		int s;
	    
	    // Skip rules
	    //
	    s = dis.readShort();
	    for(int i = 0; i < s; ++i)
	    {
	        short size = dis.readShort();
	        byte durWindow = dis.readByte();
	        if(durWindow != 0){
	        	size += 2;
	        }
	        dis.skipBytes(size);
	    }
	}
	
	/**
	 * Main read function, skips all other tables than the config data.
	 * @param dis input stream to read from
	 * @throws IOException
	 */
	@Override
	public final void readFrom(DataInputStream dis) throws IOException
	{
		int s;
	    
	    //
	    // Skip tables
	    //
	    skipSection(dis);
	    skipSection(dis);
	    skipSection(dis);
	    skipSection(dis);
	    
	    dis.skipBytes(256);
	    
	    dis.skipBytes(1);
	    
	    s = dis.readShort();
	    for(int i = 0; i < s; ++i)
	    {
	        ResponseBase.skipString(dis);
	        dis.skipBytes(12);
	        dis.skipBytes(dis.readShort() * 4);
	        dis.skipBytes(4);
	    }

	    skipSection(dis);
	    skipSection(dis);
	    
	    dis.skipBytes(2);

	    // Skip rules
	    //
	    s = dis.readShort();
	    for(int i = 0; i < s; ++i)
	    {
	        short size = dis.readShort();
	        byte durWindow = dis.readByte();
	        if(durWindow != 0){
	        	size += 2;
	        }
	        dis.skipBytes(size);
	    }
	    
	    rawConfig = readString(dis);
	    config = new HeaderMap(rawConfig);
	}
}
