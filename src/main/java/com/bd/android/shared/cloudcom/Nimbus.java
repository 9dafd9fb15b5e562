/*
 * Sends binary-framed scan requests to a cloud endpoint over HTTPS and splits the reply back into
 * one entry per request. packBinaryRequests frames a shared prefix and each request as
 * little-endian, length-prefixed blocks. queryCloud posts that body to at most three dispatch
 * servers, two attempts each, and passes a complete reply to unpackBinaryResponses. Each failure
 * is recorded in the NimbusBinaryResponse as a negative code or an HTTP status with error text,
 * and when no attempt succeeds the last attempt's outcome is returned. createCTRLRequest and
 * decodeCRTLResponse handle a separate control format whose reply carries a JSON payload.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to query the AM cloud and get a response. 
 * 
 * Supports header tags and timeout settings.
 */
public class Nimbus
{
	/**
	 * Used only as the log tag when the package version lookup fails in buildUserAgentHeader.
	 */
	private static final String TAG = Nimbus.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Returned as-is by getNimbusService, including the trailing NUL character.
	 */
	private static final String SCANNER_V3 = "jose/scanner_v3\0";

	//read at most 10K worth of HTTP error response.
	private static final int MAX_ERR_BUFF_READ = 10240;
	
	/**
	 * Caps the dispatch list in queryCloud, so at most three servers are tried per call.
	 */
	private static final int COUNT_MAX_SERVERS_FOR_RETRY = 3;
	
	/**
	 * In milliseconds; applied to both the connect timeout and the read timeout of every attempt.
	 */
	private static final int DEFAULT_TIMEOUT = 30000; //30 sec
	/**
	 * queryCloud runs DEFAULT_NUM_RETRIES + 1 attempts per server, so two.
	 */
	private static final int DEFAULT_NUM_RETRIES = 1; //2 attempts in total, 1 retry
	
	/**
	 * Written as the 4-byte field right after MAGIC in every control request.
	 */
	private static final int ENGINE_VERSION = 65536;
	
	/**
	 * Each header below is only set when its value is non-empty, except the content type, which is
	 * always sent.
	 */
	private static final String HEADER_CLIENT_ID = "X-Nimbus-ClientId";
	private static final String HEADER_UUID = "X-Nimbus-UUID";
	private static final String HEADER_USER_AGENT = "User-Agent";
	private static final String HEADER_CONTENT_TYPE = "Content-type";
	/**
	 * Carries the number of earlier attempts in the current queryCloud call and is only sent from
	 * the second attempt on.
	 */
	private static final String HEADER_SCAN_RETRY = "x-scan-retry";
	
	/**
	 * The first four bytes of every request built by createCTRLRequest.
	 */
	private static final byte[] MAGIC = "FALX".getBytes();
	
	/*
	 * Event Types
	 */
	public static final short METHOD_ROLLOUT = 0x1001;
	/**
	 * Like METHOD_ROLLOUT, passed as the method argument of createCTRLRequest and written as a
	 * 2-byte little-endian field.
	 */
	public static final short METHOD_FALLBACK_REPORT = 0x1002;
	
	/**
	 * Default buff size to read from HTTPS stream
	 */
	private static final int BUFF_SIZE = 8192;

	/**
	 * Static, so one override applies to every caller in the process until it is reset to null.
	 */
	private static String mCustomServerName = null;

	/**
	 * queryCloud hands this host to BdCloudComm.setServerName before refreshing the server list.
	 */
	public static String getNimbusHost(Context context)
	{
		return mCustomServerName != null ? mCustomServerName : context.getString(R.string.NIMBUS_AM_TARGET);
	}

	public static String getNimbusService()
	{
		return SCANNER_V3;
	}

	/**
	 * Passing null removes the override, and getNimbusHost falls back to the NIMBUS_AM_TARGET
	 * string resource.
	 */
	public static void setServerName(String name)
	{
		mCustomServerName = name;
	}

	/**
	 * Create binary formatted byte[] to be sent to the nimbus as a request.
	 * 
	 * @param method
	 * @param payload
	 * @return
	 */
	public static byte[] createCTRLRequest(short method, byte[] payload)
	{
		// 4 bytes magic, 4 bytes engine version, 2 bytes method, 4 bytes payload length, then the
		// payload; a 5-byte payload gives 19 bytes.
		int totalLen = 4 + 4 + 2 + 4 + payload.length;
		
		byte[] buf = new byte[totalLen];

		ByteBuffer byteBuffer = ByteBuffer.wrap(buf);

		// the header is in little endian order
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.put(MAGIC);

		// With a 5-byte payload: bytes 0-3 hold the magic, 4-7 the version, 8-9 the method, 10-13
		// the length 5 and 14-18 the payload.
		byteBuffer.putInt(ENGINE_VERSION);
		byteBuffer.putShort(method);
		byteBuffer.putInt(payload.length);
		byteBuffer.put(payload);

		return buf;
	}

