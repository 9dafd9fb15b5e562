/*
 * Authenticates with the cturlf service and then sends URL classification requests on the
 * resulting session. Each call writes an envelope, a request body and a footer into one byte
 * array, POSTs it to the server address supplied by the SessionBroker, and reads a
 * ValidatingResponse tied to the envelope's request ID before the call-specific response.
 * authenticate must succeed first: it stores the session key and lifetime, replaces the broker's
 * settings with ones built from the server's configuration, and sets the flag that classifyUrl
 * checks. Communication failures are reported to the broker through onComError before an exception
 * is thrown.
 */
package com.mivelor.sdk.session;

import com.mivelor.sdk.ConnectionException;
import com.mivelor.sdk.CturlfException;
import com.mivelor.sdk.HttpException;
import com.mivelor.sdk.ProtocolException;
import com.mivelor.sdk.protocol.CategoryResponse;
import com.mivelor.sdk.protocol.ClassifyKeyRequest;
import com.mivelor.sdk.protocol.ClassifyUrlRequest;
import com.mivelor.sdk.protocol.ClassifyUrlResponse;
import com.mivelor.sdk.protocol.EmptyRequest;
import com.mivelor.sdk.protocol.RequestEnvelope;
import com.mivelor.sdk.protocol.RequestFooter;
import com.mivelor.sdk.protocol.TldDataResponse;
import com.mivelor.sdk.protocol.ValidatingResponse;
import com.mivelor.sdk.util.Log2;
import com.mivelor.sdk.util.NetInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.RequestExpectContinue;

/**
 * Holds the session key and its lifetime, and executes the authenticate and
 * classify calls to the cturlf service.
 * 
 * @see SessionBroker
 */
public final class Session implements Serializable {
	// session data:
	private String key = "";
	private String server = "";
    /**
     * In seconds, since setLifetime adds it to the current time in epoch seconds.
     */
    private int lifetime = 0;
    /**
     * Absolute expiry in whole seconds since the epoch, always set together with lifetime.
     */
    private int expiresAt = 0;
    
    // class related data:
    private boolean authenticated = false;
    
    // constructors
	public Session() {}
	public Session(String key) { this.key = key; }
	
	// accessors
	private synchronized void setKey(String s) { key = s; }
	/**
	 * Derives expiresAt from the current clock: at now = 1,000,000 s and x = 3600, expiresAt =
	 * 1,003,600.
	 */
	private synchronized void setLifetime(int x) { 
		lifetime = x;
    	expiresAt = (int)(new Date().getTime() / 1000L) + lifetime;
	}
	private synchronized int getLifetime() { return lifetime; }
	public final synchronized int getExpiresAt() { return expiresAt; }
	public final synchronized String getKey() { return key; }

