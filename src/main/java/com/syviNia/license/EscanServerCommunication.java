/*
 * Sends one HTTP request with a list of name/value parameters, either as a GET query string or as
 * a POST form body, and returns the whole response body as one decoded string. Each call to
 * communicate builds its own client with a 10 s connect timeout and a 15 s read timeout. The
 * stored Context is used only for log writes. Every failure reaches the caller as an
 * EscanException carrying a negative code.
 */
package com.syviNia.license;

import android.content.Context;

import com.syviNia.common.WriteLogToFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class EscanServerCommunication {

	/**
	 * Values for the communicationType argument of communicate; any other value is rejected with
	 * code -12.
	 */
	public static int GET = 1;
	public static int POST = 2;
	
	public static int ERROR = 1;
	public static int SUCCESSFULL = 2;

	Context tempContext;

	public EscanServerCommunication(Context context) {
		tempContext = context;
	}

	public String communicate(String url, List<NameValuePair> parameters,
			int communicationType) throws EscanException {


		try {

			HttpContext localContext;
			HttpClient httpClient;
			HttpRequestBase httpRequest;
			HttpResponse response = null;
			BufferedReader reader = null;
			localContext = new BasicHttpContext();

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 15000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpClient = new DefaultHttpClient(httpParameters);
		

			if (communicationType == GET) {
				String getData = "";
				// Pairs are joined as name=value with '&' between them, and only the values are
				// URL-encoded, so a=1 and b="x y" give "a=1&b=x+y"; an empty list leaves the URL
				// ending in a bare '?'.
				for (NameValuePair temp : parameters) {
					getData = getData + (getData.length() > 0 ? "&" : "")
							+ temp.getName() + "="
							+ URLEncoder.encode(temp.getValue());
				}
				httpRequest = new HttpGet(url + "?" + getData);
			} else if (communicationType == POST) {

				httpRequest = new HttpPost(url);
				String postData = "";
				for (NameValuePair temp : parameters) {
					postData = postData + temp.getName() + "="
							+ URLEncoder.encode(temp.getValue());
				}
				UrlEncodedFormEntity entity;
				// The POST body comes from UrlEncodedFormEntity built from the same list, which
				// encodes both names and values; its constructor can throw
				// UnsupportedEncodingException, which becomes -2 below.
				entity = new UrlEncodedFormEntity(parameters);

				((HttpPost) httpRequest).setEntity(entity);

			} else {
				throw new EscanException(-12);
			}

			response = httpClient.execute(httpRequest, localContext);
			InputStream inputStream;
			inputStream = response.getEntity().getContent();
			reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder responseContent = new StringBuilder();
			String currentLine = null;
			// readLine drops line terminators, so the lines of a multi-line body come back run
			// together.
			while ((currentLine = reader.readLine()) != null) {
				responseContent.append(currentLine);
			}
			
			WriteLogToFile.write_general_log("Escan Server comm - Response - "+responseContent.toString(), tempContext);
			
			
			// The body is trimmed, URL-decoded so that '+' becomes a space and %XX sequences
			// become characters, then trimmed again.
			return URLDecoder.decode(responseContent.toString().trim())
					.trim();
		} catch (UnsupportedEncodingException e) {
			throw new EscanException(-2);
		} catch (ClientProtocolException e) {
			throw new EscanException(-3);
		} catch (IOException e) {
			throw new EscanException(-4);
		} catch (Exception e) {			
			WriteLogToFile.write_general_log("Escan Server comm - EXCEPTION - "+e.getMessage()+e.toString(), tempContext);
			throw new EscanException(-5);
		}

	}
}
