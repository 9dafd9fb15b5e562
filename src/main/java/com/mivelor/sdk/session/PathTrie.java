package com.mivelor.sdk.session;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Maintains a list of URL classification path rules, this provides a generic and
 * elegant method of determining what part of a URL should be cached on the
 * device.
 * 
 * 
 */
public final class PathTrie implements Serializable {
	private ArrayList exactRules = new ArrayList(); // String[]
	private ArrayList otherRules = new ArrayList(); // String[]
	private ArrayList partialRules = new ArrayList(); // String[]

	/**
	 * Checks for matching rules.
	 * 
	 * @param key
	 *            segmented array
	 * @param pathRules
	 *            array of rules
	 * @return array of matching rules
	 */
	private static ArrayList matchRules(String[] key, ArrayList pathRules) {
		// String[]
		ArrayList result = new ArrayList();
		// loop children trees to find appropriate rule
		for (Object oRule : pathRules) {
			String[] rule = (String[]) oRule;
			// Index 0 is never compared, so only elements 1 up to the shorter length minus one
			// must match. Example: rule [a,b] matches key [x,b,c], since only index 1 is checked.
			int size = Math.min(key.length, rule.length);
			for (int i = 1; i <= size; i++) {
				if (i == size) {
					result.add(rule);
					break;
				}
				if (!rule[i].equals(key[i]))
					break;
			}
		}
		return result;
	}
	
	/**
	 * Finds appropriate trim depth.
	 * 
	 * @param key
	 *            segmented array
	 * @return depth
	 */
	private int matchDepth(String[] key) {
		/**
		 * Algorithm: if any exact rule matches, return the length of the longest
		 * matching exact rule minus one. Otherwise return the larger of the
		 * longest matching other rule and the longest matching partial rule
		 * plus one (the latter only when partial rules exist).
		 */
		// get ALL rules matching and find max depth
		ArrayList lst = matchRules(key, exactRules);
		// With any exact match, the depth is the longest exact rule minus one; otherwise it is the
		// longest of the other rules, or the longest partial rule plus one if partial rules exist.
		if (lst.size() == 0) {
			// there is no exact, check full rules
			int pRuleDepth = 0;
			int oRuleDepth = 0;

			lst = matchRules(key, otherRules);
			if (lst.size() != 0) {
				for (Object oRule: lst) {
					String[] rule = (String[]) oRule;
					if (rule.length > oRuleDepth)
						oRuleDepth = rule.length;
				}
			}
			lst = matchRules(key, partialRules);
			// This tests whether any partial rules exist, not whether any matched, so with none
			// matching the depth is still at least 1.
			if (partialRules.size() != 0) {
				for (Object oLlst: lst) {
					String[] l = (String[]) oLlst;
					if (l.length > pRuleDepth)
						pRuleDepth = l.length;
				}
				return Math.max(pRuleDepth + 1, oRuleDepth);
			} else {
				return oRuleDepth;
			}
		} // if key rule matches
		else {
			// there are exact rules, set maxMatchDepth
			int mDepth = 0;
			for (Object oRule: lst) {
				String[] rule = (String[]) oRule;
				if (rule.length > mDepth)
					mDepth = rule.length;
			}
			// trim to depth-1
			return mDepth - 1;
		}
	}

	/**
	 * Adds a new rule to the PathTire.
	 * 
	 * @param rule
	 *            new rule
	 * @param ruleType
	 *            type of the rule
	 */
	public final void addRule(String[] rule, int ruleType) {
		// check type
		switch (ruleType) {
		case 7002:
			otherRules.add(rule);
			break;
		case 7000:
			exactRules.add(rule);
			break;
		case 7001:
			partialRules.add(rule);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Trims the String array to an appropriate length for rule matching.
	 * 
	 * @param key
	 *            Segmented array
	 * @return Trimmed array
	 */
	protected final String[] trimToDepth(String[] key) {
		int depth = Math.min(matchDepth(key), key.length);
		// A depth of 0 or less returns null; a depth larger than the key is capped at the key length.
		if (depth > 0) {
			String[] result = new String[depth];
			System.arraycopy(key, 0, result, 0, depth);
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Trims the String array to an appropriate length for inclusive rule
	 * matching. Used to decide which tree has rules for for specific Url.
	 * 
	 * @param key
	 *            trim tree key
	 * @return trimmed key
	 */
	protected final String[] trimToDepthInclusive(String[] key) {
		int depth = Math.min(matchDepth(key), key.length - 1);
		if (depth > 0) {
			// This keeps one element more than trimToDepth; depth is capped below the key length.
			String[] result = new String[depth + 1];
			System.arraycopy(key, 0, result, 0, depth + 1);
			return result;
		} else {
			return null;
		}
	}
}
