package com.mivelor.sdk.session;

import com.mivelor.sdk.util.PropertyParser;
import com.mivelor.sdk.util.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Url2
 * Url2 class, when parsing a URL, will add the protocol when it is missing and
 * the protocol's default port when no port is given, and will normalize the
 * path and the query string, for example:
 *   
 *   <p>www.domain.com/page.html</p> 
 *   and 
 *   <p>http://www.domain.com:80/page.html</p> 
 * are both parsed to protocol http, host www.domain.com and port 80.
 * The original string is kept as given by the user.
 */
public final class Url2 {
	private static final String[] DEFAULT_SCHEMES = { "http", "https", "ftp", "telnet", "gopher", "ldap", "unknown" };
	private static final int[] DEFAULT_PORTS = { 80, 443, 21, 23, 70, 389, 80 };
	private static final String[] DEFAULT_PORT_STRINGS = { "80", "443", "21", "23", "70", "389", "80" };
	private String url;
	private String protocol = "";
	private String host;
	private String path;
	private String query = null;
    private int port = 80;      // if the url doesn't include port number, go with the protocol's default
    private String fragment = "";
    private String userInfo = "";

	private String getProtocol() { return protocol; }
	private void setProtocol(String protocol) { this.protocol = protocol; }

	public final String getHost() { return host; }
	private void setHost(String host) { this.host = host; }

	private int getPort() { return port; }
	private void setPort(int port) { this.port = port; }

	private String getPath() { return path; }
	private void setPath(String path) { this.path = path; }
	
	private String getQuery() { return query; }
	private void setQuery(String query) { this.query = normalizeQuery(query); }

	private String getFragment() { return fragment; }
	private void setFragment(String fragment) { this.fragment = fragment; }

	private String getUserInfo() { return userInfo; }
	private void setUserInfo(String user_info) { this.userInfo = user_info; }

	private static void parseInto(String str, Url2 url) throws MalformedURLException { 
		int i = 0;
		String x = str.trim();
		int max = x.length();
		if (max > 3000) 
			x = x.substring(0,3000);

		if (x.length() < 2)
			throw new MalformedURLException("Url is too short: " + x);

		 if (!x.matches("[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
			 int si = x.indexOf(':');
			 if (-1 == si) 
				 x = "http://" + x;
			 else {
				 String schemeCandidate = x.substring(0, si);
				 if (!schemeCandidate.matches("\\w+") || x.substring(si + 1).matches("\\d+([/?#].*)?"))
					 x = "http://" + x;
			 }
		 }

		URL original = new URL(x);

		url.setProtocol(original.getProtocol());
        url.setPort(original.getPort()); 

	    // if the url doesn't include port number, go with the protocol's default; an unknown
	    // protocol becomes "unknown" with port 80.
	    if (url.getPort() == -1) {
	        for (i = 0; i < DEFAULT_SCHEMES.length - 1; i++) {
	            if (url.getProtocol().equals(DEFAULT_SCHEMES[i])) {
	                url.setPort(DEFAULT_PORTS[i]);
	                break;
	            }
	        }
	        if (url.getPort() == -1) {
	            url.setProtocol(DEFAULT_SCHEMES[DEFAULT_SCHEMES.length - 1]);
	            url.setPort(DEFAULT_PORTS[DEFAULT_SCHEMES.length - 1]);
	        }
	    }
	    url.setQuery(original.getQuery());
	    url.setHost(original.getHost());
	    url.setPath(normalizePath(original.getPath()));
	}
	
	public final String getUrl() { return this.url; }
	private void setUrl(String url) { this.url = url; }

	// if there is more than 1 '/' replace all subsequent ones with 1 '/'
	private static String normalizePath(String path) {
		StringBuffer sb = new StringBuffer();

		boolean wasSlash = false;
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == '/') {
				if (!wasSlash) {
					sb.append('/');
					wasSlash = true;
				}
			} else {
				sb.append(path.charAt(i));
				wasSlash = false;
			}
		}

		return sb.toString();
	}

	// ensure there are no conflicts of arameters with the same name and
	// order the query string.
	private static String normalizeQuery(String query) {
		if (null == query)
			return "";

		SortedMap map = new TreeMap();
		Properties properties = PropertyParser.parse(query, "&", "=");
		for (Enumeration e = properties.propertyNames(); e.hasMoreElements(); ) {
			String name = (String)e.nextElement();
			map.put(name, properties.getProperty(name));
		}

		StringBuilder sb = new StringBuilder();

		boolean first = true;
		for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
			if (!first) {
				sb.append('&');
			} else
				first = false;
			Map.Entry entry = (Map.Entry)i.next();
			sb.append((String)entry.getKey());
			sb.append('=');
			sb.append((String)entry.getValue());
		}
		return sb.toString();
	}

	/**
	 * will parse a URL from a String and put all the parsed param's into this class object
	 * In: url <String>
	 */
	public Url2(String url_param) throws  MalformedURLException {
		url = url_param;
		parseInto(url_param, this);
	}
	
	private static Url2 parse(String url_param) throws MalformedURLException {
		return new Url2(url_param);
	}

	private static String identity(String x) { return x; }
}
