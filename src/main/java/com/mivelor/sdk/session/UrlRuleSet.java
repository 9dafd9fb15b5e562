package com.mivelor.sdk.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rule set of a url: name, capture groups, priority, flags and pattern rules.
 */
public final class UrlRuleSet implements Serializable
{
	/** List of rules and the captures it belongs to.*/
    private ArrayList rules = new ArrayList();
    /** List of capture groups.*/
    private int[] groups;
    /** The name we're giving to this set.*/
    private String name;
    /** Calculated priority.*/
    private int priority;
    /** Flags.*/
    private int flags;
    
    /**
     * Applies the rule's pattern to the url and joins the captured groups
     * selected by the rule.
     * @param lut the raw url object
     * @param rule the rule object to apply.
     * @return returns a string with the "pressed" rule, or null if nothing matched.
     */
    private static String applyRule(Url2 lut, PatternSpec rule)
    {
        Pattern ptrn = rule.getPattern();
        String lutUrl = lut.getUrl();
        Matcher lutMatcher = ptrn.matcher(lutUrl);
        
        int groupCount = lutMatcher.groupCount();
        if(groupCount == 0){
            return null;
        }
        
        String[] lutGroups = null;
        while( lutMatcher.find())
        {
            lutGroups = new String[groupCount + 1];
            int next;
			for(next = 0; next <= groupCount; ++next){
				lutGroups[next] = lutMatcher.group(next);
            }
        }

        if(lutGroups == null){
            return null;
        }
    
        // Join the groups selected by the rule, using the last match
        String rc;
        final int[] courrentSpecGroups = rule.getValues();
        
        rc = joinGroups(lutGroups,courrentSpecGroups);
        return rc;
    }

    /**
     * Joins the captured groups selected by the given indexes.
     * @param lutGroups the groups that were matched.
     * @param groups the capture groups associated with the rule.
     * @return returns a string with the "pressed" rule, or null if an index
     *         does not refer to a matched group.
     */
    private static String joinGroups(String[] lutGroups, int[] groups)
    {
        String rc;
        int e;
        
        rc = new String("");
        for(e = 0; e < groups.length; ++e){
        	int idx = groups[e];
        	if(idx < 0 || idx >= lutGroups.length){
        		return null;
        	}
        	if(lutGroups[idx] != null){
        		rc = rc + lutGroups[idx];
        	}
        }
            
        return rc;
    }
    
    /**
     * returns member
     * @return returns member
     */
    private int getPriority()
    {
        return priority;
    }
    
    /**
     * returns member
     * @return returns member
     */
    private int getFlags()
    {
        return flags;
    }
    
    /**
     * returns member
     * @return returns member
     */
    private ArrayList getRules()
    {
        return rules;
    }
    
    /**
     * returns member
     * @return returns member
     */
    public final String getName()
    {
        return name;
    }

    /**
     * Applies every rule to the url and returns the longest result.
     * @param url the url object we're trying to match with the 
     *        local object.
     * @return returns the longest rule result that is longer than the name,
     *         otherwise the name of this set.
     */
    public final String match(Url2 url)
    {
        String rc = name;
        
        Iterator it = rules.iterator();
        while(it.hasNext())
        {
        	PatternSpec rule = (PatternSpec) it.next();
            String thisRule = applyRule(url,  rule);
            if(thisRule != null && thisRule.length() > rc.length()){
            	rc = thisRule;
            }
        }
        
        return rc;
    }
    
    /**
     * sets member
     * @param val member value
     */
    public final void setPriority(int val)
    {
        priority = val;
    }

    /**
     * add rule to the local list
     * @param rule pattern spec object representing the matching rule
     */
    public final void addRule(PatternSpec rule)
    {
        this.rules.add(rule);
    }
    
    /**
     * sets member
     * @param val member value
     */
    public final void setName(String val)
    {
        name = val;
    }
    
    /**
     * sets member
     * @param val member value
     */
    public final void setGroups(int[] val)
    {
        groups = val;
    }
    
    /**
     * sets member
     * @param val member value
     */
    public final void setFlags(int val)
    {
        flags = val;
    }
    
    /**
     * returns member
     * @return returns member
     */
    public final int[] getGroups()
    {
        return groups;
    }
}