	/**
	 * Decode the binary byte[] and try to return the JSONObject.
	 * 
	 * @param data
	 * @return
	 */
	public static JSONObject decodeCRTLResponse(byte[] data)
	{
		// Returns null for input shorter than 8 bytes, for a negative or too large length, and for
		// a payload that is not JSON; bytes after the payload are ignored.
		JSONObject jo = null;
		try
		{
			//need at least the engine version and the payload length
			if (data.length < 8)
			{
				return null;
			}

			ByteBuffer byteBuffer = ByteBuffer.wrap(data); 
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			//skip the engine version
			byteBuffer.getInt();
			// For example, 8 header bytes with a length of 2 followed by the two bytes of "{}"
			// yield an empty JSONObject.
			int length = byteBuffer.getInt();

			if (length < 0 || byteBuffer.remaining() < length) 
			{
				return null;
			}
			
			byte[] payload = new byte[length];
			
			byteBuffer.get(payload);
			// Decoded with the platform default charset.
			String temp = new String(payload);
			jo = new JSONObject(temp);
		}
		catch (JSONException e) 
		{
			// not a valid JSON payload, null is returned
		}

		return jo;
	}

	/**
	 * Layout: int 0, int total length, short prefix length, prefix bytes, then for each entry an
	 * int length and its bytes, all little-endian; a null or empty array gives an empty body.
	 */
	public static byte[] packBinaryRequests(byte[] amPrefix, byte[][] binaryData) throws IOException
	{
		if ((binaryData == null) || binaryData.length == 0)
		{
			return new byte[0];
		}

		// 4 bytes for the leading zero int, 4 for the total length and 2 for the prefix length.
		final int maskSize = 4 + 4 + 2 + amPrefix.length;

		int totalLen = maskSize;

		for (byte[] currData : binaryData)
		{
			//header for binary data: size of the binary buffer (which is an int)
			totalLen+= 4 + currData.length;
		}

		byte[] mask = new byte[totalLen];
		ByteBuffer bb = ByteBuffer.wrap(mask);

		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(0);
		// The total counts the header itself; a 3-byte prefix with entries of 5 and 2 bytes gives
		// 13 + (4 + 5) + (4 + 2) = 28.
		bb.putInt(totalLen);
		// The prefix length is stored in two bytes through a cast to short.
		bb.putShort((short)amPrefix.length);
		bb.put(amPrefix);

		for (byte[] _buf : binaryData)
		{
			int len = _buf.length;
			//add the 4 bytes of header
			bb.putInt(len);
			bb.put(_buf);
		}

		return mask;
	}

	/**
	 * At the response for the before called binary data request. Read this and split the
	 * binary data again per scan request
	 *
	 * @param responseBufferArray - the complete response from the Amagic call
	 * @param responseCount - know before hand how many responses expected.
	 * @return
	 */
	private static byte[][] unpackBinaryResponses(byte[] responseBufferArray,
            int responseCount)
	{
		// Slots that no entry fills stay null, and queryCloud treats a null slot as a missing
		// result.
		byte[][] responses = new byte[responseCount][];

		if ( (responseBufferArray == null) ||
				responseBufferArray.length < 4)
		{
			return responses;
		}

		ByteBuffer responseBuffer = ByteBuffer.wrap(responseBufferArray);

		responseBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// posi counts absolute bytes read so far and starts at 4 because the first int is read
		// next; for [14][6][6 bytes] it goes 4, 8, 14 and the loop ends.
		int posi = 4;//ignore first 4bytes which it the max result size

		// The first int is the end offset of the entries, counted from the start of the buffer.
		int max = responseBuffer.getInt();

		int count = 0;

		while (posi < max && responseBuffer.remaining() >= 4)
		{
			int respLen = responseBuffer.getInt();
			posi += 4;

			// A negative length or one longer than the bytes left ends the parse and keeps the
			// entries read so far.
			if (respLen < 0 || respLen > responseBuffer.remaining())
			{
				return responses;
			}

			byte[] responseEntry = new byte[respLen];

			responseBuffer.get(responseEntry,0, respLen);

			posi += respLen;

			/**
			 * Just a safety check, we should not go beyond the requested results
			 */
			if (count >= responseCount)
			{
				return responses;
			}

			// Entries past responseCount make the method return early, so only the first
			// responseCount entries are kept.
			responses[count] = responseEntry;
			count++;
		}

		return responses;
	}

