/*
 * Holds a compiled regular expression together with weights, two byte settings, a count and a
 * digit list derived from its source string. Only the pattern and that digit list are exposed.
 */
package com.mivelor.sdk.session;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class PatternSpec implements Serializable {
	private Pattern pattern;
	
	private int[] weights;
	private int[] values;
	private byte first = 0;
	private byte second = 0;
	private String source;
	private int count;

	public PatternSpec(int[] weights, byte first, byte second, String pattern, String source, int count) {

		this.weights = weights;
		this.first = first;
		this.second = second;
		this.source = source;
		this.count = count;
		
		this.pattern = Pattern.compile(pattern);
		
		parseValues();

	}
	
	
	/**
	 * Reads each non-'$' character of source as one digit into values, whose length is half the
	 * source length; "1$2$3$" gives {1, 2, 3}. Any other non-digit character makes parseInt throw
	 * NumberFormatException.
	 */
	private void parseValues(){
		values = new int[source.length() / 2 ];
		
		for(int i=0,k=0;i<source.length() && k<source.length() /2;i++ ){
			if(source.charAt(i) != '$'){
				String tmpStr = new String("");
				tmpStr += source.charAt(i);
				values[k++] = Integer.parseInt(tmpStr);
			}
		}
		
	}
	
	private int[] getWeights() { return weights; }
	private byte getFirst() { return first; }
	private byte getSecond() { return second; }
	private String getPatternString() { return pattern.pattern(); }
	private String getSource() { return source; }
	
	public final Pattern getPattern() {		
		return pattern;
	}
	
	public final int[] getValues(){
		return values;
	}

}