	/**
	 * Returns null without any network call until authenticate has succeeded on this instance. A
	 * non-200 status gives HttpException, a nonzero validating error code gives ProtocolException,
	 * and I/O or other failures give ConnectionException; each of these paths calls onComError
	 * first.
	 */
	public final UrlRuleSet classifyUrl(String url, String user_ip, SessionBroker session_broker) throws HttpException, ConnectionException, ProtocolException, CturlfException {
		if (!authenticated)
			return null;
		DefaultHttpClient client = null;

		NetInfo.getLocalIpAddress();
		
        String server = session_broker.getServerAddress();
	    HttpPost httpPost = new HttpPost("HTTP://" + server + "/SpamResolverNG/SpamResolverNG.dll?DoNewRequest");
		
		try {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos); //give the BAOS to the DOS
	
	        // Write the request:
	        // envelope
			RequestEnvelope envelope = new RequestEnvelope(key);
	    	// The envelope carries the session key obtained by authenticate, and its request ID is
	    	// used later to validate the response.
	    	envelope.writeTo(dos);

	    	// classify url request
			ClassifyUrlRequest request = new ClassifyUrlRequest(url, user_ip);
	    	request.writeTo(dos);
	    	
	    	// footer
	    	RequestFooter ff = new RequestFooter();
	    	ff.writeTo(dos);
			dos.close();
	        // dos is closed before toByteArray, so every written byte is in the buffer that
	        // becomes the POST body.
	        httpPost.setEntity(new ByteArrayEntity(baos.toByteArray()));

	        client = new DefaultHttpClient();
	        // Removing this interceptor stops the client from sending Expect: 100-continue, so the
	        // body goes out with the request instead of waiting for an interim response.
	        client.removeRequestInterceptorByClass(RequestExpectContinue.class);
			HttpResponse httpResponse = client.execute(httpPost);

			int httpErrorCode = httpResponse.getStatusLine().getStatusCode();
			if (httpErrorCode != HttpStatus.SC_OK) {
				Log2.info("Session.ClassifyUrl()", "Classify failure, " + httpErrorCode + " " + httpResponse.getStatusLine().getReasonPhrase());
				session_broker.onComError();
				throw new HttpException(httpErrorCode, "HTTP request to the center returned: " + httpErrorCode);
			}

			Log2.debug("Session.ClassifyUrl()", "ClassifyURL success");

			DataInputStream dis = new DataInputStream(httpResponse.getEntity().getContent());
			// The validating part must be read before the classify response, because both are read
			// from the same stream in that order.
			ValidatingResponse validatingResponse = new ValidatingResponse(envelope.getRequestId());
			validatingResponse.readFrom(dis);

			if (validatingResponse.getErrorCode() != 0) {
				Log2.debug("Session.ClassifyUrl()", "Auth failure, protocol error: " + validatingResponse.getErrorCode() + " " + validatingResponse.getErrorMessage());
				session_broker.onComError();
				throw new ProtocolException(validatingResponse.getErrorCode(), validatingResponse.getErrorMessage());
			}

			ClassifyUrlResponse response = new ClassifyUrlResponse();
			response.readFrom(dis);

			return response.getRuleSet();
		} catch (IOException e) {
			Log2.info("Session.ClassifyUrl()", e.getClass().getName() + " caught: " + e.getMessage());
			session_broker.onComError();
			throw new ConnectionException(e.getMessage());
		} catch (Exception e) {
			// HttpException and ProtocolException thrown above land in this handler and are
			// rethrown unchanged, without a second onComError call; anything else becomes a
			// ConnectionException.
			if (e instanceof HttpException)
				throw (HttpException)e;
			if (e instanceof ProtocolException)
				throw (ProtocolException)e;
			Log2.info("Session.ClassifyUrl()", e.getClass().getName() + " caught: " + e.getMessage());
			session_broker.onComError();
			throw new ConnectionException(e.getMessage());
		} finally {
			// Shutting down the connection manager releases this per-call client's connections;
			// client stays null if the failure happened before it was created.
			if (client != null)
				client.getConnectionManager().shutdown();
		}
	}

	
	/**
	 *	Try to authenticate to cturlf.
	 *	Requires that all the agent parameters will be filled.
	 *
	 */	
	public final boolean authenticate(SessionBroker session_broker) throws CturlfException, HttpException {
		String point = "Session.Authenticate()";
		DefaultHttpClient client = null;
    	// The license key comes from the broker's current settings; a null local address falls
    	// back to the loopback address.
    	String lic_key = session_broker.getSettings().getProperty("LicenseKey");
    	String user_ip = NetInfo.getLocalIpAddress();
    	if (user_ip == null)
    		user_ip = "127.0.0.1";
        String server = session_broker.getServerAddress();
	    HttpPost httpPost = new HttpPost("HTTP://" + server + "/SpamResolverNG/SpamResolverNG.dll?DoNewRequest");
		
		try {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos); //give the BAOS to the DOS
	
	        // Write the request:
	        // envelope
	    	RequestEnvelope envelope = new RequestEnvelope();
	    	// Unlike classifyUrl, the envelope here is created with no key.
	    	envelope.writeTo(dos);
	    	
	    	// key request
	    	ClassifyKeyRequest request = new ClassifyKeyRequest(lic_key, user_ip);
	    	request.writeTo(dos);
	    	
	    	// The body is envelope, key request, empty request and footer, and the reply is read
	    	// in three parts in order: validating, category and TLD data.
	    	EmptyRequest dummy = new EmptyRequest();
	    	dummy.writeTo(dos);
	    	
	    	// footer
	    	RequestFooter ff = new RequestFooter();
	    	ff.writeTo(dos);

			dos.close();
			
	        httpPost.setEntity(new ByteArrayEntity(baos.toByteArray()));

	        client = new DefaultHttpClient();
	        client.removeRequestInterceptorByClass(RequestExpectContinue.class);
			HttpResponse httpResponse = client.execute(httpPost);

			int httpErrorCode = httpResponse.getStatusLine().getStatusCode();
			if (httpErrorCode != HttpStatus.SC_OK) {
				Log2.error("Session.Authenticate()", "Auth failure, " + httpErrorCode + " " + httpResponse.getStatusLine().getReasonPhrase());
				session_broker.onComError();
				throw new HttpException(httpErrorCode, "Authentication request HTTP failure: response code: " + httpErrorCode);
			}

			Log2.debug(point, "HTTP request succeeded");

			DataInputStream dis = new DataInputStream(httpResponse.getEntity().getContent());
			ValidatingResponse validatingResponse = new ValidatingResponse(envelope.getRequestId());
			validatingResponse.readFrom(dis);

			if (validatingResponse.getErrorCode() != 0) {
				Log2.debug(point, "Auth failure, protocol error: " + validatingResponse.getErrorCode() + " " + validatingResponse.getErrorMessage());
				throw new CturlfException("Auth failure, protocol error: " + validatingResponse.getErrorCode() + " " + validatingResponse.getErrorMessage());
			}

			// The category response's name becomes the session key and its id the lifetime in
			// seconds.
			CategoryResponse response = new CategoryResponse();
			response.readFrom(dis);

			if (response.getErrorCode() != 0) {
				Log2.debug(point, "Auth failure: " + response.getErrorCode());
				throw new CturlfException("Auth failure: " + response.getErrorCode());
			}

			// save the session key for future use
			setKey(response.getName());
			// Key and lifetime are stored before the TLD data is read, so a failure after this
			// point leaves them updated while authenticated stays false.
			setLifetime(response.getId());
			
			TldDataResponse tdr = new TldDataResponse();
			tdr.readFrom(dis);
			
			Log2.debug(point, "GetSettingsExRespnose string length = " + tdr.rawConfig.length());
			// A fresh ConfigProperties is rebuilt from the original settings string, then the
			// server's line-based name:value configuration is parsed into it before it replaces
			// the broker's settings.
			ConfigProperties config = new ConfigProperties(session_broker.getSettings().getSource());
			config.parseResponse(tdr.rawConfig);
			session_broker.setSettings(config);
			
			// Set only after every part of the response has been read and applied.
			authenticated = true;
		} catch (IOException e) {
			Log2.error(point, "IOException caught: " + e.getMessage());
			session_broker.onComError();
			throw new CturlfException("IOException caught: " + e.getMessage());
		} catch (Exception e) {
			// A CturlfException from the checks above is rethrown as is, without calling
			// onComError; other exceptions are logged, reported to the broker and wrapped.
			if (e instanceof CturlfException)
				throw (CturlfException)e;
			Log2.error(point, "Exception caught: " + e.getMessage());
			session_broker.onComError();
			throw new CturlfException("Exception caught: " + e.getMessage());
		} finally {
			if (client != null)
				client.getConnectionManager().shutdown();
		}
		// Returns true only on success; every failure path throws instead.
		return true;
	}
}