	/**
	 * query the cloud via http
	 *
	 * @param actionList the data scanrequest list
	 * @param amPrefix the header plus meta data header of all scans (the same for every scan on one call)
	 * @param targetServerName the server to query when it differs from the default server.
	 * @return the entire scan response deserialized.
	 */
	public static NimbusBinaryResponse queryCloud(Context context, byte[][] actionList,
	                                                      byte[] amPrefix, String targetServerName)
	{
		// Every failure path below fills in statusCode, responses and error on this one object,
		// and later attempts overwrite it.
		NimbusBinaryResponse response = new NimbusBinaryResponse();
		
		// Each slot is a zero-length array, so after a failure callers see empty entries rather
		// than null.
		byte[][] defaultResponses = new byte[actionList.length][0];//empty responses
		
		byte[] packedRequests;

		try
		{
			packedRequests = packBinaryRequests(amPrefix, actionList);
		}
		catch (IOException e)
		{
			response.statusCode = -101;
			response.responses = defaultResponses;
			response.error = "Unable to pack binary request";
			return response; 
		}
		
		int totalReceived;
		// count starts at -1 so the first attempt is numbered 0 and sends no retry header.
		int count = -1, pos;

		BdCloudComm bdCloudComm = new BdCloudComm();
		bdCloudComm.setServerName(getNimbusHost(context));
		// Runs before the dispatch list and the default server are read from BdCloudCommSettings.
		bdCloudComm.refreshServers();
		
		List<String> dispatchServers = BdCloudCommSettings.getInstance(context).getDispatchList();
		String defaultServer = BdCloudCommSettings.getInstance(context).getDefaultServer();
		
		// When the target differs from the default server, the list is reduced to the validated
		// target alone.
		if (!defaultServer.equals(targetServerName))
		{
			dispatchServers.clear();
			dispatchServers.add(BdCloudComm.validateServerName(targetServerName));
		}
		
		// An empty list falls back to the default server; a longer one is cut to its first three
		// entries.
		if ( dispatchServers.isEmpty() ) 
		{
			dispatchServers.add(BdCloudComm.validateServerName(defaultServer));
		}
		else if ( dispatchServers.size() >= COUNT_MAX_SERVERS_FOR_RETRY )
		{
			dispatchServers = dispatchServers.subList(0, COUNT_MAX_SERVERS_FOR_RETRY);
		}
		
		for (String server : dispatchServers)
		{
			// One read buffer is shared by both attempts on the same server.
			byte[] buff = new byte[BUFF_SIZE];
			int retries = 0;

			// retries is raised at the top of each pass, so a pass left by continue still uses an
			// attempt; three failing servers give counts 0 to 5 and six attempts.
			while (retries <= DEFAULT_NUM_RETRIES)
			{
				count++;
				retries++;

				// Reset on every attempt, so success is judged only by the status staying 200
				// through this attempt.
				response.statusCode = HttpURLConnection.HTTP_OK;
				HttpsURLConnection connection = null;

				try
				{
					URL targetServer = new URL(server);

					connection = (HttpsURLConnection) targetServer.openConnection();
				}
				catch (MalformedURLException | UnknownHostException ex) 
				{			
					response.statusCode = -102;
					response.responses = defaultResponses;
					response.error = "malformed / unknown host cloud URL: " + server;
					// Continues the retry loop, so the server's next attempt runs before the next
					// server is tried.
					continue;//try next server
				}
				catch (SSLHandshakeException e) 
				{
					response.statusCode = -105;
					response.responses = defaultResponses;
					response.error = "SSLHandshakeException when opening connection to " + server;
					continue;
				} 
				catch (IOException ioex)
				{
					response.statusCode = -101;
					response.responses = defaultResponses;
					response.error = "IO exception when opening connection to " + server;
					continue;
				}
				
				OutputStream sendData;
				
				totalReceived = 0;

				String error = "";

				ByteArrayOutputStream byteArrayOutputStream = null;

				try
				{
					connection.setDoOutput(true);
					connection.setDoInput(true);

					String headerData = BdCloudComm.getNimbusClientId();

					if (!TextUtils.isEmpty(headerData))
					{
						connection.setRequestProperty(HEADER_CLIENT_ID, headerData);
					}

					headerData = BdCloudComm.getNimbusUUID();

					if (!TextUtils.isEmpty(headerData))
					{
						connection.setRequestProperty(HEADER_UUID, headerData);
					}

					headerData = buildUserAgentHeader(context);

					if (!TextUtils.isEmpty(headerData))
					{
						connection.setRequestProperty(HEADER_USER_AGENT, headerData);
					}

					connection.setRequestProperty(HEADER_CONTENT_TYPE, "application/octet-stream");
					if (count > 0)
					{
						//number of attempts made before this one, over all servers
						connection.setRequestProperty(HEADER_SCAN_RETRY, Integer.toString(count));
					}

					// Fixes the request body length to the packed size so the body is streamed
					// without buffering.
					connection.setFixedLengthStreamingMode(packedRequests.length);
					
					//Avoid the long timeouts (default is 10min for readTimeout)
					connection.setConnectTimeout(DEFAULT_TIMEOUT);
					connection.setReadTimeout(DEFAULT_TIMEOUT);
					
					// The whole body is written and the stream closed before the response code or
					// length is asked for.
					sendData = connection.getOutputStream();
					sendData.write(packedRequests);
					sendData.close();
					
					response.totalSent = packedRequests.length;

					// Returns -1 when the server sends no length, which leads to the -109 branch
					// below.
					int contentLength = connection.getContentLength();
					
					// Math.max keeps the capacity at 0 for an unknown length, since a negative
					// size is rejected.
					byteArrayOutputStream = new ByteArrayOutputStream(Math.max(contentLength, 0));

					int statusCode = connection.getResponseCode();

					// For 4xx and 5xx the error body is read, added to the error text as a list of
					// decimal byte values, and the HTTP code becomes the status.
					if ( (statusCode >= 400) && (statusCode <= 599) )
					{
						error = "invalid server response(HTTP " + statusCode + ") : ";
						int respLen = 0;
						InputStream errorStream;
						try 
						{
							errorStream = new BufferedInputStream(connection.getErrorStream());
						
							int red = 0;
						
							while (true) 
							{
								red = errorStream.read(buff, 0, BUFF_SIZE);
								// Reading stops at the end of the stream or once at least 10240
								// bytes are collected.
								if (red == -1 || respLen >= MAX_ERR_BUFF_READ) 
								{
									break;
								}
								respLen += red;
								byteArrayOutputStream.write(buff, 0, red);
							}
							errorStream.close();
							byteArrayOutputStream.close();
							error += Arrays.toString(byteArrayOutputStream.toByteArray());
												
							response.statusCode = statusCode;
							response.responses = defaultResponses;
							response.error = error;
							// Like every continue in this try, it still passes through the finally
							// block, which disconnects.
							continue; //next attempt
						} 
						catch (MalformedURLException | UnknownHostException ex) 
						{			
							response.statusCode = -102;
							response.responses = defaultResponses;
							response.error = "MalformedURLException/UnknownHostException: " + ex.getMessage();
							continue; //next attempt
						}
						catch (SSLHandshakeException e) 
						{
							response.statusCode = -105;
							response.responses = defaultResponses;
							response.error = "SSLHandshakeException: " + e.getMessage();
							continue; //next attempt
						} 
						catch (SocketTimeoutException ioex)
						{
							response.statusCode = -103;
							response.responses = defaultResponses;
							response.error = "SocketTimeoutException: " + ioex.getMessage();
							continue; //next attempt
						}				
						catch (IOException ioex)
						{					
							response.statusCode = -101;
							response.responses = defaultResponses;
							response.error = "IO error: " + ioex.getMessage();
							continue; //next attempt
						}
						catch (Exception ex) 
						{				
							response.statusCode = -101;
							response.responses = defaultResponses;
							response.error = "Exception while getting response: " + ex.getMessage();
							continue; //next attempt
						}
					} 
					else if (contentLength > 0)
					{
						try
						{
							// Any status outside 400 to 599 with a positive Content-Length reaches
							// here, not only 200.
							InputStream inputStream = new BufferedInputStream(connection.getInputStream());

							while ( (pos = inputStream.read(buff, 0, BUFF_SIZE)) != -1)
							{
								byteArrayOutputStream.write(buff, 0, pos);
								totalReceived += pos;
							}
							inputStream.close();

							response.totalReceived = totalReceived;

							// A short body, such as 600 bytes read against a Content-Length of
							// 1000, is reported as -108 and retried.
							if (totalReceived != contentLength)
							{
								response.statusCode = -108;
								response.responses = defaultResponses;
								response.error = "SERVER RESPONSE INCOMPLETE";
								continue;
							}
						} 
						catch (MalformedURLException | UnknownHostException ex) 
						{			
							response.statusCode = -102;
							response.responses = defaultResponses;
							response.error =  "MalformedURLException/UnknownHostException: " + ex.getMessage();							
							continue; //next attempt
						}
						catch (SSLHandshakeException e) 
						{
							response.statusCode = -105;
							response.responses = defaultResponses;
							response.error = "SSLHandshakeException: " + e.getMessage();
							continue; //next attempt
						} 
						catch (SocketTimeoutException ioex)
						{
							response.statusCode = -103;
							response.responses = defaultResponses;
							response.error = "SocketTimeoutException: " + ioex.getMessage();
							continue; //next attempt
						}				
						catch (IOException ioex)
						{					
							response.statusCode = -101;
							response.responses = defaultResponses;
							response.error = "IO error: " + ioex.getMessage();
							continue; //next attempt
						}
						catch (Exception ex) 
						{				
							response.statusCode = -101;
							response.responses = defaultResponses;
							response.error = "Exception while getting response: " + ex.getMessage();
							continue; //next attempt
						}
					} 
					else
					{
						// A zero or unknown Content-Length is a failure even when the status is
						// 200.
						response.statusCode = -109;
						response.responses = defaultResponses;
						response.error = "response length is " + contentLength;
						continue; //next attempt
					}
				} 
				catch (MalformedURLException | UnknownHostException ex) 
				{			
					response.statusCode = -102;
					response.responses = defaultResponses;
					response.error = "MalformedURLException/UnknownHostException: " + ex.getMessage();
					continue; //next attempt
				}
				catch (SSLHandshakeException e) 
				{
					response.statusCode = -105;
					response.responses = defaultResponses;
					response.error = "SSLHandshakeException: " + e.getMessage();
					continue; //next attempt
				} 
				catch (SocketTimeoutException ioex)
				{
					response.statusCode = -103;
					response.responses = defaultResponses;
					response.error = "SocketTimeoutException: " + ioex.getMessage();
					continue; //next attempt
				}				
				catch (IOException ioex)
				{					
					response.statusCode = -101;
					response.responses = defaultResponses;
					response.error = "IO error: " + ioex.getMessage();
					continue; //next attempt
				}
				catch (Exception ex) 
				{
					response.statusCode = -101;
					response.responses = defaultResponses;
					response.error = "Exception while getting response: " + ex.getMessage();
					continue; //next attempt
				}
				finally 
				{
					// Runs after every attempt, including those left by continue, so each
					// connection is released before the next one opens.
					connection.disconnect();
					try 
					{
						if (byteArrayOutputStream != null) byteArrayOutputStream.close();
					} 
					catch (IOException e)
					{
						// nothing to do, the stream is not used any more
					}
				}
			
				if (response.statusCode != HttpURLConnection.HTTP_OK)
				{
					continue; //next attempt
				}
				else
				{
					boolean bContainsResult = true;
					
					// Closing a ByteArrayOutputStream has no effect, so its bytes can still be
					// read after the finally block.
					response.responses = unpackBinaryResponses(byteArrayOutputStream.toByteArray(), actionList.length);
					
					/*
					 * Check that every entry of the response actually contains a response
					 */
					for (int i=0; i<response.responses.length; i++)
					{
						// Any null or empty entry marks the whole reply as 501 and starts the next
						// attempt on the same server while attempts remain.
						if (response.responses[i] == null || response.responses[i].length == 0)
						{
							bContainsResult = false;
							response.statusCode = 501;
							break;
						}
					}
					
					if (bContainsResult)
					{
						return response;
					}
					else
					{
						continue;//retry
					}
				}			

			}
			
			// After a server's attempts, only a 200 returns here; otherwise the next server is
			// tried.
			if (response.statusCode == HttpURLConnection.HTTP_OK)
			{
				return response;
			}

		}

		// Reached only when every attempt failed; it holds the last attempt's status and error.
		return response;
	}
	
	/**
	 * Returns null for a null context, and queryCloud then omits the User-Agent header.
	 */
	private static String buildUserAgentHeader(Context context)
	{
		String ret = null;

		if (context == null)
		{
			return ret;
		}

		String appVer;
		String os;
		String deviceModel;
		String deviceId;

		String pkg =  context.getPackageName();

		try
		{
			appVer = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			BDUtils.logDebugError(TAG, e.toString());
			// Used when the package manager cannot find the app's own package.
			appVer = "1.0_default_version";
		}

		os = "Android " + android.os.Build.VERSION.RELEASE;
		deviceModel = Build.MODEL;
		deviceId = Build.ID;

		// Gives the form package/version (Android release; model/build id), with a space after the
		// version and after the semicolon.
		ret = pkg + '/' + appVer + " (" + os + "; " + deviceModel + '/' + deviceId + ')';

		return ret;
	}
	
}
