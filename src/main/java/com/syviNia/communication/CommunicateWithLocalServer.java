/*
 * Sends one event message to a server over a TCP socket and keeps events that fail in a local
 * event table so they can be retried later. communicate() runs plainRunnable on the calling
 * thread, or on a new thread holding the shared EventCommunicationLock when called from the main
 * thread. The exchange reads a greeting line, writes the message, then expects an acceptance line.
 * A failed attempt stores the message through writeToEventTable, and an accepted "[C]" cached
 * message is removed from that table. The server name always comes from default shared preferences
 * and the port is fixed at 2225, replacing the constructor's values.
 */
package com.syviNia.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.syviNia.common.Database;
import com.syviNia.common.EventCommunicationLock;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class CommunicateWithLocalServer {


	Context context;
	Database db;
	String server;
	int port;
	String message, eventID;
	/**
	 * Incremented when the greeting is missing or an exception is thrown, and reset to 0 after an
	 * accepted send. A rejected reply leaves it unchanged.
	 */
	public int counter=0;
	/**
	 * A singleton, so every instance synchronizes on the same monitor, and background sends from
	 * separate instances run one at a time.
	 */
	private final EventCommunicationLock LockEvent = EventCommunicationLock.getInstance();
	SharedPreferences pref;
	/**
	 * Preference key written by lockedRunnable: true after a completed exchange, false after most
	 * failures.
	 */
	public static String IS_EVENT_WRITE_ON_SERVER = "IS_EVENT_WRITE_ON_SERVER";
	public static final String TAG = "CommunicateWithLocalServer";
	public CommunicateWithLocalServer(Context context, String ServerIp, int Port, String message, int EventID) {
		this.context = context;
		this.server = ServerIp;
		this.port = Port;
		this.message = message;
		this.eventID = String.valueOf(EventID);
	}

	public void communicate()
	{
		Thread currThread = Thread.currentThread();
		// Compares the main looper's thread with the current one, because Android throws
		// NetworkOnMainThreadException for socket I/O on the main thread.
		boolean isMainThread = Looper.getMainLooper().getThread() == currThread;
		if(isMainThread)
		{
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run() {
					// Only this background path takes LockEvent. The else branch runs the send
					// without the lock.
					synchronized (LockEvent)
					{
						plainRunnable.run();
					}
				}
			});
			// NORM_PRIORITY is 5, so the thread runs at 9, one below MAX_PRIORITY.
			thread.setPriority(Thread.NORM_PRIORITY + 4);
			thread.start();
			// Returns before the send finishes, so the caller cannot see whether it succeeded.
			return;
		}
		else
		{
			plainRunnable.run();
		}
	}

	Runnable plainRunnable = new Runnable() {
		@Override
		public void run() {
			Socket socket = null;
			try {
				commonGlobalVariables.CheckServerCoonection(context);
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				// Replaces the server passed to the constructor.
				server = sharedPreferences.getString("server_name", "1111");
				// cached events are tagged with "[C]"
				boolean isCacheEvent = message.contains("[C]");

				// Replaces the Port passed to the constructor.
				port = 2225;
				socket = new Socket();
				long startTime = System.currentTimeMillis();
				// A 5000 ms connect timeout; a timeout or refusal goes to the catch block, which
				// stores the message.
				socket.connect(new InetSocketAddress(server, port), 5000);
				BufferedReader EventIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				BufferedWriter EventOut = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				String line;
				line = EventIn.readLine();
				// If the server closes at once, readLine returns null and the concatenation yields
				// "null" plus the separator, so the greeting check below fails rather than
				// throwing.
				line += System.getProperty("line.separator");

				// The greeting must contain "Welcome"; otherwise the message is kept for retry.
				if (!line.contains("Welcome")) {
					EventOut.close();
					socket.close();
					writeToEventTable(message);
					counter++;
					if(!isCacheEvent)
						WriteLogToFile.writeServerConnection("Live event not written on server : "+message, context);
					else
						WriteLogToFile.writeServerConnection("Cache event not written on server : "+message, context);
					return;
				}
				
				// Each message is terminated by "\n\r".
				EventOut.write(message + "\n\r");
				EventOut.flush();
				// A null reply here makes the contains call below throw, and the catch block then
				// stores the message and increments counter.
				line = EventIn.readLine();
				long endTime = System.currentTimeMillis();
				// Logs the time in ms from before the connect to after the reply.
				WriteLogToFile.writeEventLog("Start Time - "+startTime+", End Time - "+endTime+" Diff - "+(endTime-startTime), context);
				// Only a reply containing "250 Line Accepted" counts as delivered.
				if(!line.contains("250 Line Accepted")) {
					commonGlobalVariables.closeQuietly(socket);
					writeToEventTable(message);
					return;
				} else {
					// Only cached messages are removed; a delivered live message leaves the table
					// untouched.
					if(isCacheEvent){
						removeEntryFromEventTable(message);
					}
				}
				EventOut.close();
				socket.close();
				counter = 0;
				if(!isCacheEvent)
					WriteLogToFile.writeServerConnection("Live event write on server : "+message, context);
				else
					WriteLogToFile.writeServerConnection("Cache event write on server : "+message, context);
			} catch (Exception ex)
			{
				// Any failure, including timeouts and I/O errors, closes the socket and keeps the
				// message for a later attempt.
				ex.printStackTrace();
				commonGlobalVariables.closeQuietly(socket);
				writeToEventTable(message);
				counter++;
				WriteLogToFile.writeCommunicationLog("Exception -> " + ex.getMessage(), context);
			}
		}
	};

	/**
	 * A variant of the exchange that always holds LockEvent, uses a 3000 ms connect timeout,
	 * records the outcome under IS_EVENT_WRITE_ON_SERVER, and calls notifyAll at each exit so
	 * threads waiting on the lock wake. Any non-null reply counts as success.
	 */
	Runnable lockedRunnable = new Runnable() {
		@Override
		public void run() {
			try
					{
						synchronized (LockEvent)
						{
							commonGlobalVariables.CheckServerCoonection(context);
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = sharedPreferences.edit();
							server = sharedPreferences.getString("server_name", "1111");

							port = 2225;
							Socket socket = null;
							BufferedReader EventIn = null;
							BufferedWriter EventOut = null;

							try {
								socket = new Socket();
								socket.connect(new InetSocketAddress(server, port), 3000);
							} catch (Exception ex) {
								writeToEventTable(message);
								editor.putBoolean(IS_EVENT_WRITE_ON_SERVER, false);
								editor.apply();
								counter ++;
								// notifyAll is legal here only because the code runs inside
								// synchronized (LockEvent); outside it, Java throws
								// IllegalMonitorStateException.
								LockEvent.notifyAll();
								return;
							}

							try {
								EventIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
								EventOut = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

								try {
									String line = EventIn.readLine();
									System.getProperty("line.separator");
								} catch (Exception ex) {
									writeToEventTable(message);
									editor.putBoolean(IS_EVENT_WRITE_ON_SERVER, false);
									editor.apply();
									commonGlobalVariables.closeQuietly(socket);
									counter ++;
									LockEvent.notifyAll();
									WriteLogToFile.writeCommunicationLog("Exception ->" + ex.getMessage(), context);
									return;
								}

								// A cached message is sent only if the server table has no record
								// of it, and it is then recorded there so a retry does not send it
								// twice. The flush and reply read still happen when nothing was
								// written.
								if (message.contains("[C]")) {
									db = new Database(context);
									db.open();
									if (!db.checkEventServer(message)) {
										EventOut.write(message + "\n\r");
										WriteLogToFile.writeServerConnection("Cache event write on server : " + message, context);
										db.insertEventTableServer(message);
									}
									db.close();
								} else {
									EventOut.write(message + "\n\r");
									WriteLogToFile.writeServerConnection("Live event write on server : "+message, context);
								}
								EventOut.flush();
								try {
									String line = EventIn.readLine();
									// A closed connection stores the message but leaves the
									// preference flag and counter untouched.
									if (line == null) {
										commonGlobalVariables.closeQuietly(socket);
										writeToEventTable(message);
										LockEvent.notifyAll();
										return;
									}
								} catch (Exception ex) {
									writeToEventTable(message);
									editor.putBoolean(IS_EVENT_WRITE_ON_SERVER, false);
									editor.apply();
									commonGlobalVariables.closeQuietly(socket);
									counter ++;
									LockEvent.notifyAll();
									WriteLogToFile.writeCommunicationLog("Exception ->" + ex.getMessage(), context);
									return;
								}

								EventOut.close();
								socket.close();
								// Reached for any non-null reply, so the message is removed from
								// the event table.
								removeEntryFromEventTable(message);
							} catch (Exception ex) {
								writeToEventTable(message);
								editor.putBoolean(IS_EVENT_WRITE_ON_SERVER, false);
								editor.apply();
								commonGlobalVariables.closeQuietly(socket);
								counter ++;
								LockEvent.notifyAll();
								WriteLogToFile.writeCommunicationLog("Exception ->" + ex.getMessage(), context);
								return;
							}
							editor.putBoolean(IS_EVENT_WRITE_ON_SERVER, true);
							editor.apply();
							counter = 0;
							LockEvent.notifyAll();
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						WriteLogToFile.writeCommunicationLog("Exception ->"+ex.getMessage(), context);
					}
		}
	};

	/**
	 * Deletes the message only when checkEvent finds it, and logs each deletion.
	 */
	public void removeEntryFromEventTable(String message)
	{
		try
		{
			db = new Database(context);
			db.open();
			
			if(db.checkEvent(message))
			{
				db.deleteEvent(message);
				WriteLogToFile.writeEventLogCache("Cache Delete :  "+message, context);
			}
               
            
            db.close();
            
                
		}
        catch(Exception ex)
        {
        	ex.printStackTrace();
        	WriteLogToFile.writeCommunicationLog("Exception ->"+ex.getMessage(), context);
        	db.close();
        }
	}
	
	/**
	 * Clears the server-side record table only when the event table has no entries left.
	 */
	public void removeEntryFromEventTableServer()
	{
		try
		{
			db = new Database(context);
			db.open();
				
			if(!db.isEntryinEventTable())
			{
					db.deleteEventFromServerTable();
			}
              
            db.close();
            
                
		}
        catch(Exception ex)
        {
        	ex.printStackTrace();
        	WriteLogToFile.writeCommunicationLog("Exception ->"+ex.getMessage(), context);
        }
	}
	
	/**
	 * Inserts only when checkEvent finds no match, so a message is never stored twice. A "[C]"
	 * message that is not in the table is not inserted; the method logs and returns.
	 */
	public void writeToEventTable(String message)
	{
		try
		{
			db = new Database(context);
			db.open();
			
			if(!db.checkEvent(message))
			{
				if(message.contains("[C]")) {
					WriteLogToFile.writeEventLogCache("Cache Already exists :  " + this.message, context);
					db.close();
					return;
				}
				
				db.insertEventTable(message);
				WriteLogToFile.writeEventLogCache("Cache Write:  " + this.message, context);
			}
			db.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			WriteLogToFile.writeCommunicationLog("Exception ->"+ex.getMessage(), context);
			// db may be null if the Database constructor threw.
			if (db != null) db.close();
		}
	}
	
}
