package com.mivelor.sdk.protocol;

import com.mivelor.sdk.session.PatternSpec;
import com.mivelor.sdk.session.UrlRuleSet;
import com.mivelor.sdk.util.Log2;

import java.io.DataInputStream;
import java.io.IOException;

/**
 *
 * This is where the server's answer for the url request should be extracted
 * it contains one rule set together with its rules.
 */
public final class ClassifyUrlResponse extends ResponseBase implements Deserializable
{
    private UrlRuleSet ruleSet = null;
    
    /**
     * Reads rule set entity from the input stream.
     * @param dis input stream to use
     * @throws IOException possible IO exception.
     */
    private void readRuleSet(DataInputStream dis) throws IOException
    {
        UrlRuleSet local = ruleSet;
    
        byte gc = dis.readByte();
        int[] group = new int[gc];
        for(int i = 0; i < gc; ++i)
            group[i] = dis.readShort();
        local.setGroups(group);
        String name = readString(dis);
        local.setName(name);
        local.setPriority(dis.readInt());
        local.setFlags(dis.readInt());
    }
    
    /**
     * Reads a byte-counted array of shorts from the stream.
     * @param dis input stream
     * @return return read numbers int array
     * @throws IOException possible IO exception.
     */
    private static int[] readIntArray(DataInputStream dis) throws IOException
    {
        int ng = dis.readByte();
        int[] num = new int[ng];
        for(int i = 0; i < ng; ++i){
        	num[i] = dis.readShort();
        }
        return num;
    }
    
    /**
     * Reads a rule pattern from the input stream and constructs
     * a corresponding pattern representation.
     * @param dis input stream to use.
     * @return return PatternSpec object representing the rule read.
     * @throws IOException possible IO exception.
     */
    private static PatternSpec readRule(DataInputStream dis) throws IOException
    {
        byte type = dis.readByte();
        byte priority = dis.readByte();
        
        int[] values = readIntArray(dis);
        
        String pattern = readString(dis);
        
        Log2.debug("ClassifyUrlResponse.readRule()", "Pattern: " + pattern);
        
        String subst = readString(dis);
        
        Log2.debug("ClassifyUrlResponse.readRule()", "Substitution: " + subst);
        
        int flags = dis.readInt();
        
        return new PatternSpec(values, type, priority, pattern, subst, flags);
    }

    /**
     * Return rule set object previously extracted.
     * @return return rule set object.
     */
    public final UrlRuleSet getRuleSet()
    {
        return ruleSet;
    }

    // 1 - Byte - Is complete family
    // 2 - Short - Client priority
    // 3 - Int - Children count with unrestricted rules
    // 4 - Int - General rule count with restricted rules
    @Override
    public final void readFrom(DataInputStream dis) throws IOException
    {
        boolean isComplete = dis.readByte() == 0x00 ? false : true;
        dis.readShort();
        int childrenCount = dis.readInt();
        int ruleCount = dis.readInt();

        ruleSet = new UrlRuleSet();
        
        byte gc = dis.readByte();
        int[] group = new int[gc];
        for(int i = 0; i < gc; ++i)
            group[i] = dis.readShort();
        ruleSet.setGroups(group);
        
        String name = readString(dis);
        ruleSet.setName(name);
        ruleSet.setPriority(dis.readInt());
        ruleSet.setFlags(dis.readInt());
        
        if(!isComplete)
        {
            Log2.info("ClassifyUrlResponse.readSpecific()", "Got incomlete family");
            
            if(childrenCount != 0){
            	Log2.info("ClassifyUrlResponse.readSpecific()", "Children not supported");
            }

            for(int i = 0; i < ruleCount; ++i){
            	ruleSet.addRule(readRule(dis));
            }
        }
        else
        {
            if(childrenCount > 0){
            	Log2.info("ClassifyUrlResponse.readSpecific()", 
            			ruleCount > 0 ? "Comlete family with chidren and rules not supported" : 
            				            "Comlete family with chidren and no rules not supported");
            }
            else
            {
                if(ruleCount > 0)
                {
                	Log2.info("ClassifyUrlResponse.readSpecific()", "Got comlete family with no chidren and rules");
                    
                    for(int i = 0; i < ruleCount; ++i){
                    	ruleSet.addRule(readRule(dis));
                    }
                }
                else
                    Log2.info("ClassifyUrlResponse.readSpecific()", "Got comlete family with no chidren and no rules");
            }
        }
    }
}
